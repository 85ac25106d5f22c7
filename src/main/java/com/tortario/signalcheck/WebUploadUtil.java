package com.tortario.signalcheck;

import android.content.Context;

// Web upload bookkeeping: the time from which the next upload of the logs starts.
public class WebUploadUtil {
    public static void setUploadTimestamp(Context context, long timestamp) {
        context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE).edit()
                .putLong("web_upload_last_timestamp", timestamp).apply();
    }
}
