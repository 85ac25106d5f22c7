/*
 * Broadcast receiver that lets another component switch three settings through string extras:
 * BackgroundService, LocationService and SiteLogger. Each extra is matched against "true" or
 * "false" ignoring case; any other value or a missing extra leaves that setting untouched. A match
 * always writes the boolean preference, but services are started or stopped and toasts shown only
 * when MyApplication.servicesAllowed is true, except the background-service disable toast, which
 * is shown either way.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

public class SetServices extends BroadcastReceiver {
    public final int sdkVersion = Build.VERSION.SDK_INT;

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.toString();
        Intent svc = new Intent(context, SignalCheckService.class);
        Intent LocationSvc = new Intent(context, SignalCheckLocService.class);
        // One editor serves all writes; each apply saves whatever is pending on it.
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE).edit();
        if ("true".equalsIgnoreCase(intent.getStringExtra("BackgroundService"))) {
            editor.putBoolean("enable_background_service", true).apply();
            if (MyApplication.servicesAllowed) {
                // From API 26 a service started from the background must be started with
                // startForegroundService, which also requires that service to call startForeground
                // soon after it starts.
                if (this.sdkVersion >= 26) {
                    context.startForegroundService(svc);
                } else {
                    context.startService(svc);
                }
                Toast.makeText(context, "SignalCheck background service started.", Toast.LENGTH_SHORT).show();
            }
        } else if ("false".equalsIgnoreCase(intent.getStringExtra("BackgroundService"))) {
            // Disabling only saves the preference; nothing here stops SignalCheckService. When
            // MyApplication.appExited is false, the longer message is shown with LENGTH_LONG.
            editor.putBoolean("enable_background_service", false).apply();
            String str = "SignalCheck background service disabled.";
            int duration = Toast.LENGTH_SHORT;
            if (!MyApplication.appExited) {
                str = "SignalCheck background service disabled but will not be stopped until next time SCP exits.";
                duration = Toast.LENGTH_LONG;
            }
            Toast.makeText(context, str, duration).show();
        }
        if ("true".equalsIgnoreCase(intent.getStringExtra("LocationService"))) {
            editor.putBoolean("enable_location_service", true).apply();
            if (MyApplication.servicesAllowed) {
                context.startService(LocationSvc);
                Toast.makeText(context, "SignalCheck Location Service started.", Toast.LENGTH_SHORT).show();
            }
        } else if ("false".equalsIgnoreCase(intent.getStringExtra("LocationService"))) {
            editor.putBoolean("enable_location_service", false).apply();
            if (MyApplication.servicesAllowed) {
                context.stopService(LocationSvc);
                Toast.makeText(context, "SignalCheck Location Service stopped.", Toast.LENGTH_SHORT).show();
            }
        }
        if ("true".equalsIgnoreCase(intent.getStringExtra("SiteLogger"))) {
            editor.putBoolean("log_sites", true).apply();
            if (MyApplication.servicesAllowed) {
                Toast.makeText(context, "SignalCheck Site Logger enabled.", Toast.LENGTH_SHORT).show();
            }
        } else if ("false".equalsIgnoreCase(intent.getStringExtra("SiteLogger"))) {
            editor.putBoolean("log_sites", false).apply();
            if (MyApplication.servicesAllowed) {
                Toast.makeText(context, "SignalCheck Site Logger disabled.", Toast.LENGTH_SHORT).show();
            }
        }
        if ("true".equalsIgnoreCase(intent.getStringExtra("ShutdownNow"))) {
            String tag = MyApplication.tag;
        }
    }
}
