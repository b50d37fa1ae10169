/*
 * Drives PasswordActivity through Robolectric to check that a new master password must be typed
 * twice and be long enough, and that once one is stored only the right password unlocks
 * KeyStoreManager. It also checks that KeyStoreManager.createKeyStore saves a key and certificate
 * under a name and refuses a name already in use. submit builds a fresh activity, fills the fields
 * and clicks the button. messageAfter waits for the resulting dialog, checks the screen stayed
 * open and dismisses the dialog, so the next wait sees a new one. waitForMessage, addCertificate
 * and resetKeyStoreManager are inherited from AppTestBase.
 */
package hu.lanroro.microseqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.security.KeyStoreException;
import java.security.cert.Certificate;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.SigningService;

public class PasswordAndStoreTest extends AppTestBase {

    /**
     * A null verification leaves the second field untouched, which is how a check against an
     * already stored password is submitted, since that row is hidden then.
     */
    private static PasswordActivity submit(String password, String verification) {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText1)).setText(password);
        if (verification != null) {
            ((EditText) activity.findViewById(R.id.editText2)).setText(verification);
        }
        activity.findViewById(R.id.button1).performClick();
        return activity;
    }

    @Test
    public void masterPasswordIsSetTwiceTypedThenChecked() throws Exception {
        // Each rejected submit leaves a dialog open; messageAfter dismisses it before the next
        // submit.
        assertEquals(activityString(R.string.error_passwd_too_short), messageAfter(submit("short", "short")));
        assertEquals(activityString(R.string.error_passwd_verification_failed), messageAfter(submit("password1", "password2")));

        PasswordActivity activity = submit("password1", "password1");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(KeyStoreManager.getInstance().isMasterPasswordExists());

        // After the reset the verification row is hidden, so the stored password is still known,
        // but hasMasterPassword stays false until the right password is typed.
        resetKeyStoreManager();
        activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tableRowPassValidateField).getVisibility());
        assertEquals(activityString(R.string.error_invalid_password), messageAfter(submit("password2", null)));
        assertFalse(KeyStoreManager.getInstance().hasMasterPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(submit("password1", null)).getResultCode());
        assertTrue(KeyStoreManager.getInstance().hasMasterPassword());
    }

    @Test
    public void createKeyStoreStoresTheEntryAndRefusesAnExistingName() throws Exception {
        SigningService service = SigningService.get();
        addCertificate("entry", service.authKeys.getPrivate(), service.authCert);
        KeyStoreManager manager = KeyStoreManager.getInstance();
        // The certificate is read back from the shared certificate store, while the private key
        // comes from the per-name key store under KeyStoreManager.ALIAS, unlocked with the master
        // password.
        assertEquals(service.authCert, manager.getCertStore().getCertificate("entry"));
        assertEquals(service.authKeys.getPrivate(),
                manager.getKeyStore("entry").getKey(KeyStoreManager.ALIAS, manager.getMasterPassword()));
        // Reusing the name "entry" must throw KeyStoreException, and the catch block checks that
        // the first certificate was not overwritten.
        try {
            manager.createKeyStore("entry", service.signKeys.getPrivate(), new Certificate[] {service.signCert},
                    manager.getMasterPassword());
            fail();
        } catch (KeyStoreException e) {
            assertEquals(service.authCert, manager.getCertStore().getCertificate("entry"));
        }
    }

    private static String activityString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the dialog text and also requires that the error did not finish the activity.
     */
    private static String messageAfter(Activity activity) throws InterruptedException {
        String message = waitForMessage();
        assertFalse(activity.isFinishing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        return message;
    }
}
