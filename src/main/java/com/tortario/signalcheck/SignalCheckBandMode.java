/*
 * Handles a broadcast by opening the system settings Band Mode screen in a new task. A denied
 * permission or any other launch failure is logged and shown as a long toast rather than thrown
 * out of the receiver.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class SignalCheckBandMode extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent bandModeIntent = new Intent(Intent.ACTION_MAIN);
            bandModeIntent.setClassName("com.android.settings", "com.android.settings.BandMode");
            // A receiver's context is not an activity, and starting an activity from such a
            // context requires FLAG_ACTIVITY_NEW_TASK.
            bandModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(bandModeIntent);
        } catch (SecurityException se) {
            Log.e("SignalCheckProBandMode", "SecurityException launching Band Mode: " + se);
            Toast.makeText(context.getApplicationContext(), "Band Mode: Permission denied.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("SignalCheckProBandMode", "Exception launching Band Mode: " + e);
            Toast.makeText(context.getApplicationContext(), "Band Mode not available on this device.", Toast.LENGTH_LONG).show();
        }
    }
}
