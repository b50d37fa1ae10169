/*
 * Shows the aliases of one store, picked by the "keystoreName" extra ("certstore" or "truststore")
 * and fetched from the KeyStoreManager singleton, in a ListView filled through KeystoreAdapter.
 * Tapping a row opens CertDetailsActivity with the alias and store name. The options menu, offered
 * only for the cert store, opens ActivityCreatePKCS12File. Any activity that returns here triggers
 * a rebuild of the list.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.KeyStore;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreActivity extends Activity {

    private static final int ACTION_SCEP = 101;
    private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreActivity.class);
    private KeyStore keystore = null;
    private String keystoreName;

    private void setCustomTitle(int title) {
        TextView tv = (TextView) findViewById(R.id.customTitle);
        tv.setText(title);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_keystore);

        Intent intent = getIntent();
        keystoreName = intent.getStringExtra("keystoreName");
        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();

        // If the extra matches neither name, keystore stays null; fillData then catches the
        // failure from aliases(), the list stays empty and the empty-store toast appears.
        try {
            if("certstore".equals( keystoreName ) ) {
                setCustomTitle(R.string.button_keystore);
                keystore = keyStoreManager.getCertStore();
            }

            if("truststore".equals( keystoreName ) ) {
                setCustomTitle(R.string.button_truststore);
                keystore = keyStoreManager.getTrustStore();
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to get store:" + keystoreName, ex );
            // Returning right after finish() keeps fillData and the click listener from running
            // when the store could not be loaded.
            finish();
            return;
        }

        LOGGER.info( "Keystore name: {}", keystoreName);

        fillData();

        ListView certList = (ListView)findViewById(R.id.certList);
        certList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ListView certList = (ListView)findViewById(R.id.certList);
                // The adapter's items come from keystore.aliases() in fillData, so position maps
                // straight to the alias that row shows.
                KeystoreAdapter adapter = (KeystoreAdapter)certList.getAdapter();
                String alias = adapter.getItem(position);
                Intent intent = new Intent(KeystoreActivity.this, CertDetailsActivity.class);
                intent.putExtra("alias", alias);
                intent.putExtra( "keystoreName", keystoreName );
                // Request code 111 is never checked; onActivityResult refills the list for every
                // code.
                startActivityForResult(intent, 111);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the cert store gets the menu, so the certificate request item, and with it the SCEP
        // screen, can't be reached from the trust store view.
        if("certstore".equals( keystoreName ) ) {
            getMenuInflater().inflate(R.menu.activity_keystore, menu);
        }
        return true;
    }

    /**
     * Each call builds a new alias list and a new adapter from the current keystore, so entries
     * added or removed elsewhere appear after a refill.
     */
    private void fillData() {

        // List of alias
        final List<String> certs = new LinkedList<String>();

        // Try to get certs from key store
        try {
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                certs.add(aliases.nextElement());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load certs", e);
        }

        // List view
        ListView listView = (ListView)findViewById(R.id.certList);
        try {
            KeystoreAdapter keystoreAdapter = new KeystoreAdapter(this, certs, keystore);
            listView.setAdapter(keystoreAdapter);
        } catch (Exception e) {
            LOGGER.error("Can not initialize adapter", e);
        }

        if( certs.isEmpty() ) {
            Toast.makeText(this, R.string.msg_keystore_empty, Toast.LENGTH_SHORT).show();
        }
    }


    public void onScep(View view) {

        Intent intent = new Intent(this, ActivityCreatePKCS12File.class);
        startActivityForResult(intent, ACTION_SCEP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is reloaded whatever the request or result code, covering both a new PKCS12
        // file and changes made on the details screen.
        fillData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed;
        switch (menuItem.getItemId()) {
            case R.id.menu_request_certificate:
                // onScep doesn't use its View argument, so null is passed when it is reached from
                // the menu.
                onScep(null);
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(menuItem);
                break;
        }
        return processed;
    }
}
