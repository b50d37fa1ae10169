/*
 * Tests MainActivity under Robolectric by typing into its URL field, clicking its buttons and menu
 * items, and feeding it activity results directly. Started screens are never launched; each test
 * reads the next started intent from the shadow activity and checks its target class and extras.
 * The base class resets the key store manager before and after each test, so every test begins
 * with no master password.
 */
package hu.lanroro.microseqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * setup runs create, start and resume; waiting for tasks lets the initial store loading finish
     * before a test acts.
     */
    static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTasks();
        return activity;
    }

    /**
     * Returns the next started activity, or null if the click started none; reading it also
     * removes it, so each call sees only newer starts.
     */
    static Intent open(MainActivity activity, String url) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editTextTestURL)).setText(url);
        activity.findViewById(R.id.openUrlButton).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startLoadsBothStoresWithoutError() throws Exception {
        // No dialog left showing means loading raised no error message.
        startMain();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void emptyOrMalformedUrlIsRefused() throws Exception {
        MainActivity activity = startMain();
        // Neither string has a protocol, so both fail URL validation.
        for (String url : new String[] {"", "not a url"}) {
            open(activity, url);
            assertEquals(activity.getString(R.string.error_invalid_url), waitForMessage());
            // The dialog is dismissed so the next waitForMessage cannot return the previous one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void urlDecidesCertificateType() throws Exception {
        MainActivity activity = startMain();
        // No master password is set yet, so even a signing URL goes to the password screen first.
        assertEquals(PasswordActivity.class.getName(),
                open(activity, "https://localhost/sign?unsignedhash=abc").getComponent().getClassName());
        // With a password set, openUrl goes straight to selectCertificate; automatic selection is
        // off by default, so the selector screen always opens.
        KeyStoreManager.getInstance().setMasterPassword("password1".toCharArray());
        // The second case carries the signing URL percent-encoded in its url parameter, which
        // exercises the second-level query check.
        String[][] cases = {
                {"https://localhost/sign?unsignedhash=abc", "SIGNING"},
                {"https://localhost/start?url=https%3A%2F%2Flocalhost%2Fsign%3Funsignedhash%3Dabc", "SIGNING"},
                {"https://localhost/login?token=abc", "AUTHENTICATION"},
        };
        for (String[] c : cases) {
            Intent intent = open(activity, c[0]);
            assertEquals(CertificateSelectorActivity.class.getName(), intent.getComponent().getClassName());
            // The URL is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], intent.getStringExtra("certType"));
        }
    }

    @Test
    public void scannedUrlFillsTheFieldAndIsUsedAtOnceWhenSet() throws Exception {
        MainActivity activity = startMain();
        // SCAN_RESULT is the extra from which the scan integration reads the scanned contents.
        Intent scan = new Intent().putExtra("SCAN_RESULT", "https://localhost/login");
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
        assertEquals("https://localhost/login", ((EditText) activity.findViewById(R.id.editTextTestURL)).getText().toString());
        // With automatic_url_usage off, the scan only fills the field and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        setPreference("automatic_url_usage", true);
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
        // With the preference on, the scan is opened at once and, having no master password,
        // reaches the password screen.
        assertEquals(PasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensTheScreensAndSettingsShowTheirPreferences() throws Exception {
        MainActivity activity = startMain();
        // clickMenuItem goes through onOptionsItemSelected, as a real menu tap would.
        shadowOf(activity).clickMenuItem(R.id.menu_truststore);
        assertEquals("truststore", shadowOf(activity).getNextStartedActivity().getStringExtra("keystoreName"));
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        for (String key : new String[] {"automatic_certificate_selection", "automatic_url_usage"}) {
            assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
        }
        ListPreference timeout = (ListPreference) screen.findPreference("scep_timeout");
        // The timeout list preference is expected to offer four values.
        assertEquals(4, timeout.getEntryValues().length);
    }
}
