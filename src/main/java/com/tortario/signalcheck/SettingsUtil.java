package com.tortario.signalcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * First-run settings.
 */
public class SettingsUtil {

    /**
     * Stores the default of every setting the preferences screen shows, in the app's preference
     * file: the general settings and the alert settings, which live in their own XML chosen by SDK
     * level as in SignalCheckEditPrefsActivity. Values already stored are kept.
     */
    public static void setDefaultPrefs(Context context, SharedPreferences prefs) {
        String prefsName = context.getString(R.string.sharedprefsname);
        // readAgain is true: the defaults are read even if an earlier call already marked them as
        // read, and the alert XML is read after the general one.
        PreferenceManager.setDefaultValues(context, prefsName, Context.MODE_PRIVATE, R.xml.preferences, true);
        PreferenceManager.setDefaultValues(context, prefsName, Context.MODE_PRIVATE,
                MyApplication.sdkVersion < 26 ? R.xml.alertprefsold : R.xml.alertprefs, true);
    }
}
