/*
 * Opens a watched tag's detail screen from the Watched list and checks its contents. It also
 * checks that the main checkbox is saved, and that delete, once confirmed, removes the tag with
 * its messages and returns to Watched.
 */
package app.anonimo;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.adapters.db.TagDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ShowTagTest extends AppCase {

    @Test
    public void showsTheTagSavesItsMainFlagAndDeletesIt() throws Exception {
        // One watched tag, not main, with two messages posted to the server for it, so the counter
        // below reads two.
        watch("AB12", false);
        postToServer("AB12", 16);
        postToServer("AB12", 5);
        openSendMessage().findViewById(R.id.watched).performClick();
        Watched watched = next(Watched.class);
        loaded(watched);
        ListView list = watched.findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).performClick();
        ShowTag showTag = next(ShowTag.class);

        assertEquals("Samochód", ((TextView) showTag.findViewById(R.id.tag_type)).getText().toString());
        assertEquals("AB12", ((TextView) showTag.findViewById(R.id.tag_name)).getText().toString());
        assertEquals(app.getString(R.string.message_count, 2), ((TextView) showTag.findViewById(R.id.messages_count)).getText().toString());
        assertEquals(3, ((LinearLayout) showTag.findViewById(R.id.messages_list)).getChildCount());

        ((CheckBox) showTag.findViewById(R.id.main_tag)).performClick();
        assertTrue(new TagDb(app).getWatchedTagByNameFromDb("AB12").isMain());

        // The deletion waits for the dialog to be confirmed.
        showTag.findViewById(R.id.delete).performClick();
        confirm();
        assertNull(new TagDb(app).getWatchedTagByNameFromDb("AB12"));
        // The tag's stored messages are removed with it.
        assertEquals(0, new MessageTagDb(app).getWatchedMessageListForTagNameFromDb("AB12").size());
        next(Watched.class);
        assertEquals(app.getString(R.string.delete_tag_watched), ShadowToast.getTextOfLatestToast());
    }
}
