/*
 * The single SQLiteOpenHelper for PrilavikOne.db, opened with the application instance as its
 * context. On first creation it deletes two older database files and creates the Card, Action,
 * ApplicationData and Image tables. Any version change, up or down, drops the tables and recreates
 * them, which discards all stored data. resetDatabase wipes the data the same way.
 */
package com.prilavik.one.data.dal;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilavik.one.PrilavikOne;
import com.prilavik.one.utils.AppLog;

public final class PrilavikDatabase extends SQLiteOpenHelper {
    /**
     * Built when the class loads, so PrilavikOne.getInstance() must already return the application
     * by then.
     */
    private static final PrilavikDatabase instance = new PrilavikDatabase();

    /**
     * Changing this value makes the next open run onUpgrade or onDowngrade, which wipes every
     * table.
     */
    private static final int DATABASE_VERSION = 5;

    private PrilavikDatabase() {
        super(PrilavikOne.getInstance(), "PrilavikOne.db", null, DATABASE_VERSION);
    }

    public static PrilavikDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            PrilavikOne.getInstance().deleteDatabase("so_crd_20163.db");
            PrilavikOne.getInstance().deleteDatabase("so_log_20163.db");
        } catch (Exception e) {
            // A failed delete is only logged, and the tables are still created.
            AppLog.info("Could not delete old database.", e);
        }

        db.execSQL("CREATE TABLE Card (Id TEXT PRIMARY KEY NOT NULL,JsonData BLOB NOT NULL)");
        db.execSQL("CREATE TABLE Action (Id TEXT PRIMARY KEY NOT NULL,Url TEXT NOT NULL,Action BLOB NOT NULL)");
        db.execSQL("CREATE TABLE ApplicationData (Id TEXT PRIMARY KEY NOT NULL,Data BLOB NOT NULL)");
        db.execSQL("CREATE TABLE Image (Id TEXT PRIMARY KEY NOT NULL,DateAdded INTEGER NOT NULL,Image BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // card_def is dropped but not recreated by onCreate.
        db.execSQL("DROP TABLE IF EXISTS card_def");
        db.execSQL("DROP TABLE IF EXISTS Card");
        db.execSQL("DROP TABLE IF EXISTS Action");
        db.execSQL("DROP TABLE IF EXISTS Image");
        db.execSQL("DROP TABLE IF EXISTS ApplicationData");

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    public void resetDatabase() {
        // The version arguments are not read by onUpgrade, so passing the current version for both
        // still drops and recreates every table.
        onUpgrade(getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
    }
}
