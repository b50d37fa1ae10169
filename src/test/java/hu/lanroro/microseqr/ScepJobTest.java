/*
 * Exercises the SCEP enrolment screen, ActivityCreatePKCS12File, against the SigningService stub.
 * The screen is opened either from the certificate store menu or with a VIEW intent for a profile
 * URL. It loads the profile, shows its name and fills the challenge field. On create it first asks
 * for the master password and then runs the enrolment. startRequest builds the activity and waits
 * for its background tasks, so profile loading has ended before any assert. Load failures from a
 * foreign host, an untrusted signature or a profile without a SCEP payload all end in the same
 * message and close the screen.
 */
package hu.lanroro.microseqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.SigningService;

public class ScepJobTest extends AppTestBase {

    /**
     * Base URL of the profiles served by the stub; profile() appends a file name to it.
     */
    private static final String PROFILES = "http://static.signing-service.example/iProfiles/";

    private SigningService service;

    @Before
    public void startService() throws Exception {
        service = SigningService.get();
        // The clock offset is set to zero before each test; only clockOutOfSync sets it otherwise.
        service.setClockOffset(0);
    }

    private static ActivityCreatePKCS12File startRequest(Intent intent) throws InterruptedException {
        ActivityCreatePKCS12File activity = Robolectric.buildActivity(ActivityCreatePKCS12File.class, intent).setup().get();
        waitForTasks();
        return activity;
    }

    private static Intent profile(String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PROFILES + name));
        intent.setClassName(RuntimeEnvironment.getApplication(), ActivityCreatePKCS12File.class.getName());
        return intent;
    }

    private static String challenge(Activity activity) {
        return ((EditText) activity.findViewById(R.id.editTextChallengePassword)).getText().toString();
    }

    @Test
    public void requestFromTheStoreMenuEnrolsUntilTheCaIsRefused() throws Exception {
        // The timeout preference is stored as a string and committed before any screen starts, so
        // the enrolment started later reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("scep_timeout", "30").commit();
        KeystoreActivity store = Robolectric.buildActivity(KeystoreActivity.class,
                new Intent().putExtra("keystoreName", "certstore")).setup().get();
        // The menu item starts the request screen; its captured Intent is then built into that
        // activity by startRequest.
        shadowOf(store).clickMenuItem(R.id.menu_request_certificate);
        ActivityCreatePKCS12File activity = startRequest(shadowOf(store).getNextStartedActivity());
        assertEquals("challenge-1234", challenge(activity));
        assertEquals(activity.getString(R.string.label_scep_config_id, "stand-in.profile"),
                ((TextView) activity.findViewById(R.id.configName)).getText().toString());

        // Create first launches PasswordActivity. The test sets the master password directly and
        // feeds RESULT_OK back instead of running that screen.
        activity.findViewById(R.id.buttonCreatePKCS12File).performClick();
        Intent password = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), password.getComponent().getClassName());
        KeyStoreManager.getInstance().setMasterPassword("password1".toCharArray());
        // The CA request count is read before the password result, so the later assert proves that
        // enrolment contacted the CA after unlocking.
        int caRequests = service.caCertRequests.get();
        shadowOf(activity).receiveResult(password, Activity.RESULT_OK, new Intent());
        // Enrolment ends in the generic error_unknown message, and after OK the screen finishes.
        assertEquals(activity.getString(R.string.error_unknown), waitForMessage());
        assertTrue(service.caCertRequests.get() > caRequests);
        clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenRulesForProfilesAndChallenge() throws Exception {
        ActivityCreatePKCS12File activity = startRequest(profile("plain.mobileconfig"));
        assertEquals("challenge-1234", challenge(activity));

        Intent scan = new Intent().putExtra("SCAN_RESULT", "scanned-secret");
        // A scan result under IntentIntegrator.REQUEST_CODE replaces the challenge with the
        // SCAN_RESULT extra.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
        assertEquals("scanned-secret", challenge(activity));

        ((EditText) activity.findViewById(R.id.editTextChallengePassword)).setText("");
        // An empty challenge stops creation with error_scep_passwd_not_set, before any password
        // screen.
        activity.findViewById(R.id.buttonCreatePKCS12File).performClick();
        assertEquals(activity.getString(R.string.error_scep_passwd_not_set), waitForMessage());

        activity = startRequest(profile("otherhost.mobileconfig"));
        assertEquals(activity.getString(R.string.error_failed_to_load_mobilconfig), waitForMessage());
        clickOk();
        assertTrue(activity.isFinishing());

        activity = startRequest(profile("untrusted_signed.mobileconfig"));
        assertEquals(activity.getString(R.string.error_failed_to_load_mobilconfig), waitForMessage());
        clickOk();

        // A minimal Configuration plist with an empty PayloadContent is written to the cache dir
        // and opened by file URI, so the profile has no SCEP payload.
        File noScep = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noscep.mobileconfig");
        Files.write(noScep.toPath(), ("<plist version=\"1.0\"><dict><key>PayloadType</key><string>Configuration</string>"
                + "<key>PayloadContent</key><array/></dict></plist>").getBytes(StandardCharsets.UTF_8));
        activity = startRequest(new Intent(Intent.ACTION_VIEW, Uri.fromFile(noScep))
                .setClassName(RuntimeEnvironment.getApplication(), ActivityCreatePKCS12File.class.getName()));
        assertEquals(activity.getString(R.string.error_failed_to_load_mobilconfig), waitForMessage());
        clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clockOutOfSyncClosesTheScreen() throws Exception {
        // A negative offset puts the stub's clock behind, and the signed profile then fails with
        // the clock-out-of-sync message instead of the load error.
        service.setClockOffset(-120000);
        ActivityCreatePKCS12File activity = startRequest(profile("teszt_signed.mobileconfig"));
        assertEquals(activity.getString(R.string.error_clock_out_of_sync), waitForMessage());
        clickOk();
        assertTrue(activity.isFinishing());
    }
}
