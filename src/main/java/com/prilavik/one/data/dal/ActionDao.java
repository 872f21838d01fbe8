/*
 * Stores actions (id, url and action text) in the Action table of the shared PrilavikDatabase. The
 * action text is encrypted through DataDao before it is written and decrypted when it is read
 * back. insert replaces any row with the same Id, getAll reads every row and deleteByIds removes a
 * batch. Errors from insert and deleteByIds are logged and not rethrown.
 */
package com.prilavik.one.data.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.prilavik.one.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public class ActionDao extends DataDao {
    public void insert(int id, String url, String action) {
        PrilavikDatabase database = PrilavikDatabase.getInstance();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            byte[] encr_action = null;
            // A null or empty action leaves the blob null instead of encrypting it.
            if (action != null && !action.isEmpty())
                encr_action = encode(action);

            ContentValues cv = new ContentValues();
            cv.put("Id", id);
            cv.put("Url", url);
            cv.put("Action", encr_action);
            // CONFLICT_REPLACE turns the call into an upsert: an existing row with the same Id is
            // replaced.
            db.insertWithOnConflict("Action", "Id", cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    public List<ActionRecord> getAll() {
        List<ActionRecord> actions = new ArrayList<>();
        PrilavikDatabase database = PrilavikDatabase.getInstance();
        SQLiteDatabase db = database.getReadableDatabase();

        String[] projection = {"Id", "Url", "Action"};
        Cursor cursor = null;

        try {
            cursor = db.query("Action", projection, null, null, null, null, null);

            // Walks every row in cursor order. If decryption fails, decode returns null, and that
            // record's action is null.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("Id"));
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("Url"));
                    byte[] encrAction = cursor.getBlob(cursor.getColumnIndexOrThrow("Action"));

                    String action = decode(encrAction);

                    // ActionRecord is an inner class, so each record is tied to this ActionDao
                    // instance.
                    ActionRecord action_record = new ActionRecord();
                    action_record.id = id;
                    action_record.url = url;
                    action_record.action = action;

                    actions.add(action_record);

                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return actions;
    }

    public void deleteByIds(List<Integer> actionIds) {
        PrilavikDatabase database = PrilavikDatabase.getInstance();
        SQLiteDatabase db = database.getWritableDatabase();

        try {
            // The ids are joined into the IN list, so [3, 7] gives "DELETE FROM Action WHERE Id IN
            // (3, 7);".
            db.execSQL(String.format("DELETE FROM Action WHERE Id IN (%s);", TextUtils.join(", ", actionIds)));
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    @Override
    protected String getTableName() {
        return "Action";
    }

    /**
     * Plain row holder filled by getAll, with the action already decrypted.
     */
    public class ActionRecord {
        public int id;
        public String url;
        public String action;
    }
}
