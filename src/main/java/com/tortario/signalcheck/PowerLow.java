/*
 * Handles a low-battery broadcast with the same pattern as the power-disconnected receiver, but it
 * is keyed on its own two opt-in flags. This lets users choose separately whether low battery
 * turns off the location service and the site logger.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class PowerLow extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Auto-stop can be enabled within app settings
		Log.d("SignalCheckPowerLow", "Battery power low..");
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

   		final Intent service = new Intent(context, SignalCheckLocService.class);
       	if (prefs.getBoolean("disable_location_service_powerlow", false)) {
       		// The preference is written before the activity check, so it changes even when the app
       		// is inactive; only the stop call and the toast depend on that check.
       		editor.putBoolean("enable_location_service", false).apply();    		
       		if (MyApplication.isAppActive()) {
       			context.stopService(service);
       			Toast.makeText(context, "SignalCheck Location Service stopped.", Toast.LENGTH_SHORT).show();
       		}
       	}
       	if (prefs.getBoolean("disable_log_sites_powerlow",false)) {
       		editor.putBoolean("log_sites", false).apply();    		
       		if (MyApplication.isAppActive()) Toast.makeText(context, "SignalCheck Site Logger disabled.", Toast.LENGTH_SHORT).show(); 
       	}		
	}
}
