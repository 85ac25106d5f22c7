/*
 * Settings screen that loads the alert and general preference XML into one named SharedPreferences
 * file, then reacts to edits. While the activity is resumed, sharedPrefsListener sees each change.
 * It clamps numeric strings back into range and refreshes list summaries. It also toggles the boot
 * receiver, screen orientation and notification icons at once. Changes to the location and
 * background services are only recorded in four flags. onPause acts on those flags by starting,
 * stopping or restarting the two services, then clears them and detaches the listener; onResume
 * reattaches it and disables or locks preferences that depend on the Android version or device
 * maker.
 */
package com.tortario.signalcheck;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.util.Log;

public class SignalCheckEditPrefsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Read once per instance; all API-level branches in onCreate, onPause and onResume compare
     * against this value.
     */
    private final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Set by the listener when the location service is switched off; in onPause this stop takes
     * precedence over a restart or a start.
     */
    private boolean stopLocService = false;
    private boolean startLocService = false;
    /**
     * Set by interval, priority or neighbor-range edits; onPause turns it into a stop followed by
     * a start so the service rereads its settings.
     */
    private boolean locSettingsChanged = false;
    /**
     * Set whenever the background service checkbox changes, in either direction; onPause then
     * starts that service.
     */
    private boolean backgroundServiceChanged = false;
    private PackageManager packageManager;
    private ComponentName bootReceiverComponent;
    private Intent serviceIntent;
    private Intent locServiceIntent;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize prefs
        getPreferenceManager().setSharedPreferencesName(getString(R.string.sharedprefsname));

        // Naming the file first makes every preference added below read and write the same file
        // that onResume opens by name. Before API 26 the older alert layout is loaded, and
        // onResume wires ringtone summaries only in that case, looking the ringtone preferences up
        // by key.
        if (sdkVersion < 26) {
            addPreferencesFromResource(R.xml.alertprefsold);
        } else {
            addPreferencesFromResource(R.xml.alertprefs);
        }
        // The general preferences are appended to the same screen, so findPreference reaches keys
        // from both resources.
        addPreferencesFromResource(R.xml.preferences);
        packageManager = getPackageManager();
        // Built once here and reused: the listener enables or disables the boot receiver, and
        // onPause starts or stops the two services with these same intents.
        bootReceiverComponent = new ComponentName(getApplicationContext(), BootReceiver.class);
        serviceIntent = new Intent(getApplicationContext(), SignalCheckService.class);
        locServiceIntent = new Intent(getApplicationContext(), SignalCheckLocService.class);
    }

    /**
     * Pending changes are applied only when the screen is left, so several edits in one visit
     * cause at most one stop, restart or start of the location service. Example: turning location
     * off and also changing the interval sets both flags, but only the stop runs because its
     * branch is checked first.
     */
    @Override
    protected void onPause() {
        // Start or stop location service as needed
        if (stopLocService) {
            Log.d("SignalCheckProPrefsAct", "Stopping SCLocService...");
            stopService(locServiceIntent);
        } else if (locSettingsChanged) {
            // Restart the service if location settings were changed (stop, then start)
            Log.d("SignalCheckProPrefsAct", "Restarting SCLocService; stopping...");
            // Stopping first means the following start goes through the service's onCreate, which
            // is where it reads interval and priority.
            stopService(locServiceIntent);
            Log.d("SignalCheckProPrefsAct", "Restarting SCLocService; starting...");
            startService(locServiceIntent);
        } else if (startLocService) {
            Log.d("SignalCheckProPrefsAct", "Starting SCLocService...");
            startService(locServiceIntent);
        }
        // Start SignalCheck background service if its setting was changed
        if (backgroundServiceChanged) {
            Log.d("SignalCheckProPrefsAct", "Restarting SCService; starting...");
            // From API 26 the background service is started as a foreground service; below that a
            // plain start is used.
            if (sdkVersion >= 26)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        }
        // Each change is applied once; a later pause without new changes leaves the services alone
        stopLocService = startLocService = locSettingsChanged = backgroundServiceChanged = false;
        // Detached here and attached again in onResume, so stored changes made while this screen
        // is paused are not handled by the listener.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
        MyApplication.activityPaused();
        super.onPause();
    }

    /**
     * Handles one changed key per call. Several blocks write a corrected value back for the key
     * they check, which calls this listener again with that value; it then passes unchanged, and
     * rewriting an equal value does not trigger another call.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("launch_on_boot".equals(key)) {
                // A missing key counts as launch on boot. DONT_KILL_APP keeps the app process
                // alive while the component state changes.
                if (sharedPreferences.getBoolean(key, true))
                    // Enable the boot receiver
                    packageManager.setComponentEnabledSetting(bootReceiverComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                else
                    // Disable the boot receiver
                    packageManager.setComponentEnabledSetting(bootReceiverComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            if ("reset_delay".equals(key)) {
                // Accepted range is 0 to 15000. Example: "-5" or "" becomes "4000", "20000"
                // becomes "15000", and "8000" is left as is.
                String str = sharedPreferences.getString(key, "4000");
                if ("".equals(str) || Float.valueOf(str) < 0 || str == null) {
                    sharedPreferences.edit().putString(key, "4000").apply();
                } else if (Float.valueOf(str) > 15000) {
                    sharedPreferences.edit().putString(key, "15000").apply();
                }
            }
            if ("enable_orientation_sensor".equals(key)) {
                // Applied at once so the change shows on this screen; onResume applies the same
                // rule again on every return.
                if (sharedPreferences.getBoolean(key, false))
                    // Set to use sensor
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                else
                    // Set to use a fixed orientation
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
            if ("status_icon_enabled".equals(key)) {
                // Only turning the icon off acts here, by cancelling its notification; turning it
                // on changes nothing on this screen.
                if (!sharedPreferences.getBoolean(key, true))
                    // Clear the notification status icon
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.integer.notif_main);
            }
            if ("widget_action".equals(key)) {
                // The summary is set to the selected entry's label so the new choice shows without
                // reopening the list.
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            }
            if ("status_icon_style".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            }
            if ("status_icon_ltetype".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            }

            // 1X = CDMA = CDMA2000
            if ("status_icon1X_enabled".equals(key)) {
                // The default here is false, unlike the main icon's default of true.
                if (!sharedPreferences.getBoolean(key, false))
                    // Clear the 1X notification status icon
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.integer.notif_1x);
            }
            // 1X
            if ("status_icon1X_style".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            }
            // Notification priority
            if ("notification_priority".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            }
            if ("alert_lte_audio_tone".equals(key)) {
                final RingtonePreference RingPref = (RingtonePreference) findPreference(key);
                RingPref.setSummary(RingPref.getSummary());
            }
            if ("alert_ltelost_audio_tone".equals(key)) {
                final RingtonePreference RingPref = (RingtonePreference) findPreference(key);
                RingPref.setSummary(RingPref.getSummary());
            }
            if ("alert_800_audio_tone".equals(key)) {
                final RingtonePreference RingPref = (RingtonePreference) findPreference(key);
                RingPref.setSummary(RingPref.getSummary());
            }
            if ("alert_800lost_audio_tone".equals(key)) {
                final RingtonePreference RingPref = (RingtonePreference) findPreference(key);
                RingPref.setSummary(RingPref.getSummary());
            }
            if ("alert_nosignal_audio_tone".equals(key)) {
                final RingtonePreference RingPref = (RingtonePreference) findPreference(key);
                RingPref.setSummary(RingPref.getSummary());
            }
            // Site hints
            if ("site_hints".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                // Here and in the other "Changed to" blocks, the summary gets that prefix before
                // the new label instead of showing the plain label.
                preference.setSummary("Changed to " + listPref.getEntry());
            }
            // Logging time style
            if ("log_time_style".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary("Changed to " + listPref.getEntry());
            }
            // Logging gci_x style
            if ("log_gci_xstyle".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary("Changed to " + listPref.getEntry());
            }
            if ("enable_background_service".equals(key)) {
                // Only recorded here; the service is started in onPause.
                backgroundServiceChanged = true;
            }
            if ("enable_location_service".equals(key)) {
                // Turning it on clears any pending stop and turning it off clears any pending
                // start, so only the last toggle in one visit counts.
                if (sharedPreferences.getBoolean(key, true)) {
                    stopLocService = false;
                    startLocService = true;
                } else {
                    stopLocService = true;
                    startLocService = false;
                }
            }
            // Location update interval
            if ("location_interval".equals(key)) {
                String str = sharedPreferences.getString(key, "4000");
                // Accepted range is 1000 to 30000 ms; values below 1000 fall back to the 4000
                // default rather than to the minimum. Example: "500" becomes "4000" and "45000"
                // becomes "30000". The restart flag is set whether or not the value was corrected.
                if ("".equals(str) || Float.valueOf(str) < 1000 || str == null) {
                    sharedPreferences.edit().putString(key, "4000").apply();
                } else if (Float.valueOf(str) > 30000) {
                    sharedPreferences.edit().putString(key, "30000").apply();
                }
                locSettingsChanged = true;
            }
            // Location update priority
            if ("location_priority".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
                // The priority feeds the location request, so the location service is restarted
                // when the screen is left.
                locSettingsChanged = true;
            }
            // Alt. neighbor notes range
            if ("alt_neighbor_notes_range".equals(key)) {
                String str = sharedPreferences.getString(key, "50");
                // Accepted range is 1 to 100: "0" becomes "50" and "150" becomes "100". The
                // location service is restarted on leaving either way.
                if ("".equals(str) || Float.valueOf(str) < 1 || str == null) {
                    sharedPreferences.edit().putString(key, "50").apply();
                } else if (Float.valueOf(str) > 100) {
                    sharedPreferences.edit().putString(key, "100").apply();
                }
                locSettingsChanged = true;
            }
            // Modem response timeout setting
            if ("modem_timeout".equals(key)) {
                String str = sharedPreferences.getString(key, "5");
                // Accepted range is 1 to 30 seconds: "0" becomes "5" and "45" becomes "30".
                if ("".equals(str) || Float.valueOf(str) < 1 || str == null) {
                    sharedPreferences.edit().putString(key, "5").apply();
                } else if (Float.valueOf(str) > 30) {
                    sharedPreferences.edit().putString(key, "30").apply();
                }
            }
            // Main text color
            if ("textcolor".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary("Changed to " + listPref.getEntry());
            }
            // Main layout padding
            if ("main_layout_padding".equals(key)) {
                String str = sharedPreferences.getString(key, "0");
                // Values below 1 become "0", so "0.5" is written as "0", and values above 100,
                // such as "250", become "100". A stored "0" meets the first branch again, but
                // writing the same "0" causes no further listener call.
                if ("".equals(str) || Float.valueOf(str) < 1 || str == null) {
                    sharedPreferences.edit().putString(key, "0").apply();
                } else if (Float.valueOf(str) > 100) {
                    sharedPreferences.edit().putString(key, "100").apply();
                }
            }
            // LTE CellID type
            if ("lte_cellid_style".equals(key)) {
                final Preference preference = findPreference(key);
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary("Changed to " + listPref.getEntry());
            }
            // Prompt again about modem commands once they are disabled
            if ("enable_modem_commands".equals(key))
                if (!sharedPreferences.getBoolean(key, true))
                    sharedPreferences.edit().putBoolean("prompt_modem", true).apply();
        }
    };

    /**
     * This listener is only attached to the five ringtone preferences in onResume, so the cast
     * holds. Returning true lets the chosen URI be saved.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the picked ringtone URI as a string; the summary is updated before the value
        // is stored, so it shows the choice at once.
        RingtonePreference ringPreference = (RingtonePreference) preference;

        // Parse the Uri alert sounds and set them as preference summaries
        SignalCheckEditPrefsActivity.this.updateRingtoneSummary(ringPreference, Uri.parse((String) newValue));

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        // Attached after the base resume. From here until onPause each stored change reaches
        // sharedPrefsListener, including the corrections it writes itself.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPrefsListener);
        // Initialize prefs
        prefs = getSharedPreferences(getString(R.string.sharedprefsname), Context.MODE_PRIVATE);

        // The orientation is reapplied from the stored value on each resume; a missing key gives a
        // fixed orientation.
        if (prefs.getBoolean("enable_orientation_sensor", false)) {
            // Set to use sensor
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Set to use a fixed orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // The ringtone preferences exist only in the older alert layout loaded before API 26. A
        // stored tone missing from the file falls back to the system notification sound URI. If
        // getRingtone returns null for the URI, the summary asks the user to choose a sound.
        if (sdkVersion < 26) {
            final RingtonePreference prefLTERingtone = (RingtonePreference) findPreference("alert_lte_audio_tone");
            final RingtonePreference prefLTELostRingtone = (RingtonePreference) findPreference("alert_ltelost_audio_tone");
            final RingtonePreference pref800Ringtone = (RingtonePreference) findPreference("alert_800_audio_tone");
            final RingtonePreference pref800LostRingtone = (RingtonePreference) findPreference("alert_800lost_audio_tone");
            //  Set a listener for changing sound summary on the fly
            prefLTERingtone.setOnPreferenceChangeListener(this);
            prefLTELostRingtone.setOnPreferenceChangeListener(this);
            pref800Ringtone.setOnPreferenceChangeListener(this);
            pref800LostRingtone.setOnPreferenceChangeListener(this);
            findPreference("alert_nosignal_audio_tone").setOnPreferenceChangeListener(this);
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(prefs.getString("alert_lte_audio_tone", "content://settings/system/notification_sound")));
            if (ringtone != null)
                prefLTERingtone.setSummary(ringtone.getTitle(this));
            else
                prefLTERingtone.setSummary("Not set.. please choose a sound!");
            ringtone = RingtoneManager.getRingtone(this, Uri.parse(prefs.getString("alert_ltelost_audio_tone", "content://settings/system/notification_sound")));
            if (ringtone != null)
                prefLTELostRingtone.setSummary(ringtone.getTitle(this));
            else
                prefLTELostRingtone.setSummary("Not set.. please choose a sound!");
            ringtone = RingtoneManager.getRingtone(this, Uri.parse(prefs.getString("alert_800_audio_tone", "content://settings/system/notification_sound")));
            if (ringtone != null)
                pref800Ringtone.setSummary(ringtone.getTitle(this));
            else
                pref800Ringtone.setSummary("Not set.. please choose a sound!");
            ringtone = RingtoneManager.getRingtone(this, Uri.parse(prefs.getString("alert_800lost_audio_tone", "content://settings/system/notification_sound")));
            if (ringtone != null)
                pref800LostRingtone.setSummary(ringtone.getTitle(this));
            else
                pref800LostRingtone.setSummary("Not set.. please choose a sound!");
        }

        if (sdkVersion < 17) {
            // Disable use of alternative airplane toggle method since Jelly Bean is required
            Preference pref = findPreference("enable_alt_airplane");
            pref.setEnabled(false);
        }

        if (sdkVersion < 21) {
            // Disable notification pref for notification visibility since Lollipop is required
            Preference pref = findPreference("notification_visibility");
            pref.setEnabled(false);

            // Disable notification colors since Lollipop is required
            pref = findPreference("notification_colors");
            pref.setEnabled(false);
        }

        // Don't allow user to enabled LTE bandwidth logging below API level 28 (Pie)
        if (sdkVersion < 28) {
            final Preference pref = findPreference("show_lte_bw");
            pref.setEnabled(false);
        }

        // Don't allow user to enabled LTE Carrier Aggregation logging below API level 28 (Pie)
        if (sdkVersion < 28) {
            final Preference pref = findPreference("show_lte_ca");
            pref.setEnabled(false);
        }

        // DeX notification limiting is only offered on Samsung devices
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            final Preference pref = findPreference("limit_notif_dex");
            pref.setEnabled(false);
        }
        // Lock in the notification status bar icon on Android 4.4 thru 7.1 while the background service is enabled
        if ((sdkVersion >= 19) && (sdkVersion <= 25) && (prefs.getBoolean("enable_background_service", true))) {
            // Forcing the checkbox checked stores true, and disabling it stops the user from
            // clearing it; setShouldDisableView(false) keeps it drawn as if enabled. Example: on
            // API 23 with the background service at its default of true, the icon cannot be turned
            // off here.
            final CheckBoxPreference pref0 = (CheckBoxPreference) findPreference("status_icon_enabled");
            final ListPreference pref1 = (ListPreference) findPreference("status_icon_style");
            final ListPreference pref2 = (ListPreference) findPreference("status_icon_ltetype");
            pref0.setShouldDisableView(false);
            pref0.setEnabled(false);
            pref0.setChecked(true);
            pref0.setSummary("This setting must remain enabled on Android 4.4 thru Android 7.1 to circumvent an Android bug; " +
                    "to disable the icon, first disable the SignalCheck background service under Preferences > General Settings");
            // The style lists are released from the checkbox dependency and enabled, so they stay
            // editable although the checkbox itself is disabled.
            pref1.setDependency("");
            pref1.setEnabled(true);
            pref2.setDependency("");
            pref2.setEnabled(true);
        }
        // Lock in the notification status bar icon on Android 8 and newer
        if (sdkVersion >= 26) {
            // From API 26 the same lock applies whatever the background service setting is.
            final CheckBoxPreference pref0 = (CheckBoxPreference) findPreference("status_icon_enabled");
            final ListPreference pref1 = (ListPreference) findPreference("status_icon_style");
            final ListPreference pref2 = (ListPreference) findPreference("status_icon_ltetype");
            pref0.setShouldDisableView(false);
            pref0.setEnabled(false);
            pref0.setChecked(true);
            pref0.setSummary("This setting must remain enabled but the icon can be hidden under system notification settings. (Direct link coming soon)");
            pref1.setDependency("");
            pref1.setEnabled(true);
            pref2.setDependency("");
            pref2.setEnabled(true);
        }
        // API 20 only: the whole alerts screen is still listed but cannot be opened.
        if (sdkVersion == 20) {
            PreferenceScreen pref = (PreferenceScreen) findPreference("prefsAlerts");
            pref.setTitle("Alerts [Unstable on API 20!]");
            pref.setShouldDisableView(false);
            pref.setEnabled(false);
        }

        // Disable the power-related location and logging features on Android 8 and newer
        if (sdkVersion >= 26) {
            // All six are unchecked, which stores false, and disabled so they cannot be turned
            // back on from this screen.
            final CheckBoxPreference pref0 = (CheckBoxPreference) findPreference("enable_location_service_powerconnected");
            final CheckBoxPreference pref1 = (CheckBoxPreference) findPreference("disable_location_service_powerdisconnected");
            final CheckBoxPreference pref2 = (CheckBoxPreference) findPreference("disable_location_service_powerlow");
            final CheckBoxPreference pref3 = (CheckBoxPreference) findPreference("enable_log_sites_powerconnected");
            final CheckBoxPreference pref4 = (CheckBoxPreference) findPreference("disable_log_sites_powerdisconnected");
            final CheckBoxPreference pref5 = (CheckBoxPreference) findPreference("disable_log_sites_powerlow");

            pref0.setEnabled(false);
            pref0.setChecked(false);
            pref0.setSummary("Feature unavailable in Android 8 and newer; work in progress to add again in the future");
            pref1.setEnabled(false);
            pref1.setChecked(false);
            pref1.setSummary("Feature unavailable in Android 8 and newer; work in progress to add again in the future");
            pref2.setEnabled(false);
            pref2.setChecked(false);
            pref2.setSummary("Feature unavailable in Android 8 and newer; work in progress to add again in the future");
            pref3.setEnabled(false);
            pref3.setChecked(false);
            pref3.setSummary("Feature unavailable in Android 8 and newer; work in progress to add again in the future");
            pref4.setEnabled(false);
            pref4.setChecked(false);
            pref4.setSummary("Feature unavailable in Android 8 and newer; work in progress to add again in the future");
            pref5.setEnabled(false);
            pref5.setChecked(false);
            pref5.setSummary("Feature unavailable in Android 8 and newer; work in progress to add again in the future");
        }
    }

    /**
     * Called from onPreferenceChange. A URI that RingtoneManager cannot resolve shows "--" instead
     * of a title.
     */
    private void updateRingtoneSummary(RingtonePreference preference, Uri newUri) {
        Ringtone ringtone;
        ringtone = RingtoneManager.getRingtone(this, newUri);
        if (ringtone != null) {
            preference.setSummary(ringtone.getTitle(this));
        } else {
            preference.setSummary("--");
        }
    }
}
