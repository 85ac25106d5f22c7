/*
 * Starts SignalCheckService once the device finishes booting, unless the launch_on_boot flag in
 * the app's private shared preferences is false. The way it starts depends on the recorded SDK
 * level. From Q onward the start is handed to a PermissionCallback after a background-location
 * check. From O it uses startForegroundService, and below O it uses plain startService.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.NotificationSettings;

import java.util.Collections;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent arg) {
        // Only the boot-completed action leads to anything; every other action falls through
        // without effect.
        if (arg.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);

            // A missing key counts as enabled, so the service launches on boot until the flag is
            // explicitly set to false.
            if (prefs.getBoolean("launch_on_boot", true)) {
                Intent intent = new Intent(context, SignalCheckService.class);

                if (MyApplication.sdkVersion >= android.os.Build.VERSION_CODES.Q) {
                    // Background location must be granted before the service may start
                    PermissionManager myPermissions = PermissionManager.getInstance(context);
                    // Configures how the permission request is presented before the check runs.
                    NotificationSettings settings = new NotificationSettings.Builder().build();
                    settings.title = R.string.perm_notification_title;
                    settings.message = R.string.perm_notification_message;
                    settings.color = android.R.color.holo_red_light;
                    settings.smallIcon = android.R.drawable.stat_sys_warning;
                    myPermissions.notificationSettings = settings;
                    // The service is not started here: PermissionCallback starts it if the
                    // permission is granted, or shows a message if it is denied.
                    myPermissions.checkPermissions(
                            Collections.singleton("android.permission.ACCESS_BACKGROUND_LOCATION"),
                            new PermissionCallback(this, context, intent));
                } else if (MyApplication.sdkVersion >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }
    }
}
