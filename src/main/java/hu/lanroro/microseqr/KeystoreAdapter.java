/*
 * Builds one list row per alias: looks up that alias's certificate in the given store and, for
 * X.509 certificates, fills in the subject CN, issuer CN, validity range and type name. Each field
 * has its own try block, so one failure falls back to the raw DN or "???" without blanking the
 * others. A row whose certificate is not X.509 is returned with none of these fields set.
 */
package hu.lanroro.microseqr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hu.lanroro.microseqr.util.CertificateType;
import hu.lanroro.microseqr.util.CertificateUtil;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * ArrayAdapter showing the certificates of a key store
 */
public class KeystoreAdapter extends ArrayAdapter<String> {
    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(KeystoreAdapter.class);
    private final Context context;
    /**
     * This is the same list given to the superclass, so positions here match getItem in
     * KeystoreActivity.
     */
    private final List<String> values;
    private final KeyStore keyStore;

    public KeystoreAdapter(Context context, List<String> values, KeyStore keystore) {
        super(context, R.layout.rowlayout, values);
        this.context = context;
        this.values = values;
        keyStore = keystore;
    }

    private String formatDate(Date date) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Joins the device's locale date format and time format with a space, giving the date
        // followed by the time of day.
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is never reused.
        View rowView = inflater.inflate(R.layout.rowlayout, parent, false);

        String alias = values.get(position);

        try {

            Certificate certificate = keyStore.getCertificate( alias );
            if( certificate instanceof X509Certificate) {

                X509Certificate cert = (X509Certificate) certificate;

                //cert commonname
                TextView certCn = (TextView) rowView.findViewById(R.id.certCn);
                // getName() gives the RFC 2253 form of the DN, which X500Name parses; the first CN
                // value is shown, e.g. "CN=Test,O=Example" gives "Test". With no CN the [0] index
                // throws, and the full DN string is shown instead.
                String subjectDN = cert.getSubjectX500Principal().getName();
                try {
                    org.spongycastle.asn1.x500.X500Name x500name = new org.spongycastle.asn1.x500.X500Name(subjectDN);
                    certCn.setText(org.spongycastle.asn1.x500.style.IETFUtils.valueToString(x500name.getRDNs(org.spongycastle.asn1.x500.style.BCStyle.CN)[0].getFirst().getValue()));
                } catch (Exception e) {
                    LOGGER.error("Failed to get certCn");
                    certCn.setText(subjectDN);
                }

                //cert issuer
                TextView certIssuer = (TextView) rowView.findViewById(R.id.certIssuer);
                String issuerDN = cert.getIssuerX500Principal().getName();
                try {
                    org.spongycastle.asn1.x500.X500Name x500name = new org.spongycastle.asn1.x500.X500Name(issuerDN);
                    // Same CN extraction as for the subject, with the full issuer DN as the
                    // fallback.
                    certIssuer.setText(org.spongycastle.asn1.x500.style.IETFUtils.valueToString(x500name.getRDNs(org.spongycastle.asn1.x500.style.BCStyle.CN)[0].getFirst().getValue()));
                } catch (Exception e) {
                    LOGGER.warn("Failed to get certIssuer");
                    certIssuer.setText(issuerDN);
                }

                //cert valid dates
                TextView certValid = (TextView) rowView.findViewById(R.id.certValid);
                try {
                    // Shows the validity as "notBefore - notAfter", each part formatted by
                    // formatDate.
                    certValid.setText(
                            formatDate(cert.getNotBefore()) +
                                    " - " +
                                    formatDate(cert.getNotAfter())
                    );
                } catch (Exception e) {
                    LOGGER.error("Failed to get certValid", e);
                    certValid.setText("???");
                }

                //cert type
                TextView certType = (TextView) rowView.findViewById(R.id.certType);
                try {
                    certType.setText(
                            CertificateUtil.getCertificateTypeName(context, CertificateType.getCertificateType(cert))
                    );
                } catch (Exception e) {
                    LOGGER.error("Failed to get certType", e);
                    certType.setText("???");
                }
            }
        } catch (Exception ex) {
            // Catches failures of the store lookup itself, such as a KeyStoreException from
            // getCertificate; the row is still returned, without the fields that were not filled.
            LOGGER.error("Failed to create view.", ex);
        }

        return rowView;
    }

}
