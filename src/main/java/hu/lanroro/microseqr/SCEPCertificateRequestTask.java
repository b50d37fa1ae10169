/*
 * Runs SCEP enrollment in the background. It takes the key settings from the first SCEP entry of
 * the configuration and generates a key pair. It then builds a throwaway self-signed identity
 * certificate and a PKCS#10 request carrying the challenge password, sends both to the SCEP
 * server, and polls while the answer stays pending. After a fixed pause it validates the issued
 * certificate's path, sometimes against an estimated server clock, and then stores key and
 * certificate under a random alias protected by the task's copy of the password. Errors raised as
 * CustomException keep a string resource id and argument that become the task result.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import hu.lanroro.microseqr.util.CertificateUtil;
import hu.lanroro.mobileconfig.Configuration;
import hu.lanroro.mobileconfig.PKCS1;
import hu.lanroro.mobileconfig.Root;
import hu.lanroro.mobileconfig.SCEP;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;
import org.jscep.x509.X509Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class SCEPCertificateRequestTask extends ForegroundAsyncTask<ActivityCreatePKCS12File, String, Boolean> {
	/**
	 * doInBackground waits until this many milliseconds have passed after enrollment returns, and
	 * only then validates the certificate path.
	 */
	private static final long MINIMUM_SLEEP_BEFORE_CERTIFICATE_CHECK_MS = 2000L;
	/**
	 * One day is 86,400,000 ms. It is a long, so 30*DAY_IN_MILLIS (2,592,000,000) does not
	 * overflow int arithmetic.
	 */
	private static final long DAY_IN_MILLIS = 24*60*60*1000L;
	private static final Logger LOGGER = LoggerFactory.getLogger(SCEPCertificateRequestTask.class);
	
	private final Configuration configuration;
	private final char[] passwd;
	
	public SCEPCertificateRequestTask(ActivityCreatePKCS12File activity, Configuration configuration, char[] passwd) {
		super(activity);
		
		this.configuration = configuration;
		// The password is copied element by element into a new array, so later changes the caller
		// makes to its own array do not reach this task.
		this.passwd = new char[passwd.length];
		for (int i=0; i<passwd.length; i++) {
			this.passwd[i] = passwd[i];
		}
	}
	
	/**
	 * Inner (non-static) class, so it can resolve its message from the outer task's activity when
	 * constructed. doInBackground turns msgId and msgArg into the failure result.
	 */
	private class CustomException extends Exception {
		private static final long serialVersionUID = 1L;
        private Integer msgId;
        private String msgArg;

        public CustomException(int msgId, Throwable throwable) {
    		super(activity.getString(msgId), throwable);
    		this.msgId = msgId;
        }
        
        public CustomException(int msgId) {
        	super(activity.getString(msgId));
        	this.msgId = msgId;
        }
        
        /**
         * The single argument fills the resource's format placeholder and is kept as msgArg so the
         * result can rebuild the same text, e.g. the pending-poll count "4".
         */
        public CustomException(int msgId, String args) {
        	super(activity.getString(msgId, args));
    		this.msgId = msgId;
    		this.msgArg = args;
        }

		public Integer getMsgId() {
			return msgId;
		}

		public String getMsgArg() {
			return msgArg;
		}
    }
	
	/**
	 * An empty SCEP list makes get(0) throw inside the try, so it is reported as the key-pair
	 * error just like an unknown key type or an invalid key size.
	 */
	private KeyPair generateKeyPair() throws CustomException {
		KeyPair keyPair;
		try {
			publishProgressMsg(R.string.msg_generating_key_pair);
	
			SCEP scep = configuration.getSCEPList().get(0);
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(scep.getKeyType());
			keyPairGenerator.initialize(scep.getKeySize());
			keyPair = keyPairGenerator.generateKeyPair();
		} catch (Exception e) {
			throw new CustomException(R.string.error_failed_to_generate_keypair, e);
		}
		return keyPair;
	}
	
	protected Certificate requestCertificate(KeyPair keyPair, String challengePassword) throws Exception {
		publishProgressMsg(R.string.msg_scep_prepairing_request);
		// Root and PKCS1 certificates are collected only to build the MscCertificateVerifier
		// handed to the SCEP client below.
		List<X509Certificate> rootList = new ArrayList<X509Certificate>();
		for (Root root : configuration.getRootList()) {
			rootList.add(root.getCertificate());
		}
		List<X509Certificate> intermediateList = new ArrayList<X509Certificate>();
		for (PKCS1 pkcs1 : configuration.getPKCS1List()) {
			intermediateList.add(pkcs1.getCertificate());
		}
		SCEP scep = configuration.getSCEPList().get(0);
		// This one signer signs both the identity certificate and the CSR with the new private
		// key.
		ContentSigner cs = new JcaContentSignerBuilder("SHA1withRSA").build(keyPair.getPrivate());
		// The public key is re-read from its DER encoding to get the SubjectPublicKeyInfo
		// structure the certificate builder needs.
		SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo((ASN1Sequence)new ASN1InputStream(keyPair.getPublic().getEncoded()).readObject());
		X500Principal subject = new X500Principal(scep.getSubject());
		LOGGER.debug("subject: {}", subject.getName());
		// Issuer and subject are both the configured subject, the serial is 1, and validity runs
		// from 30 days before now to 30 days after. This certificate only identifies the requester
		// in the SCEP exchange.
		X509CertificateHolder ch = new X509v3CertificateBuilder(X509Util.toX509Name(subject), BigInteger.ONE, new Date(System.currentTimeMillis() - 30*DAY_IN_MILLIS), new Date(System.currentTimeMillis() + 30*DAY_IN_MILLIS), X509Util.toX509Name(subject), subjectPublicKeyInfo).build(cs);
		// The "BC" provider must already be registered, or getInstance throws and the failure ends
		// up as error_unknown.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
    	X509Certificate identity = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(ch.toASN1Structure().getEncoded())); 
    	
    	PKCS10CertificationRequestBuilder crb = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
    	// The challenge password goes into the CSR as a PKCS#9 challengePassword attribute encoded
    	// as a PrintableString.
    	DERPrintableString password = new DERPrintableString(challengePassword);
    	crb.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, password);
    	PKCS10CertificationRequest csr = crb.build(cs);

		URL url = new URL(scep.getURL());
        Client client = new Client(url, new MscCertificateVerifier(rootList, intermediateList));
        
        publishProgressMsg(R.string.msg_scep_request);
		
		// The scep_timeout preference is a string of seconds turned into an absolute deadline,
		// e.g. "60" gives now+60,000 ms. A value of zero or less means no deadline. A non-numeric
		// value throws NumberFormatException, which reaches doInBackground as error_unknown.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Long timeout = null;
		if (sharedPrefs.contains("scep_timeout")) {
			long value = Long.parseLong(sharedPrefs.getString("scep_timeout", "-1"));
			if (value > 0L) {
				timeout = System.currentTimeMillis() + value*1000L;
				LOGGER.debug("SCEP timeout property: {} sec", value);
			} else {
				LOGGER.debug("SCEP timeout property set to undefined");
			}
		} else {
			LOGGER.debug("SCEP timeout property not defined");
		}
		// The CSR is re-encoded and parsed into the org.bouncycastle class that the jscep client
		// takes.
		EnrollmentResponse enrollmentResponse = client.enrol(identity, keyPair.getPrivate(), new org.bouncycastle.pkcs.PKCS10CertificationRequest(csr.getEncoded()));
		
		// The retry delay is configured in seconds, e.g. 5 becomes 5,000 ms.
		int retries = scep.getRetries();
		long retryDelayMs = 1000L*scep.getRetryDelay();
		int i=0;
		// The post-increment counts polls. With retries 3 the loop polls three times; if the
		// response is still pending, the failed check leaves i at 4, and 4 is the number reported.
		// If the response stops being pending, the check short-circuits and i keeps the real poll
		// count.
		while (enrollmentResponse.isPending() && i++<retries) {
			// A poll is made only if the sleep ends before the deadline; otherwise the task fails
			// with a timeout instead of sleeping past it. With no deadline, only the retry count
			// limits polling.
			if (timeout == null || System.currentTimeMillis()+retryDelayMs < timeout) {
				Thread.sleep(retryDelayMs);
				publishProgressMsg(R.string.msg_scep_request_retry, i);
				enrollmentResponse = client.poll(identity, keyPair.getPrivate(), subject, enrollmentResponse.getTransactionId());
			} else {
				throw new CustomException(R.string.error_scep_request_timeout);
			}
		}
		
		if (enrollmentResponse.isSuccess()) {
			// A null selector returns every certificate in the store, and the first one the
			// iterator yields is taken as the issued certificate.
			return enrollmentResponse.getCertStore().getCertificates(null).iterator().next();
		} else if (enrollmentResponse.isFailure()) {
			throw new CustomException(R.string.error_scep_request_failed);
		} else if (enrollmentResponse.isPending()) {
			throw new CustomException(R.string.error_scep_request_pending, String.valueOf(i));
		} else {
			throw new CustomException(R.string.error_unknown);
		}
	}
	
	/**
	 * The chain holds only the issued certificate. Any failure, including an empty or odd key
	 * store result, is rewrapped as the store error.
	 */
	private KeyStore storeKeyPairAndCertificate(String alias, Certificate certificate, KeyPair keyPair) throws Exception {
		KeyStore ks;
		try {
			publishProgressMsg(R.string.msg_scep_store_keypair_and_cert);
			
			Certificate[] chain = new Certificate[1];
			chain[0] = certificate;
			ks = KeyStoreManager.getInstance().createKeyStore(alias, keyPair.getPrivate(), chain, passwd);
		} catch (Exception e) {
			throw new CustomException(R.string.error_failed_to_store_cert_and_keypair, e);
		}
		return ks;
	}

	/**
	 * params[0] must be the challenge password. The steps run in order: key pair, enrollment,
	 * pause, path validation, storage. A failure at any step returns an error result before
	 * anything is stored.
	 */
	@Override
	protected AsyncTaskResult<Boolean> doInBackground(String... params) {
		try {
			KeyPair keyPair = generateKeyPair();
			Certificate certificate = requestCertificate(keyPair, params[0]);
			// The wake time is fixed once and the remaining time is recomputed after each sleep,
			// so an interrupt does not shorten the wait. The loop stops when 10 ms or less remain.
			long wakeupTime = System.currentTimeMillis() + MINIMUM_SLEEP_BEFORE_CERTIFICATE_CHECK_MS;
			long sleepTime = wakeupTime - System.currentTimeMillis();
			while (sleepTime > 10) {
				try {
					LOGGER.debug("Sleep {} ms", sleepTime);
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					LOGGER.debug("Sleep interrupted");
				}
				sleepTime = wakeupTime - System.currentTimeMillis();
			}
	        Long timeDiff = activity.getTimeDiff();
	        Date estimatedServerTime = null;
			// Only a negative time difference is used: validation then happens at now+|diff|, e.g.
			// a diff of -5000 checks validity 5 s ahead. Otherwise null is passed.
			if (timeDiff != null && timeDiff < 0L) {
				LOGGER.debug("Time diff: {}", timeDiff);
				estimatedServerTime = new Date(System.currentTimeMillis() + Math.abs(timeDiff));
				LOGGER.debug("Set time for cert validity check: {}", estimatedServerTime.toString());
			}
			if (!CertificateUtil.validateCertPath((X509Certificate)certificate, estimatedServerTime)) {
	        	// Outside TEST mode a failed validation always aborts. In TEST mode the user may
	        	// choose to keep the certificate anyway.
	        	if (!MainApplication.TEST ||
	        			!Boolean.TRUE.equals(getAnswer(activity.getString(R.string.question_use_not_validated_cert)))) {
	        		return new AsyncTaskResult<Boolean>(R.string.error_failed_path_validation);
	        	}
	        }
			// A fresh UUID alias per enrollment keeps a new key store from replacing an earlier
			// one.
			String alias = UUID.randomUUID().toString();
			storeKeyPairAndCertificate(alias, certificate, keyPair);
		} catch (CustomException e) {
			return new AsyncTaskResult<Boolean>("SCEP FAILED", e, e.getMsgId(), e.getMsgArg());
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("SCEP FAILED", e, R.string.error_unknown);
		}
		
		return new AsyncTaskResult<Boolean>(Boolean.TRUE, R.string.msg_scep_keypair_created);
	}
	
	@Override
	protected void callback(AsyncTaskResult<Boolean> resultWrapper) {
		// RESULT_OK is set only for a TRUE result, but the activity is finished in every case,
		// including failures.
		if (resultWrapper != null && Boolean.TRUE.equals(resultWrapper.getResult())){
			activity.setResult(Activity.RESULT_OK);
		}
		activity.finish();
	}
}
