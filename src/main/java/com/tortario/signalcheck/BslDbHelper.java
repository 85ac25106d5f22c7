/*
 * Opens one shared SQLite file whose single table, bsl, holds rows keyed by integer id with
 * latitude, longitude and address. getInstance builds the helper lazily, and the table is created
 * when the file is first opened.
 */
package com.tortario.signalcheck;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BslDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "signalcheck_cache.db";
    private static final int DATABASE_VERSION = 1;
    private static BslDbHelper instance;

    private BslDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; it keeps the application
     * context, never the caller's.
     */
    public static synchronized BslDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BslDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bsl (_id INTEGER PRIMARY KEY, latitude NUMERIC, longitude NUMERIC, address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
