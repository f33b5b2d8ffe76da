/*
 * Sends two messages from SendMessage, opens the Messages list, and checks its order, its row
 * contents and how the search box filters by tag.
 */
package app.anonimo;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends AppCase {

    @Test
    public void listsSentMessagesNewestFirstAndSearchesByTag() throws Exception {
        SendMessage sendMessage = openSendMessage();
        send(sendMessage, "AB12", R.id.like, R.id.lights);
        // The row date shows seconds, as the regex below checks, so this pause keeps the two send
        // times apart for the newest-first order; resetSendTime then lifts the wait between sends.
        Thread.sleep(1100);
        resetSendTime();
        send(sendMessage, "XY9", R.id.speed);

        sendMessage.findViewById(R.id.messages).performClick();
        Messages messages = next(Messages.class);
        ListView list = messages.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("XY9", ((TextView) newest.findViewById(R.id.tag_name)).getText().toString());
        assertEquals("Samochód", ((TextView) newest.findViewById(R.id.tag_type)).getText().toString());
        // The date cell holds three lines: a yyyy-MM-dd date, one word with no spaces, and a time
        // with two-digit hours, minutes and seconds.
        assertTrue(((TextView) newest.findViewById(R.id.date)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d\n\\S+\n\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(2, ((LinearLayout) newest.findViewById(R.id.messages)).getChildCount());
        View oldest = list.getAdapter().getView(1, null, list);
        assertEquals("AB12", ((TextView) oldest.findViewById(R.id.tag_name)).getText().toString());

        SearchView search = (SearchView) menuItem(messages, R.id.search).getActionView();
        // B1 occurs only inside AB12, so one row remains; QQ matches no tag, so the empty view
        // must appear.
        search.setQuery("B1", false);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("AB12", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tag_name)).getText().toString());
        search.setQuery("QQ", false);
        waitUntil(() -> messages.findViewById(R.id.emptyRecords).isShown());
    }
}
