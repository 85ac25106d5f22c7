/*
 * Shared SQLite helper for the database named scp, built lazily by the synchronized getInstance
 * from the application context. Its create and upgrade callbacks run no statements, so a new file
 * gets no tables from this class.
 */
package com.tortario.signalcheck;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScpDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "scp";
    private static final int DATABASE_VERSION = 1;
    private static ScpDatabase instance;

    private ScpDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ScpDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ScpDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
