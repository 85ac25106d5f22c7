/*
 * Handles a broadcast by starting the system settings Radio Info activity as a new task, turning a
 * permission refusal or any other failure into an error log and a long toast.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class SignalCheckRadioInfo extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent radioIntent = new Intent(Intent.ACTION_MAIN);
            radioIntent.setClassName("com.android.settings", "com.android.settings.RadioInfo");
            radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(radioIntent);
        } catch (SecurityException se) {
            Log.e("SignalCheckProRadioInfo", "SecurityException launching Radio Info: " + se);
            Toast.makeText(context.getApplicationContext(), "Radio Info: Permission denied.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("SignalCheckProRadioInfo", "Exception launching Radio Info: " + e);
            Toast.makeText(context.getApplicationContext(), "Radio Info not available on this device.", Toast.LENGTH_LONG).show();
        }
    }
}
