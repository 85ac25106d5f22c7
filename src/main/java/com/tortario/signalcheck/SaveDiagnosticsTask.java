package com.tortario.signalcheck;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes allreports[0] to a new timestamped .scp file, which RetryDiagnosticsTask picks up later.
 */
public class SaveDiagnosticsTask extends AsyncTask<String, Void, String> {

    private final Context context;

    public SaveDiagnosticsTask(Context context) {
        this.context = context;
    }

    // Background thread to save diagnostic reports locally
    @Override
    protected String doInBackground(String... allreports) {
        String result;
        try {
            final File diagnosticsDir = new File(
                    Environment.getExternalStorageDirectory() + "/SignalCheck"
            );
            if (!diagnosticsDir.exists()) {
                Log.d("SignalCheckSaveDiags", "Path [" + diagnosticsDir.getPath() + "] not found, creating directory.");
                diagnosticsDir.mkdir();
            }
            // The name has one-second resolution, so a second save in the same second gets a
            // numbered name instead of overwriting the first.
            String save_named = "diags_"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
                    + ".scp";
            File save_scpdiags = new File(diagnosticsDir + File.separator + save_named);
            for (int n = 1; !save_scpdiags.createNewFile(); n++)
                save_scpdiags = new File(diagnosticsDir + File.separator + save_named.replace(".scp", "_" + n + ".scp"));
            try (BufferedWriter save_scpdiags_writer = new BufferedWriter(
                    new FileWriter(save_scpdiags, false)
            )) {
                save_scpdiags_writer.append(allreports[0]);
            }
            // Makes the new file visible to media scanners and file browsers.
            MediaScannerConnection.scanFile(context,
                    new String[]{save_scpdiags.getAbsolutePath()}, null, null);
            result = "Diagnostic report saved, please retry later";
        }
        catch (Exception e) {
            result = "Unable to save diagnostic report: " + e;
            Log.e("SignalCheckSaveDiags", "Exception saving diagnostic report: " + e);
        }
        // For foreground handler to work, doInBackground returns a result
        return result;
    }

    // Handle on main thread AFTER doInBackground completes
    @Override
    protected void onPostExecute(String result) {
        // result is what doInBackground returns
        Log.d("SignalCheckSaveDiags", result);
        // Every outcome, including errors, is shown to the user.
        Toast.makeText(context, result, Toast.LENGTH_LONG)
                .show();
    }
}
