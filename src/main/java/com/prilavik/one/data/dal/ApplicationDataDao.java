/*
 * Keeps one encrypted JSON string per Id in the ApplicationData table. save encrypts the string
 * and upserts it; load decrypts it again and returns null when no row matches or decryption fails.
 */
package com.prilavik.one.data.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prilavik.one.utils.AppLog;

public class ApplicationDataDao extends DataDao {
    public void save(String id, String json) {
        PrilavikDatabase database = PrilavikDatabase.getInstance();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            byte[] data = encode(json);

            ContentValues cv = new ContentValues();
            cv.put("Id", id);
            cv.put("Data", data);

            // An existing row with the same Id is replaced, so save overwrites earlier data for
            // that Id.
            db.insertWithOnConflict("ApplicationData", "Id", cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // A failure while logging is caught and logged once more, so save never throws from
            // this block.
            try {
                AppLog.error(e.getMessage());
            } catch (Exception e2) {
                AppLog.error(e2.getMessage());
            }
        }
    }

    public String load(String id) {
        String json = null;
        PrilavikDatabase database = PrilavikDatabase.getInstance();
        SQLiteDatabase db = database.getReadableDatabase();

        String[] projection = {"Data"};
        String selection = "Id = ?";
        String[] selection_args = {id};

        Cursor cursor = null;
        try {
            // The id is bound as a selection argument instead of being formatted into the SQL.
            cursor = db.query("ApplicationData", projection, selection, selection_args, null, null, null);

            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("Data"));

                json = decode(data);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return json;
    }

    @Override
    protected String getTableName() {
        return "ApplicationData";
    }
}
