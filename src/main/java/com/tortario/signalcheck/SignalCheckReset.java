/*
 * Resets the mobile connection by turning airplane mode on, then off after a configurable delay,
 * while two alert-audio preferences are held off and restored later. Below API 17 the receiver
 * writes system settings itself; from 17 on it uses either a plain broadcast or a root shell,
 * chosen by a preference. Helpers report 1 on success, 2 when the alternate method fails and 0
 * when the root method fails, and onReceive picks its toast from that code. A static counter
 * shared by all instances lets overlapping resets restore the alert values only once.
 */
package com.tortario.signalcheck;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import root.RootAccess;
import root.RootShell;
import shell.ShellCommand;
import shell.ShellUtils;

public class SignalCheckReset extends BroadcastReceiver {
    private final int sdkVersion = Build.VERSION.SDK_INT;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Replaced in onReceive by the "reset_delay" preference before any timer uses it.
     */
    private int resetDelayMs = 4000;
    private int lastResult;
    // The alert values saved by the first of overlapping resets; the last restore puts them back
    private static int pendingResets;
    private static boolean savedLteAudio, saved800Audio;

    /**
     * Returns 1 once the broadcast is sent and 2 when the radio list cannot be set or sending
     * throws; it still depends on ensureRadioList's shell command.
     */
    @TargetApi(17)
    private int setAirplaneModeBroadcast(Context context, Boolean setAirplaneOn) {
        if (ensureRadioList(context)) {
            try {
                Intent msg = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                msg.putExtra("state", setAirplaneOn);
                context.sendBroadcast(msg);
                return 1;
            } catch (Exception e) {
                Log.e("SignalCheckReset", "Unable to reset mobile connection, alternate method failed: " + e);
                return 2;
            }
        } else
            return 2;
    }

    /**
     * isRootAvailable is tested first, so ensureRadioList's root command is not tried without
     * root. Each ShellCommand writes the setting and then broadcasts the change; the result is 1
     * on success and 0 on any failure.
     */
    @TargetApi(17)
    private int setAirplaneModeRoot(Context context, Boolean setAirplaneOn) {
        if (RootAccess.isRootAvailable() && ensureRadioList(context)) {
            try {
                ShellCommand airplaneOn = new ShellCommand(0, new String[]{"settings put global airplane_mode_on 1",
                        "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"});
                ShellCommand airplaneOff = new ShellCommand(0, new String[]{"settings put global airplane_mode_on 0",
                        "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false"});

                if (setAirplaneOn) {
                    RootShell.getShell(true).runCommand(airplaneOn);
                } else {
                    RootShell.getShell(true).runCommand(airplaneOff);
                }
                ShellUtils.finish();
                return 1;
            } catch (Exception e) {
                Log.e("SignalCheckReset", "SignalCheck Reset: Exception running root commands: " + e);
                return 0;
            }
        } else {
            Log.w("SignalCheckReset", "Unable to reset mobile connection! 4.2+ device, root access required but not granted.");
            return 0;
        }
    }

    /**
     * Limits airplane mode to the cellular radio, so the toggle leaves other radios alone. The
     * command runs only when the current list is not exactly "cell"; true is returned whether or
     * not it was written.
     */
    @TargetApi(17)
    private boolean ensureRadioList(Context context) {
        try {
            if (!"cell".equals(Settings.Global.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS))) {
                ShellCommand enableMobileRadio = new ShellCommand(0, new String[]{"settings put global airplane_mode_radios cell"});
                RootShell.getShell(true).runCommand(enableMobileRadio);
            }
            return true;
        } catch (Exception e) {
            Log.e("SignalCheckReset", "SignalCheck Reset: Exception setting radio list with root command: " + e);
            return false;
        }
    }

    /**
     * Reads the prefs field, which onReceive assigns, so this must not run before onReceive has
     * set it.
     */
    private int setAirplaneMode(Context context, Boolean setAirplaneOn) {
        if (sdkVersion < 17) {
            if (!"cell".equals(Settings.System.getString(context.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS))) {
                Settings.System.putString(context.getContentResolver(), Settings.System.AIRPLANE_MODE_RADIOS, "cell");
            }
            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, setAirplaneOn ? 1 : 0);
            Intent msg = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            msg.putExtra("state", setAirplaneOn);
            context.sendBroadcast(msg);
            return 1;
        } else if (prefs.getBoolean("enable_alt_airplane", false)) {
            return setAirplaneModeBroadcast(context, setAirplaneOn);
        } else {
            return setAirplaneModeRoot(context, setAirplaneOn);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Toast.makeText(context, "Resetting connection...", Toast.LENGTH_LONG).show();
        prefs = context.getSharedPreferences(context.getString(R.string.sharedprefsname), Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Integer.valueOf throws NumberFormatException on a non-numeric stored value, ending
        // onReceive before the radio is touched.
        resetDelayMs = Integer.valueOf(prefs.getString("reset_delay", "4000"));

        // Use the toggle method on 4.1 and older, attempt with root on 4.2+
        synchronized (SignalCheckReset.class) {
            // Post-increment compares the old count, so only a reset that starts with none pending
            // saves the alert values.
            if (pendingResets++ == 0) {
                savedLteAudio = prefs.getBoolean("alert_lte_audio", true);
                saved800Audio = prefs.getBoolean("alert_800_audio", true);
            }
        }
        // The values saved above are written back by the second timer, so alerts stay off while the
        // radio drops and returns.
        editor.putBoolean("alert_lte_audio", false).apply();
        editor.putBoolean("alert_800_audio", false).apply();
        int result = setAirplaneMode(context, true);
        lastResult = result;

        // Only a successful switch schedules the return from airplane mode; on 0 or 2 nothing
        // turns it back off, since nothing was turned on.
        if(result == 1) {
            Timer wait = new Timer();
            wait.schedule(new TimerTask() {
                @Override
                public void run() {
                    setAirplaneMode(context, false);
                    // Cancelling ends the Timer's own thread once its single task has run.
                    wait.cancel();
                }
            }, resetDelayMs);
        }
        else if(result == 2)
            Toast.makeText(context, "Alternate reset failed: Check external module or disable alternate option.", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, "Reset failed: Root permission required on Android 4.2 and newer", Toast.LENGTH_LONG).show();

        // Runs on every path, even after a failed reset. It fires 5000 ms after the reset delay:
        // with the default 4000 that is 9000 ms after receipt. A system broadcast is held until then,
        // so the process is kept for the timers; a local broadcast has no result to hold.
        final PendingResult pendingResult = goAsync();
        Timer wait = new Timer();
        wait.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SignalCheckReset.class) {
                    // Example with a 4000 ms delay: resets at 0 and 1000 ms raise the count to 2;
                    // the timer at 9000 ms drops it to 1 and restores nothing, and the one at
                    // 10000 ms reaches 0 and writes the saved values back.
                    if (--pendingResets == 0) {
                        editor.putBoolean("alert_lte_audio", savedLteAudio).apply();
                        editor.putBoolean("alert_800_audio", saved800Audio).apply();
                    }
                }
                wait.cancel();
                if (pendingResult != null) pendingResult.finish();
            }
        }, resetDelayMs + 5000);
    }
}
