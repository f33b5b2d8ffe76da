/*
 * Checks the tag input shared by SendMessage and the Watched add form with one routine. Typed text
 * is upper-cased, foreign characters and extra length are refused, speech input fills the field,
 * and the clear button reports whether there was anything to clear.
 */
package app.anonimo;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TagFieldTest extends AppCase {

    @Test
    public void sendMessageTagFieldTakesVoiceRefusesOtherCharactersAndClears() throws Exception {
        checkTagField(openSendMessage());
    }

    @Test
    public void watchedTagFieldTakesVoiceRefusesOtherCharactersAndClears() throws Exception {
        SendMessage sendMessage = openSendMessage();
        sendMessage.findViewById(R.id.watched).performClick();
        Watched watched = next(Watched.class);
        loaded(watched);
        // The field on Watched lives in the add form, which must be opened first.
        watched.onOptionsItemSelected(menuItem(watched, R.id.add));
        checkTagField(watched);
    }

    private void checkTagField(Activity activity) {
        EditText tagField = activity.findViewById(R.id.tagField);
        tagField.setText("ab1");
        assertEquals("AB1", tagField.getText().toString());
        // A dash is dropped, and of the six digits appended to AB1 only five fit, giving the eight
        // characters AB123456.
        tagField.append("-");
        assertEquals("AB1", tagField.getText().toString());
        tagField.append("234567");
        assertEquals("AB123456", tagField.getText().toString());

        activity.findViewById(R.id.record).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // Only the first recognition result is used: wx 12 becomes WX12, upper-cased with its
        // space removed.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("wx 12", "other")));
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, result);
        assertEquals("WX12", tagField.getText().toString());

        activity.findViewById(R.id.clear).performClick();
        assertEquals("", tagField.getText().toString());
        assertEquals(app.getString(R.string.tag_field_cleared), ShadowToast.getTextOfLatestToast());
        // Clearing a field that is already empty shows the error toast instead.
        activity.findViewById(R.id.clear).performClick();
        assertEquals(app.getString(R.string.tag_field_cleared_error), ShadowToast.getTextOfLatestToast());
    }
}
