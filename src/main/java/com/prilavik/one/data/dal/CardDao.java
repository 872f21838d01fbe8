/*
 * Stores cards as encoded JSON rows in the Card table and reads them back. saveCards takes a JSON
 * object whose "List" array holds the cards and, in one transaction, replaces the table contents
 * with one row per card, keyed by its "Id". loadCards joins each stored card with the Action
 * table, decodes it and returns the cards in the same "List" shape, or null when there are none.
 */
package com.prilavik.one.data.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prilavik.one.utils.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDao extends DataDao {
    /**
     * Errors such as malformed JSON, a missing "List" or "Id", or a database failure are logged
     * and swallowed, so the caller gets no signal.
     */
    public void saveCards(String cardJson) {
        try {
            PrilavikDatabase database = PrilavikDatabase.getInstance();
            SQLiteDatabase db = database.getWritableDatabase();

            JSONArray cards;

            JSONObject jsonObject = new JSONObject(cardJson);
            // A missing "List" throws here, before the transaction starts, so the table is left
            // untouched.
            cards = jsonObject.getJSONArray("List");

            try {
                db.beginTransaction();
                // Cleared inside the transaction, so a failed insert leaves the stored cards as they were
                clearTable();

                String id;
                byte[] data;

                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    id = card.getString("Id");
                    data = encode(card.toString());

                    ContentValues cv = new ContentValues();
                    cv.put("Id", id);
                    cv.put("JsonData", data);

                    // With CONFLICT_REPLACE, two cards sharing an Id keep only the later one. For
                    // example, ids "7", "9", "7" give two rows.
                    db.insertWithOnConflict("Card", "Id", cv, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // This is reached only when every card was inserted. Otherwise endTransaction
                // rolls back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    public String loadCards() {
        String syncJson = null;
        PrilavikDatabase database = PrilavikDatabase.getInstance();
        SQLiteDatabase db = database.getReadableDatabase();

        Cursor cursor = null;
        JSONArray cards = null;

        try {
            // The outer join keeps cards that have no Action row, and for those Action.Id comes
            // back null.
            cursor = db.rawQuery("SELECT Action.Id, Card.JsonData FROM Card LEFT OUTER JOIN Action ON Card.Id = Action.Id;", null);

            // An empty table leaves cards null, so the method returns null rather than an empty
            // list.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                cards = new JSONArray();

                while (!cursor.isAfterLast()) {
                    String actionId = cursor.getString(0);
                    byte[] encrData = cursor.getBlob(1);

                    String json = decode(encrData);
                    JSONObject card = null;
                    try {
                        card = new JSONObject(json);
                        // A pending action for this card marks it as dirty
                        if (actionId != null && !actionId.isEmpty())
                            card.put("IsDirty", true);
                    } catch (Exception e) {
                        AppLog.error("CardDal - Could not create JsonObject from JsonString: " + json, e);
                    }

                    // A card that fails to parse is skipped, and the rest are still returned.
                    if (card != null)
                        cards.put(card);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            AppLog.error("CardDal - Error getting cards", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // If the query fails partway, the cards gathered so far are still returned.
        if (cards != null)
            syncJson = toSyncJson(cards);

        return syncJson;
    }

    // Wraps the cards in the same "List" shape that saveCards reads
    private String toSyncJson(JSONArray cards) {
        JSONObject syncData = new JSONObject();

        try {
            syncData.put("List", cards);
        } catch (JSONException e) {
            AppLog.error("Error creating SyncData from DB", e);
        }

        // If the put fails, this returns "{}".
        return syncData.toString();
    }

    @Override
    protected String getTableName() {
        return "Card";
    }
}
