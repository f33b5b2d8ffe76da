/*
 * Follows the screens started from SendMessage through the bottom menu, the settings item and the
 * back key. At each step it checks the serialized back stack that travels in the intent.
 */
package app.anonimo;

import android.app.Activity;
import android.content.Intent;

import app.anonimo.utils.backAction.BackModel;
import app.anonimo.utils.backAction.BackStackModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppCase {

    /**
     * Reads the intent the last screen started and asserts its target class. It also asserts that
     * the backStack extra lists the expected screen classes in order, then builds and sets up that
     * activity from the same intent so the walk can go on.
     */
    private <T extends Activity> T nextWithStack(Class<T> type, Class<?>... stack) throws Exception {
        Intent intent = nextStartedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        List<String> names = new ArrayList<>();
        for (BackModel model : ((BackStackModel) intent.getSerializableExtra("backStack")).getBackModels()) names.add(model.getBackClass());
        List<String> expected = new ArrayList<>();
        for (Class<?> screen : stack) expected.add(screen.getName());
        assertEquals(expected, names);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void bottomMenuSettingsAndBackFollowTheBackStack() throws Exception {
        SendMessage sendMessage = openSendMessage();
        sendMessage.findViewById(R.id.messages).performClick();
        Messages messages = nextWithStack(Messages.class, SendMessage.class, Messages.class);
        // Tapping the tab of the screen already shown starts that screen again but leaves the
        // stack unchanged.
        messages.findViewById(R.id.messages).performClick();
        messages = nextWithStack(Messages.class, SendMessage.class, Messages.class);
        messages.findViewById(R.id.watched).performClick();
        Watched watched = nextWithStack(Watched.class, SendMessage.class, Messages.class, Watched.class);
        watched.onOptionsItemSelected(menuItem(watched, R.id.settings));
        Settings settings = nextWithStack(Settings.class, SendMessage.class, Messages.class, Watched.class, Settings.class);

        // Each back press pops the top screen and starts the one below with the shortened stack;
        // from Messages the intent goes straight to SendMessage.
        settings.onBackPressed();
        watched = nextWithStack(Watched.class, SendMessage.class, Messages.class, Watched.class);
        watched.onBackPressed();
        messages = nextWithStack(Messages.class, SendMessage.class, Messages.class);
        messages.onBackPressed();
        assertEquals(SendMessage.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void sendMessageIsLeftByTwoBackPresses() throws Exception {
        SendMessage sendMessage = openSendMessage();
        // The first press only shows the exit hint and keeps the activity; the second press
        // finishes it.
        sendMessage.onBackPressed();
        assertEquals(app.getString(R.string.double_click_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(sendMessage.isFinishing());
        sendMessage.onBackPressed();
        assertTrue(sendMessage.isFinishing());
    }
}
