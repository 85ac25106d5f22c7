/*
 * Plain stand-in for the crash-report service's client (com.splunk.mint, not on Maven Central).
 * Nothing is sent anywhere: the session calls and extra data are only written to the log.
 */
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
        Log.d(TAG, "session started (stand-in, no reports are sent)");
    }

    public static void closeSession(Application application) {
        Log.d(TAG, "session closed");
    }

    public static void addExtraData(String key, String value) {
        Log.d(TAG, "extra data " + key + "=" + value);
    }
}
