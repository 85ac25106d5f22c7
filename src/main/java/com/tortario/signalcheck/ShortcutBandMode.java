/*
 * Launches the system Settings band-mode screen from a broadcast and reports any failure with a
 * toast instead of letting the receiver throw.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class ShortcutBandMode extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			Intent bandModeIntent = new Intent(Intent.ACTION_MAIN);
			bandModeIntent.setClassName("com.android.settings", "com.android.settings.BandMode");
			// A receiver's context has no activity task, so this flag is needed to start an
			// activity from here.
			bandModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(bandModeIntent);
			
		} catch (SecurityException e) {
			Log.e("SignalCheckProBandMode", "SecurityException launching Band Mode: " + e);
			// SecurityException is caught first so that a permission refusal gets its own message;
			// any other failure, such as a missing activity, falls to the generic handler.
			Toast.makeText(context.getApplicationContext(), "Band Mode: Permission denied.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e("SignalCheckProBandMode", "Exception launching Band Mode: " + e);
			Toast.makeText(context.getApplicationContext(), "Band Mode not available on this device.", Toast.LENGTH_LONG).show();
		}
	}
}
