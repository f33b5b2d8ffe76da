/*
 * Loads every row of tag_type into TagType models, opening a read connection and closing it again
 * once the rows are read.
 */
package app.anonimo.adapters.db;

import android.content.Context;
import android.database.Cursor;

import app.anonimo.models.TagType;
import app.anonimo.utils.BaseDbAdapter;

import java.util.ArrayList;

public class TagTypeDb extends BaseDb {

    public TagTypeDb(Context context) {
        super(context);
    }

    /**
     * The stored tag types in the order the server gave them.
     */
    public ArrayList<TagType> getTagTypeListFromDb() {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        // tag_type has no INTEGER PRIMARY KEY, so rowid is its own implicit column and follows the
        // order rows were inserted.
        Cursor cursor = dbAdapter.querySql("SELECT * FROM tag_type ORDER BY rowid", new String[]{});
        ArrayList<TagType> tagTypes = new ArrayList<>();
        while (cursor.moveToNext()) {
            TagType tagType = new TagType();
            // The columns are named type_id and type_name, unlike the id and name of the other
            // tables.
            tagType.setId(cursor.getInt(cursor.getColumnIndex("type_id")));
            tagType.setName(cursor.getString(cursor.getColumnIndex("type_name")));
            tagTypes.add(tagType);
        }
        cursor.close();
        dbAdapter.close();
        return tagTypes;
    }
}
