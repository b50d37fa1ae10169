/*
 * Fetches a page over HTTPS with client-certificate authentication on a background thread, saves a
 * text body to a temporary HTML file and hands its file URI to the WebActivity. doInBackground
 * clears old temp files, builds an SSL socket factory from the alias's key store, the shared trust
 * store and the master password, registers it for port 443 and performs one GET. A non-200 status
 * or any failure becomes an error result carrying a display string id. Host verification wraps the
 * library's verifier and adds an issuer check that may pause the task to ask the user through
 * getAnswer.
 */
package hu.lanroro.microseqr;

import android.net.Uri;

import hu.lanroro.microseqr.util.CertificateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectToHttpsUrlTask extends ForegroundAsyncTask<WebActivity, String, File> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectToHttpsUrlTask.class);

    /**
     * Rejects a null or empty url or alias and a null activity with IllegalArgumentException; the
     * URL comes only from here, and the params later passed to execute are not read.
     */
    public ConnectToHttpsUrlTask(WebActivity activity, String url, String alias) {
        super(activity);

        this.url = url;
        this.alias = alias;

        if (this.url == null || this.url.length() == 0) {
            throw new IllegalArgumentException("URL should not be null or empty");
        }
        if (this.alias == null || this.alias.length() == 0) {
            throw new IllegalArgumentException("alias should not be null or empty");
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }
    }

    private final String url;
    private final String alias;

    /**
     * Returns a result holding the saved file on success, or an error result with a string id that
     * onPostExecute shows before callback runs; after the key store loads, every path shuts down
     * the connection manager.
     */
    @Override
    protected AsyncTaskResult<File> doInBackground(String... params) {
        // Deletes pages saved by earlier runs before a new one is written, so they do not pile up
        // in the temp directory.
        cleanupTmpDirectory();

        AsyncTaskResult<File> result = null;
        HttpClient httpClient = new DefaultHttpClient();

        HttpEntity httpEntity;

        InputStream is = null;
        FileOutputStream fos = null;
        KeyStore keyStore;

        final KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
        try {
            keyStore = keyStoreManager.getKeyStore(alias);
        } catch (Exception e) {
            return new AsyncTaskResult<File>("Failed to open key store", e, R.string.error_failed_to_load_cert);
        }
        try {
            final KeyStore trustStore = KeyStoreManager.getInstance().getTrustStore();
            // The master password unlocks the client key in keyStore, and trustStore decides which
            // server certificates the handshake accepts.
            final SSLSocketFactory sf = new SSLSocketFactory(keyStore, new String(keyStoreManager.getMasterPassword()), trustStore);
            final X509HostnameVerifier defaultHostnameVerifier = sf.getHostnameVerifier();
            // Wrapping keeps the library's host-name check and adds the issuer check; registering
            // the factory for https on 443 makes every https request from this client use it.
            final X509HostnameVerifier customHostnameVerify = new CustomHostnameVerifier(defaultHostnameVerifier);
            sf.setHostnameVerifier(customHostnameVerify);
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));

            // Cookies received while this GET runs go into this per-run store and are dropped with
            // it.
            CookieStore cookieStore = new BasicCookieStore();
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            HttpGet getRequest = new HttpGet(url);
            final HttpResponse httpResponse = httpClient.execute(getRequest, httpContext);
            final StatusLine statusLine = httpResponse.getStatusLine();
            // Only 200 counts as success; the Exception thrown here lands in the generic catch
            // below and yields error_unknown.
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("Failed to connect");
            }

            httpEntity = httpResponse.getEntity();
        } catch (SSLException e) {
            LOGGER.error("SSL error!", e);
            httpClient.getConnectionManager().shutdown();
            return new AsyncTaskResult<File>("Failed to connect", e, R.string.error_ssl_failed);
        } catch (Exception e) {
            LOGGER.error("Connection failed", e);
            httpClient.getConnectionManager().shutdown();
            return new AsyncTaskResult<File>("Failed to connect", e, R.string.error_unknown);
        }

        // Only text/html or text/plain bodies are saved; a body with no Content-Type header ends
        // in the unknown content type error.
        String contentType = httpEntity.getContentType() == null ? "" : httpEntity.getContentType().getValue();
        if (contentType.startsWith("text/html") || contentType.startsWith("text/plain")) {
            try {
                is = httpEntity.getContent();

                final File file = getTmpFile();
                fos = new FileOutputStream(file);
                // Copies the body in 1024-byte chunks; read returns -1 at end of stream, which
                // ends the loop.
                byte buffer[] = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();

                result = new AsyncTaskResult<File>(file);
            } catch (Exception e) {
                result = new AsyncTaskResult<File>("Failed to save file", e, R.string.error_unknown);
            } finally {
                // Streams close before the connection manager shuts down; closeQuietly ignores
                // null, so a failure before either stream opened is handled too.
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(is);
                httpClient.getConnectionManager().shutdown();
            }
        } else {
            LOGGER.error("Unknown content type: " + contentType);
            // This result carries only a display string, so onPostExecute shows that message
            // before callback runs.
            result = new AsyncTaskResult<File>(R.string.error_unknown);
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Runs after any message dialog is dismissed: a cancelled task, a null wrapper or a wrapper
     * without a file closes the activity; otherwise the activity loads the saved file through a
     * file URI.
     */
    @Override
    protected void callback(AsyncTaskResult<File> resultWrapper) {
        if (isCancelled() ||
                resultWrapper == null ||
                resultWrapper.getResult() == null) {
            activity.finish();
        } else {
            activity.loadPage(Uri.fromFile(resultWrapper.getResult()).toString());
        }
    }

    /**
     * Matches names of the form page-anything.html, the same pattern getTmpFile produces; the
     * outcome of each delete is only logged.
     */
    private void cleanupTmpDirectory() {
        final File folder = new File(MainApplication.APP_TMP_DIR);
        for (File file : folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches(TMP_FILE_NAME_PREFIX + ".*\\." + TMP_FILE_NAME_EXT);
            }
        })) {
            boolean deleted = file.delete();
            LOGGER.info("Delete file: " + file + "  success:" + deleted);
        }
    }

    /**
     * Names the file from the current time in milliseconds, so a getTime of 12345 gives
     * page-12345.html in the app temp directory.
     */
    private File getTmpFile() {
        return new File(MainApplication.APP_TMP_DIR, TMP_FILE_NAME_PREFIX + new Date().getTime() + "." + TMP_FILE_NAME_EXT);
    }

    private static final String TMP_FILE_NAME_PREFIX = "page-";
    private static final String TMP_FILE_NAME_EXT = "html";

    /**
     * Inner class, so it can reach the enclosing task's activity and getAnswer; it runs during the
     * handshake on the background thread.
     */
    private class CustomHostnameVerifier implements X509HostnameVerifier {

        public CustomHostnameVerifier(X509HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        final X509HostnameVerifier delegate;

        /**
         * Checks whether certificates[1] issued certificates[0] through CertificateUtil.verify; a
         * non-null verdict is returned as is, and a null one asks the user, blocking until they
         * answer. A one-certificate chain throws on index 1 and, like any other exception, counts
         * as a rejection.
         */
        private boolean verifyCertificateStatus(SSLSession session) {
            boolean result = false;
            Boolean wrappedCheck;
            try {
                X509Certificate[] certificates = session.getPeerCertificateChain();
                LOGGER.info("Cert chain length: {}", certificates.length);
                wrappedCheck = CertificateUtil.verify(CertificateUtil.convertX509Cert(certificates[1]), CertificateUtil.convertX509Cert(certificates[0]));
                if (wrappedCheck != null) {
                    return wrappedCheck;
                }
            } catch (Exception e) {
                LOGGER.warn("Certificate verification failed", e);
                return result;
            }
            // the issuer check gave no verdict, so the user decides
            result = getAnswer(activity.getString(R.string.question_use_not_verified_certificate));
            return result;
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            LOGGER.debug("Verify host:" + host + " by session");
            boolean result = delegate.verify(host, session);
            if (!result) {
                LOGGER.info("Delegate cerification failed");
                return false;
            }
            result = verifyCertificateStatus(session);
            return result;
        }

        @Override
        public void verify(String host, SSLSocket ssl) throws IOException {
            LOGGER.debug("Verify host:" + host + " by socket");
            delegate.verify(host, ssl);
            boolean result = verifyCertificateStatus(ssl.getSession());
            if (!result) {
                throw new SSLException("SSLSocket verification failed");
            }
        }

        @Override
        public void verify(String host, java.security.cert.X509Certificate cert) throws SSLException {
            LOGGER.debug("Verify host:" + host + " by cert");
            delegate.verify(host, cert);
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            LOGGER.debug("Verify host:" + host + " by cns and subjectAlts");
            delegate.verify(host, cns, subjectAlts);
        }
    }

}
