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
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The lock is never released here and relies on the timeout to end.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BaseProperties.ALARM_TAG);
            // Example: 10 * 60 * 1000 = 600000 ms, so the lock expires after ten minutes.
            long wakeTimeout = (long)10 * 60 * 1000;
            wakeLock.acquire(wakeTimeout);
        }
    }
}
