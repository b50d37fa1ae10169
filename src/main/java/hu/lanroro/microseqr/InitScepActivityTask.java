/*
 * Checks the device clock against a time service in the background, then loads a configuration
 * profile and hands it to the activity. The profile comes from the given URI (content, file or
 * http/https) or from a fixed URL. If the data is CMS signed, every signer must verify and chain
 * to the trust store before its payload is parsed. Otherwise the raw data is parsed. The time
 * check runs first; a null result from it lets loading start, and any error result stops it.
 */
package hu.lanroro.microseqr;

import android.net.Uri;

import hu.lanroro.mobileconfig.Configuration;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertPathBuilder;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStoreBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.util.Store;

public class InitScepActivityTask extends ForegroundAsyncTask<ActivityCreatePKCS12File, Uri, Configuration> {

	/**
	 * Largest allowed amount the device clock may run ahead of the server: 60000 ms, one minute.
	 */
	private static final long TIME_POSITIVE_TRESHOLD_MS = 60000L;

	/**
	 * Largest allowed lag of the device clock behind the server, as a negative offset.
	 */
	private static final long TIME_NEGATIVE_TRESHOLD_MS = -60000L;

	/**
	 * Round trips longer than this are rejected, which caps the midpoint estimate's error at 2000
	 * ms.
	 */
	private static final long TIME_QUERY_MAX_MS = 4000L;

	private static final Logger LOGGER = LoggerFactory.getLogger(InitScepActivityTask.class);
	
	/**
	 * The first line of the reply is read as whole seconds since the epoch and multiplied by 1000
	 * below.
	 */
	private static final String TIME_SERVICE = "http://time.signing-service.example/epoch"; 
	
	/**
	 * Fallback profile location when no URI with a handled scheme is given; the TEST flag selects
	 * which of the two profiles is used.
	 */
	private static final String SCEP_URL = MainApplication.TEST?"http://static.signing-service.example/iProfiles/teszt_signed.mobileconfig":"http://static.signing-service.example/iProfiles/default_signed.mobileconfig";
	
	public InitScepActivityTask(ActivityCreatePKCS12File activity) {
		super(activity);
	}

	/**
	 * Opens a new stream on every call, and the caller must close it. A null URI or any other
	 * scheme falls back to SCEP_URL.
	 */
	private InputStream getConfigurationInputStream(Uri data) throws Exception {
		if(data!=null) {
			LOGGER.debug("SCEP: Data: {}", data.toString());
	        String scheme = data.getScheme();
	        if("content".equals(scheme)) {
	        	return activity.getContentResolver().openInputStream(data);
	        } else if("file".equals(scheme)) {
	        	return new FileInputStream(new File(new URI(data.toString())));
	        } else if("http".equals(scheme) || "https".equals(scheme)) {
	            return new URL(data.toString()).openConnection().getInputStream();
	        }
		}
        LOGGER.debug("SCEP: Using default URL: {}", SCEP_URL);
        return new URL(SCEP_URL).openConnection().getInputStream();
	}

    /**
     * Returns null when the clock is within bounds, otherwise an error result. The measured offset
     * is stored on the activity before the bounds are checked, so it is set even when the check
     * fails.
     */
    private AsyncTaskResult<Configuration> timeCheck(){
    	publishProgressMsg(R.string.progress_timesync_check);
        LOGGER.info("System time: {}", new Date());
        InputStream is = null;
        try {
        	URL timeUrl = new URL(TIME_SERVICE);
			// Taken before the connection opens, so the round trip includes connection setup.
			long t1 = System.currentTimeMillis();
			is = timeUrl.openConnection().getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String time = reader.readLine();
	        long t2 = System.currentTimeMillis();
	        LOGGER.debug("Time query: "+(t2-t1));
	        if((t2-t1)>TIME_QUERY_MAX_MS) {
	           return new AsyncTaskResult<Configuration>("Time query takes too much time: "+(t2-t1)+"ms", R.string.error_can_not_check_time_sync);
	        } else {
	           try {
				long server = Long.parseLong(time)*1000;
	            // Assumes the server stamped its time halfway through the round trip. Example:
	            // reply "1000" gives server 1000000; t1=1000100 and t2=1000500 give device
	            // 1000300, diff 300, which passes.
	            long device = t1+(t2-t1)/2L;
	            // A positive diff means the device clock is ahead of the server.
	            long diff = device-server;
	            activity.setTimeDiff(diff);
	            LOGGER.info("Server time: "+server+" Device time: "+device+" diff:"+diff);
	            if(diff > TIME_POSITIVE_TRESHOLD_MS) {
			        return new AsyncTaskResult<Configuration>("Time positive treshold reached (device in the future): "+diff+"ms", R.string.error_clock_out_of_sync);
			    } else if(diff < TIME_NEGATIVE_TRESHOLD_MS) {
			        return new AsyncTaskResult<Configuration>("Time negative treshold reached (device in the past): "+diff+"ms", R.string.error_clock_out_of_sync);
			    } 
				} catch (NumberFormatException e) {
			        return new AsyncTaskResult<Configuration>("Failed to get server time", e, R.string.error_can_not_check_time_sync);
				}
	           LOGGER.info("Time sync check: OK");
	        }
		} catch (MalformedURLException e) {
	        return new AsyncTaskResult<Configuration>("Invalid time service URL: "+TIME_SERVICE, e, R.string.error_can_not_check_time_sync);
		} catch (IOException e) {
	        return new AsyncTaskResult<Configuration>("Failed to get server time", R.string.error_can_not_check_time_sync);
		} finally {
			IOUtils.closeQuietly(is);
		}
        // Null tells doInBackground that the check passed.
        return null;
    }
    
