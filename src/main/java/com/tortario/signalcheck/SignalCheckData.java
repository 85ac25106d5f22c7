/*
 * Answers a broadcast by trying up to four hidden data-settings activities in a fixed order and
 * stopping at the first one that starts; the intentSuccess flag carries that outcome out of the
 * loop. If none starts, it tries a root-shell am start, sends two secret-code broadcasts and shows
 * a short toast.
 */
package com.tortario.signalcheck;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class SignalCheckData extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean intentSuccess = false;
        for (int i = 1; i <= 4; i++) {
            // Checked at the top of each pass, so once try 2 succeeds, for example, tries 3 and 4
            // never run.
            if (intentSuccess) {
                break;
            }
            try {
                Intent dataIntent = new Intent(Intent.ACTION_MAIN);
                if (i == 1) {
                    dataIntent.putExtra("7267864872", "72678647376477466");
                    dataIntent.setClassName("com.android.hiddenmenu", "com.android.hiddenmenu.hdata_options");
                } else if (i == 2) {
                    dataIntent.setClassName("com.lge.SprintHiddenMenu", "com.lge.SprintHiddenMenu.sprintspec.Data");
                } else if (i == 3) {
                    dataIntent.setClassName("com.lge.hiddenmenu", "com.lge.HiddenMenu.data_debug_screen.DataDebugScreen");
                } else {
                    // The fourth candidate discards the ACTION_MAIN intent built above and uses
                    // one with its own action string plus an explicit class name.
                    dataIntent = new Intent("com.google.android.hiddenmenu.DATA_SETTINGS");
                    dataIntent.setClassName("com.google.android.hiddenmenu", "com.google.android.hiddenmenu.data.DataSettingsActivity");
                }
                dataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dataIntent);
                // Set only when startActivity returns normally; any exception leaves it false, so
                // the loop goes on to the next candidate.
                intentSuccess = true;
            } catch (ActivityNotFoundException anfe) {
                Log.w("SignalCheckProData", "Exception launching Data/EPST, try #" + i + ": Activity not found.");
            } catch (SecurityException se) {
                Log.w("SignalCheckProData", "SecurityException launching Data/EPST, try #" + i + ": " + se);
                // A denied permission does not stop the loop, so this toast can appear once for
                // each candidate that is refused.
                Toast.makeText(context.getApplicationContext(), "Data/EPST: Permission denied.", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.w("SignalCheckProData", "Exception launching Data/EPST, try #" + i + ": ", e);
            }
        }

        // Each fallback step has its own try block, so a failed root attempt does not prevent the
        // broadcasts.
        if (!intentSuccess) {
            // Fall back to starting the activity through a root shell, if root access is available
            try {
                if (root.RootAccess.isRootAvailable()) {
                    shell.ShellCommand command = new shell.ShellCommand(0, new String[]{"am start com.google.android.hiddenmenu/.data.DataSettingsActivity"});
                    root.RootShell.getShell(true).runCommand(command);
                    shell.ShellUtils.finish();
                }
            } catch (Exception e) {
                Log.w("SignalCheckProData", "Exception trying root DATA broadcast: ", e);
            }
            try {
                // Broadcasts give no result back here, which is why the messages below only say
                // the screens may be unavailable.
                context.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://cdma3282")));
                context.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://3282")));
            } catch (Exception e) {
                Log.w("SignalCheckProData", "Exception launching HTC EPST or generic DATA broadcasts: " + e);
            }
            Log.w("SignalCheckProData", "Unable to launch any Data/EPST activities, but broadcasts may have been successful.");
            Toast.makeText(context.getApplicationContext(), "Data/EPST screens may not be available on this device.", Toast.LENGTH_SHORT).show();
        }
    }
}
