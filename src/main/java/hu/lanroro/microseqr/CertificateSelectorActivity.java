/*
 * Lists the stored key aliases of one certificate type and returns the one the user taps. The type
 * comes from the certType intent extra as an enum name. fillData fills the list through a
 * KeystoreAdapter backed by the cert store. A tap sends back the alias in an "alias" extra with
 * RESULT_OK and closes the screen.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import hu.lanroro.microseqr.util.CertificateType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateSelectorActivity extends Activity {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateSelectorActivity.class);

    public enum IntentParams {
        certType,
    }

    private CertificateType certType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_selector);

        try {
            // A missing or unknown name makes valueOf throw; the error is only logged and certType
            // stays null.
            certType = CertificateType.valueOf(getIntent().getStringExtra(IntentParams.certType.name()));
        } catch (Exception e) {
            LOGGER.error("Failed set cert type. ", e);
        }

        fillData();

        ListView listView = (ListView) findViewById(R.id.certList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) findViewById(R.id.certList);
                // The adapter set in fillData maps the tapped position to its alias.
                String alias = ((KeystoreAdapter) listView.getAdapter()).getItem(position);
                Intent result = new Intent();
                result.putExtra("alias", alias);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_certificate_selector, menu);
        return true;
    }

    private void fillData() {
        List<String> certs = null;
        try {
            certs = KeyStoreManager.getInstance().getKeyAliasesByType(certType);
            ((ListView) findViewById(R.id.certList)).setAdapter(
                    new KeystoreAdapter(this, certs, KeyStoreManager.getInstance().getCertStore()));
        } catch (Exception e) {
            LOGGER.error("Can not initialize adapter", e);
        }

        // A toast tells the user when no aliases were found or loading failed; the screen stays
        // open either way.
        if (certs == null || certs.isEmpty()) {
            Toast.makeText(this, R.string.msg_keystore_empty, Toast.LENGTH_SHORT).show();
        }
    }
}
