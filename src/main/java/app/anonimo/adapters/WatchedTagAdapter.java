/*
 * Binds each watched tag to a list row showing its type, name, message count, the date and icons
 * of its first message-tag entry, and a main-tag checkbox. Row rendering reads message details
 * through BaseMessageDb. The delete icon removes the tag and its message links through TagDb and
 * MessageTagDb, and empties the stored last message date in ConfigurationDb once no watched tags
 * remain. Tapping a row opens ShowTag through BackActionUtils, handing over the row position, the
 * search text and the tag itself.
 */
package app.anonimo.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anonimo.R;
import app.anonimo.ShowTag;
import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.models.BaseMessage;
import app.anonimo.models.BaseMessageRelation;
import app.anonimo.models.MessageTag;
import app.anonimo.models.Tag;
import app.anonimo.utils.BaseProperties;
import app.anonimo.utils.CustomDateTime;
import app.anonimo.utils.CustomViewFunctions;
import app.anonimo.utils.backAction.BackActionUtils;
import app.anonimo.utils.backAction.BackParameterModel;
import app.anonimo.utils.backAction.BackStackModel;

import java.util.ArrayList;
import java.util.Date;

public class WatchedTagAdapter extends ArrayAdapter<Tag> {

    /**
     * Same list object handed to ArrayAdapter in the constructor, so removing from it after a
     * delete changes what the adapter shows once notifyDataSetChanged runs.
     */
    private ArrayList<Tag> items;
    private Activity activity;
    private BackStackModel backStackModel;
    /**
     * Search text forwarded as the "search" back parameter whenever a row is opened.
     */
    private String search;

    /**
     * The layout id only reaches ArrayAdapter; getView inflates _row_tag itself for new rows.
     */
    public WatchedTagAdapter(Activity activity, int layout, ArrayList<Tag> items, BackStackModel backStackModel, String search) {
        super(activity, layout, items);
        this.activity = activity;
        this.items = items;
        this.backStackModel = backStackModel;
        this.search = search;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, so every view state below must be set on both
        // branches instead of relying on layout defaults.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout._row_tag, parent, false);
        }

        final Tag model = items.get(position);

