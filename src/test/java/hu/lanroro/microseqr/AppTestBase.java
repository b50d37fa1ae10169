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

    @Before
    @After
    public void resetKeyStoreManager() throws Exception {
        for (String name : new String[] {"certStore", "trustStore", "masterPassword"}) {
            Field field = KeyStoreManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(KeyStoreManager.getInstance(), null);
        }
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The newest dialog that shows a message, once every task's progress dialog is gone. */
    public static String waitForMessage() throws InterruptedException {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && messageOf(dialog) != null
                    && !(dialog instanceof android.app.ProgressDialog);
        });
        return messageOf(ShadowDialog.getLatestDialog());
    }

    public static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
