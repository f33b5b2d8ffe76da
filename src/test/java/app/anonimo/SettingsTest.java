/*
 * Opens Settings from the SendMessage menu and checks the defaults, the notification switches and
 * their alarm, the interval buttons and the links out. The interval is read back from the
 * configuration table after each press, so each assertion checks the stored value rather than only
 * the label.
 */
package app.anonimo;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import app.anonimo.adapters.db.ConfigurationDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppCase {

    private Settings openSettings() throws Exception {
        SendMessage sendMessage = openSendMessage();
        sendMessage.onOptionsItemSelected(menuItem(sendMessage, R.id.settings));
        return next(Settings.class);
    }

    private String text(Settings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Stored notification interval in minutes; the label shows 60 as 1 h 0 min and 120 as 2 h 0
     * min.
     */
    private int interval() {
        return new ConfigurationDb(app).getConfigurationFromDb().getNotificationInterval();
    }

    @Test
    public void switchesIntervalLimitsAndLinksWork() throws Exception {
        Settings settings = openSettings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("1 h 0 min", text(settings, R.id.notification_interval_value));
        assertEquals("10", text(settings, R.id.watched_limit_value));
        assertEquals("100", text(settings, R.id.history_message_limit_value));

        // Four clicks turn notifications off, on, off and on again. Off disables the more button,
        // on schedules an alarm, and off again clears it; the last click leaves notifications on
        // for the steps below.
        Switch notification = settings.findViewById(R.id.notification);
        notification.performClick();
        assertFalse(new ConfigurationDb(app).getConfigurationFromDb().isNotification());
        assertFalse(settings.findViewById(R.id.notification_interval_more).isEnabled());
        notification.performClick();
        assertNotNull(alarms.getNextScheduledAlarm());
        notification.performClick();
        assertNull(alarms.getNextScheduledAlarm());
        notification.performClick();

        ((Switch) settings.findViewById(R.id.notification_for_main_tag_only)).performClick();
        assertTrue(new ConfigurationDb(app).getConfigurationFromDb().isNotificationForMainTagOnly());

        // At exactly 60, one click on more adds a whole hour, while in the bounds test one click
        // on less takes away a single minute.
        settings.findViewById(R.id.notification_interval_more).performClick();
        assertEquals(120, interval());
        assertEquals("2 h 0 min", text(settings, R.id.notification_interval_value));

        // The email link opens a chooser, and the battery optimization request is started with a
        // result expected.
        settings.findViewById(R.id.watched_limit_email).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStartedIntent().getAction());
        settings.findViewById(R.id.battery_optimization).performClick();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void intervalStepsStayWithinTheirBounds() throws Exception {
        Settings settings = openSettings();
        android.view.View less = settings.findViewById(R.id.notification_interval_less);
        android.view.View more = settings.findViewById(R.id.notification_interval_more);

        // Below an hour, a click moves one minute and a long click fifteen: 60 gives 59, then 44,
        // then 29, and is held at 15 with the minimum toast.
        less.performClick();
        assertEquals(59, interval());
        less.performLongClick();
        assertEquals(44, interval());
        less.performLongClick();
        less.performLongClick();
        assertEquals(15, interval());
        assertEquals(app.getString(R.string.notificationIntervalMinOn), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next assertion proves that a press at the floor shows the hint
        // again.
        ShadowToast.reset();
        less.performClick();
        assertEquals(15, interval());
        assertEquals(app.getString(R.string.notificationIntervalMinOn), ShadowToast.getTextOfLatestToast());

        // Three long clicks climb 15, 30, 45 and 60. From 60 a long click jumps to 360 and a click
        // to 420, so steps above an hour are larger.
        more.performLongClick();
        more.performLongClick();
        more.performLongClick();
        assertEquals(60, interval());
        more.performLongClick();
        assertEquals(360, interval());
        more.performClick();
        assertEquals(420, interval());
        // Coming down, a long click takes 420 to 120 and then 120 to 60.
        less.performLongClick();
        assertEquals(120, interval());
        less.performLongClick();
        assertEquals(60, interval());

        // Five long clicks from 60 would pass the top, so the value is held at 1440, and a further
        // click shows the maximum toast.
        for (int i = 0; i < 5; i++) more.performLongClick();
        assertEquals(1440, interval());
        ShadowToast.reset();
        more.performClick();
        assertEquals(1440, interval());
        assertEquals(app.getString(R.string.notificationIntervalMaxOn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedSystemNotificationsDisableTheSwitchAndLeadToTheSystemSettings() throws Exception {
        // Notifications are blocked for the app before Settings opens, so the screen starts with
        // the system error shown and the switch disabled.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Settings settings = openSettings();

        assertTrue(settings.findViewById(R.id.notification_system_error).isShown());
        assertFalse(settings.findViewById(R.id.notification).isEnabled());
        settings.findViewById(R.id.notification_system_settings).performClick();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStartedIntent().getAction());
    }
}
