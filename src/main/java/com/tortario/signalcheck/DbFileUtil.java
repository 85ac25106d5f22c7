package com.tortario.signalcheck;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// File-level helpers for the log and cache databases: check, copy and delete.
public class DbFileUtil {

    // Number of site rows in a log database file, or -1 if it can't be read as one
    public static int countDbEntries(File dbFile) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            int entries = 0;
            for (String table : new String[]{"sites_cdma", "sites_gsm", "sites_lte"}) {
                Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
                if (cursor.moveToFirst()) entries += cursor.getInt(0);
                cursor.close();
            }
            return entries;
        } catch (Exception e) {
            Log.e("SignalCheckDbFileUtil", "Unable to read database file [" + dbFile + "]: " + e);
            return -1;
        } finally {
            if (db != null) db.close();
        }
    }

    // Returns "ok", or the error text
    public static String copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return "ok";
        } catch (Exception e) {
            Log.e("SignalCheckDbFileUtil", "Unable to copy [" + source + "] to [" + target + "]: " + e);
            return e.toString();
        }
    }

    // Deletes the database file with its journal files
    public static boolean deleteDbFiles(File dbFile) {
        return SQLiteDatabase.deleteDatabase(dbFile);
    }
}
