package com.tortario.signalcheck;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Posts one report; on network failure or any exception it starts SaveDiagnosticsTask so the
 * report can be retried later.
 */
public class SendDiagnosticsTask extends AsyncTask<String, Void, String> {

    private final Context context;

    public SendDiagnosticsTask(Context context) {
        this.context = context;
    }

    // Save this diagnostic report locally for later retry
    private void saveDiagnosticsLocally(String scpPayload) {
        // Starts a separate AsyncTask from this background thread.
        new SaveDiagnosticsTask(context).execute(scpPayload);
    }

    // Background thread to send diagnostic reports
    @Override
    protected String doInBackground(String... allreports) {
        String result = "";
        String scpPayload = "";
        // Send diagnostic report to backend for collection.
        scpPayload = allreports[0];
        String sendSCP = null;
        URL surl = null;
        HttpURLConnection con = null;
        try {
            surl = new URL(context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE).getString("diagnostics_url", "https://support.example/supportmail.php"));
            con = (HttpURLConnection) surl.openConnection();
            con.setDoOutput(true);
            DataOutputStream urlOutput = new DataOutputStream(con.getOutputStream());
            // Only the low byte of each char is sent.
            urlOutput.writeBytes(scpPayload);
            urlOutput.flush();
            int sendSize = urlOutput.size();
            urlOutput.close();
            int status = con.getResponseCode();
            sendSCP = con.getResponseMessage();
            Log.d("SignalCheckSendDiags",
                    "==== SendDiagnostics [" + sendSize + " B] response: ("
                            + status + ") " + sendSCP);
            // A non-200 reply gives the server message but is not saved locally for retry.
            if (status == HttpURLConnection.HTTP_OK) {
                result = "success";
            } else {
                result = sendSCP != null ? sendSCP : "(" + status + ")";
            }
        } catch (UnknownHostException uhex) {
            result = "Unable to reach network";
            Log.w("SignalCheckSendDiags", "==== SendDiagnostics failed: " + result);
            // Fall back if network unreachable, save locally for retry upload later
            saveDiagnosticsLocally(scpPayload);
        } catch (Exception e) {
            Log.e("SignalCheckSendDiags", "==== SendDiagnostics exception: " + e);
            // Fall back if error attempting upload, save locally for retry upload later
            saveDiagnosticsLocally(scpPayload);
            // getMessage may be null; the exception itself then names what went wrong.
            result = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // If new URL or openConnection throws, con is still null here.
            con.disconnect();
        }
        // For foreground handler to work, doInBackground returns a result
        return result;
    }

    // Handle on main thread AFTER doInBackground completes
    @Override
    protected void onPostExecute(String result) {
        // result is what doInBackground returns
        if (result.startsWith("success")) {
            Toast.makeText(context, "Diagnostic report sent successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Unable to send diagnostic report!\n" + result, Toast.LENGTH_LONG).show();
        }
    }
}
