/*
 * Opens a debug or engineering screen using the same retry pattern as the data shortcut, trying
 * five candidate activities in order until one starts. If none starts, it runs a root "am start"
 * for the last candidate when root is available and sends one secret-code broadcast. It then shows
 * a toast, because these fallbacks give no confirmation.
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

public class ShortcutDebug extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean success = false;
		int retries = 1;
		// Five attempts are made: four vendor-specific components, then a generic one, with the
		// branch for each chosen by the current retries value.
		int maxretries = 5;
		
		while (retries <= maxretries && success == false) {
			
			try {
				Intent debugIntent = new Intent(Intent.ACTION_MAIN);
				if (retries == 1) {
					debugIntent.putExtra("7267864872","72678647376477466");
					debugIntent.setClassName("com.android.hiddenmenu", "com.android.hiddenmenu.DEBUGMENU");					
				} else if (retries == 2) { // HTC
					debugIntent.setClassName("com.htc.android.fieldtrial", "com.htc.android.fieldtrial.FieldTrial");					
				} else if (retries == 3) {
					debugIntent.setClassName("com.lge.SprintHiddenMenu", "com.lge.SprintHiddenMenu.sprintspec.Debug");
				} else if (retries == 4) {
					debugIntent.setClassName("com.lge.hiddenmenu", "com.lge.hiddenmenu.HiddenMenu");
				} else { // generic/fall-through method		
					debugIntent = new Intent("com.google.android.hiddenmenu.DEBUG");
					debugIntent.setClassName("com.google.android.hiddenmenu", "com.google.android.hiddenmenu.debug.DebugActivity");
				}
				debugIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Any exception from startActivity, such as ActivityNotFoundException for a
				// component absent on the device, skips the success assignment, and the loop moves
				// on to the next candidate.
				context.startActivity(debugIntent);	
				success = true;				
			} catch (android.content.ActivityNotFoundException e) {
				Log.w("SignalCheckProDebug", "Exception launching Debug/Engineering, try #" + retries
						+ ": Activity not found."  );
			} catch (SecurityException e) {
				Log.w("SignalCheckProDebug", "SecurityException launching Debug/Engineering, try #" + retries
						+ ": " + e );
			} catch (Exception e) {
				Log.w("SignalCheckProDebug", "Exception launching Debug/Engineering, try #" + retries
						+ ": " + e );
			}
			retries++;
		}

		if (success == false) {
			// Try again with root broadcast!
			try {
				// Only runs the shell "am start" command when root is available; any exception
				// is logged and ignored.
				if (RootAccess.isRootAvailable()) {
					// The shell command names the same component as attempt 5, but starts it
					// through a root shell instead of this app's context.
					ShellCommand broadcasts = new ShellCommand(0, new String[]{"am start com.google.android.hiddenmenu/.debug.DebugActivity"});
					RootShell.getShell(true).runCommand(broadcasts);
					ShellUtils.finish();
				}
			} catch (Exception e) {
				Log.w("SignalCheckProDebug", "Exception trying root DEBUG broadcast: ",e);
			}
			
			// Try again with another type of broadcast!
			try {
				Intent genericIntent;								
				// Generic code
				genericIntent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://33284"));
				context.sendBroadcast(genericIntent);
			} catch (Exception e) {
				Log.w("SignalCheckProDebug", "Exception launching generic DEBUG broadcast: " + e);
			}
			
			// Reached whether or not either fallback worked, since neither one reports a result
			// here.
			Log.w("SignalCheckProDebug", "Unable to launch any Debug/Engineering activities, but broadcasts may have been successful.");
			Toast.makeText(context.getApplicationContext(), "Debug/Engineering screens may not be available on this device.", Toast.LENGTH_SHORT).show();
		}
	}
}
