/*
 * Caches street addresses by exact latitude and longitude in the "bsl" table of a SQLite database.
 * The database comes from the BslDbHelper singleton, built from the application context.
 * lookupAddress reads one address and saveAddress inserts a row. countEntries counts the rows, and
 * deleteCache closes the database and removes its files. Each method fetches a fresh handle from
 * the helper and stores it in the shared database field, so that field only ever holds the last
 * handle obtained.
 */
package com.tortario.signalcheck;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

// Cache of addresses keyed by latitude and longitude, kept in the "bsl" table.
public class BslCache {

    // Opened on demand
    private SQLiteDatabase database;
    private final Context context;

    public BslCache(Context context) {
        this.context = context;
    }

    public String deleteCache() {
        String results;
        try {
            database = BslDbHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            // Closed first, so that the helper opens a new file on its next use
            database.close();
            // The path is read from the handle that was just closed. The boolean from
            // deleteDbFiles picks which of the two messages is returned.
            results = DbFileUtil.deleteDbFiles(new File(database.getPath())) ? "Successfully deleted BSL Cache." : "Unable to delete BSL Cache.";
        } catch (Exception e) {
            Log.e("SignalCheckBSLCache", "Exception deleting BSL Cache database: " + e);
            results = "Problem deleting BSL Cache database: " + e;
        }
        return results;
    }

    // Returns the cached address, "" if none, or null on error
    String lookupAddress(Double targetLat, Double targetLong) {
        String bslAddress = "";
        // Coordinates are written in with Double's string form, so only exactly equal values
        // match. For example, 40.5 and -74.25 give WHERE latitude='40.5' AND longitude='-74.25'.
        String query = "SELECT address FROM bsl " +
                "WHERE latitude='" + targetLat +
                "' AND longitude='" + targetLong + "' LIMIT 1";
        Cursor cursor;
        try {
            database = BslDbHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            cursor = database.rawQuery(query, null);
            // An empty result leaves bslAddress as "", which the caller sees as a cache miss.
            if (cursor != null && cursor.moveToFirst()) {       // Only first row
                bslAddress = cursor.getString(0 /* address */);
            }
            cursor.close();
        } catch (Exception cfe) {
            Log.e("SignalCheckBSLCache", "++++ BSL cache query: Error with BSL [" + targetLat + "," + targetLong + "]: " + cfe);
            // Returning null keeps a failed query apart from a plain miss.
            return null;
        }
        return bslAddress;
    }

    // Count lookup table entries
    public int countEntries() {
        // There is no try here, so a database error reaches the caller instead of being logged.
        database = BslDbHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
        // The selected value is a constant string, one per row, so getCount gives the number of
        // rows in the table.
        Cursor ccursor = database.rawQuery("SELECT '_id' FROM bsl", null);
        int bslcount = ccursor.getCount();
        ccursor.close();
        return bslcount;
    }

    void saveAddress(Double latitude, Double longitude, String address) {
        ContentValues bsllocations;
        try {
            database = BslDbHelper.getInstance(context.getApplicationContext()).getWritableDatabase();
            bsllocations = new ContentValues();
            bsllocations.put("latitude", latitude);
            bsllocations.put("longitude", longitude);
            bsllocations.put("address", address);
            database.insert("bsl", null, bsllocations);
        } catch (Exception e) {
            // Insert errors are only logged, so the caller gets no sign that the save failed.
            Log.e("SignalCheckBSLCache", "++++ BSL cache saving: Error! [" + latitude + "," + longitude + ", " + address + "]: " + e);
        }
    }
}
