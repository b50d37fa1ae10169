package hu.lanroro.microseqr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Each test starts with a fresh app: the key store manager's cached stores and password dropped. */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    /**
     * This runs both before and after each test, so the singleton's state neither leaks in from an
     * earlier test nor out of this one. The field names must match KeyStoreManager's, or
     * getDeclaredField throws.
     */
    @Before
    @After
    public void resetKeyStoreManager() throws Exception {
        for (String name : new String[] {"certStore", "trustStore", "masterPassword"}) {
            Field field = KeyStoreManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(KeyStoreManager.getInstance(), null);
        }
    }

    /** Sets the master password and puts the certificate with its key into the store under alias. */
    public static void addCertificate(String alias, java.security.PrivateKey key, java.security.cert.X509Certificate cert)
            throws Exception {
        KeyStoreManager manager = KeyStoreManager.getInstance();
        // Every test store uses this same master password.
        manager.setMasterPassword("password1".toCharArray());
        manager.createKeyStore(alias, key, new java.security.cert.Certificate[] {cert}, manager.getMasterPassword());
    }

    public static void setPreference(String key, boolean value) {
        // commit writes synchronously, so the value is visible at once.
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up with an AssertionError after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs queued main-thread work, such as a task's onPostExecute; the sleep lets
            // background threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until no task's progress dialog shows. */
    public static void waitForTasks() throws InterruptedException {
        // Only the newest dialog is checked. This also holds when no dialog has been shown yet.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The newest dialog that shows a message, once every task's progress dialog is gone. */
    public static String waitForMessage() throws InterruptedException {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A progress dialog also has a message view, so it is excluded explicitly.
            return dialog != null && dialog.isShowing() && messageOf(dialog) != null
                    && !(dialog instanceof android.app.ProgressDialog);
        });
        return messageOf(ShadowDialog.getLatestDialog());
    }

    /** Presses OK on the newest dialog. */
    public static void clickOk() {
        clickButton(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses the button (DialogInterface.BUTTON_...) on the newest dialog. */
    public static void clickButton(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // idle lets the click's listener and the dismissal take effect before the call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String messageOf(Dialog dialog) {
        // This is null for a dialog without a message view.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
