/*
 * Base for the DAOs of the shared database. Each subclass names its table and inherits clearTable.
 * Package-level helpers convert strings to encrypted bytes with Crypto and back again. The
 * constructor is package-private, so only classes in this package can extend DataDao.
 */
package com.prilavik.one.data.dal;

import android.database.sqlite.SQLiteDatabase;

import com.prilavik.one.utils.AppLog;
import com.prilavik.one.utils.Crypto;

public abstract class DataDao {
    /*package*/ DataDao() {

    }

    protected abstract String getTableName();

    public void clearTable() {
        PrilavikDatabase database = PrilavikDatabase.getInstance();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // The where clause "1" is true for every row, so the whole table is emptied.
            db.delete(getTableName(), "1", null);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    /*package*/ byte[] encode(String value) {
        // Null or empty input, or a failed encryption, yields null; otherwise the result is the
        // encrypted string's bytes in the platform default charset.
        String encrypted = null;
        byte[] encrypted_bytes = null;
        try {
            if (value != null && !value.isEmpty())
                encrypted = Crypto.encrypt(value);
        } catch (Exception e) {
            AppLog.error(e.getMessage(), e);
        }
        if (encrypted != null)
            encrypted_bytes = encrypted.getBytes();

        return encrypted_bytes;
    }

    /*package*/ String decode(byte[] data) {
        // Mirrors encode: the bytes are read back in the default charset, then decrypted. Null or
        // empty data, or a failed decryption, yields null.
        String encrypted = null;
        String json_decrypted = null;
        try {
            if (data != null && data.length > 0)
                encrypted = new String(data);

            if (encrypted != null)
                json_decrypted = Crypto.decrypt(encrypted);
        } catch (Exception e) {
            AppLog.error(e.getMessage(), e);
        }

        return json_decrypted;
    }
}
