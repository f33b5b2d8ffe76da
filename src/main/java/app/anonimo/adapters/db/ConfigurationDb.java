/*
 * Reads and updates the app's settings in the configuration table, handled as a single row. Reads
 * copy the first row into a Configuration; writes target the row with id 1 and change only the
 * columns present in the given ContentValues.
 */
package app.anonimo.adapters.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.anonimo.models.Configuration;
import app.anonimo.utils.BaseDbAdapter;

public class ConfigurationDb extends BaseDb {

    public ConfigurationDb(Context context) {
        super(context);
    }

    public Configuration getConfigurationFromDb() {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToRead();
        Cursor cursor = dbAdapter.querySql("SELECT * FROM configuration", new String[]{});
        Configuration configuration = getConfiguration(cursor);

        cursor.close();
        dbAdapter.close();
        return configuration;
    }

    private Configuration getConfiguration(Cursor cursor) {
        // With no rows, or an exception while reading, the Configuration comes back with whatever
        // values its constructor sets.
        Configuration configuration = new Configuration();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                configuration.setToken(cursor.getString(cursor.getColumnIndex("token")));
                configuration.setSalt(cursor.getString(cursor.getColumnIndex("salt")));
                configuration.setLastMessageDate(cursor.getString(cursor.getColumnIndex("last_message_date")));
                configuration.setCoreApi(cursor.getString(cursor.getColumnIndex("core_url")));
                configuration.setActualApi(cursor.getString(cursor.getColumnIndex("actual_url")));
                // Flags are stored as integers and only 1 reads as true; 0 or any other value
                // reads as false.
                configuration.setNotification(cursor.getInt(cursor.getColumnIndex("notification")) == 1);
                configuration.setNotificationForMainTagOnly(cursor.getInt(cursor.getColumnIndex("notification_for_main_tag_only")) == 1);
                configuration.setNotificationInterval(cursor.getInt(cursor.getColumnIndex("notification_interval")));
                // last_notification_date is read as a long, while last_message_date is kept as
                // text.
                configuration.setLastNotificationDate(cursor.getLong(cursor.getColumnIndex("last_notification_date")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return configuration;
    }

    public void updateConfiguration(ContentValues contentValues) {
        BaseDbAdapter dbAdapter = new BaseDbAdapter(context);
        dbAdapter.openToWrite();
        // The fixed clause id=1 needs no arguments; other rows are left untouched.
        dbAdapter.update("configuration", contentValues, "id=1", null);
        dbAdapter.close();
    }
}
