/*
 * Shows the details of one certificate from either the cert store or the trust store, chosen by
 * the keystoreName intent extra, and lets the user delete cert store entries. onCreate loads the
 * store and the locale's date and time formats. fillData then reads the certificate at the alias
 * extra and fills a table with one inflated row per value: the serial number, the subject and
 * issuer name attributes, and the validity period. The delete option appears only for the cert
 * store and asks for confirmation before removing the alias through KeyStoreManager.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

public class CertDetailsActivity extends Activity {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertDetailsActivity.class);

    /**
     * Both formats are set in onCreate before fillData runs, since formatDate needs them.
     */
    private DateFormat dateFormat = null;
    private DateFormat timeFormat = null;
    private String keystoreName = null;
    private KeyStore keystore = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_details);

        keystoreName = getIntent().getStringExtra("keystoreName");
        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
        try {
            // Only these two names load a store; any other value leaves keystore null.
            if ("certstore".equals(keystoreName)) {
                keystore = keyStoreManager.getCertStore();
            }
            if ("truststore".equals(keystoreName)) {
                keystore = keyStoreManager.getTrustStore();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get store: " + keystoreName, e);
            // Returning here skips fillData once the activity has been told to finish.
            finish();
            return;
        }
        dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
        fillData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete menu is inflated only for the cert store; the trust store view gets no menu
        // items.
        if ("certstore".equals(keystoreName)) {
            getMenuInflater().inflate(R.menu.activity_cert_details, menu);
        }
        return true;
    }

    /**
     * Inflates with a null parent, so the row gets no layout params from the table until it is
     * added; the key gets a trailing colon.
     */
    private void addToTable(TableLayout table, String key, String value) {
        TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.cert_details_table_row, null);
        ((TextView) row.findViewById(R.id.attrName)).setText(key + ":");
        ((TextView) row.findViewById(R.id.attrValue)).setText(value);
        table.addView(row);
    }

    private void addHeaderToTable(TableLayout table, String header) {
        TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.cert_details_table_header_row, null);
        ((TextView) row.findViewById(R.id.rowHeader)).setText(header);
        table.addView(row);
    }

    /**
     * Date and time follow the device's locale and clock settings and are joined by a space.
     */
    private String formatDate(Date date) {
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    /**
     * Adds nothing when the name has no attribute of this type. Several values are joined, e.g.
     * two OU entries A and B give "A, B". Of a multi-valued RDN only the first attribute is shown.
     */
    private void addValueFromX500Name(int key, TableLayout table, X500Name x500name, ASN1ObjectIdentifier oid) {
        RDN[] subjects = x500name.getRDNs(oid);
        if (subjects == null || subjects.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (RDN subject : subjects) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(IETFUtils.valueToString(subject.getFirst().getValue()));
        }
        addToTable(table, getString(key), sb.toString());
    }

    /**
     * Rows appear in this fixed order, whatever their order in the certificate.
     */
    private void addX500Name(TableLayout table, X500Name x500name) {
        addValueFromX500Name(R.string.bcstyle_c, table, x500name, BCStyle.C);
        addValueFromX500Name(R.string.bcstyle_l, table, x500name, BCStyle.L);
        addValueFromX500Name(R.string.bcstyle_o, table, x500name, BCStyle.O);
        addValueFromX500Name(R.string.bcstyle_ou, table, x500name, BCStyle.OU);
        addValueFromX500Name(R.string.bcstyle_cn, table, x500name, BCStyle.CN);
        addValueFromX500Name(R.string.bcstyle_nameatbirth, table, x500name, BCStyle.NAME_AT_BIRTH);
        addValueFromX500Name(R.string.bcstyle_emailaddress, table, x500name, BCStyle.EmailAddress);
        addValueFromX500Name(R.string.bcstyle_serialnumber, table, x500name, BCStyle.SERIALNUMBER);
    }

    private void fillData() {
        String alias = getIntent().getStringExtra("alias");
        // Without an alias the table stays empty.
        if (alias == null || alias.length() == 0) {
            return;
        }

        TableLayout table = (TableLayout) findViewById(R.id.certDetailsTableLayout);

        try {
            // Any failure from here on, such as an alias with no certificate, is caught below and
            // leaves the table partly filled.
            X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

            StringBuilder sb = new StringBuilder();
            // toByteArray gives the two's-complement form, which may start with a zero byte. %02x
            // prints each byte as two hex digits, so serial 255 gives "00 ff".
            for (byte v : cert.getSerialNumber().toByteArray()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(String.format("%02x", v));
            }

            addToTable(table, getString(R.string.cert_serial), sb.toString());

            addHeaderToTable(table, getString(R.string.cert_part_subject));
            // The principal's RFC 2253 string is parsed into an X500Name so that attributes can be
            // looked up by OID.
            addX500Name(table, new X500Name(cert.getSubjectX500Principal().getName()));

            addHeaderToTable(table, getString(R.string.cert_part_issuer));
            addX500Name(table, new X500Name(cert.getIssuerX500Principal().getName()));

            addHeaderToTable(table, getString(R.string.cert_part_validity));

            addToTable(table, getString(R.string.cert_not_valid_before), formatDate(cert.getNotBefore()));
            addToTable(table, getString(R.string.cert_not_valid_after), formatDate(cert.getNotAfter()));
        } catch (Exception e) {
            LOGGER.error("Failed to fill table.", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_delete:
            // The dialog does not block; returning true marks the item as handled before the user
            // answers.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_delete_cert_title)
                    .setMessage(R.string.dialog_delete_cert_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            try {
                                // Deletes by the alias extra of the launching intent, the same
                                // alias whose details are shown.
                                KeyStoreManager.getInstance().deleteKeyStore(getIntent().getStringExtra("alias"));
                                Toast.makeText(getApplicationContext(), R.string.msg_certificate_deleted, Toast.LENGTH_SHORT).show();
                                finish();
                            } catch (Exception e) {
                                LOGGER.error("Failed to delete key from store", e);
                                // Both paths close the details screen: on success right away, on
                                // failure once the error dialog is confirmed.
                                AlertDialogHelper.show(CertDetailsActivity.this, R.string.error_cannot_delete_cert, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
