/*
 * Static helpers that return a fixed answer instead of throwing: string checks give false on null
 * or empty text, integer parsing gives 0, and the coordinate checks reject values out of range or
 * near zero.
 */
package com.tortario.signalcheck;

import android.text.TextUtils;
import android.util.Log;

public class AppUtil {

    /**
     * Unlike String.contains, an empty needle gives false here, as does a null or empty haystack.
     */
    public static boolean contains (String haystack, String needle) {
        if(TextUtils.isEmpty (haystack) || TextUtils.isEmpty (needle)) {
            return false;
        } else  {
            return haystack.contains (needle);
        }
    }

    /**
     * Null, empty, unparsable ("12a") or out-of-int-range text all give 0, the same as "0"; only
     * parse failures are logged.
     */
    public static int safeInt (String string) {
        int val = 0;
        try
        {
            if(string != null && string.length () > 0)
                val = Integer.parseInt (string);
        }
        catch(Exception e)
        { Log.e("SignalCheckAppUtil", "safeInt Exception: " + e); }
        return val;
    }

    public static int safeIntOptionalLog (String string, boolean doLogging) {
        int val = 0;
        try
        {
            if(string != null && string.length () > 0)
                val = Integer.parseInt (string);
        }
        catch(Exception e)
        {
            if(doLogging)
                Log.e("SignalCheckAppUtil", "safeInt Exception: " + e);
        }
        return val;
    }

    /**
     * Any value strictly between -2 and 2 is rejected: 1.5 gives false, while -2, 2 and 45 give
     * true; beyond ±90 is also false.
     */
    public static boolean isValidLatitude(double latitude) {
        return !((latitude > -2 && latitude < 2) ||
                latitude < -90 || latitude > 90);
    }

    public static boolean isValidLongitude(double longitude) {
        return !((longitude > -2 && longitude < 2) ||
                longitude < -180 || longitude > 180);
    }
}
