/*
 * Checks the certificate store screens. KeystoreActivity lists the user's "certstore" or the
 * device's "truststore". CertDetailsActivity shows subject fields and, for user entries only, a
 * delete action. CertificateSelectorActivity lists only certificates of a requested type and
 * returns the tapped alias. CertificateType.getCertificateType maps key usage bits to a type.
 * openStore idles the main looper so that list loading posted there has run before the asserts.
 */
package hu.lanroro.microseqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import hu.lanroro.microseqr.util.CertificateType;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.SigningService;

public class StoreScreensTest extends AppTestBase {

    private static KeystoreActivity openStore(String name) throws InterruptedException {
        KeystoreActivity activity = Robolectric.buildActivity(KeystoreActivity.class,
                new Intent().putExtra("keystoreName", name)).setup().get();
        // Without this idle the list can still be empty when the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A RoboMenu filled by onCreateOptionsMenu; findItem returning null shows the screen does not
     * offer that action.
     */
    private static android.view.Menu optionsMenu(Activity activity) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each row becomes the concatenation of its cells' text with no separator added. Every child
     * must be a TableRow of TextViews, or the casts throw ClassCastException.
     */
    private static List<String> table(Activity details) {
        TableLayout table = (TableLayout) details.findViewById(R.id.certDetailsTableLayout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                sb.append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    public void certStoreListsShowsDetailsAndDeletes() throws Exception {
        KeystoreActivity store = openStore("certstore");
        // An empty certstore is reported with a toast.
        assertEquals(store.getString(R.string.msg_keystore_empty), ShadowToast.getTextOfLatestToast());

        SigningService service = SigningService.get();
        addCertificate("auth", service.authKeys.getPrivate(), service.authCert);
        store = openStore("certstore");
        ListView list = (ListView) store.findViewById(R.id.certList);
        // getChildCount counts the row views laid out, one for the single stored entry.
        assertEquals(1, list.getChildCount());
        assertEquals("Test User", text(list.getChildAt(0), R.id.certCn));
        assertEquals("Signing Service Stand-in CA", text(list.getChildAt(0), R.id.certIssuer));
        // Validity is shown as a range joined by " - ".
        assertTrue(text(list.getChildAt(0), R.id.certValid).contains(" - "));
        assertEquals(store.getString(R.string.cert_type_auth), text(list.getChildAt(0), R.id.certType));

        // Tapping the row starts CertDetailsActivity; the captured intent is then built into that
        // activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detailsIntent = shadowOf(store).getNextStartedActivity();
        CertDetailsActivity details = Robolectric.buildActivity(CertDetailsActivity.class, detailsIntent).setup().get();
        List<String> rows = table(details);
        assertTrue(rows.toString(), rows.contains(details.getString(R.string.bcstyle_cn) + ":Test User"));
        assertTrue(rows.toString(), rows.contains(details.getString(R.string.bcstyle_o) + ":Stand-in"));
        // The validity label appears as a row of its own, with nothing appended.
        assertTrue(rows.toString(), rows.contains(details.getString(R.string.cert_part_validity)));

        assertTrue(optionsMenu(details).findItem(R.id.menu_delete) != null);
        // Delete asks for confirmation; after OK a toast confirms it and the details screen
        // finishes.
        assertTrue(shadowOf(details).clickMenuItem(R.id.menu_delete));
        clickOk();
        assertEquals(details.getString(R.string.msg_certificate_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        // Entries of certstore live as a file in the app files dir named by the alias, so deleting
        // "auth" removes that file.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "auth").exists());
        // Even a RESULT_CANCELED result makes the store reload its list, which is empty after
        // idling.
        shadowOf(store).receiveResult(detailsIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void trustStoreListsTheDeviceCasWithoutDelete() throws Exception {
        SigningService.get();
        KeystoreActivity store = openStore("truststore");
        ListView list = (ListView) store.findViewById(R.id.certList);
        // The whole adapter is scanned; -1 means the CA was not listed.
        int standIn = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("system:stand-in-ca.pem".equals(list.getAdapter().getItem(i))) {
                standIn = i;
            }
        }
        assertTrue(standIn >= 0);
        // The trust store offers no certificate request, and its details screen offers no delete.
        assertNull(optionsMenu(store).findItem(R.id.menu_request_certificate));

        CertDetailsActivity details = Robolectric.buildActivity(CertDetailsActivity.class, new Intent()
                .putExtra("keystoreName", "truststore").putExtra("alias", "system:stand-in-ca.pem")).setup().get();
        assertTrue(table(details).contains(details.getString(R.string.bcstyle_cn) + ":Signing Service Stand-in CA"));
        assertNull(optionsMenu(details).findItem(R.id.menu_delete));
    }

    @Test
    public void selectorListsOnlyTheTypeAndReturnsTheTappedAlias() throws Exception {
        SigningService service = SigningService.get();
        addCertificate("auth", service.authKeys.getPrivate(), service.authCert);
        addCertificate("sign", service.signKeys.getPrivate(), service.signCert);
        // certType "SIGNING" filters out the auth entry, leaving one row, and tapping it returns
        // RESULT_OK with alias "sign".
        CertificateSelectorActivity selector = Robolectric.buildActivity(CertificateSelectorActivity.class,
                new Intent().putExtra("certType", "SIGNING")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) selector.findViewById(R.id.certList);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("sign", shadowOf(selector).getResultIntent().getStringExtra("alias"));
    }

    /**
     * Builds a self-signed 1024-bit RSA certificate valid for one day (86400000 ms). The key usage
     * extension is critical when given and absent when keyUsage is null.
     */
    private static X509Certificate withKeyUsage(Integer keyUsage) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Key usage");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        if (keyUsage != null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @Test
    public void certificateTypeFollowsTheKeyUsageRules() throws Exception {
        // The expected mapping: nonRepudiation gives SIGNING, digitalSignature with keyAgreement
        // gives AUTHENTICATION, and dataEncipherment gives ENCRYPTION. digitalSignature with
        // keyCertSign gives OTHER, as does no key usage at all.
        assertEquals(CertificateType.SIGNING, CertificateType.getCertificateType(withKeyUsage(KeyUsage.nonRepudiation)));
        assertEquals(CertificateType.AUTHENTICATION, CertificateType.getCertificateType(
                withKeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement)));
        assertEquals(CertificateType.ENCRYPTION, CertificateType.getCertificateType(withKeyUsage(KeyUsage.dataEncipherment)));
        assertEquals(CertificateType.OTHER, CertificateType.getCertificateType(
                withKeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign)));
        assertEquals(CertificateType.OTHER, CertificateType.getCertificateType(withKeyUsage(null)));
    }
}
