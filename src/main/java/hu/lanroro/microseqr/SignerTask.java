/*
 * Signs a server-supplied hash with a stored private key in a three-step HTTPS exchange. It loads
 * the certificate and key store for the alias and builds an SSL socket factory from the trust
 * store. Using one client and one cookie store, it posts the PEM certificate, fetches the hash to
 * sign, and posts the Base64 signature. Every JSON reply must carry res 0 and may name the next
 * step's URL in url. On success the callback shows a dialog that clears the activity's URL, and
 * the activity finishes if it asks to.
 */
package hu.lanroro.microseqr;

import android.content.DialogInterface;

import hu.lanroro.microseqr.util.CertificateUtil;
import hu.lanroro.microseqr.util.ConnectionUtil;
import hu.lanroro.microseqr.util.CryptoUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerTask extends ForegroundAsyncTask<MainActivity, String, Boolean> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SignerTask.class);
	
	private final String alias;
	
	public SignerTask(MainActivity activity, String alias) {
		super(activity);
		this.alias = alias;
	}
	
    /**
     * Constant names are sent as field names through name(), so they must match the server's JSON
     * and form keys exactly. Renaming one changes the protocol.
     */
    private enum DataKeyword {
    	unsignedhash, cer, signedhash, res, url, out;
    }
    
	/**
	 * Logs every key and value of the reply at info level.
	 */
	private void dumpJson(final JSONObject json) throws JSONException {
        Iterator<String> it = json.keys();
        while(it.hasNext()){
            String key = it.next();
            LOGGER.info("JSON: " + key + "= " + json.get(key).toString());
        }
    }
	
	/**
	 * Sends params as a form-encoded POST; null params gives an empty body. A reply without res
	 * makes getInt throw JSONException, and a nonzero res throws IllegalStateException. Each
	 * step's catch turns either into its own failure result.
	 */
	private JSONObject postJson(HttpClient httpClient, HttpContext httpContext,
			String uri, Map<String, String> params) throws Exception {
		LOGGER.debug("URL = " + uri);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (params != null) {
        	for (String key : params.keySet()) {
        		nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
        	}
        }
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        
        String result = ConnectionUtil.readStringHttpClient(httpClient, httpContext, httpPost);
        JSONObject jsonData = new JSONObject(result);
        dumpJson(jsonData);
        int errorCode = jsonData.getInt(DataKeyword.res.name());
        if (errorCode != 0) {
        	throw new IllegalStateException("Server error code:" + errorCode);
        }
        return jsonData;
    }
	
	@Override
	protected AsyncTaskResult<Boolean> doInBackground(String... params) {
		LOGGER.info("Signer task started");
		X509Certificate cert;
		KeyStore ks;
		KeyStoreManager ksManager = KeyStoreManager.getInstance();
		try {
			// The certificate comes from the shared cert store; the key store for the signing key
			// is looked up separately by the same alias.
			cert = (X509Certificate)ksManager.getCertStore().getCertificate(alias);
			ks = ksManager.getKeyStore(alias);
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to load key store: " + alias, e, R.string.error_failed_to_load_cert);
		}
        KeyStore trustStore;
		try {
			trustStore = KeyStoreManager.getInstance().getTrustStore();
		} catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to load trust store", e, R.string.error_failed_to_load_truststore);
		}

        LOGGER.debug("Init connection");
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// https on port 443 is registered with a factory built from the trust store, so the
			// server must present a certificate this store accepts.
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trustStore);
	        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslSocketFactory, 443));
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>("Failed to initialize SSL socket factory", e);
		}
		
        //Keep cookies between the requests
        BasicCookieStore cookieStore = new BasicCookieStore();
        // The same context must go to every postJson call, or the server loses the session between
        // steps.
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        
		// params[0] is the starting URL; if its query holds a url parameter, that value replaces
		// it as the first POST target.
		String postUrl = params[0];
		Map<String, String> urlparams = ConnectionUtil.getUrlParams(postUrl);
		if (urlparams.containsKey(DataKeyword.url.name())) {
			postUrl = urlparams.get(DataKeyword.url.name()); 
		}
		Map<String, String> postUrlParams = ConnectionUtil.getUrlParams(postUrl);
		String unsignedhash = postUrlParams.get(DataKeyword.unsignedhash.name());
		
		//post certificate (PEM)
		LOGGER.info("Sending certificate...");
		publishProgressMsg(R.string.progress_sending_cert);
		Map<String, String> msgCert = new HashMap<String, String>();
		String encodedCert;
		try {
			encodedCert = CertificateUtil.convertToPem(cert);
			msgCert.put(DataKeyword.cer.name(), encodedCert);
		} catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to initialize cert message", e);
		}

		JSONObject jsonResult;
		try {
			// A url field in a reply redirects the next step; without it the same URL is reused.
			jsonResult = postJson(httpClient, httpContext, postUrl, msgCert);
			if (jsonResult.has(DataKeyword.url.name())) {
	        	postUrl = jsonResult.getString(DataKeyword.url.name());
	        }
		} catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to send cert message", e);
		}
		
		String unsignedHash;
		try {
			// The second POST has an empty form body. A reply without unsignedhash makes getString
			// throw, and this is reported as failing to get the hash.
			jsonResult = postJson(httpClient, httpContext, postUrl, null);
			unsignedHash = jsonResult.getString(DataKeyword.unsignedhash.name());
			if (jsonResult.has(DataKeyword.url.name())) {
	        	postUrl = jsonResult.getString(DataKeyword.url.name());
	        }
		} catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to get unsigned hash", e);
		}

		if (unsignedHash == null) {
			LOGGER.error("Failed to get unsigned hash");
			return new AsyncTaskResult<Boolean>(R.string.error_unknown);
		}
		LOGGER.debug("HASH (base64): {}", unsignedHash);
		
		Map<String, String> msgSignedhash = new HashMap<String, String>();
		try {
			// The private key is read under KeyStoreManager.ALIAS with the master password, not
			// under the task's alias.
			PrivateKey priv = (PrivateKey)ks.getKey(KeyStoreManager.ALIAS, ksManager.getMasterPassword());
			// The Base64 hash is decoded to raw bytes, signed by CryptoUtil.signHash, and the
			// signature is Base64-encoded back into a String for the form field.
			String signedHash = new String(Base64.encodeBase64(CryptoUtil.signHash(Base64.decodeBase64(unsignedHash.getBytes()), priv)));
			msgSignedhash.put(DataKeyword.signedhash.name(), signedHash);
		} catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to sign hash", e);
		}

		publishProgressMsg(R.string.progress_sending_signed_hash);
		try {
			// The final reply is only checked for res 0; its content is otherwise ignored.
			postJson(httpClient, httpContext, postUrl, msgSignedhash);
		} catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to send signed hash", e);
		}

		return new AsyncTaskResult<Boolean>(Boolean.TRUE);
	}
	
	@Override
	protected void callback(AsyncTaskResult<Boolean> resultWrapper) {
		// The dialog appears only for a TRUE result. finishOnReady is checked regardless of
		// success.
		super.callback(resultWrapper);
		if (resultWrapper !=null && Boolean.TRUE.equals(resultWrapper.getResult())) {
	    	AlertDialogHelper.show(activity, R.string.msg_completed_succesfully,
	                new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
	                		dialog.dismiss();
	            			activity.clearUrl();
	                }});
	    }
		if (activity.isFinishOnReady()) {
			activity.finish();
		}
	}
}
