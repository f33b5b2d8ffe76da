/*
 * Drives SendMessage against the test server: a full send and what it stores, the refusals that
 * block a send, and the help panel. The server's per-tag message count shows whether a send went
 * out, and the stored message list shows what was kept locally.
 */
package app.anonimo;

import android.view.View;
import android.widget.EditText;

import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.models.BaseMessageRelation;
import app.anonimo.models.MessageTag;
import backend.BackendServer;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendMessageTest extends AppCase {

    @Test
    public void sendsReactionAndTopicToATagOnceInFiveSeconds() throws Exception {
        SendMessage activity = openSendMessage();
        // The tag is typed in lower case, yet the server and the stored tag both hold it as AB12.
        send(activity, "ab12", R.id.like, R.id.lights);

        assertEquals(1, server.messageCount("AB12"));
        ArrayList<MessageTag> sent = new MessageTagDb(app).getSendMessageListFromDb();
        assertEquals(1, sent.size());
        // The relation the stored message refers to must have base id 1 and related id 4.
        BaseMessageRelation relation = new BaseMessageDb(app).getBaseMessageRelationFromDb(sent.get(0).getMessageRelation());
        assertEquals(1, relation.getBaseMessageId());
        assertEquals(4, relation.getRelatedMessageId());
        assertEquals("AB12", new TagDb(app).getSendTagByIdFromDb(sent.get(0).getTagId()).getName());

        // A second send within the wait only shows a toast, and the server count stays at one.
        activity.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.wait_to_send_next_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.messageCount("AB12"));

        // The message is no longer known and the refresh fails: nothing is sent, nothing stored.
        resetSendTime();
        new BaseMessageDb(app).drop("base_message_relation");
        BackendServer broken = BackendServer.answering(550, "maintenance");
        useUrl(broken.getUrl());
        activity.findViewById(R.id.send).performClick();
        String error = app.getString(R.string.unexpected_error);
        waitUntil(() -> error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The row stored by the first send must still be the only one.
        assertEquals(1, new MessageTagDb(app).getSendMessageListFromDb().size());
        broken.stop();
    }

    @Test
    public void sendIsRefusedUntilEverythingIsReady() throws Exception {
        SendMessage activity = openSendMessage();
        View send = activity.findViewById(R.id.send);
        EditText tagField = activity.findViewById(R.id.tagField);

        // Each step clears the previous refusal so the next check is reached: an empty tag, then
        // no reaction chosen, then the open help panel, then no network.
        send.performClick();
        assertEquals(app.getString(R.string.empty_tag_field), tagField.getError().toString());

        tagField.setText("AB12");
        send.performClick();
        assertTrue(activity.findViewById(R.id.messageError).isShown());

        activity.findViewById(R.id.dislike).performClick();
        activity.onOptionsItemSelected(menuItem(activity, R.id.help));
        send.performClick();
        assertEquals(app.getString(R.string.for_send_close_help), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.close).performClick();
        offline();
        send.performClick();
        // Offline, a dialog appears and nothing reaches the server.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, server.messageCount("AB12"));
    }

    @Test
    public void helpPanelTogglesAndClosesByImageAndBack() throws Exception {
        SendMessage activity = openSendMessage();
        View help = activity.findViewById(R.id.help_scroll);

        activity.onOptionsItemSelected(menuItem(activity, R.id.help));
        assertTrue(help.isShown());
        activity.onOptionsItemSelected(menuItem(activity, R.id.help));
        assertFalse(help.isShown());

        activity.onOptionsItemSelected(menuItem(activity, R.id.help));
        activity.findViewById(R.id.close).performClick();
        assertFalse(help.isShown());

        activity.onOptionsItemSelected(menuItem(activity, R.id.help));
        // With the panel open, back closes the panel instead of leaving the screen.
        activity.onBackPressed();
        assertFalse(help.isShown());
        assertFalse(activity.isFinishing());
    }
}
