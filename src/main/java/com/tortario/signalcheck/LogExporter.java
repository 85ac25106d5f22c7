package com.tortario.signalcheck;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

/**
 * Exports the CDMA, GSM and LTE site logs to CSV files in the SignalCheck folder on a worker
 * thread, then shows the three result lines in one toast.
 */
public class LogExporter extends AsyncTask<Context, Void, String> {

    private final Context context;

    public LogExporter(Context context) {
        this.context = context;
    }

    // Background thread to write the CSV files
    @Override
    protected String doInBackground(Context... contexts) {
        SiteLogger siteLogger = new SiteLogger(contexts[0]);
        // Each export returns its own result text, success or error
        String result = siteLogger.exportCdmaSitesCsv()
                + "\n" + siteLogger.exportGsmSitesCsv()
                + "\n" + siteLogger.exportLteSitesCsv();
        Log.d("SignalCheckExporter", result);
        return result;
    }

    // Handle on main thread AFTER doInBackground completes
    @Override
    protected void onPostExecute(String result) {
        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
    }
}
