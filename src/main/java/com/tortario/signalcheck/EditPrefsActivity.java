/*
 * Settings screen built from R.xml.preferences that reacts to each saved change while it is in the
 * foreground. onResume registers preferenceListener on the default SharedPreferences and onPause
 * removes it, so handlePreferenceChanged only sees edits made between those two calls. The handler
 * clamps numeric text values, refreshes list summaries, toggles the boot receiver, cancels
 * notifications and sets flags. onResume and onPause then act on those flags by ending the process
 * or by starting, stopping or restarting SignalCheckLocService. onCreate must run first, since it
 * fills packageManager, componentName and otherIntent, which the handler and onPause use.
 */
package com.tortario.signalcheck;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

public class EditPrefsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    public ComponentName componentName;
    /**
     * locationDisabled and locationEnabled are always set as an opposite pair by
     * handlePreferenceChanged and read in onPause; locationEnabled also starts from the saved
     * value in onCreate.
     */
    public boolean locationDisabled = false;
    public boolean locationEnabled = false;
    /**
     * Set by the location interval, age, priority and notes-range keys; onPause clears it only
     * after it restarts a running location service.
     */
    public boolean locationSettingsChanged = false;
    public Intent otherIntent;
    public PackageManager packageManager;
    public final int sdkVersion = Build.VERSION.SDK_INT;
    public Intent intent;
    /**
     * Set when the background-service or dual-SIM switch changes; the next onResume ends the
     * process while it is set.
     */
    public boolean restartRequired = false;
    /**
     * Kept in a field so the same instance is passed to register and unregister; SharedPreferences
     * holds its listeners weakly, so a listener held only by a local could be collected.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            EditPrefsActivity.this.handlePreferenceChanged(sharedPreferences, str);
        }
    };

    /**
     * Runs once per changed key and tests that key against every branch in turn; only the matching
     * branch acts. When a branch writes a clamped value back, this method runs again for the same
     * key, and that second pass finds the value in range and writes nothing, so it does not loop.
     * Each numeric branch expects text that Float.parseFloat accepts; any other text makes it
     * throw NumberFormatException.
     */
    private void handlePreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("launch_on_boot".equals(key)) {
            if (sharedPreferences.getBoolean(key, true)) {
                // ENABLED turns the BootReceiver component on and DISABLED turns it off;
                // DONT_KILL_APP keeps the process running.
                this.packageManager.setComponentEnabledSetting(this.componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                this.packageManager.setComponentEnabledSetting(this.componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
        if ("reset_delay".equals(key)) {
            String reset_delay = sharedPreferences.getString(key, "4000");
            // Out-of-range values are not all handled alike: empty or negative text is replaced
            // with the default 4000, while anything over 15000 is cut to 15000. For example "-5"
            // becomes "4000", "20000" becomes "15000" and "9000" is kept.
            if (reset_delay == null || reset_delay.isEmpty() || Float.parseFloat(reset_delay) < 0.0f) {
                sharedPreferences.edit().putString(key, "4000").apply();
            } else if (Float.parseFloat(reset_delay) > 15000.0f) {
                sharedPreferences.edit().putString(key, "15000").apply();
            }
        }
        if ("enable_orientation_sensor".equals(key)) {
            if (sharedPreferences.getBoolean(key, false)) {
                // SENSOR follows the sensor's rotation and NOSENSOR ignores it.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        }
        // Turning the main icon off removes its notification at once; turning it on does nothing
        // here. The id passed is the value of R.integer.notif_main, so only a notification posted
        // under that same number is removed.
        if ("status_icon_enabled".equals(key) && !sharedPreferences.getBoolean(key, true)) {
            NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nM.cancel(R.integer.notif_main);
        }
        // For list settings the summary is set to getEntry, the label of the newly chosen value,
        // rather than the stored value.
        if ("bolt_action".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference BoltPref = (ListPreference) myPref;
            myPref.setSummary(BoltPref.getEntry());
        }
        if ("widget_action".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference BoltPref = (ListPreference) myPref;
            myPref.setSummary(BoltPref.getEntry());
        }
        if ("status_icon_style".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference StylePref = (ListPreference) myPref;
            myPref.setSummary(StylePref.getEntry());
        }
        if ("status_icon_ltetype".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference StylePref = (ListPreference) myPref;
            myPref.setSummary(StylePref.getEntry());
        }
        if ("status_icon1X_enabled".equals(key) && !sharedPreferences.getBoolean(key, false)) {
            NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nM.cancel(R.integer.notif_1x);
        }
        if ("status_icon1X_style".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference StylePref = (ListPreference) myPref;
            myPref.setSummary(StylePref.getEntry());
        }
        if ("notification_priority".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference StylePref = (ListPreference) myPref;
            myPref.setSummary(StylePref.getEntry());
        }
        if ("alert_lte_audio_tone".equals(key)) {
            RingtonePreference notificationPreference = (RingtonePreference) findPreference(key);
            notificationPreference.setSummary(notificationPreference.getSummary());
        }
        if ("alert_ltelost_audio_tone".equals(key)) {
            RingtonePreference notificationPreference = (RingtonePreference) findPreference(key);
            notificationPreference.setSummary(notificationPreference.getSummary());
        }
        if ("alert_nosignal_audio_tone".equals(key)) {
            RingtonePreference notificationPreference = (RingtonePreference) findPreference(key);
            notificationPreference.setSummary(notificationPreference.getSummary());
        }
        // These lists show "Changed to " plus the label, the same text onCreate builds, so the
        // summary looks alike before and after a change.
        if ("site_hints".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference StylePref = (ListPreference) myPref;
            myPref.setSummary("Changed to " + StylePref.getEntry());
        }
        if ("log_time_style".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference StylePref = (ListPreference) myPref;
            myPref.setSummary("Changed to " + StylePref.getEntry());
        }
        if ("log_gci_xstyle".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference StylePref = (ListPreference) myPref;
            myPref.setSummary("Changed to " + StylePref.getEntry());
        }
        // These two only set restartRequired; the process is ended the next time onResume runs.
        if ("enable_background_service".equals(key) || "enable_dual_sim".equals(key)) {
            this.restartRequired = true;
        }
        // Only records the choice; onPause starts or stops the location service when the screen is
        // left.
        if ("enable_location_service".equals(key)) {
            if (sharedPreferences.getBoolean(key, true)) {
                this.locationDisabled = false;
                this.locationEnabled = true;
            } else {
                this.locationDisabled = true;
                this.locationEnabled = false;
            }
        }
        if ("location_interval".equals(key)) {
            String loc_interval = sharedPreferences.getString(key, "3000");
            // Below 1000, or empty, the default 3000 is written rather than the 1000 minimum:
            // "500" becomes "3000" and "45000" becomes "30000". Every location branch sets
            // locationSettingsChanged even when the value was in range, so a running service is
            // restarted in onPause.
            if (loc_interval == null || loc_interval.isEmpty() || Float.parseFloat(loc_interval) < 1000.0f) {
                sharedPreferences.edit().putString(key, "3000").apply();
            } else if (Float.parseFloat(loc_interval) > 30000.0f) {
                sharedPreferences.edit().putString(key, "30000").apply();
            }
            this.locationSettingsChanged = true;
        }
        if ("max_location_age".equals(key)) {
            String age = sharedPreferences.getString(key, "600");
            // Same pattern with a range of 60 to 1800 and a default of 600: "30" becomes "600" and
            // "3600" becomes "1800".
            if (age == null || age.isEmpty() || Float.parseFloat(age) < 60.0f) {
                sharedPreferences.edit().putString(key, "600").apply();
            } else if (Float.parseFloat(age) > 1800.0f) {
                sharedPreferences.edit().putString(key, "1800").apply();
            }
            this.locationSettingsChanged = true;
        }
        if ("location_priority".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference SitesPref = (ListPreference) myPref;
            myPref.setSummary(SitesPref.getEntry());
            this.locationSettingsChanged = true;
        }
        if ("alt_neighbor_notes_range".equals(key)) {
            String notes_range = sharedPreferences.getString(key, "50");
            // Range 1 to 100 with a default of 50; "0" becomes "50" and "250" becomes "100".
            if (notes_range == null || notes_range.isEmpty() || Float.parseFloat(notes_range) < 1.0f) {
                sharedPreferences.edit().putString(key, "50").apply();
            } else if (Float.parseFloat(notes_range) > 100.0f) {
                sharedPreferences.edit().putString(key, "100").apply();
            }
            this.locationSettingsChanged = true;
        }
        if ("modem_timeout".equals(key)) {
            String time = sharedPreferences.getString(key, "5");
            // Range 1 to 30 with a default of 5; "45" becomes "30". This key does not set
            // locationSettingsChanged.
            if (time == null || time.isEmpty() || Float.parseFloat(time) < 1.0f) {
                sharedPreferences.edit().putString(key, "5").apply();
            } else if (Float.parseFloat(time) > 30.0f) {
                sharedPreferences.edit().putString(key, "30").apply();
            }
        }
        if ("main_layout_padding".equals(key)) {
            String size = sharedPreferences.getString(key, "0");
            // Here the default and the replacement for low values are both "0", so any value below
            // 1, such as "0.5", is stored as "0", and values above 100 become "100".
            if (size == null || size.isEmpty() || Float.parseFloat(size) < 1.0f) {
                sharedPreferences.edit().putString(key, "0").apply();
            } else if (Float.parseFloat(size) > 100.0f) {
                sharedPreferences.edit().putString(key, "100").apply();
            }
        }
        if ("lte_cellid_style".equals(key)) {
            Preference myPref = findPreference(key);
            ListPreference CellIDPref = (ListPreference) myPref;
            myPref.setSummary("Changed to " + CellIDPref.getEntry());
        }
        // Switching modem commands off sets prompt_modem back to true; switching them on leaves
        // prompt_modem as it is.
        if ("enable_modem_commands".equals(key) && !sharedPreferences.getBoolean(key, true)) {
            sharedPreferences.edit().putBoolean("prompt_modem", true).apply();
        }
        if ("web_upload_size".equals(key)) {
            String size = sharedPreferences.getString(key, getString(R.string.default_upload_size));
            // Empty text or values below 10 are replaced with R.string.default_upload_size, and
            // values over 512 with "512".
            if (size == null || size.isEmpty() || Float.parseFloat(size) < 10.0f) {
                sharedPreferences.edit().putString(key, getString(R.string.default_upload_size)).apply();
            } else if (Float.parseFloat(size) > 512.0f) {
                sharedPreferences.edit().putString(key, "512").apply();
            }
        }
        if ("web_upload_timestamp".equals(key)) {
            String date_timestamp = sharedPreferences.getString(key, null);
            // The value must be epoch milliseconds between 1.6094592E12 and now, or the key is
            // cleared. Float has about 7 significant digits, so this check is coarse. A decimal
            // fraction is dropped.
            if (date_timestamp == null || date_timestamp.isEmpty() || Float.parseFloat(date_timestamp) < 1.6094592E12f || Float.parseFloat(date_timestamp) > ((float) System.currentTimeMillis())) {
                sharedPreferences.edit().putString(key, null).apply();
            } else {
                // The text is parsed again as a double, so the saved milliseconds keep their
                // precision; the float parse served only the range check.
                WebUploadUtil.setUploadTimestamp(getApplicationContext(), (long) Double.parseDouble(date_timestamp));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Because this starts from the saved value, onPause starts the location service when it is
        // enabled but not running, even if nothing was changed.
        this.locationEnabled = getPreferenceScreen().getSharedPreferences().getBoolean("enable_location_service", true);
        this.intent = new Intent(getBaseContext(), SignalCheckService.class);
        this.otherIntent = new Intent(getBaseContext(), SignalCheckLocService.class);
        this.packageManager = getPackageManager();
        // Used by the launch_on_boot branch to switch the BootReceiver component on or off.
        this.componentName = new ComponentName(this, BootReceiver.class);
        // Summaries are filled here because the listener only runs on later changes; without this
        // each list would show its XML summary until first edited.
        findPreference("bolt_action").setSummary(((ListPreference) findPreference("bolt_action")).getEntry());
        findPreference("widget_action").setSummary(((ListPreference) findPreference("widget_action")).getEntry());
        findPreference("status_icon_style").setSummary(((ListPreference) findPreference("status_icon_style")).getEntry());
        findPreference("status_icon_ltetype").setSummary(((ListPreference) findPreference("status_icon_ltetype")).getEntry());
        findPreference("status_icon1X_style").setSummary(((ListPreference) findPreference("status_icon1X_style")).getEntry());
        findPreference("notification_priority").setSummary(((ListPreference) findPreference("notification_priority")).getEntry());
        findPreference("site_hints").setSummary("Changed to " + ((ListPreference) findPreference("site_hints")).getEntry());
        findPreference("log_time_style").setSummary("Changed to " + ((ListPreference) findPreference("log_time_style")).getEntry());
        findPreference("log_gci_xstyle").setSummary("Changed to " + ((ListPreference) findPreference("log_gci_xstyle")).getEntry());
        findPreference("location_priority").setSummary(((ListPreference) findPreference("location_priority")).getEntry());
        findPreference("lte_cellid_style").setSummary("Changed to " + ((ListPreference) findPreference("lte_cellid_style")).getEntry());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // restartRequired is only set while the listener is registered, so this runs when the
        // screen resumes after such a change, for example on return from another screen;
        // System.exit(0) ends the whole process.
        if (this.restartRequired) {
            System.exit(0);
            finish();
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The location service is managed here only when MyApplication.servicesAllowed is false.
        // The branches are checked in order, so a disable wins over an enable, and a settings
        // restart happens only when neither of the first two applies. Only the restart branch
        // clears its flag; locationDisabled and locationEnabled stay set for the next pause.
        if (!MyApplication.servicesAllowed) {
            if (this.locationDisabled && MyApplication.locationServiceRunning) {
                stopService(this.otherIntent);
                MyApplication.locationServiceRunning = false;
            } else if (this.locationEnabled && !MyApplication.locationServiceRunning) {
                startService(this.otherIntent);
            } else if (this.locationSettingsChanged && MyApplication.locationServiceRunning) {
                stopService(this.otherIntent);
                startService(this.otherIntent);
                this.locationSettingsChanged = false;
            }
        }
        // Pairs with the registration in onResume, so the listener never stays registered after
        // the screen is left.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    /**
     * Accepts every change; returning true lets the new value be saved.
     */
    @Override
    public final boolean onPreferenceChange(Preference arg0, Object arg1) {
        return true;
    }
}
