/*
 * Uploads cached diagnostic reports (*.scp files in the SignalCheck folder on external storage,
 * where SaveDiagnosticsTask writes them) one at a time as HTTP POST bodies. The target URL comes
 * from the "diagnostics_url" preference, with a default. A file is deleted only after a 200 reply,
 * and the first failure ends the run with a message. doInBackground encodes its outcome as text:
 * "0", a bare count, a partial "k of n" line, or a message starting "Unable". onPostExecute sorts
 * that text to choose the toast.
 */
package com.tortario.signalcheck;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RetryDiagnosticsTask extends AsyncTask<Boolean, Void, String> {

    /**
     * Set from the first execute argument in doInBackground and read later in onPostExecute. It
     * only controls whether error results are toasted.
     */
    private boolean notifyOnFailure;
    private final Context context;

    public RetryDiagnosticsTask(Context context) {
        this.notifyOnFailure = false;
        this.context = context;
    }

    // Accepts cached diagnostic report files (*.scp)
    public static class ScpFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Lower-casing first lets "REPORT.SCP" match too.
            return (file.getName().toLowerCase().endsWith(".scp"));
        }
    }

    // List pending diagnostic reports
    public static List<File> listPendingReports() {
        final File diagnosticsDir = new File(
                Environment.getExternalStorageDirectory() + "/SignalCheck"
        );
        FileFilter fileFilter = new ScpFileFilter();
        List<File> scps = new ArrayList<File>();
        if (diagnosticsDir.exists() && diagnosticsDir.isDirectory()) {
            // listFiles gives null if the folder cannot be read. The loop then throws, the catch
            // logs it, and the list stays empty.
            File[] files = diagnosticsDir.listFiles(fileFilter);
            try {
                for (File file : files) {
                    // The contains check keeps any file from being listed twice.
                    if (!scps.contains(file)) scps.add(file);
                }
            } catch (Exception e) {
                Log.e("SignalCheckRetryDiags", "Problem checking for pending diagnostics: " + e);
            }
            Log.d("SignalCheckRetryDiags", "Diagnostic reports pending: " + scps.size());
        }
        return scps;
    }

    // Background thread to send pending diagnostic reports
    @Override
    protected String doInBackground(Boolean... checkBoolean) {

        // Whether a failure should be shown to the user
        notifyOnFailure = checkBoolean[0];

        // Send cached diagnostic reports to backend for collection.
        StringBuilder scpPayload = new StringBuilder();

        // This outer catch takes errors from outside the per-file handling, such as a report file
        // that cannot be opened or a malformed URL, and returns an "Unable" message.
        try {

            final File diagnosticsDir = new File(
                    Environment.getExternalStorageDirectory() + "/SignalCheck"
            );

            // A missing folder is created and reported as "0", since there cannot be reports to
            // send.
            if (!diagnosticsDir.exists()) {
                Log.d("SignalCheckRetryDiags", "Path [" + diagnosticsDir.getPath() + "] not found, creating directory.");
                diagnosticsDir.mkdir();
                return "0";
            }

            List<File> scps = listPendingReports();
            if (scps.size() > 0) {
                // Send and delete using a for loop:
                String reply;
                int sendSize = 0;
                int sentReports = 0;
                URL surl = null;
                for (int s = 0; s < scps.size(); ++s) {
                    File file = new File(scps.get(s).toString());
                    // The reader is opened before the inner try, so an open failure goes to the
                    // outer catch.
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    // This is read again for every file. A bad preference value throws
                    // MalformedURLException to the outer catch.
                    surl = new URL(context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE).getString("diagnostics_url", "https://support.example/supportmail.php"));
                    try {
                        // Each report is sent on its own
                        scpPayload.setLength(0);
                        // Read each diagnostic report file line by line:
                        String line = null;
                        // readLine drops line endings and each line gets '\n' back. So CRLF files
                        // are sent with LF only, and a file with no final newline gains one.
                        while ((line = br.readLine()) != null) {
                            scpPayload.append(line);
                            scpPayload.append('\n');
                        }
                        // Send to backend, if successful, delete from cache
                        HttpURLConnection con = null;
                        try {
                            con = (HttpURLConnection) surl.openConnection();
                            // Turning output on makes HttpURLConnection send the request as a
                            // POST.
                            con.setDoOutput(true);
                            DataOutputStream urlOutput = new DataOutputStream(con.getOutputStream());
                            // writeBytes keeps only the low eight bits of each char.
                            urlOutput.writeBytes(scpPayload.toString());
                            urlOutput.flush();
                            // size() counts bytes written, one per char, so a 1200-char report
                            // logs 1200 B.
                            sendSize = urlOutput.size();
                            urlOutput.close();
                            int status = con.getResponseCode();
                            reply = con.getResponseMessage();
                            Log.d("SignalCheckRetryDiags", "RetryDiagnostics [" + sendSize + " B] response: (" + status + ") " + reply);
                            // A non-200 reply is an error carrying the server message; the file is
                            // kept and later reports are not tried.
                            if (status != HttpURLConnection.HTTP_OK) return "Unable to send cached diagnostic report: (" + status + ") " + reply;
                            // Deleting only after a 200 reply leaves failed files in place for the
                            // next retry.
                            file.delete();
                            sentReports++;
                        }
                        catch (UnknownHostException uhex) {
                            // An unresolvable host ends the run at once and leaves every remaining
                            // file cached.
                            reply = "Unable to reach network";
                            Log.w("SignalCheckRetryDiags", "RetryDiagnostics failed: " + reply);
                            return reply;
                        }
                        catch (Exception e) {
                            Log.w("SignalCheckRetryDiags", "RetryDiagnostics failed: " + e);
                            // Other send errors return a partial count. For example, two sent out
                            // of five gives "2 of 5 cached diagnostic report(s) sent".
                            return sentReports + " of " + scps.size() + " cached diagnostic report(s) sent";
                        }
                        finally {
                            // This runs even when the try block returns, so every connection is
                            // disconnected.
                            con.disconnect();
                        }
                    }
                    catch (Exception e) {
                        Log.e("SignalCheckRetryDiags", "Exception reading cached diagnostic report: " + e);
                        // Reaches here on read errors from the report file. Send errors are
                        // handled by the inner catches first.
                        return "Unable to read cached diagnostic report: " + e;
                    }
                    finally {
                        // This closes each file's reader, including when the loop is left by a
                        // return.
                        br.close();
                    }
                }
                // The folder is scanned after the loop so the media index reflects the deleted
                // files.
                MediaScannerConnection.scanFile(context,
                        new String[]{diagnosticsDir.getAbsolutePath()}, null, null);
                // A successful run returns bare digits, for example "3". onPostExecute turns that
                // into a full sentence.
                reply = String.valueOf(sentReports);
                return reply;
            } else {
                return "0"; // No cached reports to send
            }

        } catch (Exception e) {
            String result = "Unable to send cached diagnostic report: " + e;
            Log.e("SignalCheckRetryDiags", "Exception sending cached diagnostic report: " + e);
            return result;
        }
    }

    // Handle on main thread AFTER doInBackground completes
    @Override
    protected void onPostExecute(String result) {
        // result is what doInBackground returns
        if (result.equals("0")) {
            // Nothing pending gets no toast; it is only logged.
            result = "No cached diagnostic reports pending";
        } else if (result.contains("of")) { // Partial result
            // Partial results are shown whatever notifyOnFailure says. This check comes before the
            // count branch because a partial line does not start with "Unable" and would otherwise
            // get the suffix added again.
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        } else if (!result.startsWith("Unable")) { // Not partial or error
            // For example, "3" becomes "3 cached diagnostic report(s) sent".
            result = result + " cached diagnostic report(s) sent";
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        } else if (notifyOnFailure) { // Error
            // "Unable" results are toasted only when notifyOnFailure was requested; otherwise they
            // are only logged.
            Toast.makeText(context, "Sending failed: " + result, Toast.LENGTH_SHORT).show();
        }
        // This logs the rewritten text, not the raw doInBackground value.
        Log.d("SignalCheckRetryDiags", "Result: " + result);
    }
}
