/*
 * Tests the background check for messages on watched tags. Before each test, base data is
 * downloaded, AB12 is watched as a main tag, and the backend holds one message for it under
 * relation 16. The tests run AlarmReceiver and DownloadDataBackgroundService. They check that new
 * messages are stored through MessageTagDb and one notification is posted, and that an alarm run
 * schedules the next alarm, releases its wake lock and leaves a notification that opens Watched on
 * the message list. A further test checks the minimum request interval and the main-tags-only
 * setting.
 */
package app.anonimo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;

import app.anonimo.adapters.WatchedMessageTagAdapter;
import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.utils.api.DataAPI;
import app.anonimo.utils.service.AlarmReceiver;
import app.anonimo.utils.service.DownloadDataBackgroundService;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundCheckTest extends AppCase {
    /**
     * Taken once per test, so getAllNotifications counts every notification the app posted in that
     * test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void watchATagWithAMessage() {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        new DataAPI(app).getBaseData();
        watch("AB12", true);
        // At this point the message is held only by the server; nothing is stored locally until a
        // check runs.
        postToServer("AB12", 16);
    }

    @Test
    public void alarmStoresNewMessagesNotifiesAndSchedulesTheNextAlarm() throws Exception {
        // onReceive returns before the download ends, so waitUntil keeps running the main looper
        // until the notification appears.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        waitUntil(() -> notifications.getAllNotifications().size() == 1);
        assertEquals(1, new MessageTagDb(app).getWatchedMessageListFromDb().size());
        // A next scheduled alarm shows that the receiver re-arms itself after a run.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        // The wake lock is held while the work runs and must be released once it ends.
        waitUntil(() -> !wakeLock.isHeld());

        Notification notification = notifications.getAllNotifications().get(0);
        // getSavedIntent gives the intent inside the notification's PendingIntent, and Watched is
        // built from exactly that intent.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Watched watched = Robolectric.buildActivity(Watched.class, opened).setup().get();
        ListView list = watched.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        // The WatchedMessageTagAdapter shows that the notification opens the message list rather
        // than the tag list.
        assertTrue(list.getAdapter() instanceof WatchedMessageTagAdapter);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void alarmWithinTheRequestIntervalAsksNothingAndMainOnlyAsksForMainTags() throws Exception {
        watch("CD34", false);
        postToServer("CD34", 16);
        ContentValues values = new ContentValues();
        // Marks a check as having just happened, so the alarm falls within
        // NOTIFICATION_INTERVAL_FOR_REQUEST and should not ask the server.
        values.put("last_notification_date", new Date().getTime());
        values.put("notification_for_main_tag_only", 1);
        new ConfigurationDb(app).updateConfiguration(values);

        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        // When nothing should happen there is no event to wait for, so a fixed 500 ms pause stands
        // in as the window.
        Thread.sleep(500);
        assertEquals(0, new MessageTagDb(app).getWatchedMessageListFromDb().size());

        // The same values are reused, so main-only stays 1 while the date goes back to 0, which
        // counts as never checked.
        values.put("last_notification_date", 0);
        new ConfigurationDb(app).updateConfiguration(values);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        waitUntil(() -> notifications.getAllNotifications().size() == 1);
        assertEquals(1, new MessageTagDb(app).getWatchedMessageListFromDb().size());
        // Only the main tag AB12 was asked for, so CD34's message on the server is not stored.
        assertEquals("AB12", new MessageTagDb(app).getWatchedMessageListFromDb().get(0).getTagName());
    }

    @Test
    public void backgroundJobStoresNewMessagesAndNotifies() throws Exception {
        DownloadDataBackgroundService service = Robolectric.setupService(DownloadDataBackgroundService.class);
        // true means the job goes on in the background after onStartJob returns. The job
        // parameters are passed as null here.
        assertTrue(service.onStartJob(null));
        waitUntil(() -> notifications.getAllNotifications().size() == 1);
        assertEquals(1, new MessageTagDb(app).getWatchedMessageListFromDb().size());
        // The job has to report that it finished once the work is done.
        waitUntil(() -> shadowOf(service).getIsJobFinished());
    }
}
