/*
 * Reacts to a power-connected broadcast by reading two opt-in flags from the app's private shared
 * preferences and, for each one that is set, turning on the matching stored setting. The location
 * service is started, with a toast, just when the app reports itself active and the service is not
 * already running. The site logger toast likewise needs the app to be active.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class PowerConnected extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Auto-start can be enabled within app settings.
		Log.d("SignalCheckPowerConn", "Power source connected..");
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

   		final Intent service = new Intent(context, SignalCheckLocService.class);
       	// Both opt-in keys default to false, so nothing changes until the user enables them in
       	// settings.
       	if (prefs.getBoolean("enable_location_service_powerconnected", false)) {
       		editor.putBoolean("enable_location_service", true).apply();
       		if (MyApplication.isAppActive() && !MyApplication.isServiceRunning(context, SignalCheckLocService.class)) {
       			context.startService(service);
       			Toast.makeText(context, "SignalCheck Location Service started.", Toast.LENGTH_SHORT).show();
       		}
       	}
       	if (prefs.getBoolean("enable_log_sites_powerconnected", false)) {
       		editor.putBoolean("log_sites", true).apply();    		
       		if (MyApplication.isAppActive()) Toast.makeText(context, "SignalCheck Site Logger enabled.", Toast.LENGTH_SHORT).show();
       	}		
	}
}
