/*
 * Shared base for the table helpers: each method opens its own BaseDbAdapter, runs one statement
 * or query, and closes it before returning, so no connection is kept between calls. Subclasses
 * reuse the stored Context and add their table-specific queries.
 */
package app.anonimo.adapters.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.anonimo.utils.BaseDbAdapter;

import java.util.ArrayList;

public abstract class BaseDb {
    protected Context context;

    public BaseDb(Context context) {
        this.context = context;
    }

    /**
     * Builds a WHERE clause from every key of contentValues joined with AND, passing the values as
     * string arguments; keys name and tag_type_id give "name = ? AND tag_type_id = ?". Returns
     * true when at least one row matches all of them.
     */
    public boolean ifExist(String tableName, ContentValues contentValues){
        boolean exist = false;
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        String where = "";
        ArrayList<String> whereArgs = new ArrayList<>();
        int nbChamp = 0;
        for(String key:contentValues.keySet()){
            if(nbChamp == 0){
                where += key + " = ?";
            }else if(nbChamp >= 1){
                where += " AND " + key + " = ?";
            }
            // Arguments are added in the same loop as their placeholders, so both stay in the same
            // order whatever order keySet yields.
            whereArgs.add(String.valueOf(contentValues.get(key)));

            nbChamp ++;
        }

        Cursor cursor = dbAdapter.querySql("SELECT * FROM " + tableName + " WHERE " + where, whereArgs.toArray(new String[0]));
        if (cursor.getCount() != 0)
            exist = true;

        cursor.close();

        dbAdapter.close();

        return exist;
    }

    public void add(String tableName, ContentValues contentValues) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();
        dbAdapter.insert(tableName, null, contentValues);
        dbAdapter.close();
    }

    public void addIfNotExist(String tableName, ContentValues contentValues) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();
        // Inserts only when no row already holds all the given column values.
        if (!ifExist(tableName, contentValues))
            dbAdapter.insert(tableName, null, contentValues);

        dbAdapter.close();
    }

    public void add(String tableName, ArrayList<ContentValues> contentValuesList) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();

        // A null list inserts nothing; each entry becomes its own insert.
        if (contentValuesList != null) {
            for (ContentValues contentValues : contentValuesList) {
                dbAdapter.insert(tableName, null, contentValues);
            }
        }

        dbAdapter.close();
    }

    public void update(String tableName, int id, ContentValues contentValues) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();
        // Changes only the row whose id column equals id.
        dbAdapter.update(tableName, contentValues, "id=?", new String[]{String.valueOf(id)});
        dbAdapter.close();
    }

    public void drop(String tableName) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();
        // No where clause or arguments are given, so rows are removed without any filter.
        dbAdapter.delete(tableName, null, null);
        dbAdapter.close();
    }

    public void delete(String tableName, int id) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();
        dbAdapter.delete(tableName, "id=?", new String[]{String.valueOf(id)});
        dbAdapter.close();
    }
}
