/*
 * Builds alert dialogs titled with the activity's title. Each public overload resolves a string
 * resource or takes a plain message, then passes it to one private builder, with an optional
 * listener for the OK button.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message in a dialog titled with the activity's title, with an OK button.
 */
public class AlertDialogHelper {

    public static void show(Activity activity, int messageId) {
        show(activity, activity.getString(messageId), null);
    }

    public static void show(Activity activity, int messageId, DialogInterface.OnClickListener onOk) {
        show(activity, activity.getString(messageId), onOk);
    }

    public static void show(Activity activity, String message) {
        show(activity, message, null);
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it and OK is the only way out; a null
     * listener just lets the dialog close.
     */
    private static void show(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(activity.getTitle())
                .setMessage(message)
                .setPositiveButton(R.string.ok, onOk)
                .show();
    }
}
