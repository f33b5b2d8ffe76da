/*
 * Exercises the Watched screen against the test server: its list of watched tags with message
 * counts and icons, search, deletion, the messages tab, the add form and its refusals, and a
 * download cut short by closing the screen. Tags are seeded with watch and messages with
 * postToServer. openWatched reaches the screen from SendMessage and calls loaded before returning,
 * so each test starts from a loaded list.
 */
package app.anonimo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.models.Tag;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WatchedTest extends AppCase {

    /**
     * Reaches Watched from the SendMessage bottom menu and returns it after loaded, which the
     * tests rely on before reading the list adapter.
     */
    private Watched openWatched() throws Exception {
        openSendMessage().findViewById(R.id.watched).performClick();
        Watched watched = next(Watched.class);
        loaded(watched);
        return watched;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void watchedTagsShowTheirMessagesAndCanBeSearchedDeletedAndOpened() throws Exception {
        watch("AB12", true);
        watch("CD34", false);
        postToServer("AB12", 16);
        postToServer("AB12", 3);
        Watched watched = openWatched();
        ListView list = watched.findViewById(android.R.id.list);
        // Both tags are listed. AB12, the main one, is in the first row with two messages and two
        // icons, while CD34 has none.
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("AB12", text(row, R.id.tag_name));
        assertEquals(app.getString(R.string.message_count, 2), text(row, R.id.messages_count));
        assertTrue(((CheckBox) row.findViewById(R.id.main_tag)).isChecked());
        assertEquals(2, ((LinearLayout) row.findViewById(R.id.messages)).getChildCount());
        assertEquals(app.getString(R.string.message_count, 0), text(list.getAdapter().getView(1, null, list), R.id.messages_count));

        SearchView search = (SearchView) menuItem(watched, R.id.search).getActionView();
        // Filtering to CD leaves one row, whose delete button removes CD34 after confirmation; the
        // filter still applies, so the list ends empty.
        search.setQuery("CD", false);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        confirm();
        assertEquals(app.getString(R.string.delete_tag_watched), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new TagDb(app).getWatchedTagListFromDb(false).size());
        waitUntil(() -> watched.findViewById(R.id.emptyRecords).isShown());

        // An empty query brings back AB12, and tapping its row opens ShowTag for it.
        search.setQuery("", false);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        ShowTag showTag = next(ShowTag.class);
        assertEquals("AB12", ((TextView) showTag.findViewById(R.id.tag_name)).getText().toString());
    }

    @Test
    public void aMessageWhoseRelationIsNotStoredIsListedWithoutIcons() throws Exception {
        watch("AB12", false);
        postToServer("AB12", 16);
        Watched watched = openWatched();
        // The relation table is dropped after the list has loaded, so a rebuilt row still counts
        // the message but draws no icon for it.
        new BaseMessageDb(app).drop("base_message_relation");
        ListView list = watched.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.message_count, 1), text(row, R.id.messages_count));
        assertEquals(0, ((LinearLayout) row.findViewById(R.id.messages)).getChildCount());

        // The messages tab still lists the message without its relation.
        watched.findViewById(R.id.messages).performClick();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("AB12", text(list.getAdapter().getView(0, null, list), R.id.tag_name));
    }

    @Test
    public void closingWatchedWhileItDownloadsLetsItsDialogGo() throws Exception {
        watch("AB12", false);
        openSendMessage().findViewById(R.id.watched).performClick();
        Intent intent = nextStartedIntent();
        ActivityController<Watched> controller;
        // The socket queues connections in its backlog but is never accepted or read, so the
        // download started by setup hangs with its progress dialog shown.
        try (ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            useUrl("http://127.0.0.1:" + stalled.getLocalPort() + "/");
            controller = Robolectric.buildActivity(Watched.class, intent).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Destroying the activity mid-download must dismiss the dialog.
            controller.pause().stop().destroy();
            assertFalse(dialog.isShowing());
        }
        loaded(controller.get());
    }

    @Test
    public void messageTabDownloadsOnlyMessagesSinceTheLastOne() throws Exception {
        watch("AB12", false);
        postToServer("AB12", 16);
        Watched watched = openWatched();
        ListView list = watched.findViewById(android.R.id.list);

        // The messages tab first downloads the single message posted for AB12.
        watched.findViewById(R.id.messages).performClick();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("AB12", text(list.getAdapter().getView(0, null, list), R.id.tag_name));

        // The pause puts the second posted message a second after the stored one. The tab must
        // then show two rows while the table stores two messages, so the earlier message was not
        // stored again.
        Thread.sleep(1100);
        postToServer("AB12", 17);
        watched.findViewById(R.id.tags).performClick();
        loaded(watched);
        watched.findViewById(R.id.messages).performClick();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        Thread.sleep(200);
        assertEquals(2, new MessageTagDb(app).getWatchedMessageListFromDb().size());

        ((SearchView) menuItem(watched, R.id.search).getActionView()).setQuery("ZZ", false);
        waitUntil(() -> watched.findViewById(R.id.emptyRecords).isShown());
    }

    @Test
    public void addFormSavesATagWithItsMessages() throws Exception {
        // A message for EF56 exists on the server before the tag is watched, so saving must fetch
        // it along with the tag type.
        postToServer("EF56", 16);
        Watched watched = openWatched();
        watched.onOptionsItemSelected(menuItem(watched, R.id.add));
        assertTrue(watched.findViewById(R.id.addForm).isShown());

        ((EditText) watched.findViewById(R.id.tagField)).setText("ef56");
        ((CheckBox) watched.findViewById(R.id.main_tag)).setChecked(true);
        // The success toast is awaited before the stored tag is read.
        watched.findViewById(R.id.saveButton).performClick();
        String saved = app.getString(R.string.new_tag_watched);
        waitUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

        // The tag typed in lower case must be stored as EF56, marked main, typed Samochód and
        // holding the one posted message.
        Tag tag = new TagDb(app).getWatchedTagByNameFromDb("EF56");
        assertNotNull(tag);
        assertTrue(tag.isMain());
        assertEquals("Samochód", tag.getTagTypeName());
        assertEquals(1, new MessageTagDb(app).getWatchedMessageListForTagNameFromDb("EF56").size());
        ListView list = watched.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @Test
    public void addingIsRefusedForEmptyWatchedTooManyAndOffline() throws Exception {
        watch("AB12", false);
        Watched watched = openWatched();
        watched.onOptionsItemSelected(menuItem(watched, R.id.add));
        EditText tagField = watched.findViewById(R.id.tagField);
        View save = watched.findViewById(R.id.saveButton);

        // Refusals come in order: an empty field, then a tag that is already watched.
        save.performClick();
        assertEquals(app.getString(R.string.empty_tag_field), tagField.getError().toString());
        tagField.setText("AB12");
        save.performClick();
        assertEquals(app.getString(R.string.tag_exist), tagField.getError().toString());

        // AB12 plus T1 to T9 makes ten watched tags, the limit named in the error.
        for (int i = 1; i < 10; i++) watch("T" + i, false);
        tagField.setText("NEW1");
        save.performClick();
        String limit = app.getString(R.string.watched_tag_limit, 10);
        assertEquals(limit, tagField.getError().toString());
        // After two add presses the limit dialog is shown with the same message.
        watched.onOptionsItemSelected(menuItem(watched, R.id.add));
        watched.onOptionsItemSelected(menuItem(watched, R.id.add));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(limit, shadowOf(dialog).getMessage().toString());
        confirm();

        // Emptying the watched tag table lifts the limit, so the offline check is what refuses the
        // save, and NEW1 must not be stored.
        new TagDb(app).drop("watched_tag");
        watched.onOptionsItemSelected(menuItem(watched, R.id.add));
        offline();
        tagField.setText("NEW1");
        save.performClick();
        assertEquals(app.getString(R.string.download_data_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, new TagDb(app).getWatchedTagByNameFromDb("NEW1"));
    }
}
