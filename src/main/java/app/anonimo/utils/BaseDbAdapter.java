/*
 * Wraps the app's SQLite database. A caller must call openToRead or openToWrite before querySql,
 * insert, update or delete, because those use the database field that the open methods set. close
 * ends the helper, so any cursor has to be read and closed first. The nested helper builds the
 * schema and the one configuration row the first time the file is opened.
 */
package app.anonimo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.anonimo.R;

/**
 * The app's SQLite database. Each adapter opens its own connection, to read or to write, and
 * closes it again.
 */
public class BaseDbAdapter {
    private static final String DATABASE_NAME = "anonimo.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes the
     * helper call onUpgrade on an existing database.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    /**
     * Both stay null until one of the open methods runs.
     */
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase database;

    public BaseDbAdapter(Context context) {
        this.context = context;
    }

    public void openToRead() {
        // Each open builds a fresh helper and replaces the previous one, so a second open without
        // close drops the first helper.
        databaseHelper = new DatabaseHelper(context);
        // On the first call, whether for reading or writing, SQLiteOpenHelper creates the file and
        // runs onCreate.
        database = databaseHelper.getReadableDatabase();
    }

    public void openToWrite() {
        databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper also closes the database it opened.
        databaseHelper.close();
    }

    public Cursor querySql(String sql, String[] selectionArgs) {
        // The arguments bind to the ? placeholders in order. The caller owns the returned cursor
        // and must close it.
        return database.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails.
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed.
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted.
        return database.delete(table, whereClause, whereArgs);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(Context context) {
            // A null cursor factory gives the default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Server ids are the keys of the base data and of sent tags, so storing them again does
         * not double a row. The configuration starts with one row: notifications on, the default
         * interval, no dates yet, and the API URL from the api_url setting.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE configuration (id INTEGER PRIMARY KEY, token TEXT, salt TEXT, last_message_date TEXT, core_url TEXT, actual_url TEXT, notification INTEGER, notification_for_main_tag_only INTEGER, notification_interval INTEGER, last_notification_date INTEGER)");
            // Without a primary key the table keeps an implicit rowid, which TagTypeDb sorts by.
            db.execSQL("CREATE TABLE tag_type (type_id INTEGER UNIQUE, type_name TEXT)");
            db.execSQL("CREATE TABLE base_message (id INTEGER PRIMARY KEY, name TEXT, tag_type_id INTEGER)");
            db.execSQL("CREATE TABLE base_message_relation (relation_id INTEGER PRIMARY KEY, base_message_id INTEGER, related_message_id INTEGER)");
            db.execSQL("CREATE TABLE send_tag (id INTEGER PRIMARY KEY, tag_type_id INTEGER, name TEXT)");
            db.execSQL("CREATE TABLE message_send_tag (send_tag_id INTEGER, message_relation_id INTEGER, send_date TEXT)");
            // AUTOINCREMENT ids are never reused, so TagDb's ORDER BY id stays in the order tags
            // were added, even after deletes.
            db.execSQL("CREATE TABLE watched_tag (id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type_id INTEGER, name TEXT, main INTEGER)");
            // Watched messages refer to their tag by name rather than id, which is why TagDb looks
            // them up by name.
            db.execSQL("CREATE TABLE message_watched_tag (watched_tag_name TEXT, message_relation_id INTEGER, send_date TEXT)");

            // The URL is read from resources only when the database is created. A later change to
            // the resource does not reach an existing database.
            String apiUrl = context.getString(R.string.api_url);
            ContentValues configuration = new ContentValues();
            configuration.put("id", 1);
            configuration.put("last_message_date", "");
            configuration.put("core_url", apiUrl);
            configuration.put("actual_url", apiUrl);
            configuration.put("notification", 1);
            configuration.put("notification_for_main_tag_only", 0);
            // 60 minutes lies within the 15 to 1440 minute bounds in BaseProperties.
            configuration.put("notification_interval", 60);
            configuration.put("last_notification_date", 0);
            db.insert("configuration", null, configuration);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
