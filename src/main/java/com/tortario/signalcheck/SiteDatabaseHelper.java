/*
 * Creates and upgrades the SQLite log of CDMA, GSM and LTE sites and trails, shared through one
 * lazily built instance. A new file gets the current tables from onCreate. An older file passes
 * through onUpgrade's steps in ascending order, each gated only by oldVersion, so one open can
 * apply several of them. The three site tables are the ones DbFileUtil.countDbEntries totals.
 */
package com.tortario.signalcheck;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Site and trail logs per network type. DATABASE_VERSION is compared against the thresholds in
 * onUpgrade.
 */
public class SiteDatabaseHelper extends SQLiteOpenHelper {
    /**
     * A name without a path, so the open helper keeps it in the app's database folder, apart from
     * BslDbHelper's signalcheck_cache.db.
     */
    private static final String DATABASE_NAME = "signalcheck_log.db";
    /**
     * Must stay at or above the highest onUpgrade threshold (45620), or the last step would keep
     * rerunning on databases already past it.
     */
    private static final int DATABASE_VERSION = 45620;
    /**
     * Built once by getInstance and then kept for the life of the process.
     */
    private static SiteDatabaseHelper instance;

    private SiteDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so that two threads arriving first still build only one helper. The application
     * context keeps an Activity from being held.
     */
    public static synchronized SiteDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SiteDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A new install runs only this method, so it must already hold every column the upgrade steps
     * add (strongest_*, psc). A new column goes in both places.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("SignalCheckDHLogger", "Database does not exist, creating...");
        // Site tables keep the first and last sighting, the device position and the place of the
        // strongest reading for each cell. Trail tables hold a timestamp, a device position and a
        // signal value per row.
        db.execSQL("CREATE TABLE sites_cdma (_id INTEGER PRIMARY KEY, first_time NUMERIC, first_time_offset NUMERIC, last_time NUMERIC, last_time_offset NUMERIC, last_device_latitude NUMERIC, last_device_longitude NUMERIC, last_device_loc_accuracy NUMERIC, user_note TEXT, provider TEXT, sid NUMERIC, nid NUMERIC, bid NUMERIC, bid_latitude NUMERIC, bid_longitude NUMERIC, sprint800 NUMERIC, bsl TEXT, strongest_rssi NUMERIC, strongest_latitude NUMERIC, strongest_longitude NUMERIC)");
        db.execSQL("CREATE TABLE sites_gsm (_id INTEGER PRIMARY KEY, first_time NUMERIC, first_time_offset NUMERIC, last_time NUMERIC, last_time_offset NUMERIC, last_device_latitude NUMERIC, last_device_longitude NUMERIC, last_device_loc_accuracy NUMERIC, user_note TEXT, provider TEXT, plmn NUMERIC, lac NUMERIC, cid NUMERIC, connection_type TEXT, strongest_rssi NUMERIC, strongest_latitude NUMERIC, strongest_longitude NUMERIC, psc NUMERIC)");
        db.execSQL("CREATE TABLE sites_lte (_id INTEGER PRIMARY KEY, first_time NUMERIC, first_time_offset NUMERIC, last_time NUMERIC, last_time_offset NUMERIC, last_device_latitude NUMERIC, last_device_longitude NUMERIC, last_device_loc_accuracy NUMERIC, user_note TEXT, provider TEXT, plmn NUMERIC, gci TEXT, pci NUMERIC, tac NUMERIC, dl_chan NUMERIC, strongest_rsrp NUMERIC, strongest_latitude NUMERIC, strongest_longitude NUMERIC)");
        // Trail tables have no strongest_* columns, so the 42520 and 42611 steps never touch them.
        db.execSQL("CREATE TABLE trails_cdma (_id INTEGER PRIMARY KEY, timestamp NUMERIC, timestamp_offset NUMERIC, device_latitude NUMERIC, device_longitude NUMERIC, device_loc_accuracy NUMERIC, rssi NUMERIC, provider TEXT, sid NUMERIC, nid NUMERIC, bid NUMERIC, bid_latitude NUMERIC, bid_longitude NUMERIC, sprint800 NUMERIC)");
        db.execSQL("CREATE TABLE trails_gsm (_id INTEGER PRIMARY KEY, timestamp NUMERIC, timestamp_offset NUMERIC, device_latitude NUMERIC, device_longitude NUMERIC, device_loc_accuracy NUMERIC, rssi NUMERIC, provider TEXT, plmn NUMERIC, lac NUMERIC, cid NUMERIC, connection_type TEXT, psc NUMERIC)");
        db.execSQL("CREATE TABLE trails_lte (_id INTEGER PRIMARY KEY, timestamp NUMERIC, timestamp_offset NUMERIC, device_latitude NUMERIC, device_longitude NUMERIC, device_loc_accuracy NUMERIC, rsrp NUMERIC, provider TEXT, plmn NUMERIC, gci TEXT, pci NUMERIC, tac NUMERIC, dl_chan NUMERIC)");
    }

    /**
     * The open helper runs this inside its own transaction. An ALTER that throws rolls back every
     * step and leaves the stored version unchanged, so the next open retries from the same
     * oldVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // newVersion here is always DATABASE_VERSION, since the constructor passes it.
        Log.d("SignalCheckDHLogger", "Logger: Database upgraded from version [" + oldVersion + "] to [" + newVersion + "], checking changes..");
        // The steps are separate ifs, not else-ifs. A file at 42000 runs all four in order. One at
        // 42611 runs only the 42621 and 45620 steps. One at 45620 never reaches onUpgrade.
        if(oldVersion < 42520) {
            Log.d("SignalCheckDHLogger", "Logger: Applying database structure updates from 4.252..");
            db.execSQL("ALTER TABLE sites_cdma ADD COLUMN strongest_rssi NUMERIC");
            db.execSQL("ALTER TABLE sites_cdma ADD COLUMN strongest_latitude NUMERIC");
            db.execSQL("ALTER TABLE sites_cdma ADD COLUMN strongest_longitude NUMERIC");
            db.execSQL("ALTER TABLE sites_gsm ADD COLUMN strongest_rssi NUMERIC");
            db.execSQL("ALTER TABLE sites_gsm ADD COLUMN strongest_latitude NUMERIC");
            db.execSQL("ALTER TABLE sites_gsm ADD COLUMN strongest_longitude NUMERIC");
            db.execSQL("ALTER TABLE sites_lte ADD COLUMN strongest_rsrp NUMERIC");
            db.execSQL("ALTER TABLE sites_lte ADD COLUMN strongest_latitude NUMERIC");
            db.execSQL("ALTER TABLE sites_lte ADD COLUMN strongest_longitude NUMERIC");
            Log.d("SignalCheckDHLogger", "Logger: Finished with 4.252 updates.");
        }
        // A database already at 42520 or newer skipped the step above, so each table is probed. A
        // SQLiteException on the SELECT means the columns are absent, and they are added.
        if(oldVersion < 42611) {
            Log.d("SignalCheckDHLogger", "Logger: Applying database structure updates from 4.26b..");
            // One cursor variable serves all three probes, and each finally closes what its own
            // rawQuery returned.
            Cursor cursor = null;
            try {
                // The cursor is never read; compiling the query is the probe.
                cursor = db.rawQuery("SELECT strongest_rssi FROM sites_cdma", null);
                Log.d("SignalCheckDHLogger", "CDMA columns ok.");
            } catch (SQLiteException e) {
                // A missing column fails when the query is compiled. The three columns are added
                // together, so strongest_rssi alone stands for all of them.
                Log.d("SignalCheckDHLogger", "CDMA columns missing: ", e);
                db.execSQL("ALTER TABLE sites_cdma ADD COLUMN strongest_rssi NUMERIC");
                db.execSQL("ALTER TABLE sites_cdma ADD COLUMN strongest_latitude NUMERIC");
                db.execSQL("ALTER TABLE sites_cdma ADD COLUMN strongest_longitude NUMERIC");
            } finally {
                if (cursor != null) cursor.close();
                // Reset so the next finally sees null if its query throws.
                cursor = null;
            }
            try {
                cursor = db.rawQuery("SELECT strongest_rssi FROM sites_gsm", null);
                Log.d("SignalCheckDHLogger", "GSM columns ok.");
            } catch (SQLiteException e) {
                Log.d("SignalCheckDHLogger", "GSM columns missing: ", e);
                db.execSQL("ALTER TABLE sites_gsm ADD COLUMN strongest_rssi NUMERIC");
                db.execSQL("ALTER TABLE sites_gsm ADD COLUMN strongest_latitude NUMERIC");
                db.execSQL("ALTER TABLE sites_gsm ADD COLUMN strongest_longitude NUMERIC");
            } finally {
                if (cursor != null) cursor.close();
                cursor = null;
            }
            try {
                // LTE is probed on strongest_rsrp, its own signal column, unlike the CDMA and GSM
                // tables.
                cursor = db.rawQuery("SELECT strongest_rsrp FROM sites_lte", null);
                Log.d("SignalCheckDHLogger", "LTE columns ok.");
            } catch (SQLiteException e) {
                Log.d("SignalCheckDHLogger", "LTE columns missing: ", e);
                db.execSQL("ALTER TABLE sites_lte ADD COLUMN strongest_rsrp NUMERIC");
                db.execSQL("ALTER TABLE sites_lte ADD COLUMN strongest_latitude NUMERIC");
                db.execSQL("ALTER TABLE sites_lte ADD COLUMN strongest_longitude NUMERIC");
            } finally {
                // No reset here, because nothing reads cursor after the last probe.
                if (cursor != null) cursor.close();
            }
            Log.d("SignalCheckDHLogger", "Logger: Finished with 4.26b updates.");
        }

        // Runs for files below 42621, including ones that the two structure steps above have just
        // brought up to date.
        if(oldVersion < 42621) {
            Log.d("SignalCheckDHLogger", "Logger: Applying database updates from 4.262..");
            try {
                // Drops LTE sites with neither gci nor pci. A failure is only logged, so later
                // steps still run.
                Log.d("SignalCheckDHLogger", "Logger: Cleaning up null GCI+PCI entries from site log database..");
                // db.delete returns the number of removed rows, and that number is logged. A row
                // with either gci or pci set stays.
                Log.d("SignalCheckDHLogger", "Logger: Deleted " + db.delete("sites_lte", "gci IS NULL AND pci IS NULL", null) + " null GCI+PCI entries.");
            } catch (Exception e) {
                Log.e("SignalCheckDHLogger", "Exception cleaning up null GCI+PCI entries from log database: " + e);
            }

            Log.d("SignalCheckDHLogger", "Logger: Finished with 4.262 updates.");
        }

        // For a file at 42621, this is the only step that runs.
        if(oldVersion < 45620) {
            Log.d("SignalCheckDHLogger", "Logger: Applying database structure updates from 4.562..");
            // psc is added to both GSM tables, matching onCreate.
            db.execSQL("ALTER TABLE sites_gsm ADD COLUMN psc NUMERIC");
            // Without this, trails_gsm on an upgraded file would lack the psc column that onCreate
            // gives new installs.
            db.execSQL("ALTER TABLE trails_gsm ADD COLUMN psc NUMERIC");
            Log.d("SignalCheckDHLogger", "Logger: Finished with 4.562 updates.");
        }
    }
}
