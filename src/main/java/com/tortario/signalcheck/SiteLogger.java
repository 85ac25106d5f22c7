/*
 * Stores logged cell sites for three radio types in the sites_cdma, sites_gsm and sites_lte tables
 * of a SQLite database reached through SiteDatabaseHelper. It also looks up notes, cleans up rows,
 * exports CSV files, and backs up, imports or deletes the whole database file. Each save method
 * builds a ContentValues set from a row object and calls the matching query method to find an
 * existing row. It then updates that row or inserts a new one, keeping the strongest reading and
 * its position only when the device has a location fix. Methods that touch the database fetch it
 * from the helper on every call and store it in a shared field, so callers need no open step. Most
 * methods catch their own exceptions, log them and return a status string, zero or null instead of
 * throwing.
 */
package com.tortario.signalcheck;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SiteLogger {

    /**
     * Used only to reach the application context, shared preferences and string resources; every
     * database fetch goes through context.getApplicationContext().
     */
    private final Context context;
    /**
     * Reassigned at the start of nearly every method to whatever the helper returns, so it only
     * reflects the latest call. A query method called in the middle of a save reassigns it to the
     * readable handle, and the save's own update or insert then goes through that handle.
     */
    private SQLiteDatabase database;
    /**
     * Shared by the three site-save methods. Each one sets it from its row's device coordinates
     * before reading it, so no value carries from one save into the next.
     */
    private boolean hasDeviceFix = false;

    /**
     * Only keeps the context; nothing is opened until a method needs the database.
     */
    public SiteLogger(Context context) {
        this.context = context;
    }

    /**
     * Joins names with commas, without spaces or quoting, for the CSV header row. For
     * {"_id","first_time"} it gives "_id,first_time", and an empty array gives an empty string.
     */
    private String joinColumns(String[] columnNames) {
        StringBuilder columns = new StringBuilder();
        for (String column : columnNames) {
            if (columns.length() > 0) {
                columns.append(",");
            }
            columns.append(column);
        }
        return columns.toString();
    }

    /**
     * Builds the mark list for an SQL IN clause, one mark per value. A count of 3 gives "?,?,?"
     * and 0 gives "". The LTE queries never pass 0, because lteSearchPlmns always returns at least
     * one code.
     */
    private String placeholders(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                marks.append(",");
            }
            marks.append("?");
        }
        return marks.toString();
    }

    /**
     * Returns a new array one slot longer with value at the end, leaving args unchanged. The LTE
     * queries rely on this order because their SQL puts the IN marks before the gci mark. Example:
     * {"311490","310120"} plus "A1" gives {"311490","310120","A1"}.
     */
    private String[] appendArg(String[] args, String value) {
        String[] result = Arrays.copyOf(args, args.length + 1);
        result[args.length] = value;
        return result;
    }

    /**
     * Expands a code into the group of codes whose LTE rows are searched together. 311490, 311870
     * and 311940 each come first in their own list, while 310120 and 312530 both yield the list
     * that starts with 310120. The order does not change which rows an IN clause matches. Any
     * other value gives a one-element array holding String.valueOf(plmn), so a null plmn becomes
     * the text "null".
     */
    private String[] lteSearchPlmns(String plmn) {
        if ("310120".equals(plmn) || "312530".equals(plmn)) {
            return new String[]{"310120", "312530", "311490", "311870", "311940"};
        } else if ("311490".equals(plmn)) {
            return new String[]{"311490", "310120", "312530", "311870", "311940"};
        } else if ("311870".equals(plmn)) {
            return new String[]{"311870", "310120", "312530", "311490", "311940"};
        } else if ("311940".equals(plmn)) {
            return new String[]{"311940", "310120", "312530", "311490", "311870"};
        }
        return new String[]{String.valueOf(plmn)};
    }

    // Import a SQLite database file
    @SuppressLint("MissingPermission")
    public String importDatabase(File dbFile) {
        // Returns a status sentence in every case. A null file is rejected before any file or
        // database access.
        if (dbFile == null) {
            return "Database import failed: No file specified.";
        }

        // Check the specified file
        try {
            // The entry count doubles as the validity check: a negative value marks a file that
            // failed inspection. Only zero or more lets the copy go ahead, so a rejected file
            // never touches the live database.
            int dbEntries = DbFileUtil.countDbEntries(dbFile);

            // If the file isn't corrupt, overwrite the current database
            if (dbEntries >= 0) {
                // The helper's database is fetched here to learn the live file's path, which
                // becomes the copy target that the imported file overwrites.
                database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
                String result = DbFileUtil.copyFile(dbFile, new File(database.getPath()));
                // copyFile reports success with the exact text "ok". Any other text is its error
                // and is shown to the user after the failure prefix.
                if ("ok".equals(result)) {
                    // The import time is stored only after a successful copy. getLastImportTime
                    // reads this same key and treats its default of 0 as no import recorded.
                    SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
                    settings.edit()
                            .putLong("imported_log_timestamp", System.currentTimeMillis())
                            .apply();
                    return "Database with " + dbEntries + " entries imported successfully.";
                } else {
                    return "Database import failed: " + result;
                }
            } else {
                return "Database import failed: File corrupt or improperly structured.";
            }
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception importing log database:", e);
            return "Database import failed: " + e.getMessage();
        }
    }

    /**
     * Upserts one CDMA site keyed by sid, nid and bid. Timestamps, provider, nid, bid and
     * sprint800 are always written. sid, the bid coordinates and bsl are written only when set, so
     * an update cannot blank them. Failures are logged and swallowed, and the caller gets no
     * result.
     */
    void saveCdmaSite(CdmaSiteRow dbCdma1xSite, SignalSample signal) {
        // Open the database
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();

            // Create a ContentValues object to manage the table insertion/updates
            ContentValues mValues = new ContentValues();

            // Always update the CDMA time stamp values
            mValues.put("last_time", dbCdma1xSite.lastTime);
            mValues.put("last_time_offset", dbCdma1xSite.lastTimeOffset);

            mValues.put("provider", dbCdma1xSite.provider);

            // Put the cell tower values
            if (dbCdma1xSite.sid > 0) {
                mValues.put("sid", dbCdma1xSite.sid);
            }
            mValues.put("nid", dbCdma1xSite.nid);
            mValues.put("bid", dbCdma1xSite.bid);
            // Zero stands for an unknown coordinate here, so it is skipped instead of replacing a
            // known position.
            if (dbCdma1xSite.latitude != 0)
                mValues.put("bid_latitude", dbCdma1xSite.latitude);
            if (dbCdma1xSite.longitude != 0)
                mValues.put("bid_longitude", dbCdma1xSite.longitude);
            mValues.put("sprint800", dbCdma1xSite.sprint800);
            // A null or empty bsl is skipped for the same reason.
            if (dbCdma1xSite.bsl != null && !dbCdma1xSite.bsl.isEmpty())
                mValues.put("bsl", dbCdma1xSite.bsl);

            // Values below this line should only be included if the device has a location fix
            if ((dbCdma1xSite.deviceLatitude != 0) && (dbCdma1xSite.deviceLongitude != 0)) {
                // Both device coordinates must be non-zero. A reading with either one exactly 0
                // counts as having no fix.
                hasDeviceFix = true;
                mValues.put("last_device_latitude", dbCdma1xSite.deviceLatitude);
                mValues.put("last_device_longitude", dbCdma1xSite.deviceLongitude);
                mValues.put("last_device_loc_accuracy", dbCdma1xSite.deviceAccuracy);
            } else {
                hasDeviceFix = false;
            }

            // If the site already exists, update it, otherwise add it
            if (queryCdmaSite(dbCdma1xSite.sid, dbCdma1xSite.nid, dbCdma1xSite.bid).rowId > 0) {
                // If the signal is stronger, write the current position and rssi to the database
                if (hasDeviceFix) {
                    // The site is read a second time only for its stored strongest_rssi, which
                    // queryCdmaSite loads into rssi. The update below matches every row with this
                    // sid, nid and bid, not just the one the query returned.
                    int mRssi = queryCdmaSite(dbCdma1xSite.sid, dbCdma1xSite.nid, dbCdma1xSite.bid).rssi;
                    // A stored 0 means no strongest reading yet, so any new value wins; otherwise
                    // the new value must be strictly greater. Example: stored -95 and new -80
                    // gives -95 < -80, so -80 and the current device position replace it. A new
                    // -95 leaves it unchanged.
                    if (mRssi == 0 || mRssi < dbCdma1xSite.rssi) {
                        mValues.put("strongest_rssi", dbCdma1xSite.rssi);
                        mValues.put("strongest_latitude", dbCdma1xSite.deviceLatitude);
                        mValues.put("strongest_longitude", dbCdma1xSite.deviceLongitude);

                    }
                }

                // Update the database
                database.update("sites_cdma", mValues, "sid=" + dbCdma1xSite.sid + " AND nid=" + dbCdma1xSite.nid + " AND bid=" + dbCdma1xSite.bid, null);
            } else {
                // A new row gets first_time equal to this reading's last_time, so first and last
                // seen start equal. Its strongest_rssi is stored even without a fix, but then no
                // strongest position is written.
                mValues.put("first_time", dbCdma1xSite.lastTime);
                mValues.put("first_time_offset", dbCdma1xSite.lastTimeOffset);

                mValues.put("strongest_rssi", dbCdma1xSite.rssi);

                if (hasDeviceFix) {
                    mValues.put("strongest_latitude", dbCdma1xSite.deviceLatitude);
                    mValues.put("strongest_longitude", dbCdma1xSite.deviceLongitude);
                }

                Log.d("SignalCheckLogger", "Adding new CDMA site: [" + dbCdma1xSite.sid + ":" + dbCdma1xSite.nid + ":" + dbCdma1xSite.bid + "]");

                // Insert the entry into the sites table (returns -1 on fail)
                database.insert("sites_cdma", null, mValues);
            }
        } catch (Exception e) {
            // Any error in this method ends here and is only logged, including a null row from
            // queryCdmaSite being dereferenced above.
            Log.e("SignalCheckLogger", "CDMA Logger: Error saving entry: ", e);
        }
    }
    /**
     * Same upsert pattern for GSM sites keyed by plmn, lac and cid. Here the existing row is
     * updated by its _id, and the outcome is returned as "existing", "new" or "exception".
     */
    String saveGsmSite(GsmSiteRow dbGsmSite, LogDatabaseHelper logContext) {

        // Open the database
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();

            // Create a ContentValues object to manage the table insertion/updates
            ContentValues mValues = new ContentValues();

            // Always update the GSM time stamp values
            mValues.put("last_time", dbGsmSite.lastTime);
            mValues.put("last_time_offset", dbGsmSite.lastTimeOffset);

            mValues.put("provider", dbGsmSite.provider);
            // plmn is stored only when it is longer than three characters and not "0". A shorter
            // value such as "310" is left out, so on update the stored plmn stays as it was.
            if (dbGsmSite.plmn != null && dbGsmSite.plmn.length() > 3 && !"0".equals(dbGsmSite.plmn)) {
                mValues.put("plmn", dbGsmSite.plmn);
            }

            // Put the cell tower values
            if (dbGsmSite.lac > 0) {
                mValues.put("lac", dbGsmSite.lac);
            }
            if (dbGsmSite.cid > 0) {
                mValues.put("cid", dbGsmSite.cid);
            }
            if (dbGsmSite.psc >= 0) {
                mValues.put("psc", dbGsmSite.psc);
            }
            mValues.put("connection_type", dbGsmSite.connectionType);

            // Values below this line should only be included if the device has a location fix
            if ((dbGsmSite.deviceLatitude != 0) && (dbGsmSite.deviceLongitude != 0)) {
                hasDeviceFix = true;
                mValues.put("last_device_latitude", dbGsmSite.deviceLatitude);
                mValues.put("last_device_longitude", dbGsmSite.deviceLongitude);
                mValues.put("last_device_loc_accuracy", dbGsmSite.deviceAccuracy);
            } else {
                hasDeviceFix = false;
            }

            // get local rowId if site is already in the Db file
            int mRowId = queryGsmSite(dbGsmSite.plmn, dbGsmSite.lac, dbGsmSite.cid).rowId;

            // If the site already exists, update it, otherwise add it
            if (mRowId > 0) {
                // If the signal is stronger, write the current position and rssi to the database
                if (hasDeviceFix) {
                    // Looked up again with the same key for the stored strongest_rssi. rowId > 0
                    // above is the only sign of an existing row, because a miss returns a row
                    // whose rowId stays 0.
                    int mRssi = queryGsmSite(dbGsmSite.plmn, dbGsmSite.lac, dbGsmSite.cid).rssi;
                    if (mRssi == 0 || mRssi < dbGsmSite.rssi) {
                        mValues.put("strongest_rssi", dbGsmSite.rssi);
                        mValues.put("strongest_latitude", dbGsmSite.deviceLatitude);
                        mValues.put("strongest_longitude", dbGsmSite.deviceLongitude);
                    }
                }

                // Update the database
                database.update("sites_gsm", mValues, "_id=" + mRowId, null);
                // Reported as "existing" once update has been called, whatever row count it
                // returned.
                return "existing";
            } else {
                // Same first-seen stamping as the CDMA save: first_time copies this reading's
                // last_time and offset.
                mValues.put("first_time", dbGsmSite.lastTime);
                mValues.put("first_time_offset", dbGsmSite.lastTimeOffset);

                mValues.put("strongest_rssi", dbGsmSite.rssi);

                if (hasDeviceFix) {
                    mValues.put("strongest_latitude", dbGsmSite.deviceLatitude);
                    mValues.put("strongest_longitude", dbGsmSite.deviceLongitude);

                }
                Log.d("SignalCheckLogger", "Adding new GSM site: [" + dbGsmSite.plmn + ":" + dbGsmSite.lac + ":" + dbGsmSite.cid + "]");

                // Insert the entry into the sites table (returns -1 on fail)
                database.insert("sites_gsm", null, mValues);
                return "new";
            }
        } catch (Exception e) {
            // Unlike the CDMA save, only the exception text is logged, without its stack trace,
            // and the caller sees "exception".
            Log.e("SignalCheckLogger", "GSM Logger: Error saving entry: " + e);
            return "exception";
        }
    }

    /**
     * LTE version of the upsert, keyed by plmn and gci, using strongest_rsrp where the others use
     * rssi. The existing row is searched across the code group from lteSearchPlmns and updated by
     * its _id. Returns "existing", "new" or "exception".
     */
    String saveLteSite(LteSiteRow dbLteSite, SiteContext logContext) {

        // Open the database
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();

            // Create a ContentValues object to manage the table insertion/updates
            ContentValues mValues = new ContentValues();

            // Always update the LTE time stamp values
            mValues.put("last_time", dbLteSite.lastTime);
            mValues.put("last_time_offset", dbLteSite.lastTimeOffset);

            mValues.put("provider", dbLteSite.provider);
            // There is no minimum length here, unlike the GSM check: any non-empty plmn other than
            // "0" is stored. Because the lookup below spans the code group, an update can rewrite
            // a row found under a sibling code to this plmn.
            if (dbLteSite.plmn != null && !dbLteSite.plmn.isEmpty() && !"0".equals(dbLteSite.plmn)) {
                mValues.put("plmn", dbLteSite.plmn);
            }

            // Put the cell tower values
            if (dbLteSite.gci != null && dbLteSite.gci.length() > 4) {
                mValues.put("gci", dbLteSite.gci);
            }
            // Each value is stored only inside its accepted range: pci 0 to 503, tac 1 to 65534,
            // dl_chan from 1 up to but not including Integer.MAX_VALUE. Example: a tac of 65535 or
            // a pci of 504 is dropped, and the stored value is kept.
            if (dbLteSite.pci >= 0 && dbLteSite.pci <= 503) {
                mValues.put("pci", dbLteSite.pci);
            }
            if (dbLteSite.tac > 0 && dbLteSite.tac < 65535) {
                mValues.put("tac", dbLteSite.tac);
            }
            if (dbLteSite.dlChannel > 0 && dbLteSite.dlChannel < Integer.MAX_VALUE) {
                mValues.put("dl_chan", dbLteSite.dlChannel);
            }
            // user_note is written without a check, unlike the guarded columns above.
            mValues.put("user_note", dbLteSite.userNote);

            // Values below this line should only be included if the device has a location fix
            if ((dbLteSite.deviceLatitude != 0) && (dbLteSite.deviceLongitude != 0)) {
                hasDeviceFix = true;
                mValues.put("last_device_latitude", dbLteSite.deviceLatitude);
                mValues.put("last_device_longitude", dbLteSite.deviceLongitude);
                mValues.put("last_device_loc_accuracy", dbLteSite.deviceAccuracy);
            } else {
                hasDeviceFix = false;
            }

            // get local rowId if site is already in the Db file
            int mRowId = queryLteSite(dbLteSite.plmn, dbLteSite.gci).rowId;

            // If the site already exists, update it, otherwise add it
            if (mRowId > 0) {
                // If the signal is stronger, write the current position and rsrp to the database
                if (hasDeviceFix) {
                    // Second lookup for the stored strongest_rsrp. The comparison rule is the same
                    // as for rssi: a stored 0, or a strictly smaller stored value, lets the new
                    // reading and position win.
                    int mRsrp = queryLteSite(dbLteSite.plmn, dbLteSite.gci).rsrp;
                    if (mRsrp == 0 || mRsrp < dbLteSite.rsrp) {
                        mValues.put("strongest_rsrp", dbLteSite.rsrp);
                        mValues.put("strongest_latitude", dbLteSite.deviceLatitude);
                        mValues.put("strongest_longitude", dbLteSite.deviceLongitude);
                    }
                }

                // Update the database
                database.update("sites_lte", mValues, "_id=" + mRowId, null);
                return "existing";
            } else {
                mValues.put("first_time", dbLteSite.lastTime);
                mValues.put("first_time_offset", dbLteSite.lastTimeOffset);

                // A new site starts with this reading's rsrp as its strongest; its position is
                // added only with a fix.
                mValues.put("strongest_rsrp", dbLteSite.rsrp);
                if (hasDeviceFix) {
                    mValues.put("strongest_latitude", dbLteSite.deviceLatitude);
                    mValues.put("strongest_longitude", dbLteSite.deviceLongitude);
                }

                Log.d("SignalCheckLogger", "Adding new LTE site: [" + dbLteSite.plmn + ":" + dbLteSite.gci + "]");

                // Insert the entry into the sites table (returns -1 on fail)
                database.insert("sites_lte", null, mValues);
                return "new";
            }
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "LTE Logger: Error saving entry: " + e);
            return "exception";
        }
    }

    /**
     * Attaches a note to a CDMA site, creating a bare row when the site is unknown. sid, nid and
     * bid are written with the note so a created row carries its key. For an existing row they are
     * rewritten with the same values it was found by.
     */
    String saveCdmaUserNote(int sid, int nid, int bid, String userNote) {
        // Open the database
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();

            // Create a ContentValues object to manage the table insertion/updates
            ContentValues mValues = new ContentValues();

            mValues.put("sid", sid);

            mValues.put("nid", nid);

            mValues.put("bid", bid);

            mValues.put("user_note", userNote);

            // get local rowId if site is already in the Db file
            int mRowId = queryCdmaSite(sid, nid, bid).rowId;

            if (mRowId > 0) {
                // Update the database
                database.update("sites_cdma", mValues, "_id=" + mRowId, null);
                return "existing";
            } else {
                // A created row gets the current time as both first and last seen. Both offsets
                // come from the default time zone at that instant, in milliseconds, daylight
                // saving included.
                long currentTime = System.currentTimeMillis();
                mValues.put("first_time", currentTime);
                mValues.put("last_time", currentTime);
                mValues.put("first_time_offset", TimeZone.getDefault().getOffset(currentTime));
                mValues.put("last_time_offset", TimeZone.getDefault().getOffset(currentTime));
                Log.d("SignalCheckLogger", "User note entered, adding new CDMA 1X site: [" + sid + ":" + nid + ":" + bid + "]");

                // Insert the entry into the sites table (returns -1 on fail)
                database.insert("sites_cdma", null, mValues);
                return "new";
            }
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "CDMA 1X Logger: Exception saving site note: " + e);
            return "exception";
        }
    }

    /**
     * GSM counterpart of saveCdmaUserNote: writes plmn, lac, cid, psc and the note. It updates by
     * _id when queryGsmSite finds plmn, lac and cid, and otherwise inserts a row stamped with the
     * current time. Unlike saveGsmSite, plmn and psc are written without range checks.
     */
    String saveGsmUserNote(String plmn, int lac, int cid, int psc, String userNote) {
        // Open the database
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();

            // Create a ContentValues object to manage the table insertion/updates
            ContentValues mValues = new ContentValues();

            mValues.put("plmn", plmn);

            mValues.put("lac", lac);

            mValues.put("cid", cid);

            mValues.put("psc", psc);

            mValues.put("user_note", userNote);

            // get local rowId if site is already in the Db file
            int mRowId = queryGsmSite(plmn, lac, cid).rowId;

            if (mRowId > 0) {
                // Update the database
                database.update("sites_gsm", mValues, "_id=" + mRowId, null);
                return "existing";
            } else {
                long currentTime = System.currentTimeMillis();
                mValues.put("first_time", currentTime);
                mValues.put("last_time", currentTime);
                mValues.put("first_time_offset", TimeZone.getDefault().getOffset(currentTime));
                mValues.put("last_time_offset", TimeZone.getDefault().getOffset(currentTime));
                Log.d("SignalCheckLogger", "User note entered, adding new GSM site: [" + plmn + ":" + lac + ":" + cid + "]");

                // Insert the entry into the sites table (returns -1 on fail)
                database.insert("sites_gsm", null, mValues);
                return "new";
            }
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "GSM Logger: Exception saving site note: " + e);
            return "exception";
        }
    }

    /**
     * Applies one note to every stored LTE cell that shares the gci's leading part, and to a
     * second group when gciAlt is given. Returns "existing" when queryLteSite finds the exact gci,
     * "new" after inserting it first, or "exception".
     */
    String saveLteUserNote(String plmn, String gci, String gciAlt, String userNote) {

        // Drops the last two characters to get the shared prefix: "0A1B2C01" gives "0A1B2C". This
        // runs outside the try, so a null gci or one shorter than two characters throws to the
        // caller instead of returning "exception".
        String gciShort = gci.substring(0, gci.length() - 2);

        // Open the database
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getWritableDatabase();

            // Create a ContentValues object to manage the table insertion/updates
            ContentValues mValues = new ContentValues();

            mValues.put("user_note", userNote);

            // get local rowId if site is already in the Db file
            int mRowId = queryLteSite(plmn, gci).rowId;

            if (mRowId > 0) {
                // Update the database
                database.update("sites_lte", mValues, "plmn=? AND gci LIKE ?", new String[]{String.valueOf(plmn), gciShort + "%"});
                // gciAlt gives a second prefix the same way; a null or empty value skips this
                // step. Both updates filter with plmn=? on the exact plmn, so rows stored under a
                // sibling code in the group are not changed.
                if (gciAlt != null && !gciAlt.isEmpty()) {
                    String gciAltServing = gciAlt.substring(0, gciAlt.length() - 2);
                    database.update("sites_lte", mValues, "plmn=? AND gci LIKE ?", new String[]{String.valueOf(plmn), gciAltServing + "%"});
                }
                return "existing";
            } else {
                // add the site, then apply the note to all gci's found on this site
                ContentValues bValues = new ContentValues();
                // The inserted row carries only the times, plmn, the full gci and the note; no
                // other column is set here.
                long currentTime = System.currentTimeMillis();
                bValues.put("first_time", currentTime);
                bValues.put("last_time", currentTime);
                bValues.put("first_time_offset", TimeZone.getDefault().getOffset(currentTime));
                bValues.put("last_time_offset", TimeZone.getDefault().getOffset(currentTime));
                bValues.put("plmn", plmn);
                bValues.put("gci", gci);
                bValues.put("user_note", userNote);

                Log.d("SignalCheckLogger", "User note entered, adding new LTE site " + plmn + ":" + gciShort);

                // Insert the entry into the sites table (returns -1 on fail)
                database.insert("sites_lte", null, bValues);

                // Runs after the insert, so the new row is among those matched. With gci
                // "0A1B2C01" the pattern "0A1B2C%" also reaches "0A1B2C02" and any other cell
                // under that prefix.
                database.update("sites_lte", mValues, "plmn=? AND gci LIKE ?", new String[]{String.valueOf(plmn), gciShort + "%"});
                if (gciAlt != null && !gciAlt.isEmpty()) {
                    String gciAltServing = gciAlt.substring(0, gciAlt.length() - 2);
                    database.update("sites_lte", mValues, "plmn=? AND gci LIKE ?", new String[]{String.valueOf(plmn), gciAltServing + "%"});
                }
                return "new";
            }
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "LTE Logger: Exception saving site note: " + e);
            return "exception";
        }
    }
    /**
     * Deletes every sites_lte row whose plmn is either of two fixed codes and returns the combined
     * count. countClearB41Sites counts the same rows, so calling it first tells how many this will
     * remove.
     */
    public String deleteClearB41Sites() {
        try {
            Log.d("SignalCheckLogger", "Logger: Cleaning up Clear sites from log database..");
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            // The two deletes are separate statements whose counts are added: 4 rows under the
            // first code and 2 under the second report 6.
            int mRowsAffected = database.delete("sites_lte", "plmn=" + "311490", null);
            mRowsAffected += database.delete("sites_lte", "plmn=" + "311870", null);
            Log.d("SignalCheckLogger", "Logger: Deleted " + mRowsAffected + " Clear B41 site entries.");
            return ("Deleted " + mRowsAffected + " Clear B41 site entries.");
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception cleaning up Clear sites from log database: " + e);
            return ("Problem cleaning up Clear sites log database: " + e);
        }
    }

    /**
     * Removes every sites_lte row whose gci occurs more than once, and keeps none of them.
     * Example: three rows sharing gci X plus one with gci Y leaves only the Y row. Null gci values
     * never satisfy the join, so those rows stay for deleteNullGciSites.
     */
    public String deleteDuplicateGciSites() {
        try {
            Log.d("SignalCheckLogger", "Logger: Cleaning up duplicate GCI entries from log database..");
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            int mRowsAffected = database.delete("sites_lte", "_id IN " +
                    "(SELECT _id FROM (" +
                    "sites_lte " +
                    "INNER JOIN " +
                    "(SELECT gci FROM sites_lte " +
                    "GROUP BY gci " +
                    "HAVING count(_id) > 1) " +
                    "dup ON sites_lte.gci = dup.gci))", null);
            Log.d("SignalCheckLogger", "Logger: Deleted " + mRowsAffected + " duplicate GCI entries.");
            return ("Deleted " + mRowsAffected + " duplicate GCI entries.");
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception cleaning up duplicate GCI entries from log database: " + e);
            return ("Problem cleaning up duplicate GCI entries log database: " + e);
        }
    }

    /**
     * Deletes the rows with no gci, which the duplicate cleanup cannot match, and reports how many
     * went.
     */
    public String deleteNullGciSites() {
        try {
            Log.d("SignalCheckLogger", "Logger: Cleaning up null GCI entries from log database..");
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            int mRowsAffected = database.delete("sites_lte", "gci IS NULL", null);
            Log.d("SignalCheckLogger", "Logger: Deleted " + mRowsAffected + " null GCI entries.");
            return ("Deleted " + mRowsAffected + " null GCI entries.");
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception cleaning up null GCI entries from log database: " + e);
            return ("Problem cleaning up null GCI entries log database: " + e);
        }
    }

    /**
     * Empties tables by name: "sites" clears the three site tables, "trails" the three trails
     * tables, and any other value is used directly as a table name. The where clause "1" matches
     * every row so each delete returns its count, and the counts are summed. Example: 10 CDMA, 5
     * GSM and 20 LTE rows under "sites" report 35.
     */
    public String deleteAllRows(String dbTable) {
        int mRowsAffected;
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            if ("sites".equals(dbTable)) {

                mRowsAffected = database.delete("sites_cdma", "1", null);
                mRowsAffected += database.delete("sites_gsm", "1", null);
                mRowsAffected += database.delete("sites_lte", "1", null);
            } else if ("trails".equals(dbTable)) {
                mRowsAffected = database.delete("trails_cdma", "1", null);
                mRowsAffected += database.delete("trails_gsm", "1", null);
                mRowsAffected += database.delete("trails_lte", "1", null);
            } else {
                // An unknown table name makes delete throw, which returns the "Unable" message.
                mRowsAffected = database.delete(dbTable, "1", null);
            }
            return "Successfully deleted all " + mRowsAffected + " entries from " + dbTable;
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception deleting all rows from " + dbTable + ": " + e);
            return "Unable to delete all entries from " + dbTable + ": " + e.getMessage();
        }
    }

    /**
     * Counts the rows deleteClearB41Sites would remove. The query selects a constant per row, and
     * only the cursor's row count is used. Returns 0 both on error and when there are none.
     */
    public int countClearB41Sites() {
        int mCount = 0;

        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mCursor = database.rawQuery("SELECT " + "'_id'" + " FROM sites_lte WHERE plmn=" + "311490" + " OR plmn=" + "311870", null);

            mCount = mCursor.getCount();
            mCursor.close();
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception counting Clear B41 sites: " + e);
        }
        return mCount;
    }

    /**
     * Uses the same join as deleteDuplicateGciSites, so every copy is counted: three rows sharing
     * one gci count as 3, not 2.
     */
    public int countDuplicateGciSites() {
        int mCount = 0;

        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mCursor = database.rawQuery("SELECT _id, sites_lte.gci FROM sites_lte " +
                    "INNER JOIN " +
                    "(SELECT gci FROM sites_lte " +
                    "GROUP BY gci " +
                    "HAVING count(_id) > 1) " +
                    "dup ON sites_lte.gci = dup.gci", null);
            mCount = mCursor.getCount();
            mCursor.close();
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception counting duplicate GCI entries: " + e);
        }
        return mCount;
    }

    /**
     * Counts the rows deleteNullGciSites removes; returns 0 also on error.
     */
    public int countNullGciSites() {
        int mCount = 0;

        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mCursor = database.rawQuery("SELECT " + "'_id'" + " FROM sites_lte WHERE gci IS NULL", null);

            mCount = mCursor.getCount();
            mCursor.close();
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception counting null GCI entries: " + e);
        }
        return mCount;
    }

    /**
     * Counts rows of the named table whose last_time is at or after startTime. Both the table name
     * and startTime are placed into the SQL text. Example: a startTime of 1000 counts rows with
     * last_time 1000 and above.
     */
    public int countUpdatedEntries(String dbTable, Long startTime) {
        int mCount = 0;

        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            String mQueryStatement = "SELECT " + "'_id'" + " FROM " + dbTable + " WHERE last_time >= " + startTime;
            Cursor mCursor = database.rawQuery(mQueryStatement, null);

            mCount = mCursor.getCount();
            mCursor.close();
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception counting updated entries: " + e);
        }
        return mCount;
    }

    /**
     * Removes the whole log database file through DbFileUtil.deleteDbFiles after closing the
     * handle. A false result gives the "Unable" message, and an exception gives the "Problem" one.
     */
    @SuppressLint("MissingPermission")
    public String deleteLogDatabase() {
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            // Closed first, so that the helper opens a new file on its next use
            database.close();
            // Delete the db file
            if (DbFileUtil.deleteDbFiles(new File(database.getPath()))) {
                return "Successfully deleted all logs.";
            } else {
                return "Unable to delete log database.";
            }
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception deleting log database: " + e);
            return "Problem deleting log database: " + e;
        }
    }

    /**
     * Writes all sites_cdma rows to a new timestamped CSV under the SignalCheck directory on
     * external storage, then asks the media scanner to index it. The header comes from the
     * cursor's column names, but values are written by fixed column index. Each row therefore
     * lines up with the header only while the table keeps the order noted beside each value. An
     * empty table still produces an empty file and the success message.
     */
    @SuppressLint("MissingPermission")
    public String exportCdmaSitesCsv() {
        BufferedWriter dbWriter = null;
        Cursor mEntriesCursor = null;
        try {
            // Initialize the directory
            File dbdir = new File(Environment.getExternalStorageDirectory() + "/" + "SignalCheck" + "/");
            // mkdir makes only the final directory. If the directory is still missing,
            // createNewFile below throws and the method returns the failure message.
            if (!dbdir.exists()) {
                // Create a new directory if it doesn't exist
                Log.d("SignalCheckLogger", "Path [" + dbdir.getPath() + "] not found, creating directory.");
                dbdir.mkdir();
            }
            // Initialize the file
            String dbFileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "_cdma-sites.csv";
            File dbFile = new File(dbdir + File.separator + dbFileName);
            // Create the file
            dbFile.createNewFile();

            // Create a writer for that file
            dbWriter = new BufferedWriter(new FileWriter(dbFile, false));

            // Export the logs database
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();

            // Do a query for all the records of logs
            mEntriesCursor = database.rawQuery("SELECT * FROM sites_cdma", null);

            // Get time presentation preference
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
            // The style defaults to "plaintext". An unrecognised value falls to the last branch,
            // which writes the raw millisecond values.
            String timeStyle = settings.getString("log_time_style", "plaintext");

            // Dump each result to the file
            if (mEntriesCursor != null && mEntriesCursor.moveToFirst()) {
                // Include the column names
                String[] columnNames = mEntriesCursor.getColumnNames();
                dbWriter.append(joinColumns(columnNames));
                dbWriter.newLine();

                // Loop through all rows and append to the file
                Time mTime = new Time();
                do {
                    // Columns 1 to 4 are first_time, first_time_offset, last_time and
                    // last_time_offset, in that order, the same positions the query methods read.
                    dbWriter.append(mEntriesCursor.getInt(0) + ",");
                    if ("excel".equals(timeStyle)) {
                        // Convert timestamp to excel format
                        double excelTime = ((double) (mEntriesCursor.getLong(1) + mEntriesCursor.getLong(2)) / 86400000) + 25569;
                        dbWriter.append("\"" + excelTime + "\",");
                        // The offset in hours: -18000000 gives -5.0, and 19800000 gives 5.5.
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        excelTime = ((double) (mEntriesCursor.getLong(3) + mEntriesCursor.getLong(4)) / 86400000) + 25569;
                        dbWriter.append("\"" + excelTime + "\",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else if ("plaintext".equals(timeStyle)) {
                        // Time.set takes the stored milliseconds without the stored offset, so
                        // this style shows the time in the device's current zone. The offset
                        // column next to it is still written in hours.
                        mTime.set(mEntriesCursor.getLong(1));
                        String timeString = mTime.format("%d-%b-%Y %X");
                        dbWriter.append("\"" + timeString + "\",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        mTime.set(mEntriesCursor.getLong(3));
                        timeString = mTime.format("%d-%b-%Y %X");
                        dbWriter.append("\"" + timeString + "\",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else if ("serial".equals(timeStyle)) {
                        // format2445 gives a compact date-time string, written without quotes,
                        // unlike the plaintext style.
                        mTime.set(mEntriesCursor.getLong(1));
                        String timeString = mTime.format2445();
                        dbWriter.append(timeString + ",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        mTime.set(mEntriesCursor.getLong(3));
                        timeString = mTime.format2445();
                        dbWriter.append(timeString + ",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else {
                        dbWriter.append(mEntriesCursor.getLong(1) + ",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        dbWriter.append(mEntriesCursor.getLong(3) + ",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    }
                    dbWriter.append(mEntriesCursor.getDouble(5) + ",");//last_device_latitude
                    dbWriter.append(mEntriesCursor.getDouble(6) + ",");//last_device_longitude
                    dbWriter.append(mEntriesCursor.getDouble(7) + ",");//last_device_loc_accuracy
                    // Text columns are wrapped in double quotes. A null is written as an empty
                    // field so the number of fields stays the same.
                    if (mEntriesCursor.getString(8) == null) {
                        dbWriter.append(",");
                    } else {
                        dbWriter.append("\"" + mEntriesCursor.getString(8) + "\",");
                    }
                    if (mEntriesCursor.getString(9) == null) {//provider
                        dbWriter.append(",");
                    } else {
                        dbWriter.append("\"" + mEntriesCursor.getString(9) + "\",");
                    }
                    dbWriter.append(mEntriesCursor.getInt(10) + ",");//sid
                    dbWriter.append(mEntriesCursor.getInt(11) + ",");//nid
                    dbWriter.append(mEntriesCursor.getInt(12) + ",");//bid
                    dbWriter.append(mEntriesCursor.getDouble(13) + ",");//bid_latitude
                    dbWriter.append(mEntriesCursor.getDouble(14) + ",");//bid_longitude
                    dbWriter.append(mEntriesCursor.getInt(15) + ",");//sprint800
                    if (mEntriesCursor.getString(16) == null) {//bsl
                        dbWriter.append(",");
                    } else {
                        dbWriter.append("\"" + mEntriesCursor.getString(16) + "\",");
                    }
                    dbWriter.append(mEntriesCursor.getInt(17) + ",");//strongest_rssi
                    dbWriter.append(mEntriesCursor.getDouble(18) + ",");//strongest_latitude
                    dbWriter.append(mEntriesCursor.getDouble(19) + ",");//strongest_longitude
                    dbWriter.newLine();
                } while (mEntriesCursor.moveToNext());
            }
            // Close the cursor and file writer
            mEntriesCursor.close();
            // Closing here flushes the buffer before the file is scanned. The finally block closes
            // both again, and a second close does nothing.
            dbWriter.close();

            // Scan the file so it shows up in the media store
            MediaScannerConnection.scanFile(context, new String[]{dbFile.getAbsolutePath()}, null, null);

            return "CDMA site log exported to SignalCheck/" + dbFile.getName();
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception exporting CDMA site log: " + e);
            return "Unable to export CDMA site log: " + e;
        } finally {
            // Also closed when the export stops partway, so what was written is flushed
            if (mEntriesCursor != null) mEntriesCursor.close();
            if (dbWriter != null) try { dbWriter.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Same export as for CDMA, reading sites_gsm. The time columns and their styles are identical;
     * only the columns after provider differ.
     */
    @SuppressLint("MissingPermission")
    public String exportGsmSitesCsv() {
        BufferedWriter dbWriter = null;
        Cursor mEntriesCursor = null;
        try {
            // Initialize the directory
            File dbdir = new File(Environment.getExternalStorageDirectory() + "/" + "SignalCheck" + "/");
            if (!dbdir.exists()) {
                // Create a new directory if it doesn't exist
                Log.d("SignalCheckLogger", "Path [" + dbdir.getPath() + "] not found, creating directory.");
                dbdir.mkdir();
            }
            // Initialize the file
            String dbFileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "_gsm-sites.csv";
            File dbFile = new File(dbdir + File.separator + dbFileName);
            // Create the file
            dbFile.createNewFile();

            // Create a writer for that file
            dbWriter = new BufferedWriter(new FileWriter(dbFile, false));

            // Export the logs database
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();

            // Do a query for all the records of logs
            mEntriesCursor = database.rawQuery("SELECT * FROM sites_gsm", null);

            // Get time presentation preference
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
            String timeStyle = settings.getString("log_time_style", "plaintext");

            // Dump each result to the file
            if (mEntriesCursor != null && mEntriesCursor.moveToFirst()) {
                // Include the column names
                String[] columnNames = mEntriesCursor.getColumnNames();
                dbWriter.append(joinColumns(columnNames));
                dbWriter.newLine();

                // Loop through all rows and append to the file
                Time mTime = new Time();
                do {
                    dbWriter.append(mEntriesCursor.getInt(0) + ",");
                    if ("excel".equals(timeStyle)) {
                        // Convert timestamp to excel format
                        double excelTime = ((double) (mEntriesCursor.getLong(1) + mEntriesCursor.getLong(2)) / 86400000) + 25569;
                        dbWriter.append("\"" + excelTime + "\",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        excelTime = ((double) (mEntriesCursor.getLong(3) + mEntriesCursor.getLong(4)) / 86400000) + 25569;
                        dbWriter.append("\"" + excelTime + "\",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else if ("plaintext".equals(timeStyle)) {
                        mTime.set(mEntriesCursor.getLong(1));
                        String timeString = mTime.format("%d-%b-%Y %X");
                        dbWriter.append("\"" + timeString + "\",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        mTime.set(mEntriesCursor.getLong(3));
                        timeString = mTime.format("%d-%b-%Y %X");
                        dbWriter.append("\"" + timeString + "\",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else if ("serial".equals(timeStyle)) {
                        mTime.set(mEntriesCursor.getLong(1));
                        String timeString = mTime.format2445();
                        dbWriter.append(timeString + ",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        mTime.set(mEntriesCursor.getLong(3));
                        timeString = mTime.format2445();
                        dbWriter.append(timeString + ",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else {
                        dbWriter.append(mEntriesCursor.getLong(1) + ",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        dbWriter.append(mEntriesCursor.getLong(3) + ",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    }
                    dbWriter.append(mEntriesCursor.getDouble(5) + ",");//last_device_latitude
                    dbWriter.append(mEntriesCursor.getDouble(6) + ",");//last_device_longitude
                    dbWriter.append(mEntriesCursor.getDouble(7) + ",");//last_device_loc_accuracy
                    if (mEntriesCursor.getString(8) == null) {
                        dbWriter.append(",");
                    } else {
                        dbWriter.append("\"" + mEntriesCursor.getString(8) + "\",");
                    }
                    if (mEntriesCursor.getString(9) == null) {//provider
                        dbWriter.append(",");
                    } else {
                        dbWriter.append("\"" + mEntriesCursor.getString(9) + "\",");
                    }
                    // plmn and connection_type are appended unquoted from getString, so a null
                    // comes out as the text "null", not as an empty field.
                    dbWriter.append(mEntriesCursor.getString(10) + ",");//plmn
                    dbWriter.append(mEntriesCursor.getInt(11) + ",");//lac
                    dbWriter.append(mEntriesCursor.getInt(12) + ",");//cid
                    dbWriter.append(mEntriesCursor.getString(13) + ",");//connection_type
                    dbWriter.append(mEntriesCursor.getInt(14) + ",");//strongest_rssi
                    dbWriter.append(mEntriesCursor.getDouble(15) + ",");//strongest_latitude
                    dbWriter.append(mEntriesCursor.getDouble(16) + ",");//strongest_longitude
                    // psc comes last, at index 17 after the strongest position, the same position
                    // queryGsmSite reads it from.
                    dbWriter.append(mEntriesCursor.getInt(17) + ",");//psc
                    dbWriter.newLine();
                } while (mEntriesCursor.moveToNext());
            }
            // Close the cursor and file writer
            mEntriesCursor.close();
            dbWriter.close();

            // Scan the file so it shows up in the media store
            MediaScannerConnection.scanFile(context, new String[]{dbFile.getAbsolutePath()}, null, null);

            return "GSM site log exported to SignalCheck/" + dbFile.getName();
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception exporting GSM site log: " + e);
            return "Unable to export GSM site log: " + e;
        } finally {
            // Also closed when the export stops partway, so what was written is flushed
            if (mEntriesCursor != null) mEntriesCursor.close();
            if (dbWriter != null) try { dbWriter.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Copies the live database file to a timestamped .db file under the SignalCheck directory and
     * indexes it; importDatabase goes the other way. The directory is prepared outside the try.
     * copyFile's "ok" reply decides between the success and error messages.
     */
    @SuppressLint("MissingPermission")
    public String backupLogDatabase() {
        // Initialize the file directory
        File dbdir = new File(Environment.getExternalStorageDirectory() + "/" + "SignalCheck" + "/");
        if (!dbdir.exists()) {
            // Create a new directory if it doesn't exist
            Log.d("SignalCheckLogger", "Path [" + dbdir.getPath() + "] not found, creating directory.");
            dbdir.mkdir();
        }
        // Initialize the file name
        String dbFileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "_signalcheck_log.db";
        File dbFile = new File(dbdir + File.separator + dbFileName);

        // Copy the database file
        try {
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            String result = DbFileUtil.copyFile(new File(database.getPath()), dbFile);
            if ("ok".equals(result)) {
                // Scan the file so it shows up in the media store
                MediaScannerConnection.scanFile(context, new String[]{dbFile.getAbsolutePath()}, null, null);
                return "Log database backed up to " + dbFile.getPath();
            } else {
                return "Error backing up log database: " + result;
            }
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception backing up log database:", e);
            return "Exception backing up log database: " + e.getMessage();
        }
    }

    /**
     * Exports sites_lte like the other two, but formats gci through two more preferences.
     * lte_cellid_style picks the stored hex text, a decimal number, or a decimal base plus a hex
     * sector. log_gci_xstyle chooses what surrounds the result.
     */
    @SuppressLint("MissingPermission")
    public String exportLteSitesCsv() {
        BufferedWriter dbWriter = null;
        Cursor mEntriesCursor = null;
        try {
            // Initialize the directory
            File dbdir = new File(Environment.getExternalStorageDirectory() + "/" + "SignalCheck" + "/");
            if (!dbdir.exists()) {
                // Create a new directory if it doesn't exist
                Log.d("SignalCheckLogger", "Path [" + dbdir.getPath() + "] not found, creating directory.");
                dbdir.mkdir();
            }
            // Initialize the file
            String dbFileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "_lte-sites.csv";
            File dbFile = new File(dbdir + File.separator + dbFileName);
            // Create the file
            dbFile.createNewFile();

            // Create a writer for that file
            dbWriter = new BufferedWriter(new FileWriter(dbFile, false));

            // Export the logs database
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();

            // Do a query for all the records of logs
            mEntriesCursor = database.rawQuery("SELECT * FROM sites_lte", null);

            // Get time presentation preference
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
            String timeStyle = settings.getString("log_time_style", "plaintext");
            String cellIdStyle = settings.getString("lte_cellid_style", "hex");
            String gciXstyle = settings.getString("log_gci_xstyle", "none");
            String gciXstart;
            String gciXend;
            // The default "none" writes the gci bare, and "brackets" wraps it, for example
            // [662316-01].
            if ("none".equals(gciXstyle)) {
                gciXstart = "";
                gciXend = "";
            } else if ("brackets".equals(gciXstyle)) {
                gciXstart = "[";
                gciXend = "]";
            } else {
                // Any other style value is used as the GCI prefix itself
                gciXstart = gciXstyle;
                gciXend = "";
            }
            // Dump each result to the file
            if (mEntriesCursor != null && mEntriesCursor.moveToFirst()) {
                // Include the column names
                String[] columnNames = mEntriesCursor.getColumnNames();
                dbWriter.append(joinColumns(columnNames));
                dbWriter.newLine();

                // Loop through all rows and append to the file
                Time mTime = new Time();
                do {
                    dbWriter.append(mEntriesCursor.getInt(0) + ",");
                    if ("excel".equals(timeStyle)) {
                        // Convert timestamp to excel format
                        double excelTime = ((double) (mEntriesCursor.getLong(1) + mEntriesCursor.getLong(2)) / 86400000) + 25569;
                        dbWriter.append("\"" + excelTime + "\",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        excelTime = ((double) (mEntriesCursor.getLong(3) + mEntriesCursor.getLong(4)) / 86400000) + 25569;
                        dbWriter.append("\"" + excelTime + "\",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else if ("plaintext".equals(timeStyle)) {
                        mTime.set(mEntriesCursor.getLong(1));
                        String timeString = mTime.format("%d-%b-%Y %X");
                        dbWriter.append("\"" + timeString + "\",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        mTime.set(mEntriesCursor.getLong(3));
                        timeString = mTime.format("%d-%b-%Y %X");
                        dbWriter.append("\"" + timeString + "\",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else if ("serial".equals(timeStyle)) {
                        mTime.set(mEntriesCursor.getLong(1));
                        String timeString = mTime.format2445();
                        dbWriter.append(timeString + ",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        mTime.set(mEntriesCursor.getLong(3));
                        timeString = mTime.format2445();
                        dbWriter.append(timeString + ",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    } else {
                        dbWriter.append(mEntriesCursor.getLong(1) + ",");
                        dbWriter.append((mEntriesCursor.getLong(2) / 60.0 / 60 / 1000) + ",");
                        dbWriter.append(mEntriesCursor.getLong(3) + ",");
                        dbWriter.append((mEntriesCursor.getLong(4) / 60.0 / 60 / 1000) + ",");
                    }
                    dbWriter.append(mEntriesCursor.getDouble(5) + ",");//last_device_latitude
                    dbWriter.append(mEntriesCursor.getDouble(6) + ",");//last_device_longitude
                    dbWriter.append(mEntriesCursor.getDouble(7) + ",");//last_device_loc_accuracy
                    if (mEntriesCursor.getString(8) == null) {//user_note
                        dbWriter.append(",");
                    } else {
                        dbWriter.append("\"" + mEntriesCursor.getString(8) + "\",");
                    }
                    if (mEntriesCursor.getString(9) == null) {//provider
                        dbWriter.append(",");
                    } else {
                        dbWriter.append("\"" + mEntriesCursor.getString(9) + "\",");
                    }
                    // plmn is read as an integer here, while the GSM export writes it as text.
                    dbWriter.append(mEntriesCursor.getInt(10) + ",");//plmn
                    // convert GCI to decimal if enabled
                    if ("decimal".equals(cellIdStyle) && mEntriesCursor.getString(11) != null) {
                        String gciHex = mEntriesCursor.getString(11);
                        // Parses the stored hex text. Example: "0A1B2C01" gives 169552897. A
                        // non-hex GCI throws and aborts the whole export; a null one is written as is.
                        int gciDecimal = Integer.parseInt(gciHex, 16);
                        dbWriter.append(gciXstart + gciDecimal + gciXend + ",");//gci
                    }// convert GCI to decimal eNB ID + hex sector if enabled
                    else if ("decsectorhex".equals(cellIdStyle) && mEntriesCursor.getString(11) != null) {
                        // Splits the stored gci at a fixed position: the first six hex digits are
                        // converted to decimal, and characters 6 and 7 are kept as hex. Example:
                        // "0A1B2C01" gives 662316 and "01", written as 662316-01. Six hex digits
                        // always fit in an int. A gci shorter than eight characters makes
                        // substring throw and ends the export with the failure message.
                        String gciHex = mEntriesCursor.getString(11).substring(0, 6);
                        String gciSector = mEntriesCursor.getString(11).substring(6, 8);
                        int gciDecimal = Integer.parseInt(gciHex, 16);
                        dbWriter.append(gciXstart + gciDecimal + "-" + gciSector + gciXend + ",");//gci
                    } else {
                        // The default hex style writes the stored text unchanged inside the
                        // wrapper, so a null gci becomes the text "null".
                        dbWriter.append(gciXstart + mEntriesCursor.getString(11) + gciXend + ",");//gci
                    }
                    dbWriter.append(mEntriesCursor.getInt(12) + ",");//pci
                    dbWriter.append(mEntriesCursor.getInt(13) + ",");//tac
                    dbWriter.append(mEntriesCursor.getInt(14) + ",");//dl_chan
                    dbWriter.append(mEntriesCursor.getInt(15) + ",");//strongest_rsrp
                    dbWriter.append(mEntriesCursor.getDouble(16) + ",");//strongest_latitude
                    dbWriter.append(mEntriesCursor.getDouble(17) + ",");//strongest_longitude
                    dbWriter.newLine();
                } while (mEntriesCursor.moveToNext());
            }
            // Close the cursor and file writer
            mEntriesCursor.close();
            dbWriter.close();

            // Scan the file so it shows up in the media store
            MediaScannerConnection.scanFile(context, new String[]{dbFile.getAbsolutePath()}, null, null);

            return "LTE site log exported to SignalCheck/" + dbFile.getName();
        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Exception exporting LTE site log: " + e);
            return "Unable to export LTE site log: " + e;
        } finally {
            // Also closed when the export stops partway, so what was written is flushed
            if (mEntriesCursor != null) mEntriesCursor.close();
            if (dbWriter != null) try { dbWriter.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Returns the row count of the named table, narrowed from long to int. Unlike the other count
     * methods it has no try, so a missing table or a database error reaches the caller.
     */
    public int countRows(String table) {
        // Open the logs database and return the number of rows
        database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
        long rows = DatabaseUtils.queryNumEntries(database, table);
        return (int)rows;
    }

    /**
     * Formats the stored import time as a date only, in the default locale's date style. A missing
     * key reads as 0 and yields "Unknown".
     */
    public String getLastImportTime() {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        long lastImportTime = settings.getLong("imported_log_timestamp", 0);
        return (lastImportTime > 0)
                ? (SimpleDateFormat.getDateInstance().format(lastImportTime))
                : ("Unknown");
    }

    public static class SiteContext {
    }

    public static class LogDatabaseHelper {
    }

    public static class SignalSample {
    }

    /**
     * Reads the first sites_cdma row matching sid, nid and bid into a new CdmaSiteRow. With no
     * match, the object comes back with rowId 0 and default fields, which the save methods treat
     * as not found. null is returned only after an exception.
     */
    CdmaSiteRow queryCdmaSite(int sid, int nid, int bid) {

        try {
            // Create a new CdmaSiteRow and then query the database
            CdmaSiteRow mRow = new CdmaSiteRow();
            String mQuery = "SELECT * FROM sites_cdma WHERE sid=" + sid + " AND nid=" + nid + " AND bid=" + bid + " LIMIT 1";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, null);

            // Read the column values into the Cdma Row object
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                mRow.rowId = mDbCursor.getInt(0);
                // Values CdmaSiteRow has no field for are read and discarded. Each index must
                // still match the table layout, since every read here is positional.
                mDbCursor.getLong(1);//first_time
                mDbCursor.getLong(2);//first_time_offset
                mRow.lastTime = mDbCursor.getLong(3);//last_time
                mRow.lastTimeOffset = mDbCursor.getLong(4);//last_time_offset
                mRow.deviceLatitude = mDbCursor.getDouble(5);//last_device_latitude
                mRow.deviceLongitude = mDbCursor.getDouble(6);//last_device_longitude
                mRow.deviceAccuracy = mDbCursor.getDouble(7);//last_device_loc_accuracy
                mDbCursor.getString(8);
                mRow.provider = mDbCursor.getString(9);//provider
                mRow.sid = mDbCursor.getInt(10);//sid
                mRow.nid = mDbCursor.getInt(11);//nid
                mRow.bid = mDbCursor.getInt(12);//bid
                mRow.latitude = mDbCursor.getDouble(13);//bid_latitude
                mRow.longitude = mDbCursor.getDouble(14);//bid_longitude
                mRow.sprint800 = mDbCursor.getInt(15);//sprint800
                mRow.bsl = mDbCursor.getString(16);//bsl
                // rssi carries strongest_rssi, which saveCdmaSite compares against the new
                // reading.
                mRow.rssi = mDbCursor.getInt(17);//strongest_rssi
                mDbCursor.getInt(18);//strongest_latitude
                mDbCursor.getInt(19);//strongest_longitude
            }
            mDbCursor.close();

            return mRow;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "CDMA Logger: Error querying S:" + sid + " N:" + nid + " B:" + bid + ".. " + e);
        }
        return null;
    }

    /**
     * GSM lookup by plmn, lac and cid using bound arguments. String.valueOf turns a null plmn into
     * the text "null", which must then equal a stored plmn to match. The not-found and error
     * results are the same as in queryCdmaSite.
     */
    GsmSiteRow queryGsmSite(String plmn, int lac, int cid) {

        try {
            // Create a new GsmSiteRow and then query the database
            GsmSiteRow mRow = new GsmSiteRow();
            String mQuery = "SELECT * FROM sites_gsm WHERE plmn=? AND lac=? AND cid=? LIMIT 1";
            String[] mArgs = new String[]{String.valueOf(plmn), String.valueOf(lac), String.valueOf(cid)};
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, mArgs);

            // Read the column values into the Gsm Row object
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                mRow.rowId = mDbCursor.getInt(0);
                mDbCursor.getLong(1);//first_time
                mDbCursor.getLong(2);//first_time_offset
                mRow.lastTime = mDbCursor.getLong(3);//last_time
                mRow.lastTimeOffset = mDbCursor.getLong(4);//last_time_offset
                mRow.deviceLatitude = mDbCursor.getDouble(5);//last_device_latitude
                mRow.deviceLongitude = mDbCursor.getDouble(6);//last_device_longitude
                mRow.deviceAccuracy = mDbCursor.getDouble(7);//last_device_loc_accuracy
                mDbCursor.getString(8);
                mRow.provider = mDbCursor.getString(9);//provider
                mRow.plmn = mDbCursor.getString(10);//plmn
                mRow.lac = mDbCursor.getInt(11);//lac
                mRow.cid = mDbCursor.getInt(12);//cid
                mRow.connectionType = mDbCursor.getString(13);//connection_type
                mRow.rssi = mDbCursor.getInt(14);//strongest_rssi
                mDbCursor.getInt(15);//strongest_latitude
                mDbCursor.getInt(16);//strongest_longitude
                mRow.psc = mDbCursor.getInt(17);//psc
            }
            mDbCursor.close();

            return mRow;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger LTE query exception: " + e);
        }
        return null;
    }

    /**
     * Looks up an LTE cell by gci under any code in the plmn's group, so a site stored under a
     * sibling code is found too. Example: plmn 311490 with gci X builds five IN marks plus one gci
     * mark and binds {311490, 310120, 312530, 311870, 311940, X}. For any other code the clause is
     * IN (?) with that code alone.
     */
    LteSiteRow queryLteSite(String plmn, String gci) {

        String[] plmns = lteSearchPlmns(plmn);

        try {
            // Create a new LteSiteRow and then query the database
            LteSiteRow mRow = new LteSiteRow();
            // Only the number of marks is built into the SQL text; every value is bound, with gci
            // last, matching appendArg's order.
            String mQuery = "SELECT * FROM sites_lte WHERE plmn IN (" + placeholders(plmns.length) + ") AND gci=?" + " LIMIT 1";
            String[] mArgs = appendArg(plmns, String.valueOf(gci));
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, mArgs);

            // Read the column values into the Lte Row object
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                mRow.rowId = mDbCursor.getInt(0);
                mDbCursor.getLong(1);//first_time
                mDbCursor.getLong(2);//first_time_offset
                mRow.lastTime = mDbCursor.getLong(3);//last_time
                mRow.lastTimeOffset = mDbCursor.getLong(4);//last_time_offset
                mRow.deviceLatitude = mDbCursor.getDouble(5);//last_device_latitude
                mRow.deviceLongitude = mDbCursor.getDouble(6);//last_device_longitude
                mRow.deviceAccuracy = mDbCursor.getDouble(7);//last_device_loc_accuracy
                // Unlike the CDMA and GSM queries, this one keeps user_note, at index 8.
                mRow.userNote = mDbCursor.getString(8);//user_note
                mRow.provider = mDbCursor.getString(9);//provider
                mRow.plmn = mDbCursor.getString(10);//plmn
                mRow.gci = mDbCursor.getString(11);//gci
                mRow.pci = mDbCursor.getInt(12);//pci
                mRow.tac = mDbCursor.getInt(13);//tac
                mRow.dlChannel = mDbCursor.getInt(14);//dl_chan
                mRow.rsrp = mDbCursor.getInt(15);//strongest_rsrp
                mDbCursor.getInt(16);//strongest_latitude
                mDbCursor.getInt(17);//strongest_longitude
            }
            mDbCursor.close();

            return mRow;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger LTE query exception: " + e);
        }
        return null;
    }
    /**
     * Returns the note of the first matching CDMA site: "" when no row matches, the stored value
     * (possibly null) when one does, and null after an exception. The three numbers are compared
     * as quoted literals in the SQL text.
     */
    String getCdmaSiteNote(int sid, int nid, int bid) {

        try {
            String mQuery = "SELECT " + "user_note" + " FROM sites_cdma " + "WHERE sid='" + sid + "' AND nid='" + nid + "' AND bid='" + bid + "' LIMIT 1";
            String siteNote = "";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, null);
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                siteNote = mDbCursor.getString(0);
            }
            mDbCursor.close();
            return siteNote;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger CDMA 1X site note query exception: " + e);
        }
        return null;
    }

    /**
     * A plmn of "0" drops plmn from the filter, so the first row with that lac and cid supplies
     * the note, whatever its plmn.
     */
    String getGsmSiteNote(String plmn, int lac, int cid) {

        try {
            String mQuery = "SELECT " + "user_note" + " FROM sites_gsm " + "WHERE plmn=? AND lac=? AND cid=? LIMIT 1";
            String[] mArgs = new String[]{String.valueOf(plmn), String.valueOf(lac), String.valueOf(cid)};
            if ("0".equals(plmn)) {
                mQuery = "SELECT " + "user_note" + " FROM sites_gsm " + "WHERE lac=? AND cid=? LIMIT 1";
                mArgs = new String[]{String.valueOf(lac), String.valueOf(cid)};
            }
            String siteNote = "";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, mArgs);
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                siteNote = mDbCursor.getString(0);
            }
            mDbCursor.close();
            return siteNote;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger GSM site note query exception: " + e);
        }
        return null;
    }

    /**
     * Finds the LTE row with the given pci, and the given plmn unless it is "0", whose strongest
     * position is nearest the given point within range. It returns that row's note followed by
     * distance and bearing. A negative pci or a zero coordinate returns null without querying.
     */
    String getLteNeighborNote(String plmn, int pci, double latitude, double longitude) {

        if (pci < 0 || latitude == 0 || longitude == 0) {
            return null;
        }
        try {
            String mQuery = "SELECT " + "user_note,strongest_latitude,strongest_longitude" + " FROM sites_lte " + "WHERE plmn=? AND pci=?";
            String[] mArgs = new String[]{String.valueOf(plmn), String.valueOf(pci)};
            if ("0".equals(plmn)) {
                mQuery = "SELECT " + "user_note,strongest_latitude,strongest_longitude" + " FROM sites_lte " + "WHERE pci=?";
                mArgs = new String[]{String.valueOf(pci)};
            }
            String userNote = "";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, mArgs);
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
                // The range is stored as text and parsed here; a non-numeric value throws, and the
                // method returns null. It defaults to 50 and is taken in km or miles to match the
                // metric_units choice below.
                double notesRange = Double.valueOf(sharedPreferences.getString("alt_neighbor_notes_range", "50"));
                // US symbols keep the decimal point a dot, so the formatted text parses back with
                // Double.valueOf whatever the locale. Example: 3.14159 formats to "3.14" and
                // returns 3.14.
                DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                double newDistance;
                userNote = "";

                // Keep the note of the closest site within range
                while (!mDbCursor.isAfterLast()) {
                    // A missing strongest position becomes 0, and the distance is then measured to
                    // that point.
                    double newSiteLat = (mDbCursor.isNull(1)) ? 0 : mDbCursor.getDouble(1);
                    double newSiteLng = (mDbCursor.isNull(2)) ? 0 : mDbCursor.getDouble(2);

                    if (sharedPreferences.getBoolean("metric_units", false)) {
                        newDistance = GeoUtil.distanceKm(latitude, longitude, newSiteLat, newSiteLng);
                        if (newDistance < notesRange) {
                            double roundedDistance = Double.valueOf(df.format(newDistance));
                            String ndString = "";
                            if (mDbCursor.getString(0) != null && mDbCursor.getString(0).length() != 0) {
                                ndString = mDbCursor.getString(0);
                            }
                            // The range shrinks to each accepted distance, so later rows must be
                            // strictly closer and the note kept last is the nearest. Example:
                            // range 50 with rows at 30, 10 and 20 accepts 30, then 10, then
                            // rejects 20, leaving the note of the row at 10.
                            notesRange = newDistance;
                            // The result is the note, then the distance, unit and bearing in
                            // brackets. A row without a note still yields the bracket part, and ""
                            // is returned when no row is within range.
                            userNote = ndString + " [" + roundedDistance + " km " + GeoUtil.bearingDegrees(latitude, longitude, newSiteLat, newSiteLng) + "]";
                        }
                    } else {
                        newDistance = GeoUtil.distanceMiles(latitude, longitude, newSiteLat, newSiteLng);
                        if (newDistance < notesRange) {
                            double roundedDistance = Double.valueOf(df.format(newDistance));
                            String ndString = "";
                            if (mDbCursor.getString(0) != null && mDbCursor.getString(0).length() != 0) {
                                ndString = mDbCursor.getString(0);
                            }
                            notesRange = newDistance;
                            userNote = ndString + " [" + roundedDistance + " mi " + GeoUtil.bearingDegrees(latitude, longitude, newSiteLat, newSiteLng) + "]";
                        }
                    }
                    mDbCursor.moveToNext();
                }
            }
            mDbCursor.close();

            return userNote;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger LTE site note query exception: ", e);
        }
        return null;
    }

    /**
     * MAX over user_note makes the query return one row even with no match, so moveToFirst
     * succeeds and the result is null on a miss. Otherwise it returns the greatest non-null note,
     * by text order, among the matching rows. A pci below 0 or a tac below 1 returns null without
     * querying.
     */
    String getLteNoteByPciTac(String plmn, int pci, int tac) {

        if (pci < 0 || tac < 1) {
            return null;
        }
        try {
            String mQuery = "SELECT MAX(" + "user_note" + ") FROM sites_lte " + "WHERE plmn=? AND pci=? AND tac=? LIMIT 1";
            String[] mArgs = new String[]{String.valueOf(plmn), String.valueOf(pci), String.valueOf(tac)};
            if ("0".equals(plmn)) {
                mQuery = "SELECT MAX(" + "user_note" + ") FROM sites_lte " + "WHERE pci=? AND tac=? LIMIT 1";
                mArgs = new String[]{String.valueOf(pci), String.valueOf(tac)};
            }
            String siteNote = "";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, mArgs);
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                siteNote = mDbCursor.getString(0);
            }
            mDbCursor.close();
            return siteNote;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger LTE site note query exception: " + e);
        }
        return null;
    }

    /**
     * Looks up a note by exact gci across the plmn's code group. If that yields null or "", it
     * tries any gci sharing all but the last two characters. Because the aggregate always returns
     * a row, the fallback runs both when the exact cell has no note and when it is absent. A null
     * gci or one of four characters or fewer returns null.
     */
    String getLteNoteByGci(String plmn, String gci) {

        String[] plmns = lteSearchPlmns(plmn);

        if (gci == null || gci.length() <= 4) {
            return null;
        }
        try {
            String mQuery = "SELECT MAX(" + "user_note" + ") FROM sites_lte " + "WHERE plmn IN (" + placeholders(plmns.length) + ") AND gci=? LIMIT 1";
            String siteNote = "";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            // appendArg puts gci after the code group, the order in which the marks appear.
            Cursor mDbCursor = database.rawQuery(mQuery, appendArg(plmns, gci));
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                siteNote = mDbCursor.getString(0);

                // Fall back to any GCI of the same site
                if (siteNote == null || siteNote.isEmpty()) {
                    // Example: "0A1B2C01" with no note falls back to "0A1B2C%", so a note saved
                    // for "0A1B2C02" is returned.
                    String gciPrefix = gci.substring(0, gci.length() - 2);
                    mQuery = "SELECT MAX(" + "user_note" + ") FROM sites_lte " + "WHERE plmn IN (" + placeholders(plmns.length) + ") AND gci LIKE ? LIMIT 1";
                    // The first cursor is closed before the second takes its place.
                    mDbCursor.close();
                    mDbCursor = database.rawQuery(mQuery, appendArg(plmns, gciPrefix + "%"));
                    if (mDbCursor != null && mDbCursor.moveToFirst()) {
                        siteNote = mDbCursor.getString(0);
                    }
                }
            }
            mDbCursor.close();
            return siteNote;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger LTE site note query exception: ", e);
        }
        return null;
    }

    /**
     * Same nearest-within-range search as getLteNeighborNote, over sites_gsm rows with the given
     * psc, and the given plmn unless it is "0". The same null, "" and shrinking-range rules apply.
     */
    String getGsmNeighborNote(String plmn, int psc, double latitude, double longitude) {

        if (psc < 0 || latitude == 0 || longitude == 0) {
            return null;
        }
        try {
            String mQuery = "SELECT " + "user_note,strongest_latitude,strongest_longitude" + " FROM sites_gsm " + "WHERE plmn=? AND psc=?";
            String[] mArgs = new String[]{String.valueOf(plmn), String.valueOf(psc)};
            if ("0".equals(plmn)) {
                mQuery = "SELECT " + "user_note,strongest_latitude,strongest_longitude" + " FROM sites_gsm " + "WHERE psc=?";
                mArgs = new String[]{String.valueOf(psc)};
            }
            String userNote = "";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, mArgs);
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
                double notesRange = Double.valueOf(sharedPreferences.getString("alt_neighbor_notes_range", "50"));
                DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                double newDistance;
                userNote = "";
                // Keep the note of the closest site within range
                while (!mDbCursor.isAfterLast()) {
                    double newSiteLat = (mDbCursor.isNull(1)) ? 0 : mDbCursor.getDouble(1);
                    double newSiteLng = (mDbCursor.isNull(2)) ? 0 : mDbCursor.getDouble(2);

                    if (sharedPreferences.getBoolean("metric_units", false)) {
                        newDistance = GeoUtil.distanceKm(latitude, longitude, newSiteLat, newSiteLng);
                        if (newDistance < notesRange) {
                            double roundedDistance = Double.valueOf(df.format(newDistance));
                            String ndString = "";
                            if (mDbCursor.getString(0) != null && mDbCursor.getString(0).length() != 0) {
                                ndString = mDbCursor.getString(0);
                            }
                            notesRange = newDistance;
                            userNote = ndString + " [" + roundedDistance + " km " + GeoUtil.bearingDegrees(latitude, longitude, newSiteLat, newSiteLng) + "]";
                        }
                    } else {
                        newDistance = GeoUtil.distanceMiles(latitude, longitude, newSiteLat, newSiteLng);
                        if (newDistance < notesRange) {
                            double roundedDistance = Double.valueOf(df.format(newDistance));
                            String ndString = "";
                            if (mDbCursor.getString(0) != null && mDbCursor.getString(0).length() != 0) {
                                ndString = mDbCursor.getString(0);
                            }
                            notesRange = newDistance;
                            userNote = ndString + " [" + roundedDistance + " mi " + GeoUtil.bearingDegrees(latitude, longitude, newSiteLat, newSiteLng) + "]";
                        }
                    }
                    mDbCursor.moveToNext();
                }
            }
            mDbCursor.close();
            return userNote;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger LTE site note query exception: ", e);
        }
        return null;
    }

    /**
     * Takes lac before psc. With a known plmn, the first matching row's note is returned, or "" if
     * none matches. With plmn "0" the query switches to MAX, which always yields one row, so a
     * miss gives null and several matches give the greatest note by text order.
     */
    String getGsmNoteByPscLac(String plmn, int lac, int psc) {

        try {
            String mQuery = "SELECT " + "user_note" + " FROM sites_gsm " + "WHERE plmn=? AND lac=? AND psc=? LIMIT 1";
            String[] mArgs = new String[]{String.valueOf(plmn), String.valueOf(lac), String.valueOf(psc)};
            if ("0".equals(plmn)) {
                mQuery = "SELECT MAX(" + "user_note" + ") FROM sites_gsm " + "WHERE lac=? AND psc=? LIMIT 1";
                mArgs = new String[]{String.valueOf(lac), String.valueOf(psc)};
            }
            String siteNote = "";
            database = SiteDatabaseHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
            Cursor mDbCursor = database.rawQuery(mQuery, mArgs);
            if (mDbCursor != null && mDbCursor.moveToFirst()) {
                siteNote = mDbCursor.getString(0);
            }
            mDbCursor.close();
            return siteNote;

        } catch (Exception e) {
            Log.e("SignalCheckLogger", "Logger GSM site note query exception: " + e);
        }
        return null;
    }

    /**
     * Carries one sites_cdma row between callers and the save and query methods. rowId 0 means no
     * stored row was found. latitude and longitude map to bid_latitude and bid_longitude, and rssi
     * to strongest_rssi.
     */
    public static class CdmaSiteRow {
        int rowId;
        long lastTime;
        /**
         * Zone offset in milliseconds; the exports divide it by 3,600,000 to show hours.
         */
        long lastTimeOffset;
        /**
         * A device coordinate of 0 is read by the save methods as no location fix.
         */
        double deviceLatitude;
        double deviceLongitude;
        double deviceAccuracy;
        String provider;
        int sid;
        int nid;
        int bid;
        double latitude;
        double longitude;
        int sprint800;
        String bsl;
        int rssi;
    }

    /**
     * GSM counterpart. plmn is text and is always bound as a string in queries. saveGsmSite skips
     * a psc below 0 and a lac or cid of 0 or below.
     */
    public static class GsmSiteRow {
        int rowId;
        long lastTime;
        long lastTimeOffset;
        double deviceLatitude;
        double deviceLongitude;
        double deviceAccuracy;
        String provider;
        String plmn;
        int lac;
        int cid;
        String connectionType;
        int rssi;
        int psc;
    }

    /**
     * LTE counterpart, with gci kept as text, the note carried through saveLteSite, and rsrp
     * mapped to strongest_rsrp.
     */
    public static class LteSiteRow {
        int rowId;
        long lastTime;
        long lastTimeOffset;
        double deviceLatitude;
        double deviceLongitude;
        double deviceAccuracy;
        String userNote;
        String provider;
        String plmn;
        String gci;
        int pci;
        int tac;
        int dlChannel;
        int rsrp;
    }
}
