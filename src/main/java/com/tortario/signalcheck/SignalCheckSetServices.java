/*
 * Applies commands carried as string extras, BackgroundService, LocationService, SiteLogger and
 * ShutdownNow, each matched case-insensitively against "true" or "false". Each extra is handled on
 * its own, so one intent can change several settings, and a missing or other value leaves that
 * setting alone. Preferences are written whenever the value is true or false, but services are
 * started or stopped only when MyApplication.servicesAllowed is set.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public class SignalCheckSetServices extends BroadcastReceiver {
    private final int sdkVersion = Build.VERSION.SDK_INT;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String TAG = "SignalCheckProSetSvcs";
        Log.d(TAG, "SetServices intent received: " + intent.toString());
        Intent intentBackground = new Intent(context, SignalCheckService.class);
        Intent intentLocation = new Intent(context, SignalCheckLocService.class);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // "true".equalsIgnoreCase(null) is false, so a missing extra falls through both branches
        // without error.
        if("true".equalsIgnoreCase(intent.getStringExtra("BackgroundService"))) {
            editor.putBoolean("enable_background_service", true).apply();
            if(MyApplication.servicesAllowed) {
                // From Android 8 a service started this way must promote itself with
                // startForeground soon after, or the system stops it.
                if(sdkVersion >= Build.VERSION_CODES.O) context.startForegroundService(intentBackground);
                else context.startService(intentBackground);
                Toast.makeText(context, "SignalCheck background service started.", Toast.LENGTH_SHORT).show();
            }
        } else if("false".equalsIgnoreCase(intent.getStringExtra("BackgroundService"))) {
            // Disabling writes only the preference; the running service is left alone, and
            // appExited picks which message is shown.
            editor.putBoolean("enable_background_service", false).apply();
            if(MyApplication.appExited) {
                Toast.makeText(context, "SignalCheck background service disabled.", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, "SignalCheck background service disabled but will not be stopped until next time SCP exits.", Toast.LENGTH_LONG).show();
        }

        if("true".equalsIgnoreCase(intent.getStringExtra("LocationService"))) {
            editor.putBoolean("enable_location_service", true).apply();
            if(MyApplication.servicesAllowed) {
                context.startService(intentLocation);
                Toast.makeText(context, "SignalCheck Location Service started.", Toast.LENGTH_SHORT).show();
            }
        } else if("false".equalsIgnoreCase(intent.getStringExtra("LocationService"))) {
            editor.putBoolean("enable_location_service", false).apply();
            if(MyApplication.servicesAllowed) {
                context.stopService(intentLocation);
                Toast.makeText(context, "SignalCheck Location Service stopped.", Toast.LENGTH_SHORT).show();
            }
        }

        if("true".equalsIgnoreCase(intent.getStringExtra("SiteLogger"))) {
            editor.putBoolean("log_sites", true).apply();
            if(MyApplication.servicesAllowed) Toast.makeText(context, "SignalCheck Site Logger enabled.", Toast.LENGTH_SHORT).show();
        } else if("false".equalsIgnoreCase(intent.getStringExtra("SiteLogger"))) {
            // The preference changes even when servicesAllowed is false; only the toast depends on
            // it.
            editor.putBoolean("log_sites", false).apply();
            if(MyApplication.servicesAllowed) Toast.makeText(context, "SignalCheck Site Logger disabled.", Toast.LENGTH_SHORT).show();
        }

        // ShutdownNow changes no preference; it stops both services as the app's Exit does.
        if("true".equalsIgnoreCase(intent.getStringExtra("ShutdownNow"))) {
            if(MyApplication.servicesAllowed) {
                context.stopService(intentLocation);
                context.stopService(intentBackground);
                MyApplication.releaseServices();
            }
        }
    }
}
