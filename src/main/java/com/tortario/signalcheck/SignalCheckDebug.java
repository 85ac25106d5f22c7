/*
 * Answers a broadcast by trying up to five hidden debug or engineering activities in a fixed order
 * and stopping at the first one that starts; the intentSuccess flag carries that outcome out of
 * the loop. If none starts, it tries a root-shell am start of the last candidate, sends one
 * secret-code broadcast and shows a short toast.
 */
package com.tortario.signalcheck;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class SignalCheckDebug extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean intentSuccess = false;
        // Attempt numbers 1 to 5 pick the candidate below and appear in every log line, so each
        // failure can be traced to its target.
        for (int i = 1; i <= 5; i++) {
            if (intentSuccess) {
                break;
            }
            try {
                Intent debugIntent = new Intent(Intent.ACTION_MAIN);
                if (i == 1) {
                    debugIntent.putExtra("7267864872", "72678647376477466");
                    debugIntent.setClassName("com.android.hiddenmenu", "com.android.hiddenmenu.DEBUGMENU");
                } else if (i == 2) {
                    debugIntent.setClassName("com.htc.android.fieldtrial", "com.htc.android.fieldtrial.FieldTrial");
                } else if (i == 3) {
                    debugIntent.setClassName("com.lge.SprintHiddenMenu", "com.lge.SprintHiddenMenu.sprintspec.Debug");
                } else if (i == 4) {
                    debugIntent.setClassName("com.lge.hiddenmenu", "com.lge.hiddenmenu.HiddenMenu");
                } else {
                    // The last candidate replaces the ACTION_MAIN intent with one carrying its own
                    // action, still pinned to an explicit class.
                    debugIntent = new Intent("com.google.android.hiddenmenu.DEBUG");
                    debugIntent.setClassName("com.google.android.hiddenmenu", "com.google.android.hiddenmenu.debug.DebugActivity");
                }
                debugIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(debugIntent);
                // Only reached when startActivity does not throw; the next pass then sees the flag
                // and breaks.
                intentSuccess = true;
            } catch (ActivityNotFoundException anfe) {
                Log.w("SignalCheckProDebug", "Exception launching Debug/Engineering, try #" + i + ": Activity not found.");
            } catch (SecurityException se) {
                Log.w("SignalCheckProDebug", "SecurityException launching Debug/Engineering, try #" + i + ": " + se);
                // The loop continues after a refusal, so several refused candidates each produce
                // this toast.
                Toast.makeText(context.getApplicationContext(), "Debug/Engineering: Permission denied.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.w("SignalCheckProDebug", "Exception launching Debug/Engineering, try #" + i + ": " + e);
            }
        }

        if (!intentSuccess) {
            // Fall back to starting the activity through a root shell, if root access is available
            try {
                if (root.RootAccess.isRootAvailable()) {
                    // The shell command names the same activity as candidate 5, for when the
                    // normal launch has failed; any error from the root helpers is only logged.
                    shell.ShellCommand command = new shell.ShellCommand(0, new String[]{"am start com.google.android.hiddenmenu/.debug.DebugActivity"});
                    root.RootShell.getShell(true).runCommand(command);
                    shell.ShellUtils.finish();
                }
            } catch (Exception e) {
                Log.w("SignalCheckProDebug", "Exception trying root DEBUG broadcast: ", e);
            }
            try {
                // No result comes back from a broadcast, so the closing log and toast state the
                // outcome as uncertain.
                context.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://33284")));
            } catch (Exception e) {
                Log.w("SignalCheckProDebug", "Exception launching generic DEBUG broadcast: " + e);
            }
            Log.w("SignalCheckProDebug", "Unable to launch any Debug/Engineering activities, but broadcasts may have been successful.");
            Toast.makeText(context.getApplicationContext(), "Debug/Engineering screens may not be available on this device.", Toast.LENGTH_SHORT).show();
        }
    }
}
