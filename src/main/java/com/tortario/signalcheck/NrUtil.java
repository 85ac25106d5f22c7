/*
 * Reads the 5G-NR frequency range and NR status through reflection, because they sit on the
 * phone's ServiceState. Each read looks up getServiceState on the runtime TelephonyManager class,
 * calls it, then scans the ServiceState class's declared methods for the wanted name. Both read
 * methods return -99 on any exception or when no method matches. The describe methods turn the
 * number into a label, and isNrConnected tests the status for 3. Nothing is cached, so every call
 * repeats the whole reflection lookup.
 */
package com.tortario.signalcheck;

import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class NrUtil {

    // Utility functions to check 5G-NR frequency ranges and status.
    // The values are read from the ServiceState via reflection.

    private final static int FREQRANGE_UNKNOWN = -99;
    /**
     * Read 5G-NR Frequency Range
     */
    private static int readNrFrequencyRange(TelephonyManager telman) {
        try {
            Class telephonyClass = Class.forName(telman.getClass().getName());
            // getDeclaredMethod only finds methods declared in that exact runtime class, not
            // inherited ones. A miss throws, and the catch turns it into -99.
            Method getservice = telephonyClass.getDeclaredMethod("getServiceState");
            Object ssObj = getservice.invoke(telman); // android.telephony.ServiceState
            Class servicestateClass = Class.forName(ssObj.getClass().getName());
            Method[] methods = servicestateClass.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("getNrFrequencyRange")) {
                    // setAccessible lets a non-public method be invoked. The first method with a
                    // matching name is the one used.
                    method.setAccessible(true);
                    // If the result is not an Integer, or is null, the cast or unboxing throws and
                    // the catch gives -99.
                    return (Integer) method.invoke(ssObj);
                }
            }
        }
        catch (Exception e) {
            Log.e("SignalCheckNrUtil", "Exception checking 5G-NR frequency range: " + e);
        }
        // The sentinel reaches describeFrequencyRange's default branch as "Unknown (-99)".
        return FREQRANGE_UNKNOWN;
    }

    /**
     * Describe 5G-NR Frequency Range
     */
    static String describeFrequencyRange(TelephonyManager telman) {
        int range = readNrFrequencyRange(telman);
        // ServiceState frequency range values
        switch (range) {
            case 1: return "Low (<1 GHz)";
            case 2: return "Mid (1-3 GHz)";
            case 3: return "High (3-6 GHz)";
            case 4: return "mmWave (6+ GHz)";
            // Values outside 1–4 show their raw number. For example, 0 gives "Unknown (0)".
            default: return "Unknown (" + range + ")";
        }
    }

    /**
     * Read 5G-NR status
     */
    private static int readNrStatus(TelephonyManager telman) {
        try {
            Class telephonyClass = Class.forName(telman.getClass().getName());
            Method getservice = telephonyClass.getDeclaredMethod("getServiceState");
            Object ssObj = getservice.invoke(telman); // android.telephony.ServiceState
            Class servicestateClass = Class.forName(ssObj.getClass().getName());
            Method[] methods = servicestateClass.getDeclaredMethods();
            for (Method method : methods) {
                // Either name is accepted. getDeclaredMethods has no fixed order, so if both
                // exist, whichever comes first in the array wins.
                if (method.getName().equals("getNrStatus")
                        || method.getName().equals("getNrState")) {
                    method.setAccessible(true);
                    return (Integer) method.invoke(ssObj);
                }
            }
        }
        catch (Exception e) {
            Log.e("SignalCheckNrUtil", "Exception checking 5G-NR status: " + e);
        }
        // This shares the -99 sentinel with the frequency range, so describeNrStatus shows
        // "Unknown (-99)" and isNrConnected gives false.
        return FREQRANGE_UNKNOWN;
    }

    /**
     * Describe 5G-NR status
     */
    static String describeNrStatus(TelephonyManager telman) {
        int status = readNrStatus(telman);
        // ServiceState NR state values
        switch (status) {
            // -1 and 0 both count as no NR.
            case -1:
            case 0: return "None";
            case 1: return "Restricted";
            case 2: return "Not Restricted";
            case 3: return "Connected";
            default: return "Unknown (" + status + ")";
        }
    }

    /**
     * 5G-NR is connected?
     */
    static boolean isNrConnected(TelephonyManager telman) {
        // Only state 3 counts as connected. The -99 failure value and every other state give
        // false.
        return readNrStatus(telman) == 3;
    }

}
