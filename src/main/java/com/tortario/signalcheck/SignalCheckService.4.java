package com.tortario.signalcheck;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Service that draws the home-screen widget from the cached signal fields below, raises the
 * no-signal alert, and writes modem queries through a root shell. Signal values are kept as
 * positive magnitudes and shown with a leading minus, so 95 appears as "-95".
 */
public class SignalCheckService extends Service {
    final int sdkVersion = Build.VERSION.SDK_INT;
    String carrierName2;
    String carrierName3;
    String carrierName4;
    String currentLteInfo;
    NotificationManager notificationManager;
    final String deviceBrand = android.os.Build.BRAND;
    final String deviceName = android.os.Build.DEVICE;
    String lastSignalInfo;
    String callStatusText = "";
    PowerLow powerLow;
    int phoneType = 0;
    int simState = 0;
    int callState = 0;
    int dataState = 0;
    int dataActivity = 0;
    int networkCode = 0;
    String dataTech = "";
    int cellId = 0;
    int connectionType = 0;
    int gsmSignal = 0;
    int cdmaLevel = 0;
    int evdoLevel = 0;
    int lteRsrp = 999;
    int wifiRssi = 0;
    boolean signalActive = false;
    boolean isGsm = false;
    boolean is800 = false;
    String networkStatusText = "";
    /**
     * Appended to the widget title only when greater than 0.
     */
    int cellCountSample = 0;

    private void updateWidget(){
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widgetgray_layout);
        ComponentName thisWidget = new ComponentName(SignalCheckService.this, SignalCheckWidgetProvider.class);

        //GSM
        if (isGsm){
            remoteViews.setTextViewText(R.id.widget1Label,"GSM:");
            if ("GPRS".equals(dataTech) || "EDGE".equals(dataTech))
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetcyan);
            else if ("LTE".equals(dataTech))
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource",  R.drawable.widgetpurple);
            else
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource",  R.drawable.widgetgreen);

