/*
 * Sets up a SCEP certificate request screen from configuration data passed as the launching
 * intent's URI. onCreate hands that URI to InitScepActivityTask, which reports back through
 * onCallbackConfigLoaded. That callback keeps the Configuration, checks the host of the first SCEP
 * URL, and prefills the challenge password and the configuration label. The password can also be
 * filled by scanning a QR code, whose result arrives in onActivityResult. The create button runs
 * createPKCS12File. It first makes sure a challenge password and a master password exist, sending
 * the user to PasswordActivity and retrying on success, and then starts SCEPCertificateRequestTask
 * with the stored configuration.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import hu.lanroro.mobileconfig.Configuration;
import hu.lanroro.mobileconfig.SCEP;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityCreatePKCS12File extends Activity {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActivityCreatePKCS12File.class);

    /**
     * Used with String.matches, so the whole host must fit. A dot must come before the suffix,
     * which means the bare domain itself is rejected and only subdomains pass.
     */
    private static final String URL_PATTERN = ".*\\.e-szigno.hu";
    /**
     * Request code for PasswordActivity; onActivityResult uses it to tell that result apart from a
     * QR scan result.
     */
    private static final int ACTION_CREATE_PKCS12_FILE = 0x65;

    private Configuration configuration;

    /**
     * Null until set; read and written only through the synchronized accessors below.
     */
    private Long timeDiff = null;

    public synchronized Long getTimeDiff() {
        return timeDiff;
    }

    public synchronized void setTimeDiff(Long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        // getData returns null when the intent carries no URI; the value is passed on unchecked.
        Uri data = getIntent().getData();
        new InitScepActivityTask(this).execute(data);
    }

    public void onCallbackConfigLoaded(Configuration configuration) {
        // A null configuration means loading failed; the screen closes without showing a message.
        if (configuration == null) {
            this.finish(); // TODO/FIXME displayCode error message?
        } else {
            this.configuration = configuration;
            // Any failure in this block, such as a malformed URL or a rejected host, lands in the
            // catch. The catch shows the error dialog, which closes the activity when confirmed.
            try {
                // Only the first SCEP entry is used. A missing or empty list ends in the error dialog.
                SCEP scep = configuration.getSCEPList().get(0);
                URL url = new URL(scep.getURL());
                String host = url.getHost();
                if (host.matches(URL_PATTERN)) {
                    // Logs only whether a challenge exists, never its value.
                    LOGGER.info("SCEP challange passwd is set: {}", scep.getChallenge() != null);
                    EditText editTextPassword = (EditText) findViewById(R.id.editTextChallengePassword);
                    editTextPassword.setText(scep.getChallenge());

                    String cfgName = configuration.getIdentifier();
                    // A null identifier becomes an empty string so the label never shows the text
                    // null.
                    if (cfgName == null) {
                        cfgName = "";
                    }
                    TextView textViewConfigName = (TextView) findViewById(R.id.configName);
                    textViewConfigName.setText(getString(R.string.label_scep_config_id, cfgName));
                } else {
                    LOGGER.error("Invalid SCEP HOST: {} URL: {}", host, scep.getURL());
                    throw new Exception("Invalid configuration, invalid URL: " + scep.getURL());
                }
            } catch(Exception e) {
                AlertDialogHelper.show(this, R.string.error_failed_to_load_mobilconfig, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onScanQRCode(View view) {
        IntentIntegrator qrIntegrator = new IntentIntegrator(this);
        qrIntegrator.initiateScan();
    }

    /**
     * The checks run in order. An empty field shows an error. A missing master password opens
     * PasswordActivity for a result. Otherwise the request task starts with the field text and the
     * master password. getConfiguration must already have been set by onCallbackConfigLoaded.
     */
    public void createPKCS12File() {
        EditText editTextChallengePassword = (EditText) findViewById(R.id.editTextChallengePassword);
        if (editTextChallengePassword.length() == 0) {
            AlertDialogHelper.show(this, R.string.error_scep_passwd_not_set);
        } else if (!KeyStoreManager.getInstance().hasMasterPassword()) {
            Intent intent = new Intent(this, PasswordActivity.class);
            startActivityForResult(intent, ACTION_CREATE_PKCS12_FILE);
        } else {
            String challengePassword = editTextChallengePassword.getText().toString();
            new SCEPCertificateRequestTask(this, this.getConfiguration(), KeyStoreManager.getInstance().getMasterPassword()).execute(challengePassword);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ACTION_CREATE_PKCS12_FILE) {
            if (resultCode == RESULT_OK) {
                // Re-enters createPKCS12File, which checks the field again before using the newly
                // set master password; a cancelled password screen does nothing.
                createPKCS12File();
            }
        } else {
            // Every other request code is treated as a possible scan; parseActivityResult returns
            // null for results that are not from the scanner, and those are ignored.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                String challengePasswd = scanResult.getContents();
                // Contents are null when the scan produced no data, as when the user cancels it.
                if (challengePasswd != null) {
                    EditText editTextPassword = (EditText) findViewById(R.id.editTextChallengePassword);
                    editTextPassword.setText(challengePasswd);
                } else {
                    AlertDialogHelper.show(this, R.string.error_failed_to_read_qr_code);
                }
            }
        }
    }

    /**
     * Click handler taking a View, separate from the lifecycle onCreate(Bundle).
     */
    public void onCreate(View view) {
        createPKCS12File();
    }
}