    /**
     * Reading as CMS consumes the stream, so an unsigned profile is fetched again before plain
     * parsing. Any verification or chain failure throws to the outer catch and becomes an error
     * result rather than a fallback.
     */
    private AsyncTaskResult<Configuration> loadConfiguration(Uri data) {
        publishProgressMsg(R.string.progress_loading_mobilconfig);
        InputStream is = null;
        ByteArrayOutputStream baos = null;
    	AsyncTaskResult<Configuration> result;
	    try {
	    	Configuration conf = null;
			is = getConfigurationInputStream(data);
	    	try {
				CMSSignedData cms = new CMSSignedData(is);
				Store certs = cms.getCertificates();
		        SignerInformationStore signers = cms.getSignerInfos();
		        @SuppressWarnings("unchecked")
				Collection<SignerInformation> c = signers.getSigners();
		  
		        for (SignerInformation signer : c) {
		            @SuppressWarnings({ "unchecked", "rawtypes" })
		            Collection<X509CertificateHolder> certCollection = certs.getMatches(signer.getSID());
		            for (X509CertificateHolder cert : certCollection) {
			            LOGGER.debug("Signer subject: {}",cert.getSubject().toString());
						// Checks the signature with the public key of the matching embedded
						// certificate.
						if(!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
			    	    	LOGGER.debug("Signature-verification failed on mobileconfig!");
				            throw new Exception("Signature-verification failed on mobileconfig!");
				    	}else{
				    		LOGGER.debug("Signature-verification succeeded on mobileconfig!");
				    	}
						// the signer has to chain to a root of the trust store
						X509CertSelector signerSelector = new X509CertSelector();
						signerSelector.setCertificate(new JcaX509CertificateConverter().getCertificate(cert));
						// The signer certificate is the path target, and the trust store supplies
						// the anchors.
						PKIXBuilderParameters trustParameters = new PKIXBuilderParameters(KeyStoreManager.getInstance().getTrustStore(), signerSelector);
						// Embedded certificates serve as intermediates for the path.
						trustParameters.addCertStore(new JcaCertStoreBuilder().addCertificates(certs).build());
						// With revocation off, no CRL or OCSP data is needed to build the path.
						trustParameters.setRevocationEnabled(false);
						// Throws when no chain to a trust anchor exists, which rejects the whole
						// profile.
						CertPathBuilder.getInstance("PKIX").build(trustParameters);
		            }
		        }
		        baos = new ByteArrayOutputStream();
				cms.getSignedContent().write(baos);
			} catch (CMSException e) { //not signed
				LOGGER.warn("Mobileconfig is not signed", e);
			}
        	// baos is set only after the signed branch fully succeeded.
        	if(baos!=null) {
        		conf = Configuration.parse(baos.toByteArray());
        	} else {
        		// unsigned profile: read it again and parse it as plain data
        		IOUtils.closeQuietly(is);
        		is = getConfigurationInputStream(data);
        		conf = Configuration.parse(is);
        	}
    		result = new AsyncTaskResult<Configuration>(conf);
		} catch (Exception e) {
			result = new AsyncTaskResult<Configuration>("Failed to parse mobileconfig", e, R.string.error_failed_to_load_mobilconfig);
	    } finally {
	    	IOUtils.closeQuietly(baos);
	    	IOUtils.closeQuietly(is);
	    }
        return result;
	}
	
	@Override
    protected AsyncTaskResult<Configuration> doInBackground(Uri... params) {
		AsyncTaskResult<Configuration> result = timeCheck();
		if(result==null) {
			// The URI may be null, in which case the default profile URL is used.
			Uri data = params[0];
			result = loadConfiguration(data);
		}
		return result;
	}
	
    @Override
    protected void callback(AsyncTaskResult<Configuration> resultWrapper) {
        super.callback(resultWrapper);
        // Reports to the activity even on failure, passing null when there is no wrapper.
        activity.onCallbackConfigLoaded(resultWrapper==null?null:resultWrapper.getResult());
    }
    
}
