package com.tortario.signalcheck;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads this app's log for the diagnostics view and report. From Android 4.1 on, an app's
 * "logcat -d" shows only that app's own entries.
 */
public class LogcatReader {

    // Returns the current log buffer, one entry per line, or the error text if it can't be read
    public static String readLogcat() {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
            Log.e("SignalCheckLogcat", "Exception reading logcat: " + e);
            log.append("Unable to read logcat: ").append(e);
        }
        return log.toString();
    }
}
