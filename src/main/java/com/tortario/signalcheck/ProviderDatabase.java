package com.tortario.signalcheck;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Provider names by CDMA SID ("sid"), PLMN ("mccmnc") and EV-DO sector prefix ("sector"), kept in
 * the "providers" table of the scp database and filled from res/raw/providers.csv.
 */
public class ProviderDatabase {
    private final Context context;

    public ProviderDatabase(Context context) {
        this.context = context;
    }

    private SQLiteDatabase database() {
        return ScpDatabase.getInstance(context).getWritableDatabase();
    }

    // Loads the table from the shipped file when forced or not loaded yet; true on success
    public boolean createProviderDatabase(boolean force) {
        SQLiteDatabase db = database();
        if (!force && DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name='providers'") > 0) {
            return true;
        }
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.providers), "UTF-8"))) {
            db.execSQL("DROP TABLE IF EXISTS providers");
            db.execSQL("CREATE TABLE providers (type TEXT, code TEXT, name TEXT)");
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",", 3);
                if (fields.length == 3 && !line.startsWith("#")) {
                    db.execSQL("INSERT INTO providers (type, code, name) VALUES (?, ?, ?)", fields);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e("SignalCheckProviders", "Unable to load provider table: " + e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public int countProviders(String type) {
        return (int) DatabaseUtils.queryNumEntries(database(), "providers", "type=?", new String[]{type});
    }

    // Name for a SID or PLMN number, or null if unknown
    public String lookupValue(String type, int code) {
        return lookup(type, String.valueOf(code));
    }

    // Name for an EV-DO sector prefix, or null if unknown
    public String lookupName(String sector) {
        return lookup("sector", sector);
    }

    private String lookup(String type, String code) {
        try (Cursor cursor = database().rawQuery("SELECT name FROM providers WHERE type=? AND code=? LIMIT 1", new String[]{type, code})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            Log.e("SignalCheckProviders", "Provider lookup failed for " + type + " [" + code + "]: " + e);
            return null;
        }
    }
}
