/*
 * Tries to open a data settings screen by starting a series of explicit activity intents, one
 * candidate per attempt, and stops at the first that starts without an exception. When every
 * candidate fails, it runs a root shell "am start" command if root is available and then sends two
 * secret-code broadcasts. It finally shows a toast, since none of these fallbacks reports success
 * back.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import root.RootAccess;
import root.RootShell;
import shell.ShellCommand;
import shell.ShellUtils;

public class ShortcutData extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean success = false;
		int retries = 1;
		// Attempts 1 through 4 each map to one candidate below. For example, if attempts 1 and 2
		// throw and attempt 3 starts, success becomes true and the loop exits with retries at 4.
		int maxretries = 4;

		while (retries <= maxretries && success == false) {

			try {
				Intent dataIntent = new Intent(Intent.ACTION_MAIN);
				if (retries == 1) {
					dataIntent.putExtra("7267864872","72678647376477466");
					dataIntent.setClassName("com.android.hiddenmenu", "com.android.hiddenmenu.hdata_options");
				} else if (retries == 2) {
					dataIntent.setClassName("com.lge.SprintHiddenMenu", "com.lge.SprintHiddenMenu.sprintspec.Data");
				} else if (retries == 3) {
					dataIntent.setClassName("com.lge.hiddenmenu", "com.lge.HiddenMenu.data_debug_screen.DataDebugScreen");
				} else { // generic/fall-through method
					dataIntent = new Intent("com.google.android.hiddenmenu.DATA_SETTINGS");		
					dataIntent.setClassName("com.google.android.hiddenmenu", "com.google.android.hiddenmenu.data.DataSettingsActivity");
				}
				dataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(dataIntent);	
				// Reached only when startActivity returned normally; every caught exception leaves
				// success false, so the next candidate is tried.
				success = true;				
			} catch (android.content.ActivityNotFoundException e) {
				Log.w("SignalCheckProData", "Exception launching Data/EPST, try #" + retries
						+ ": Activity not found." );
			} catch (SecurityException e) {
				Log.w("SignalCheckProData", "SecurityException launching Data/EPST, try #" + retries
						+ ": " + e);
			} catch (Exception e) {
				Log.w("SignalCheckProData", "Exception launching Data/EPST, try #" + retries
						+ ": " ,e);
			}
			// Incremented after both success and failure, so the loop ends either on success or
			// after maxretries attempts.
			retries++;
		}

		if (success == false) {
			// Try again with root broadcast!
			try {
				// Only runs the shell "am start" command when root is available; any exception
				// is logged and ignored.
				if (RootAccess.isRootAvailable()) {
					ShellCommand broadcasts = new ShellCommand(0, new String[]{"am start com.google.android.hiddenmenu/.data.DataSettingsActivity"});
					RootShell.getShell(true).runCommand(broadcasts);
					ShellUtils.finish();
				}
			} catch (Exception e) {
				Log.w("SignalCheckProData", "Exception trying root DATA broadcast: ",e);
			}
			
			// Try again with another type of broadcast!
			try {
				Intent genericIntent;
				// HTC EPST
				genericIntent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://cdma3282")); 
				context.sendBroadcast(genericIntent);					

				genericIntent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://3282")); 
				context.sendBroadcast(genericIntent);				
			} catch (Exception e) {
				Log.w("SignalCheckProData", "Exception launching HTC EPST or generic DATA broadcasts: " + e);
			}
			
			Log.w("SignalCheckProData", "Unable to launch any Data/EPST activities, but broadcasts may have been successful.");
			Toast.makeText(context.getApplicationContext(), "Data/EPST screens may not be available on this device.", Toast.LENGTH_SHORT).show();
		}
	}
}
