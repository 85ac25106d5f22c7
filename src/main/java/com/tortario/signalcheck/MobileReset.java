/*
 * Resets the mobile connection by switching airplane mode on and then, after a configurable delay,
 * off again, each time this receiver gets a broadcast. onReceive reads the delay and two
 * audio-alert flags from shared preferences and silences the alerts. It then calls
 * setAirplaneMode, which writes system settings directly below SDK 17 and otherwise sends a plain
 * broadcast (alternate option) or runs settings commands in a root shell. Both newer paths first
 * call ensureCellRadio to set the airplane-mode radios setting to the cell radio. A second timer
 * restores the saved alert flags through the editor field that onReceive set, then finishes the
 * held broadcast.
 */
package com.tortario.signalcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import root.RootAccess;
import root.RootShell;
import shell.ShellCommand;
import shell.ShellUtils;

public class MobileReset extends BroadcastReceiver {

    /**
     * Both preference fields are assigned only in onReceive; setAirplaneMode reads preferences on
     * SDK 17 and newer, so it must run after onReceive has set them.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    private final int sdkVersion = Build.VERSION.SDK_INT;

    //Turns airplane mode on or off; returns 1 on success, 2 if the alternate method failed, 0 if the root method failed
    private int setAirplaneMode(Context context, Boolean state) {
        if (sdkVersion < 17) {
            // Rewrites the radios setting whenever it is not exactly the cell radio, so airplane
            // mode toggles cellular.
            if (!Settings.Global.RADIO_CELL.equals(Settings.System.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS))) {
                Settings.System.putString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS, Settings.Global.RADIO_CELL);
            }
            // The setting is written before the broadcast so that receivers reading it see the new
            // value.
            Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, state ? 1 : 0);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", state);
            context.sendBroadcast(intent);
            return 1;
        }
        else {
            // The alternate option defaults to false, so the root shell path is used unless it is
            // enabled.
            if (preferences.getBoolean("enable_alt_airplane", false)) {
                return sendAirplaneBroadcast(context, state);
            }
            else return setAirplaneModeRoot(context, state);
        }
    }

    //Send ACTION_AIRPLANE_MODE_CHANGED broadcast
    private int sendAirplaneBroadcast(Context context, Boolean state) {
        // If the radios setting cannot be checked or rewritten, no broadcast is sent and 2 is
        // returned.
        if (ensureCellRadio(context)) {
            try {
                final Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", state);
                context.sendBroadcast(intent);
            }
            catch (Exception x) {
                x.toString();
                return 2;
            }
            return 1;
        }
        return 2;
    }

    //Set airplane mode on or off from root shell
    private int setAirplaneModeRoot(Context context, Boolean state) {
        //Check for root permissions
        if (RootAccess.isRootAvailable()) {
            // A missing root, a failed radio check or any shell exception all give 0, which
            // onReceive reports as the root-permission failure.
            if (ensureCellRadio(context)) {
                try {
                    ShellCommand cmd;

                    if (state) {
                        // The settings write comes before the broadcast, as in the SDK 16 path.
                        cmd = new ShellCommand(new String[]{
                                "settings put global airplane_mode_on 1",
                                "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"
                        }, 0);
                    } else {
                        cmd = new ShellCommand(new String[]{
                                "settings put global airplane_mode_on 0",
                                "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false"
                        }, 0);
                    }

                    //Open a shell and run the command
                    RootShell.getShell(true, 1).runCommand(cmd);
                    ShellUtils.finish();

                }
                catch (Exception x) {
                    x.toString();
                    return 0;
                }
            }
            else return 0;
        }
        else return 0;
        // Reached only when the root shell command ran without throwing.
        return 1;
    }

    //Make sure that cellular is included in the airplane mode radios list when controlled via root
    private boolean ensureCellRadio(Context context) {
        try {
            String radio = Settings.Global.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS);
            // The comparison is exact, so a list such as "cell,bluetooth,wifi" is also rewritten
            // to the cell radio alone.
            if(!(Settings.Global.RADIO_CELL).equals(radio)) {
                //Ensure that cellular is a listed radio through the root shell
                ShellCommand cmd = new ShellCommand(new String[]{"settings put global " + Settings.Global.AIRPLANE_MODE_RADIOS + " " + Settings.Global.RADIO_CELL}, 0);
                // This runs through a root shell even when called from the alternate broadcast
                // path, so that path needs root unless the setting already matches.
                RootShell.getShell(true, 1).runCommand(cmd);
            }
        }
        catch (Exception x) {
            x.toString();
            return false;
        }

        return true;
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Toast toast = Toast.makeText(context, "Resetting connection...", Toast.LENGTH_LONG);
        toast.show();

        int delaytime;
        final boolean alertLteAudio;
        final boolean alert800Audio;

        preferences = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        // The delay is stored as a string in milliseconds; a non-numeric value makes parseInt
        // throw before any reset starts.
        delaytime = Integer.parseInt(preferences.getString("reset_delay", "4000"));

        alertLteAudio = preferences.getBoolean("alert_lte_audio", true);
        alert800Audio = preferences.getBoolean("alert_800_audio", true);

        //Temporarily disable audio alerts
        prefsEditor.putBoolean("alert_lte_audio", false).apply();
        prefsEditor.putBoolean("alert_800_audio", false).apply();

        // Only a result of 1 schedules switching airplane mode back off; 0 and 2 leave it as it is
        // and show a toast.
        int resetState = setAirplaneMode(context, true);
        if (resetState == 1) {
            Timer timer = new Timer();
            // With the default 4000, airplane mode is turned off about 4 seconds later on the
            // timer thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    setAirplaneMode(context, false);
                }
            }, delaytime);
        }
        else {
            if (resetState == 2) Toast.makeText(context, "Alternate reset failed: Check external module or disable alternate option.", Toast.LENGTH_LONG).show();
            else Toast.makeText(context, "Reset failed: Root permission required on Android 4.2 and newer", Toast.LENGTH_LONG).show();
        }

        //Restore audio settings; the broadcast is held until then, so the process is kept for the timers
        final PendingResult pendingResult = goAsync();
        // Restores five seconds after airplane mode is turned off, e.g. at 9000 ms with the
        // default delay, so alerts stay silent while the connection returns.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Goes through getEditor, which returns the editor onReceive stored in the field.
                getEditor(MobileReset.this).putBoolean("alert_lte_audio", alertLteAudio).apply();
                getEditor(MobileReset.this).putBoolean("alert_800_audio", alert800Audio).apply();
                // Releases the broadcast held by goAsync once the flags are written back.
                pendingResult.finish();
            }
        }, delaytime + 5000);
    }

    //Provides access to SharedPreferences Editor prefsEditor
    public static SharedPreferences.Editor getEditor(MobileReset resetter) {
        // Returns null if onReceive has not yet run on this instance.
        return resetter.prefsEditor;
    }
}
