/*
 * Launches the system Settings radio-info screen from a broadcast, mirroring the band-mode
 * shortcut: permission errors and all other failures each get a distinct log entry and a long
 * toast.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class ShortcutRadioInfo extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			Intent radioInfoIntent = new Intent(Intent.ACTION_MAIN);
			radioInfoIntent.setClassName("com.android.settings", "com.android.settings.RadioInfo");
			// Needed because a broadcast receiver's context cannot start an activity without a new
			// task.
			radioInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(radioInfoIntent);
			
		} catch (SecurityException e) {
			Log.e("SignalCheckProRadioInfo", "SecurityException launching Radio Info: " + e);
			Toast.makeText(context.getApplicationContext(), "Radio Info: Permission denied.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e("SignalCheckProRadioInfo", "Exception launching Radio Info: " + e);
			Toast.makeText(context.getApplicationContext(), "Radio Info not available on this device.", Toast.LENGTH_LONG).show();
		}
	}
}
