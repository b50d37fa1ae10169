/*
 * Posts and removes the app's notifications by integer id. notify builds a notification from the
 * given texts and flags, with a tap action that starts notificationIntent as an activity, and
 * posts it under the id. Posting again with the same id replaces the earlier one, and cancel
 * removes it.
 */
package hu.lanroro.microseqr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Fixed ids let a later notify replace, and cancel remove, the notification of the same kind.
     */
    public static final int ID_NO_CONNECTION = 1;
    public static final int ID_MESSAGE_ARRIVED = 2;

    public static void notify(
            int id, Context context, int smallIcon, CharSequence title,
            CharSequence message, Intent notificationIntent, boolean vibrate,
            boolean sound, boolean autoCancel, boolean noClear) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        if (vibrate) {
            // The pattern is a 0 ms delay followed by 500 ms of vibration.
            notificationBuilder.setVibrate(new long[] {0L, 500L});
        }

        if (sound) {
            // Uses the user's current default notification sound.
            notificationBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(
                    context, RingtoneManager.TYPE_NOTIFICATION));
        }

        Notification notification = notificationBuilder
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                .setAutoCancel(autoCancel)
                .build();

        // FLAG_NO_CLEAR is added after build so clearing all notifications leaves this one;
        // autoCancel can still remove it on tap.
        if (noClear) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With no manager, nothing is posted and no error is raised.
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }

    public static void cancel(int id, Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }
}
