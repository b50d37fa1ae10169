/*
 * Exercises the flows that use stored certificates against the SigningService stub over HTTPS.
 * These are login URLs that follow a chain, signing URLs, pages downloaded with a client
 * certificate and shown in WebActivity, and TLS revocation checks by OCSP, then CRL, then the
 * user. Before each test the stub's revocations and failure flags are cleared and automatic
 * selection is on. With a single matching certificate, no selector screen appears. startWithUrl
 * opens MainActivity directly with a VIEW intent. openPage goes through MainActivityTest.open,
 * which must route to WebActivity, and then builds that activity. loadPage adds the auth
 * certificate first.
 */
package hu.lanroro.microseqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.SigningService;

public class SigningJobsTest extends AppTestBase {

    private SigningService service;

    @Before
    public void startService() throws Exception {
        service = SigningService.get();
        service.clearRevocations();
        service.ocspDown = false;
        service.crlDown = false;
        service.ocspStale = false;
        // With automatic selection on, a single stored certificate of the needed type is used
        // directly; the last test shows a second one brings back the selector.
        setPreference("automatic_certificate_selection", true);
    }

    private MainActivity startWithUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private WebView loadPage(String url) throws Exception {
        addCertificate("auth", service.authKeys.getPrivate(), service.authCert);
        return openPage(url);
    }

    /**
     * Adds no certificate, so tests call it for repeat loads after loadPage already stored one.
     */
    private WebView openPage(String url) throws Exception {
        Intent web = MainActivityTest.open(MainActivityTest.startMain(), url);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        return (WebView) activity.findViewById(R.id.webView);
    }

    @Test
    public void loginFollowsTheChainAndFinishes() throws Exception {
        addCertificate("auth", service.authKeys.getPrivate(), service.authCert);
        // With the correct token and hops=3 the chain completes and MainActivity finishes after
        // the success message; failuresEndInTheirErrorMessages shows that hops=7 fails.
        MainActivity activity = startWithUrl(SigningService.HTTPS + "/login?token=demo&hops=3");
        assertEquals(activity.getString(R.string.msg_completed_succesfully), waitForMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signingUrlSignsTheHashAndClearsTheField() throws Exception {
        // Only a signing certificate is stored; after a successful signature and OK, the test URL
        // field is emptied.
        addCertificate("sign", service.signKeys.getPrivate(), service.signCert);
        MainActivity activity = MainActivityTest.startMain();
        MainActivityTest.open(activity, SigningService.HTTPS + "/sign?unsignedhash=x");
        assertEquals(activity.getString(R.string.msg_completed_succesfully), waitForMessage());
        clickOk();
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextTestURL)).getText().toString());
    }

    @Test
    public void pageIsDownloadedWithTheCertificateAndShown() throws Exception {
        WebView webView = loadPage(SigningService.HTTPS + "/pages/page1.html");
        // Loading is asynchronous. The last loaded URL is a local file path, and its content must
        // keep the relative link to page2.html.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String page = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(webView).getLastLoadedUrl()).getPath()).toPath()));
        assertTrue(page, page.contains("href=\"page2.html\""));
    }

    @Test
    public void failuresEndInTheirErrorMessages() throws Exception {
        addCertificate("auth", service.authKeys.getPrivate(), service.authCert);
        // A wrong token ends in error_unknown, and OK closes the screen.
        MainActivity activity = startWithUrl(SigningService.HTTPS + "/login?token=wrong");
        assertEquals(activity.getString(R.string.error_unknown), waitForMessage());
        clickOk();
        assertTrue(activity.isFinishing());

        activity = startWithUrl(SigningService.HTTPS + "/login?token=demo&hops=7");
        assertEquals(activity.getString(R.string.error_unknown), waitForMessage());

        // The key comes from the sign pair but the certificate is otherSignCert. createKeyStore
        // accepts the pair, and the signing flow then fails with error_unknown.
        KeyStoreManager.getInstance().createKeyStore("mismatch", service.signKeys.getPrivate(),
                new java.security.cert.Certificate[] {service.otherSignCert}, KeyStoreManager.getInstance().getMasterPassword());
        activity = MainActivityTest.startMain();
        MainActivityTest.open(activity, SigningService.HTTPS + "/sign?unsignedhash=x");
        assertEquals(activity.getString(R.string.error_unknown), waitForMessage());
    }

    @Test
    public void pageFailuresEndInTheirErrorMessages() throws Exception {
        // A revoked server certificate with OCSP working makes the page load fail with
        // error_ssl_failed.
        service.revokeTlsCertificate();
        loadPage(SigningService.HTTPS + "/pages/page1.html");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_ssl_failed), waitForMessage());
        clickOk();

        service.clearRevocations();
        // The cert is still stored from loadPage; bare.html fails with the generic message rather
        // than an SSL one.
        openPage(SigningService.HTTPS + "/pages/bare.html");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_unknown), waitForMessage());
    }

    @Test
    public void crlDecidesWhenOcspIsDownAndTheUserWhenBothFail() throws Exception {
        String page = SigningService.HTTPS + "/pages/page2.html";
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Four cases in order. Revoked with OCSP down: the CRL still reports the revocation, so it
        // fails. With the CRL also down, the user is asked: OK loads the page, and the negative
        // button ends in error_ssl_failed. Finally, no revocation but a stale OCSP answer also
        // prompts the user.
        service.revokeTlsCertificate();
        service.ocspDown = true;
        loadPage(page);
        assertEquals(app.getString(R.string.error_ssl_failed), waitForMessage());
        clickOk();

        service.crlDown = true;
        WebView webView = openPage(page);
        assertEquals(app.getString(R.string.question_use_not_verified_certificate), waitForMessage());
        clickOk();
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);

        openPage(page);
        assertEquals(app.getString(R.string.question_use_not_verified_certificate), waitForMessage());
        clickButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.error_ssl_failed), waitForMessage());
        clickOk();

        service.clearRevocations();
        service.ocspDown = false;
        service.ocspStale = true;
        WebView stalePage = openPage(page);
        assertEquals(app.getString(R.string.question_use_not_verified_certificate), waitForMessage());
        clickOk();
        waitUntil(() -> shadowOf(stalePage).getLastLoadedUrl() != null);
    }

    @Test
    public void automaticSelectionTakesOnlyTheOnlyCertificate() throws Exception {
        addCertificate("auth", service.authKeys.getPrivate(), service.authCert);
        MainActivity activity = MainActivityTest.startMain();
        // With one certificate, open routes straight to WebActivity. The same key and certificate
        // stored again as auth2 make two candidates, so open routes to
        // CertificateSelectorActivity.
        assertEquals(WebActivity.class.getName(), MainActivityTest.open(activity, SigningService.HTTPS + "/pages/page1.html").getComponent().getClassName());
        addCertificate("auth2", service.authKeys.getPrivate(), service.authCert);
        assertEquals(CertificateSelectorActivity.class.getName(), MainActivityTest.open(activity, SigningService.HTTPS + "/pages/page1.html").getComponent().getClassName());
    }
}