        if (model != null) {
            final BaseMessageDb db = new BaseMessageDb(activity);
            TextView tagTypeTextView = v.findViewById(R.id.tag_type);
            tagTypeTextView.setText(model.getTagTypeName());

            TextView tagNameTextView = v.findViewById(R.id.tag_name);
            tagNameTextView.setText(model.getName());

            TextView messagesCountTextView = v.findViewById(R.id.messages_count);
            TextView messagesDateTextView = v.findViewById(R.id.date);
            TextView messagesTextView = v.findViewById(R.id.last_message);
            LinearLayout messageBoxLayout = v.findViewById(R.id.message_box);
            LinearLayout messageIconLayout = v.findViewById(R.id.messages);

            // A null or empty message list takes the else branch, which hides the message area and
            // shows a zero count.
            if (model.getMessageTagArrayList() != null && model.getMessageTagArrayList().size() > 0) {
                messageBoxLayout.setVisibility(View.VISIBLE);

                messagesTextView.setVisibility(View.VISIBLE);

                // The count is the number of message-tag entries, so three entries fill the
                // message_count string with 3.
                messagesCountTextView.setText(activity.getResources().getString(R.string.message_count, model.getMessageTagArrayList().size()));

                // Only the first entry feeds the date and icons; the list order comes from whoever
                // filled the tag.
                MessageTag messageTag = model.getMessageTagArrayList().get(0);
                // The stored text is parsed with the pattern yyyy-MM-dd HH:mm:ss and shown on
                // three lines: the date, the full weekday name from EEEE, and the time.
                Date date = CustomDateTime.getDateInFormat(messageTag.getDate(), "yyyy-MM-dd HH:mm:ss");
                messagesDateTextView.setText(CustomDateTime.getFormattedDateAsString(date, "yyyy-MM-dd") + "\n" + CustomDateTime.getFormattedDateAsString(date, "EEEE") + "\n" + CustomDateTime.getFormattedDateAsString(date, "HH:mm:ss"));

                // A recycled row still holds icons from the tag it showed before, so they are
                // cleared before new ones are added.
                messageIconLayout.removeAllViews();

                // getBaseMessageRelationFromDb returns null when no relation row matches; the row
                // then shows no icons.
                BaseMessageRelation baseMessageRelation = db.getBaseMessageRelationFromDb(messageTag.getMessageRelation());
                LayoutInflater inflater = LayoutInflater.from(activity);
                // The relation's two message ids select at most two base_message rows, and each
                // becomes one icon.
                for (BaseMessage baseMessage : baseMessageRelation == null ? new ArrayList<BaseMessage>() : db.getBaseMessageListForRelationFromDb(baseMessageRelation.getBaseMessageId(), baseMessageRelation.getRelatedMessageId())) {
                    ImageView imageView = (ImageView) inflater.inflate(R.layout._part_message_image, messageIconLayout, false);
                    // getIdentifier looks up a drawable named message_ followed by the message id
                    // and returns 0 when no such drawable exists.
                    imageView.setImageResource(activity.getResources().getIdentifier("message_" + baseMessage.getId(), "drawable", activity.getApplicationContext().getPackageName()));
                    messageIconLayout.addView(imageView);
                }

                // When only one icon was added, as when both relation ids name the same message, a
                // second image view is added without calling setImageResource.
                if (messageIconLayout.getChildCount() == 1) {
                    ImageView imageView = (ImageView) inflater.inflate(R.layout._part_message_image, messageIconLayout, false);
                    messageIconLayout.addView(imageView);
                }
            } else {
                messageBoxLayout.setVisibility(View.GONE);

                messagesTextView.setVisibility(View.GONE);

                messagesCountTextView.setText(activity.getResources().getString(R.string.message_count, 0));
            }

            CheckBox isMain = v.findViewById(R.id.main_tag);
            // Set in both directions because a recycled row may carry the previous tag's checked
            // state.
            if (model.isMain()) {
                isMain.setChecked(true);
            }else{
                isMain.setChecked(false);
            }

            ImageView deleteImageView = v.findViewById(R.id.delete);
            deleteImageView.setImageResource(R.drawable._icon_delete);
            // Deleting asks for confirmation first; both buttons share one listener that switches
            // on the button pressed.
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Removes the watched_tag row by id and then every
                                    // message_watched_tag row for the tag's name, since those link
                                    // rows reference tags by name.
                                    TagDb tagDb = new TagDb(activity);
                                    tagDb.delete("watched_tag", model.getId());
                                    MessageTagDb messageTagDb = new MessageTagDb(activity);
                                    messageTagDb.deleteMessageTagByTagName("message_watched_tag", model.getName());

                                    // If this was the last watched tag, last_message_date in the
                                    // configuration row is overwritten with an empty string.
                                    ArrayList<Tag> watchedTagList = tagDb.getWatchedTagListFromDb(false);
                                    if (watchedTagList.size() == 0) {
                                        ConfigurationDb configurationDb = new ConfigurationDb(activity);
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("last_message_date", "");
                                        configurationDb.updateConfiguration(contentValues);
                                    }

                                    dialog.dismiss();
                                    // position is the value captured when this row was bound;
                                    // removing it from the shared list and notifying redraws the
                                    // list without the deleted tag.
                                    items.remove(position);
                                    notifyDataSetChanged();

                                    CustomViewFunctions customViewFunctions = new CustomViewFunctions(activity);
                                    customViewFunctions.showMessage(activity.getResources().getString(R.string.delete_tag_watched));
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getResources().getString(R.string.are_you_sure_to_delete_watched_tag)).setPositiveButton(activity.getResources().getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(activity.getResources().getString(R.string.no), dialogClickListener).show();
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View currentView) {
                    // The row stops taking clicks at once so further taps do nothing while the
                    // next screen opens.
                    currentView.setClickable(false);
                    // Plain values (position, search, list type) go in one list and the Tag object
                    // in another, both passed to openActivityAndUpdateBackStack with ShowTag as
                    // the target.
                    ArrayList<BackParameterModel> parameterModels = new ArrayList<>();
                    parameterModels.add(new BackParameterModel("position", position));
                    parameterModels.add(new BackParameterModel("search", search));
                    parameterModels.add(new BackParameterModel("type", BaseProperties.TAG_LIST));

                    ArrayList<BackParameterModel> modelParameterModels = new ArrayList<>();
                    modelParameterModels.add(new BackParameterModel("model", model));

                    BackActionUtils backActionUtils = new BackActionUtils();
                    backActionUtils.openActivityAndUpdateBackStack(ShowTag.class, activity, backStackModel, parameterModels, modelParameterModels);
                }
            });
        }

        return v;
    }
}
