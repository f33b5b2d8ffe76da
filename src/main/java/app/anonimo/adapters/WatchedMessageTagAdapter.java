/*
 * List adapter that draws one row per watched MessageTag. Each row shows a three-line date, the
 * images of the base messages in the link's relation, and the tag's type, name and main flag. The
 * tag is found in the watched-tag table by the link's name in upper case. Rows are recycled
 * through convertView, so every part of a row is rewritten for each position.
 */
package app.anonimo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anonimo.R;
import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.models.BaseMessage;
import app.anonimo.models.BaseMessageRelation;
import app.anonimo.models.MessageTag;
import app.anonimo.models.Tag;
import app.anonimo.utils.CustomDateTime;
import app.anonimo.utils.backAction.BackStackModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter listy wiadomości z obserwowanymi tagami
 */
public class WatchedMessageTagAdapter extends ArrayAdapter<MessageTag> {

    private Activity activity;
    private ArrayList<MessageTag> items;
    private BackStackModel backStackModel;

    /**
     * textViewResourceId only goes to ArrayAdapter; rows are always inflated from
     * _row_message_tag.
     */
    public WatchedMessageTagAdapter(Activity context, int textViewResourceId, ArrayList<MessageTag> items, BackStackModel backStackModel, String search) {
        super(context, textViewResourceId, items);
        this.activity = context;
        this.items = items;
        this.backStackModel = backStackModel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A row is inflated only when no recycled view is given.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout._row_message_tag, parent, false);
        }
        final MessageTag messageTag = items.get(position);

        // A null item returns the view untouched, so a recycled row keeps what it showed before.
        if (messageTag != null) {
            //pobierz opis wiadomości
            BaseMessageDb baseMessageDb = new BaseMessageDb(activity);
            /////////////////////////////////////////////////////////////
            // data
            TextView date = v.findViewById(R.id.date);
            // The stored text is parsed with the full pattern and split into three lines: the
            // date, the weekday name and the time.
            Date tagDate = CustomDateTime.getDateInFormat(messageTag.getDate(), "yyyy-MM-dd HH:mm:ss");
            String tagValue = CustomDateTime.getFormattedDateAsString(tagDate, "yyyy-MM-dd") + "\n" +
                    CustomDateTime.getFormattedDateAsString(tagDate, "EEEE") + "\n" +
                    CustomDateTime.getFormattedDateAsString(tagDate, "HH:mm:ss");
            date.setText(tagValue);
            /////////////////////////////////////////////////////////////
            // dynamiczne pola danych
            LinearLayout messages = v.findViewById(R.id.messages);
            // Cleared because a recycled row still holds the images from its earlier position.
            messages.removeAllViews();
            BaseMessageRelation baseMessageRelation = baseMessageDb.getBaseMessageRelationFromDb(messageTag.getMessageRelation());
            LayoutInflater inflater = LayoutInflater.from(activity);
            // The relation's base and related message ids select which base messages are drawn.
            ArrayList<BaseMessage> baseMessageArrayList = baseMessageRelation == null ? new ArrayList<BaseMessage>() : baseMessageDb.getBaseMessageListForRelationFromDb(baseMessageRelation.getBaseMessageId(), baseMessageRelation.getRelatedMessageId());
            for(BaseMessage baseMessage : baseMessageArrayList) {
                ImageView messageGraphic = (ImageView) inflater.inflate(R.layout._part_message_image, messages, false);
                // The drawable name comes from the message id, e.g. id 5 looks up message_5; a
                // name with no matching drawable gives resource id 0.
                int imageResourceId = activity.getResources().getIdentifier("message_" + baseMessage.getId(), "drawable", activity.getApplicationContext().getPackageName());
                messageGraphic.setImageResource(imageResourceId);
                messages.addView(messageGraphic);
            }
            // Exactly one image gets an empty second slot, so single-message rows match the width
            // of two-message rows.
            if(messages.getChildCount()==1) {
                ImageView emptyMessageGraphic = (ImageView) inflater.inflate(R.layout._part_message_image, messages, false);
                messages.addView(emptyMessageGraphic);
            }
            /////////////////////////////////////////////////////////////
            TagDb tagDb = new TagDb(activity);
            // The link's name is upper-cased before lookup, e.g. a link named abc finds the tag
            // ABC; the type, name and main flag shown come from that tag, not from the link.
            Tag tag = tagDb.getWatchedTagByNameFromDb(messageTag.getTagName().toUpperCase());
            TextView tagType = v.findViewById(R.id.tag_type);
            tagType.setText(tag.getTagTypeName());
            TextView tagName = v.findViewById(R.id.tag_name);
            tagName.setText(tag.getName());
            CheckBox isMain = v.findViewById(R.id.main_tag);
            // Both branches set the box, so a recycled row never keeps the previous tag's state.
            if (tag.isMain()) {
                isMain.setChecked(true);
            } else {
                isMain.setChecked(false);
            }
        }

        return v;
    }
}
