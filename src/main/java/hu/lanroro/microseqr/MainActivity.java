/*
 * Drives one URL through a chain of steps whose order matters. onCreate shows the version and
 * starts the initializer task, and callbackInitialized later opens a URL the activity was launched
 * with. openUrl validates the URL, picks the certificate type and, if no master password is set
 * yet, goes to the password screen first. selectCertificate then picks a certificate automatically
 * or asks the selector screen, and runTask signs, authenticates or opens the page. The fields url,
 * handedIn and certType hold the pending request across the password and selector results, which
 * onActivityResult turns back into these steps.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import hu.lanroro.microseqr.util.CertificateType;
import hu.lanroro.microseqr.util.ConnectionUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main screen: takes a URL (typed, pasted, scanned or handed in by another app), and signs,
 * logs in or opens the page with a certificate of the matching type.
 */
public class MainActivity extends Activity {
    private static final Logger LOGGER = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Both names are matched as exact, case-sensitive map keys after decoding.
     */
    private static final String UNSIGNED_HASH = "unsignedhash";
    private static final String URL_PARAM = "url";
    /** Request codes; every other code is taken as a QR scan result. */
    private static final int ACTION_PASSWORD = 1;
    private static final int ACTION_SELECT_CERTIFICATE = 2;

    /**
     * True only when the activity was launched with a data URI. It is forwarded to WebActivity as
     * an extra and exposed through isFinishOnReady.
     */
    private boolean finishOnReady = false;
    /**
     * Set by openUrl and read later by runTask, possibly after the password or selector screen has
     * returned, so a new openUrl replaces the pending request.
     */
    private String url;
    private boolean handedIn;
    private CertificateType certType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Decided from the launch intent before the initializer task runs, so the flag is already
        // in place when the launch URL is handled.
        finishOnReady = getIntent().getData() != null;
        // A failed version lookup is only logged, and the version view keeps whatever text the
        // layout gives it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.appVersion)).setText(version);
        } catch (Exception e) {
            LOGGER.warn("No version name", e);
        }
        // The launch URL is not opened here; callbackInitialized handles it afterwards.
        new InitializerTask(this).execute();
    }

    /** Called when both stores are loaded: handles the URL the activity was started with. */
    public void callbackInitialized() {
        Uri data = getIntent().getData();
        if (data != null) {
            // Marked as handed in, so an authentication URL goes to AuthTask rather than to
            // WebActivity.
            openUrl(data.toString(), true);
        }
    }

    public boolean isFinishOnReady() {
        return finishOnReady;
    }

    public void clearUrl() {
        ((EditText) findViewById(R.id.editTextTestURL)).setText("");
    }

    public void onScanQRCode(View view) {
        new IntentIntegrator(this).initiateScan();
    }

    public void onPasteFromClipboard(View view) {
        ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // A missing or empty clip leaves the field unchanged; coerceToText also turns non-text
        // items such as URIs into text.
        if (clip != null && clip.getItemCount() > 0) {
            ((EditText) findViewById(R.id.editTextTestURL)).setText(clip.getItemAt(0).coerceToText(this));
        }
    }

    public void onOpenUrl(View view) {
        // Trimmed so whitespace from a paste does not fail the URL check; an empty field still
        // throws in new URL and shows the invalid-URL dialog.
        openUrl(((EditText) findViewById(R.id.editTextTestURL)).getText().toString().trim(), false);
    }

    /**
     * A URL with unsignedhash in its query, or in its url parameter's query, is signed with a
     * SIGNING certificate; any other one uses an AUTHENTICATION certificate.
     */
    private void openUrl(String url, boolean handedIn) {
        try {
            // Built only to validate. A string without a known protocol, such as "not a url" or
            // "", throws MalformedURLException.
            new URL(url);
        } catch (MalformedURLException e) {
            AlertDialogHelper.show(this, R.string.error_invalid_url);
            return;
        }
        this.url = url;
        this.handedIn = handedIn;
        Map<String, String> params = ConnectionUtil.getUrlParams(url);
        // The url parameter is already decoded, so it is parsed a second time. For example,
        // url=x%3Funsignedhash%3D1 decodes to x?unsignedhash=1, whose query holds unsignedhash,
        // which gives SIGNING.
        boolean signing = params.containsKey(UNSIGNED_HASH) || (params.containsKey(URL_PARAM)
                && ConnectionUtil.getUrlParams(params.get(URL_PARAM)).containsKey(UNSIGNED_HASH));
        certType = signing ? CertificateType.SIGNING : CertificateType.AUTHENTICATION;
        // Without a master password the password screen comes first; onActivityResult calls
        // selectCertificate on RESULT_OK, and any other result drops the request.
        if (KeyStoreManager.getInstance().hasMasterPassword()) {
            selectCertificate();
        } else {
            startActivityForResult(new Intent(this, PasswordActivity.class), ACTION_PASSWORD);
        }
    }

    private void selectCertificate() {
        try {
            List<String> aliases = KeyStoreManager.getInstance().getKeyAliasesByType(certType);
            // The certificate is picked automatically only when exactly one alias exists and the
            // preference is on; zero or several aliases go to the selector screen.
            if (aliases.size() == 1 && PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("automatic_certificate_selection", false)) {
                runTask(aliases.get(0));
                return;
            }
        } catch (Exception e) {
            // A listing failure is logged and falls through to the selector screen, which lets the
            // user still pick a certificate.
            LOGGER.error("Failed to list certificates", e);
        }
        Intent intent = new Intent(this, CertificateSelectorActivity.class);
        // The type is passed as the enum constant's name string under the key certType.
        intent.putExtra(CertificateSelectorActivity.IntentParams.certType.name(), certType.name());
        startActivityForResult(intent, ACTION_SELECT_CERTIFICATE);
    }

    private void runTask(String alias) {
        LOGGER.info("{} with certificate {}", url, alias);
        // Signing always goes to SignerTask, even for a handed-in URL. Authentication uses
        // AuthTask for a handed-in URL and opens WebActivity with the alias for a typed, pasted or
        // scanned one.
        if (certType == CertificateType.SIGNING) {
            new SignerTask(this, alias).execute(url);
        } else if (handedIn) {
            new AuthTask(this, alias).execute(url);
        } else {
            Intent intent = new Intent(this, WebActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("alias", alias);
            if (finishOnReady) {
                // The extra is present only for a launch with a data URI; its value is the string
                // "yes".
                intent.putExtra("finishOnReady", "yes");
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ACTION_PASSWORD) {
            if (resultCode == RESULT_OK) {
                selectCertificate();
            }
        } else if (requestCode == ACTION_SELECT_CERTIFICATE) {
            if (resultCode == RESULT_OK) {
                // The selector returns the chosen alias in the "alias" extra; a cancelled
                // selection starts nothing.
                runTask(intent.getStringExtra("alias"));
            }
        } else {
            // Every request code other than the two above lands here. Scan contents are null when
            // nothing was scanned, and then the field is left alone.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null) {
                ((EditText) findViewById(R.id.editTextTestURL)).setText(scanResult.getContents());
                // The scan always fills the field, but it is opened at once only with
                // automatic_url_usage on, and then as a typed URL, not a handed-in one.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("automatic_url_usage", false)) {
                    openUrl(scanResult.getContents(), false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_preferences:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        case R.id.menu_keystore:
        case R.id.menu_truststore:
            Intent intent = new Intent(this, KeystoreActivity.class);
            // Both store items open the same screen; the extra names which store it shows.
            intent.putExtra("keystoreName", item.getItemId() == R.id.menu_keystore ? "certstore" : "truststore");
            startActivity(intent);
            return true;
        case R.id.menu_messages:
            startActivity(new Intent(this, MqttMessageListActivity.class));
            return true;
        case R.id.menu_service:
            Intent service = new Intent(this, MqttClientService.class);
            // One menu item toggles the service, stopping it if running and starting it otherwise.
            if (MqttClientService.isRunning()) {
                stopService(service);
            } else {
                startService(service);
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
