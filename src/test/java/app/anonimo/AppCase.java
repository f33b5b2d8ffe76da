package app.anonimo;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.utils.BaseUtils;
import app.anonimo.utils.api.DataAPI;
import backend.BackendServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the backend replacement on this machine: the app's API address setting
 * points at it, and the device has an Android id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        ContentValues urls = new ContentValues();
        urls.put("core_url", server.getUrl());
        urls.put("actual_url", server.getUrl());
        new ConfigurationDb(app).updateConfiguration(urls);
        resetSendTime();
    }

    /** Points the app's actual API address at the given server. */
    protected void useUrl(String url) {
        ContentValues values = new ContentValues();
        values.put("actual_url", url);
        new ConfigurationDb(app).updateConfiguration(values);
    }

    /** SendMessage keeps the time of the last send in a static field, across tests too. */
    protected void resetSendTime() throws Exception {
        java.lang.reflect.Field sendPressed = SendMessage.class.getDeclaredField("send_pressed");
        sendPressed.setAccessible(true);
        sendPressed.setLong(null, 0L);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, to which the app's worker threads post, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("the app did not get there in time");
    }

    protected Intent nextStartedIntent() throws Exception {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The screen the app opened next, created from the intent the app opened it with. */
    protected <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = nextStartedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** SendMessage as SplashScreen opens it, once the base data is downloaded. */
    protected SendMessage openSendMessage() {
        new DataAPI(app).getBaseData();
        return Robolectric.buildActivity(SendMessage.class, new Intent(app, SendMessage.class)).setup().get();
    }

    protected void send(SendMessage activity, String tag, int... choices) throws Exception {
        for (int choice : choices) activity.findViewById(choice).performClick();
        ((EditText) activity.findViewById(R.id.tagField)).setText(tag);
        activity.findViewById(R.id.send).performClick();
        String sent = app.getString(R.string.message_send);
        waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** A message someone sent to the tag, held by the server. */
    protected void postToServer(String tag, int relationId) {
        String token = new BaseUtils(app).getToken();
        assertNotNull(new DataAPI(app).sendMessageTag(token, relationId, tag, "1"));
    }

    protected void watch(String name, boolean main) {
        ContentValues tag = new ContentValues();
        tag.put("tag_type_id", 1);
        tag.put("name", name);
        tag.put("main", main ? 1 : 0);
        new TagDb(app).add("watched_tag", tag);
    }

    protected void loaded(Activity activity) throws Exception {
        ListView list = activity.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null || activity.findViewById(R.id.emptyRecords).isShown());
    }

    protected MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.actionBar)).getMenu().findItem(id);
    }

    /** Presses the positive button of the dialog shown last. */
    protected void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
