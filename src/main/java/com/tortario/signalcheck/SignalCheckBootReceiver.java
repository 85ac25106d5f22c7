package com.tortario.signalcheck;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Starts SignalCheckService on boot unless "launch_on_boot" is turned off.
 */
public class SignalCheckBootReceiver extends BroadcastReceiver {
	private final int sdkVersion = Build.VERSION.SDK_INT;  

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
		
		// Defaults to true, so the service launches on boot even if the pref was never saved.
		if (prefs.getBoolean("launch_on_boot", true)) {
			// Check if we should start the service when the phone boots...
			Log.d("SignalCheckProBootRcvr", "Boot completed, SignalCheck services automatically launching...");
			Intent serviceIntent = new Intent(context, SignalCheckService.class);
			// API 26 and up needs startForegroundService here; the SuppressLint covers this
			// guarded call.
			if (sdkVersion >= 26) {
				context.startForegroundService(serviceIntent); // in case running Android Oreo+, start as a 'foreground' service
			} else {
				context.startService(serviceIntent);
			}
		}
	}
}
