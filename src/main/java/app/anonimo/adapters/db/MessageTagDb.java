/*
 * Reads the message-tag link rows for sent and watched tags, joining each to base_message_relation
 * and to its tag table, and deletes watched links by tag name. The list queries come in pairs: an
 * unfiltered one sorted by send_date newest first, and a search one that matches tag names with
 * LIKE and has no ORDER BY. Each opens its own BaseDbAdapter, maps the cursor through the sent or
 * watched row reader and closes both before returning.
 */
package app.anonimo.adapters.db;

import android.content.Context;
import android.database.Cursor;

import app.anonimo.models.MessageTag;
import app.anonimo.utils.BaseDbAdapter;

import java.util.ArrayList;

public class MessageTagDb extends BaseDb{

    public MessageTagDb(Context context) {
        super(context);
    }

    public ArrayList<MessageTag> getSendMessageListFromDb() {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        // LEFT JOINs keep every message_send_tag row even without a matching relation or send_tag
        // row; send_date is compared as text with LOCALIZED collation, descending.
        Cursor cursor = dbAdapter.querySql("SELECT * FROM message_send_tag LEFT JOIN base_message_relation ON message_send_tag.message_relation_id = base_message_relation.relation_id LEFT JOIN send_tag ON message_send_tag.send_tag_id = send_tag.id ORDER BY send_date COLLATE LOCALIZED DESC", new String[]{});
        ArrayList<MessageTag> sendMessageList = getSendMessageList(cursor);

        cursor.close();
        dbAdapter.close();

        return sendMessageList;
    }

    public ArrayList<MessageTag> getSendMessageListFromDb(String searchValue) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        // The search value is wrapped in %, so any tag whose name contains it matches; a % or _
        // inside the value also acts as a LIKE wildcard.
        Cursor cursor = dbAdapter.querySql("SELECT * FROM message_send_tag LEFT JOIN base_message_relation ON message_send_tag.message_relation_id = base_message_relation.relation_id LEFT JOIN send_tag ON message_send_tag.send_tag_id = send_tag.id WHERE send_tag.name LIKE ? COLLATE LOCALIZED", new String[]{"%" + searchValue + "%"});
        ArrayList<MessageTag> sendMessageList = getSendMessageList(cursor);

        cursor.close();
        dbAdapter.close();

        return sendMessageList;
    }

    public ArrayList<MessageTag> getWatchedMessageListFromDb() {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        // Watched links join watched_tag by name, the same key deleteMessageTagByTagName uses.
        Cursor cursor = dbAdapter.querySql("SELECT * FROM message_watched_tag LEFT JOIN base_message_relation ON message_watched_tag.message_relation_id = base_message_relation.relation_id LEFT JOIN watched_tag ON message_watched_tag.watched_tag_name = watched_tag.name ORDER BY send_date COLLATE LOCALIZED DESC", new String[]{});
        ArrayList<MessageTag> watchedMessageList = getWatchedMessageList(cursor);

        cursor.close();
        dbAdapter.close();

        return watchedMessageList;
    }

    public ArrayList<MessageTag> getWatchedMessageListForTagNameFromDb(String tagName) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        // Same query restricted to one tag name, compared exactly.
        Cursor cursor = dbAdapter.querySql("SELECT * FROM message_watched_tag LEFT JOIN base_message_relation ON message_watched_tag.message_relation_id = base_message_relation.relation_id LEFT JOIN watched_tag ON message_watched_tag.watched_tag_name = watched_tag.name WHERE message_watched_tag.watched_tag_name=? ORDER BY send_date COLLATE LOCALIZED DESC", new String[]{tagName});
        ArrayList<MessageTag> watchedMessageList = getWatchedMessageList(cursor);

        cursor.close();
        dbAdapter.close();

        return watchedMessageList;
    }

    public ArrayList<MessageTag> getWatchedMessageListFromDb(String searchValue) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        Cursor cursor = dbAdapter.querySql("SELECT * FROM message_watched_tag LEFT JOIN base_message_relation ON message_watched_tag.message_relation_id = base_message_relation.relation_id LEFT JOIN watched_tag ON message_watched_tag.watched_tag_name = watched_tag.name WHERE watched_tag.name LIKE ? COLLATE LOCALIZED", new String[]{"%" + searchValue + "%"});
        ArrayList<MessageTag> watchedMessageList = getWatchedMessageList(cursor);

        cursor.close();
        dbAdapter.close();

        return watchedMessageList;
    }

    /**
     * Any exception while reading is printed and the rows mapped so far are returned.
     */
    private ArrayList<MessageTag> getSendMessageList(Cursor cursor) {
        ArrayList<MessageTag> sendMessageList = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MessageTag sendMessage = new MessageTag();
                    // Sent rows carry the tag id and type; watched rows below carry the tag name
                    // instead.
                    sendMessage.setTagId(cursor.getInt(cursor.getColumnIndex("send_tag_id")));
                    sendMessage.setTagTypeId(cursor.getInt(cursor.getColumnIndex("tag_type_id")));
                    sendMessage.setDate(cursor.getString(cursor.getColumnIndex("send_date")));
                    sendMessage.setMessageRelation(cursor.getInt(cursor.getColumnIndex("message_relation_id")));
                    sendMessageList.add(sendMessage);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sendMessageList;
    }

    private ArrayList<MessageTag> getWatchedMessageList(Cursor cursor) {
        ArrayList<MessageTag> watchedMessageList = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MessageTag watchedMessage = new MessageTag();
                    watchedMessage.setTagName(cursor.getString(cursor.getColumnIndex("watched_tag_name")));
                    watchedMessage.setDate(cursor.getString(cursor.getColumnIndex("send_date")));
                    watchedMessage.setMessageRelation(cursor.getInt(cursor.getColumnIndex("message_relation_id")));
                    watchedMessageList.add(watchedMessage);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return watchedMessageList;
    }

    /**
     * tableName picks the table but the filter is always watched_tag_name, so that table must have
     * this column; every row with exactly this name is removed.
     */
    public void deleteMessageTagByTagName(String tableName, String tagName) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();
        dbAdapter.delete(tableName, "watched_tag_name=?", new String[]{tagName});
        dbAdapter.close();
    }
}
