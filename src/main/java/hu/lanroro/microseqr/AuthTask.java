/*
 * Runs a chained authentication over HTTPS in the background, using the client certificate stored
 * under an alias. doInBackground loads the trust store and the key store of that alias, then
 * registers an SSL socket factory for port 443 that presents the key. One cookie store is shared
 * across all requests. Starting from the given URL, nextHop forces out=json, reads the JSON reply,
 * stops on a non-zero res code and follows the returned url until none is given. callback reports
 * success in a dialog that clears the activity's URL, and closes the activity if it asks to finish
 * when ready.
 */
package hu.lanroro.microseqr;

import android.content.DialogInterface;

import hu.lanroro.microseqr.util.ConnectionUtil;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTask extends ForegroundAsyncTask<MainActivity, String, Boolean> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthTask.class);

    /**
     * Constant names double as URL parameter and JSON key names through name().
     */
    private enum DataKeyword {
        url,
        out,
        cer,
        res,
    }

    private final String alias;

    public AuthTask(MainActivity activity, String _alias) {
        super(activity);
        alias = _alias;
    }

    /**
     * Logs every key and value of a reply at info level.
     */
    private void dumpJson(JSONObject json) throws JSONException {
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            LOGGER.info("JSON: " + key + "= " + json.get(key).toString());
        }
    }

    /**
     * The shared context carries the cookie store, so cookies set by one hop are sent on the next.
     */
    private JSONObject getJson(HttpClient httpClient, HttpContext httpContext, String url) throws Exception {
        LOGGER.debug("URL = " + url);
        HttpGet get = new HttpGet(url);
        String result = ConnectionUtil.readStringHttpClient(httpClient, httpContext, get);
        JSONObject json = new JSONObject(result);
        dumpJson(json);
        return json;
    }

    /**
     * This method will read the url, add/set out=json urlparametere,
     * and will send the requst, reads the response.
     * In case of success returns the next url in the chain.
     * @return next url to follow, or null
     */
    private String nextHop (HttpClient httpClient, HttpContext httpContext, String url) throws Exception {
        // Get ul paraeters, add/set out=json, and re-build the url
        Map<String, String> urlparams = ConnectionUtil.getUrlParams(url);
        LOGGER.debug("Orig URL: {}", url);
        // Overwrites any existing out value, so the server is always asked for JSON.
        urlparams.put(DataKeyword.out.name(), "json");
        url = ConnectionUtil.rebuildUrl(url, urlparams);

        // Get response, parse into json object
        JSONObject response = getJson(httpClient, httpContext, url);

        // Check res, if non-zero throw exception
        int rcode = response.getInt(DataKeyword.res.name());
        // A missing res key makes getInt throw JSONException before this check; either way the
        // chain ends in doInBackground's catch.
        if (rcode != 0) throw new Exception("ERROR: " + rcode);

        // Get the next url, if need to continue, or return null
        return (response.has(DataKeyword.url.name())) ?  response.getString(DataKeyword.url.name()) : null;
    }


    @Override
    protected AsyncTaskResult<Boolean> doInBackground(String... params) {
        LOGGER.debug("Init connection");
        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();

        KeyStore trustStore;
        try {
            trustStore = keyStoreManager.getTrustStore();
        } catch (Exception e) {
            // Each setup failure returns early with its own message and display code; no
            // connection exists yet at this point.
            return new AsyncTaskResult<Boolean>("Failed to load trust store", e,
                    R.string.error_failed_to_load_truststore);
        }

        KeyStore keyStore;
        try {
            keyStore = keyStoreManager.getKeyStore(alias);
        } catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to load key store", e,
                    R.string.error_failed_to_load_cert);
        }

        // Setup HttpClient
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // The master password unlocks the key store so its private key can be used for client
            // authentication.
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(keyStore, new String(keyStoreManager.getMasterPassword()), trustStore);
            Scheme sch = new Scheme("https", sslSocketFactory, 443);
            httpClient.getConnectionManager().getSchemeRegistry().register(sch);
        } catch (Exception e) {
            // The client already exists, so its connection manager is released before returning.
            httpClient.getConnectionManager().shutdown();
            return new AsyncTaskResult<Boolean>("Failed to initialize SSL socket factory", e);
        }

        CookieStore cookieStore = new BasicCookieStore();
        final HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);


        String url = params[0];
        // hop counts requests and is checked after each one. Trace: requests 1 to 5 leave hop at
        // 6, so a sixth request is still sent and then throws, whatever it returned. At most five
        // hops can finish without error.
        int hop = 1;
        try {
            // Discover next hops in loop
            while (url != null) {
                url = nextHop(httpClient, httpContext, url);
                if (hop > 5) throw new IllegalStateException ("Hop limit reached");
                hop++;
            }
        } catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Auth process failed, hop counnt: " + hop, e);
        } finally {
            // Runs on both success and failure, closing all connections of this client.
            httpClient.getConnectionManager().shutdown();
        }
        return new AsyncTaskResult<Boolean>(true);
    }

    protected void callback(AsyncTaskResult<Boolean> result) {
        super.callback(result);
        // Only a non-null result holding TRUE shows the success dialog here.
        if (result != null && Boolean.TRUE.equals(result.getResult())) {
            AlertDialogHelper.show(activity, R.string.msg_completed_succesfully, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.clearUrl();
                }
            });
        }
        // Checked whether or not the chain succeeded, so the activity may close right after the
        // dialog is shown.
        if (activity.isFinishOnReady()) {
            activity.finish();
        }
    }
}
