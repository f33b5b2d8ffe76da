/*
 * Reads tags from the local SQLite database into Tag models. Every watched-tag query starts from
 * one shared SELECT and appends its own filter and order. The sent-tag lookup writes its own
 * SELECT, shaped to give the same four columns. Each query goes through getTagListFromDb, which
 * maps the rows, closes its connection and then, if asked, loads each tag's messages through
 * MessageTagDb. updateTag writes to the watched_tag table through BaseDb's update.
 */
package app.anonimo.adapters.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.anonimo.models.Tag;
import app.anonimo.utils.BaseDbAdapter;

import java.util.ArrayList;

public class TagDb extends BaseDb {
    /**
     * The LEFT JOIN keeps a watched tag even when its tag_type_id matches no tag_type row, and
     * type_name is then null. The selected column names are the ones getTagListFromDb reads.
     */
    private static final String WATCHED_TAG_SQL = "SELECT watched_tag.id, watched_tag.name, watched_tag.main, tag_type.type_name FROM watched_tag LEFT JOIN tag_type ON watched_tag.tag_type_id = tag_type.type_id";

    public TagDb(Context context) {
        super(context);
    }

    public ArrayList<Tag> getWatchedTagListFromDb(boolean withMessages) {
        // Lists all watched tags, main or not.
        return getWatchedTagListFromDb(withMessages, false);
    }

    /**
     * Watched tags in the order they were added; with onlyMain, the main tags alone.
     */
    public ArrayList<Tag> getWatchedTagListFromDb(boolean withMessages, boolean onlyMain) {
        // The filter has to go before ORDER BY. The ids come from an AUTOINCREMENT key, so sorting
        // by id gives the order the tags were added.
        return getTagListFromDb(WATCHED_TAG_SQL + (onlyMain ? " WHERE watched_tag.main = 1" : "") + " ORDER BY watched_tag.id", new String[]{}, withMessages);
    }

    /**
     * Watched tags whose name holds the search text.
     */
    public ArrayList<Tag> getWatchedTagListFromDb(String search, boolean withMessages) {
        // The text is wrapped in % on both sides and bound as an argument, so a search for "B1"
        // matches "AB12". An empty search matches every name.
        return getTagListFromDb(WATCHED_TAG_SQL + " WHERE watched_tag.name LIKE ? ORDER BY watched_tag.id", new String[]{"%" + search + "%"}, withMessages);
    }

    /**
     * The watched tag of that name, or null when none is watched.
     */
    public Tag getWatchedTagByNameFromDb(String name) {
        ArrayList<Tag> tags = getTagListFromDb(WATCHED_TAG_SQL + " WHERE watched_tag.name = ?", new String[]{name}, false);
        // When more than one row has the name, only the first is returned.
        return tags.size() > 0 ? tags.get(0) : null;
    }

    /**
     * The sent tag with that server id, or null when none.
     */
    public Tag getSendTagByIdFromDb(int id) {
        // send_tag has no main column, so the constant 0 AS main supplies it and every sent tag
        // reads as not main. The int id is bound as text, because rawQuery takes string arguments.
        ArrayList<Tag> tags = getTagListFromDb("SELECT send_tag.id, send_tag.name, 0 AS main, tag_type.type_name FROM send_tag LEFT JOIN tag_type ON send_tag.tag_type_id = tag_type.type_id WHERE send_tag.id = ?", new String[]{String.valueOf(id)}, false);
        return tags.size() > 0 ? tags.get(0) : null;
    }

    public void updateTag(int id, ContentValues contentValues) {
        // The id is the watched_tag row id, so only watched tags can be changed here.
        update("watched_tag", id, contentValues);
    }

    /**
     * With messages, each tag gets its watched messages newest first.
     */
    private ArrayList<Tag> getTagListFromDb(String sql, String[] args, boolean withMessages) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        Cursor cursor = dbAdapter.querySql(sql, args);
        ArrayList<Tag> tags = new ArrayList<>();
        while (cursor.moveToNext()) {
            Tag tag = new Tag();
            tag.setId(cursor.getInt(cursor.getColumnIndex("id")));
            tag.setName(cursor.getString(cursor.getColumnIndex("name")));
            // main is stored as an INTEGER, and only 1 counts as true.
            tag.setMain(cursor.getInt(cursor.getColumnIndex("main")) == 1);
            tag.setTagTypeName(cursor.getString(cursor.getColumnIndex("type_name")));
            tags.add(tag);
        }
        cursor.close();
        dbAdapter.close();

        // Messages are loaded only after the cursor and connection are closed, and they cost one
        // more query per tag.
        if (withMessages) {
            MessageTagDb messageTagDb = new MessageTagDb(context);
            for (Tag tag : tags) {
                // Messages are matched by the tag's name, not its id.
                tag.setMessageTagArrayList(messageTagDb.getWatchedMessageListForTagNameFromDb(tag.getName()));
            }
        }
        return tags;
    }
}