            // Must follow the dataTech colour choice above, because it overrides both the title
            // text and the background.
            if (connectionType == 0){
                remoteViews.setTextViewText(R.id.widgetTitle, "N/A");
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgray);
            }
            else if (cellCountSample > 0) remoteViews.setTextViewText(R.id.widgetTitle, dataTech +
                    " " + cellCountSample);
            else remoteViews.setTextViewText(R.id.widgetTitle, dataTech);

            if (gsmSignal == 0) {
                remoteViews.setTextViewText(R.id.widget1, "--");
                remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetgray);
            } else {
                remoteViews.setTextViewText(R.id.widget1, "-" + gsmSignal);
                // Below 90 is green, 90 to 104 is yellow, and 105 or more is red; 95 shows yellow.
                // Zero is handled above as no reading.
                if (gsmSignal < 90)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource",
                            R.drawable.widgetgreen);
                else if (gsmSignal < 105)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource",
                            R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource",
                            R.drawable.widgetred);
            }
            
            remoteViews.setTextViewText(R.id.widget2Label, "LTE:");
            // Only 0 counts as no reading here. The initial value 999 passes through and shows
            // "-999" in red.
            if (lteRsrp == 0) {
                remoteViews.setTextViewText(R.id.widget2, "--");
                remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgray);
            } else {
                remoteViews.setTextViewText(R.id.widget2, "-" + lteRsrp);
                // Below 108 is green, 108 to 114 is yellow, and 115 or more is red; 110 shows
                // "-110" in yellow.
                if (lteRsrp < 108)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                            R.drawable.widgetgreen);
                else if (lteRsrp < 115)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                            R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                            R.drawable.widgetred);
            }
        }
        //CDMA
        else{
            // EV-DO names are shortened for the widget title. The cell count is appended only for
            // other technologies.
            if ("EV-DO Rev. A".equals(dataTech))
                remoteViews.setTextViewText(R.id.widgetTitle, "EVDO-A");
            else if ("EV-DO Rev. B".equals(dataTech))
                remoteViews.setTextViewText(R.id.widgetTitle, "EVDO-B");
            else if ("EV-DO Rev. 0".equals(dataTech))
                remoteViews.setTextViewText(R.id.widgetTitle, "EVDO-0");
            else if (cellCountSample > 0) remoteViews.setTextViewText(R.id.widgetTitle, dataTech +
                    " " + cellCountSample);
            else remoteViews.setTextViewText(R.id.widgetTitle, dataTech);

            // Values 1 to 4 map to gray, cyan, green and purple. Anything else, including 0, shows
            // "N/A" on gray.
            if (connectionType == 1)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgray);
            else if (connectionType == 2)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetcyan);
            else if (connectionType == 3)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgreen);
            else if (connectionType == 4)
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource",R.drawable.widgetpurple);
            else {
                remoteViews.setTextViewText(R.id.widgetTitle, "N/A");
                remoteViews.setInt(R.id.widgetTitle, "setBackgroundResource", R.drawable.widgetgray);
            }

            // is800 takes priority over the carrier check. A null carrierName4 falls through to
            // "1X:".
            if (is800){
                remoteViews.setTextViewText(R.id.widget1Label,"800:");
            }
            else if (carrierName4 != null && carrierName4.startsWith("Sprint Airave")) {
                remoteViews.setTextViewText(R.id.widget1Label, "AIR:");
            }
            else {
                remoteViews.setTextViewText(R.id.widget1Label, "1X:");
            }
            if (cdmaLevel == 0) {
                remoteViews.setTextViewText(R.id.widget1, "--");
                remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetgray);
            }
            else {
                remoteViews.setTextViewText(R.id.widget1, "-" + cdmaLevel);
                if (cdmaLevel < 90)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetgreen);
                else if (cdmaLevel < 105)
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget1, "setBackgroundResource", R.drawable.widgetred);
            }

            if ("eHRPD".equals(dataTech) || "LTE".equals(dataTech))
                remoteViews.setTextViewText(R.id.widget2Label, "eHRPD:");
            else
                remoteViews.setTextViewText(R.id.widget2Label, "EVDO:");
            if (evdoLevel == 0) {
                remoteViews.setTextViewText(R.id.widget2, "--");
                remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgray);
            }
            else {
                remoteViews.setTextViewText(R.id.widget2, "-" + evdoLevel);
                if (evdoLevel < 90)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgreen);
                else if (evdoLevel < 105)
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetyellow);
                else
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetred);
            }

            // Runs after the eHRPD/EVDO setup above. When connectionType is 4, the widget2 label
            // and value are replaced with LTE data.
            if (connectionType == 4) {
                remoteViews.setTextViewText(R.id.widget2Label, "LTE:");
                if (lteRsrp == 0) {
                    remoteViews.setTextViewText(R.id.widget2, "--");
                    remoteViews.setInt(R.id.widget2, "setBackgroundResource", R.drawable.widgetgray);
                } else {
                    remoteViews.setTextViewText(R.id.widget2, "-" + lteRsrp);
                    if (lteRsrp < 108)
                        remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                                R.drawable.widgetgreen);
                    else if (lteRsrp < 115)
                        remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                                R.drawable.widgetyellow);
                    else
                        remoteViews.setInt(R.id.widget2, "setBackgroundResource",
                                R.drawable.widgetred);
                }
            }

        }
        
        remoteViews.setTextViewText(R.id.widget3Label,"Wi-Fi:");
        // Zero means Wi-Fi is off. Values above 120 are treated as no valid reading and show "--".
        if (wifiRssi == 0){
            remoteViews.setTextViewText(R.id.widget3,"Off");
            remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetgray);
        }
        else if (wifiRssi > 120){
            remoteViews.setTextViewText(R.id.widget3,"--");
            remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetgray);
        }
        else {
            remoteViews.setTextViewText(R.id.widget3,"-" + wifiRssi);
            // Below 70 is green, 70 to 84 is yellow, and 85 or more is red; 75 shows yellow.
            if (wifiRssi < 70)
                remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetgreen);
            else if (wifiRssi < 85)
                remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetyellow);
            else
                remoteViews.setInt(R.id.widget3, "setBackgroundResource", R.drawable.widgetred);
        }
        
        // Instruct the widget manager to update the widget
        Context context = getApplicationContext();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        SignalCheckWidgetProvider.updateWidget(context, appWidgetManager);
    }

    String cellTechText;
    androidx.core.app.g.d alertBuilder;
    final List alertHistory = new ArrayList();
    final long[] vibrateLongPattern = {0, 200, 100, 200};
    NotificationChannel alertChannel;
    boolean alertActive = false;
    /**
     * Used until the scan callback in saveRawTone replaces it with the saved tone's URI.
     */
    String alertLteTone = "content://settings/system/notification_sound"; // Default to system default
    String alert800Tone = "content://settings/system/notification_sound";
    int alertFlags = 0;

    /**
     * Save a resource to the notifications directory so we can use it as a custom alert tone
     * @param rawFileId int - resource id of source file
     * @param toneKey String - reserved key name for the tone
     */
    private void saveRawTone(String toneKey, int rawFileId, String filename){
        InputStream inputStream = getBaseContext().getResources().openRawResource(rawFileId);
        byte[] audioFileArray = null;

        // Get bytes from inputstream
        try {
            audioFileArray = new byte[inputStream.available()];
            inputStream.read(audioFileArray);
            inputStream.close();
        } catch (Exception e){
            Log.e("SignalCheckProService", "%%%%% Error! Unable to read file: " + rawFileId);
        }

        // Open or create the /NOTIFICATIONS directory of user's external storage
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), filename + ".mp3");
        // Creates the notifications directory, and any missing parents, before the output file is
        // opened.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // Check if file has already been written
        if (!file.exists()){
            // An existing file is never overwritten. A changed resource saved under the same
            // filename keeps the old copy.
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(audioFileArray);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch(FileNotFoundException e){
                Log.e("SignalCheckProService", "%%%%% Error! File not found: " + file);
            } catch(Exception e){
                Log.e("SignalCheckProService", "%%%%% Error! Exception saving: " + file);
            }
        }

        // Request the media scanner to add the file to the Media content provider.
        // Callback keeps the tone's content URI and stores it as the default if none is set yet.
        MediaScannerConnection.scanFile(this,
            new String[]{file.toString()},
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Runs later, after the scan, even when the file already existed, so the
                    // in-memory tone URI is refreshed on every call. The stored preference is
                    // written only when none exists, which keeps the user's choice. Keys other
                    // than "800" and "LTE" change nothing. prefs and prefsEditor must be set
                    // before the scan finishes.
                    if (uri != null && toneKey != null) {
                        if ("800".equals(toneKey)) {
                            alert800Tone = uri.toString();
                            if (prefs.getString("alert_800_audio_tone",null) == null){
                                prefsEditor.putString("alert_800_audio_tone", alert800Tone).apply();
                            }
                        }
                        if ("LTE".equals(toneKey)) {
                            alertLteTone = uri.toString();
                            if (prefs.getString("alert_lte_audio_tone",null) == null){
                                prefsEditor.putString("alert_lte_audio_tone",alertLteTone).apply();
                            }
                        }
                    }
                }
            }
        );
    }

    Intent noSignalIntent;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    private void checkNoSignalAlert(){
        Log.d("SignalCheckProService", "signalActive=" + signalActive);
        // Alert only when the signal is lost and an alert is wanted
        if (!signalActive && (prefs.getBoolean("alert_nosignal_audio", false)
                || prefs.getBoolean("alert_nosignal_vibrate", false) || (sdkVersion >= 28 && canPostNotification(notificationManager, alertChannel)))) {
            // Counts consecutive lost-signal checks. The third in a row logs "discovery #3", and
            // the count returns to 0 as soon as the signal is back.
            alertFlags++;
            Log.d("SignalCheckProService", "ALERT: No mobile signal! Alert active, discovery #" + alertFlags);
        } else {
            // Reset alert variables
            alertBuilder.v(null);
            alertBuilder.s(null);
            alertActive = false;
            alertFlags = 0;
            return;
        }

        // Once an alert is showing, repeat detections skip the setup below. Sound, vibrate, text
        // and timestamp are therefore set only on the first detection of each outage.
        if (alertActive) {
            // Quietly update the existing notification
            alertBuilder.v(null);
            alertBuilder.s(null);
        } else {
            if (sdkVersion < 26) { // Not used in Oreo and after, where channel must control sound and vibrate
                if (prefs.getBoolean("alert_nosignal_vibrate", false)) {
                    alertBuilder.v(vibrateLongPattern);
                    Log.d("SignalCheckProService", ">>> No Signal vibrate alert scheduled.");
                } else {
                    alertBuilder.v(null);
                }
                if (prefs.getBoolean("alert_nosignal_audio", false)) {
                    // Falls back to the system notification sound when no tone preference is
                    // stored.
                    alertBuilder.s(Uri.parse(prefs.getString("alert_nosignal_audio_tone", "content://settings/system/notification_sound")));
                    Log.d("SignalCheckProService", ">>> No Signal audio alert scheduled.");
                } else {
                    alertBuilder.s(null);
                }
            }
            // Below API 23 this block is skipped, so none of these fields are set here.
            if (sdkVersion >= 23) {
                // Gray mono icon
                alertBuilder.q(R.drawable.signalcheckmono);
                alertBuilder.u("Mobile connection lost");
                alertBuilder.k("Mobile Connection Lost");
                alertBuilder.j("Lost connection");
                // This branch runs once per outage, so the time recorded is when the signal was
                // first found lost, not the latest check.
                alertBuilder.x(System.currentTimeMillis());
                Log.d("SignalCheckProService", ">>> No Signal alert scheduled.");
            }
            // Keep track of a notification being visible
            alertActive = true;
        }

        Log.d("SignalCheckProService", "ALERT: No mobile signal (" + alertFlags + ") did=" + alertActive);

        // Set and send broadcast intent to start or update alarm notification
        noSignalIntent.setAction("com.tortario.signalcheck.Nosignal");
        sendBroadcast(noSignalIntent);
    }

    /**
     * Passed only to the echo shell builder, not to the cat shell builder.
     */
    int modemTimeout = 5;
    eu.chainfire.libsuperuser.c_2.c_3 rootShell;
    eu.chainfire.libsuperuser.c_2.c_3 catShell;
    /**
     * Device node under /dev that the AT command is written to.
     */
    String modemDevice = "smd11";

    // Parse the AT$QCRSRP response and put the RSRP values in a List object
    private List<String> parseQcRsrp(final String rsrp){
        // matches() must cover the whole string, and "." does not match line breaks. A reply that
        // spans lines, or has text before the prefix, returns null, so callers must handle null.
        if (rsrp.matches("\\$QCRSRP(.*)")) {
            // substring(9) drops the nine-character prefix "$QCRSRP: ". Quotes are then stripped
            // and the rest is split on commas. For example, $QCRSRP: "1","-95" gives ["1", "-95"].
            List<String> results = new ArrayList<>(Arrays.asList(rsrp.substring(9).replace("\"","").split(",")));
            if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++){
                    Log.d("SignalCheckProService", "SCP QC" + i + ": " + results.get(i));
                }
            }
            return results;
        }
        else {
            return null;
        }
    }

    // Open a root shell to make the queries
    private void openModemCatShell(){
        eu.chainfire.libsuperuser.c_2.a_2 builder = new eu.chainfire.libsuperuser.c_2.a_2();
        builder.q();
        builder.o(false);
        builder.m(true);
        catShell = builder.l(
                new eu.chainfire.libsuperuser.c_2.m(){
                    @Override
                    public void e(boolean success, int flags) {
                        // A failed cat shell also shows a toast about root permission. A failed
                        // echo shell only logs.
                        if (!success) {
                            Log.e("SignalCheckProService", "Error opening modem cat shell: " + flags);
                            Toast.makeText(getApplicationContext(), "Modem query failed (" + flags + "): Root permission required to use this feature.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Log.d("SignalCheckProService", "Modem cat shell ready.");
                    }
                });
    }
    private void openModemEchoShell(){
        eu.chainfire.libsuperuser.c_2.a_2 builder = new eu.chainfire.libsuperuser.c_2.a_2();
        builder.q();
        builder.o(false);
        builder.m(true);
        builder.p(modemTimeout);
        rootShell = builder.l(
                new eu.chainfire.libsuperuser.c_2.m(){
                    @Override
                    public void e(boolean success, int flags) {
                        if (!success) {
                            Log.e("SignalCheckProService", "Error opening modem echo shell: " + flags);
                            return;
                        }
                        Log.d("SignalCheckProService", "Modem echo shell ready.");
                    }
                });
    }

    // Send a new modem query
    private void queryModemEcho() {

        // The command is sent only when both shells exist, although only rootShell runs it here.
        // If either shell is null, the call does nothing.
        if ((rootShell != null) && (catShell != null)){
            // In Java source "\\$" and "\\r" become \$ and \r in the shell. Inside double quotes,
            // \$ stops the shell from expanding $QCRSRP as a variable, and echo -e turns \r into a
            // carriage return. The modem therefore receives AT$QCRSRP? followed by CR.
            rootShell.E(new String[]{"echo -e \"AT\\$QCRSRP?\\r\" > /dev/"+modemDevice}, 0,

                    new eu.chainfire.libsuperuser.c_2.j() {
                        @Override
                        public void d(int commandCode, int exitCode, List<String> output) {
                            // Only -1, -3 and -4 reopen the echo shell. After -2, or any other
                            // negative code, the shell is closed and only logged.
                            if (exitCode < 0) {
                                String flags = "(" + exitCode + ")";
                                rootShell.F();// Close without waiting for commands to finish
                                if (exitCode == -1)
                                {
                                    flags += " WATCHDOG_EXIT, restarting shell";
                                    openModemEchoShell();
                                }
                                else if (exitCode == -2)
                                {
                                    flags += " SHELL_DIED, not restarting";
                                }
                                else if (exitCode == -3)
                                {
                                    flags += " SHELL_EXEC_FAILED, restarting shell";
                                    openModemEchoShell();
                                }
                                else if (exitCode == -4)
                                {
                                    flags += " SHELL_WRONG_UID, restarting shell";
                                    openModemEchoShell();
                                }
                                Log.e("SignalCheckProService", "Error executing modem echo: " + flags);
                            }
                        }
                    });
        }
    }
}
