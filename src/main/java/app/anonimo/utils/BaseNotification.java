/*
 * Posts the app's single notification. NOTIFICATION_ID is fixed, so each call replaces any
 * notification still showing. On Android O and later, the channel is registered before the post on
 * every call. The tap target is a PendingIntent around the caller's intent.
 */
package app.anonimo.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import app.anonimo.R;

/**
 * Posts the app's notifications; tapping one opens the intent it was given.
 */
public class BaseNotification {
    private static final String CHANNEL_ID = "anonimo_messages";
    /**
     * Every post uses this id, so a newer notification replaces the older one instead of adding a
     * second.
     */
    private static final int NOTIFICATION_ID = 1;

    private Context context;

    public BaseNotification(Context context) {
        this.context = context;
    }

    public void sendNotification(Intent intent, String text) {
        // Notification channels exist only from API 26. On earlier versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not add a second one, so running this on
            // every call is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call updates the extras of a
        // matching pending intent, so the notification opens the newest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
