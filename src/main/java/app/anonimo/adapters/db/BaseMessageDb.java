/*
 * Reads base messages and the relations that pair them from base_message and
 * base_message_relation. Each public lookup opens a BaseDbAdapter, runs one parameterised query,
 * maps the cursor through a private row reader and closes cursor and adapter. The relation lookups
 * keep only the first mapped row. WatchedTagAdapter chains them, resolving a relation by
 * relation_id and then fetching the messages it names.
 */
package app.anonimo.adapters.db;

import android.content.Context;
import android.database.Cursor;

import app.anonimo.models.BaseMessage;
import app.anonimo.models.BaseMessageRelation;
import app.anonimo.utils.BaseDbAdapter;

import java.util.ArrayList;

public class BaseMessageDb extends BaseDb{

    public BaseMessageDb(Context context) {
        super(context);
    }

    /**
     * Finds the relation pairing the two message ids in this order; returns null when no row
     * matches.
     */
    public BaseMessageRelation getBaseMessageRelationFromDb(int baseMessageId, int relatedMessageId) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        Cursor cursor = dbAdapter.querySql("SELECT * FROM base_message_relation WHERE base_message_id=? AND related_message_id=?", new String[]{String.valueOf(baseMessageId), String.valueOf(relatedMessageId)});
        ArrayList<BaseMessageRelation> baseMessageRelations = getBaseMessageRelationList(cursor);
        BaseMessageRelation baseMessageRelation = null;
        // The row readers always return a list, possibly empty, so an empty result is what leaves
        // null here.
        if (baseMessageRelations != null && baseMessageRelations.size() > 0)
            baseMessageRelation = baseMessageRelations.get(0);

        cursor.close();
        dbAdapter.close();

        return baseMessageRelation;
    }

    /**
     * Looks up by relation_id, returning the first matching relation or null.
     */
    public BaseMessageRelation getBaseMessageRelationFromDb(int relationId) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        Cursor cursor = dbAdapter.querySql("SELECT * FROM base_message_relation WHERE relation_id=?", new String[]{String.valueOf(relationId)});
        ArrayList<BaseMessageRelation> baseMessageRelations = getBaseMessageRelationList(cursor);
        BaseMessageRelation baseMessageRelation = null;
        if (baseMessageRelations != null && baseMessageRelations.size() > 0)
            baseMessageRelation = baseMessageRelations.get(0);

        cursor.close();
        dbAdapter.close();

        return baseMessageRelation;
    }

    public ArrayList<BaseMessage> getBaseMessageListForRelationFromDb(int baseMessageId, int relatedMessageId){
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        // OR on id returns one row per matching id, so the list holds two messages, one when both
        // ids are equal or only one exists, or none.
        Cursor cursor = dbAdapter.querySql("SELECT * FROM base_message WHERE id=? OR id=?", new String[]{ String.valueOf(baseMessageId), String.valueOf(relatedMessageId)});
        ArrayList<BaseMessage> baseMessages = getBaseMessageList(cursor);

        cursor.close();
        dbAdapter.close();

        return baseMessages;
    }

    private ArrayList<BaseMessage> getBaseMessageList(Cursor cursor) {
        ArrayList<BaseMessage> baseMessages = new ArrayList<>();
        // Any exception while reading is printed and the rows mapped so far are returned.
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    BaseMessage baseMessage = new BaseMessage();
                    baseMessage.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    baseMessage.setName(cursor.getString(cursor.getColumnIndex("name")));
                    baseMessage.setTagTypeId(cursor.getInt(cursor.getColumnIndex("tag_type_id")));
                    baseMessages.add(baseMessage);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return baseMessages;
    }

    private ArrayList<BaseMessageRelation> getBaseMessageRelationList(Cursor cursor) {
        ArrayList<BaseMessageRelation> baseMessageRelations = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    BaseMessageRelation baseMessageRelation = new BaseMessageRelation();
                    // The relation_id column becomes the model's id; the two message ids are
                    // copied as stored.
                    baseMessageRelation.setId(cursor.getInt(cursor.getColumnIndex("relation_id")));
                    baseMessageRelation.setBaseMessageId(cursor.getInt(cursor.getColumnIndex("base_message_id")));
                    baseMessageRelation.setRelatedMessageId(cursor.getInt(cursor.getColumnIndex("related_message_id")));
                    baseMessageRelations.add(baseMessageRelation);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return baseMessageRelations;
    }
}
