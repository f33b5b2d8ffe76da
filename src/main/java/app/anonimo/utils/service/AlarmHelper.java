package app.anonimo.utils.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;

import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.utils.BaseProperties;

public class AlarmHelper {
    /**
     * Taken when an alarm is set and let go by releaseWakelock once AlarmReceiver's check is done.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * <p>
     * Cria alarme para "nextExecutionTime", caso as notificações estejam habilitadas
     * </p>
     *
     * @param context
     * @param nextExecutionTime : próxima execução
     */
    public void createAlarm(Context context, long nextExecutionTime) {
        // An alarm is scheduled only when notifications are enabled in the app's own settings and
        // in the system settings, so turning either off ends the repeat cycle at the next run.
        if (new ConfigurationDb(context).getConfigurationFromDb().isNotification() && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            acquireWakelock(context);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Using the same request code and target for creating and cancelling makes them match
            // the same PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    BaseProperties.ALARM_REQUEST_CODE,
                    new Intent(context, AlarmReceiver.class),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // nextExecutionTime must be on the elapsed-realtime clock, such as
            // SystemClock.elapsedRealtime() plus a delay, and not wall-clock time.
            if (alarmManager != null) alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextExecutionTime, pendingIntent);
        }
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                BaseProperties.ALARM_REQUEST_CODE,
                new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        if (alarmManager != null) alarmManager.cancel(pendingIntent);
    }

    private void acquireWakelock(Context context){
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The lock of an earlier alarm goes first; the new one is let go by releaseWakelock, or by
            // the timeout when no check follows.
            releaseWakelock();
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BaseProperties.ALARM_TAG);
            // Example: 10 * 60 * 1000 = 600000 ms, so the lock expires after ten minutes.
            long wakeTimeout = 10 * 60 * 1000;
            wakeLock.acquire(wakeTimeout);
        }
    }

    public static void releaseWakelock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }
}
