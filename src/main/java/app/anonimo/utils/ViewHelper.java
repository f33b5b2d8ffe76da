/*
 * Wires an activity's bottom menu for navigation. Each of the three items (send, messages and
 * watched) opens its activity through BackActionUtils, which also records the move in the passed
 * BackStackModel. On the SendMessage screen the send item is restyled as the current item and gets
 * no listener. The other two items get listeners on every screen.
 */
package app.anonimo.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anonimo.Messages;
import app.anonimo.R;
import app.anonimo.SendMessage;
import app.anonimo.Watched;
import app.anonimo.utils.backAction.BackActionUtils;
import app.anonimo.utils.backAction.BackStackModel;

public class ViewHelper {
    public ViewHelper(final Activity activity, final BackStackModel backStackModel) {

        LinearLayout sendMessageLayout =
                activity.findViewById(R.id.send);
        // Compares simple class names rather than types, so only an activity whose class is named
        // SendMessage takes this branch. That activity's layout must also hold sendImage and
        // sendText.
        if (activity.getClass().getSimpleName().equals(SendMessage.class.getSimpleName())) {
            ImageView image = activity.findViewById(R.id.sendImage);
            image.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable._bottom_menu_send_message));
            TextView text = activity.findViewById(R.id.sendText);
            text.setText(R.string.send_anonim);
        } else {
            sendMessageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the tapped item before navigating, so quick repeated taps cannot
                    // open the activity twice. Nothing in this class turns it back on.
                    v.setClickable(false);
                    new BackActionUtils().openActivityAndUpdateBackStack(
                            SendMessage.class, activity, backStackModel);
                }
            });
        }

        LinearLayout messageLayout =
                activity.findViewById(R.id.messages);
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                new BackActionUtils().openActivityAndUpdateBackStack(
                        Messages.class, activity, backStackModel);
            }
        });

        LinearLayout watchedMessagesLayout =
                activity.findViewById(R.id.watched);
        watchedMessagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                new BackActionUtils().openActivityAndUpdateBackStack(
                        Watched.class, activity, backStackModel);
            }
        });

    }
}
