/*
 * Runs the splash screen against the test server and checks what it sets up before handing over to
 * SendMessage. That covers the tag types, base message relations, a token, the app version
 * reported to the server and a scheduled alarm.
 */
package app.anonimo;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;

import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.TagTypeDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashScreenTest extends AppCase {

    @Test
    public void startDownloadsBaseDataAndOpensSendMessage() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup();

        assertEquals(SendMessage.class.getName(), nextStartedIntent().getComponent().getClassName());
        // Three tag types come down, the first named Samochód, and the relation from base message
        // 1 to 4 is stored.
        assertEquals("Samochód", new TagTypeDb(app).getTagTypeListFromDb().get(0).getName());
        assertEquals(3, new TagTypeDb(app).getTagTypeListFromDb().size());
        assertNotNull(new BaseMessageDb(app).getBaseMessageRelationFromDb(1, 4));
        assertNotNull(new ConfigurationDb(app).getConfigurationFromDb().getToken());
        assertEquals("0.3.0", server.lastVersion());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void offlineStartWaitsForTheDialogToBeConfirmed() throws Exception {
        offline();
        Robolectric.buildActivity(SplashScreen.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // While the offline dialog is open nothing reaches the server, even after a short wait;
        // only confirming lets the start go on and report the version.
        Thread.sleep(300);
        assertNull(server.lastVersion());

        confirm();
        assertEquals(SendMessage.class.getName(), nextStartedIntent().getComponent().getClassName());
        assertEquals("0.3.0", server.lastVersion());
    }
}
