/*
 * Builds a multi-line text giving the grant state of the app's location, phone-state and storage
 * permissions, one "Label: status" line each. describePermission turns each PermissionChecker code
 * into a word.
 */
package com.tortario.signalcheck;

import android.Manifest;
import android.content.Context;

import androidx.core.content.PermissionChecker;

public class PermissionStatusUtil {

    /**
     * sdk comes from the caller rather than the device. It decides whether the background-location
     * line is included.
     */
    public static String describePermissions(Context context, int sdk) {
        String s = "";
        s += "FineLoc: " + describePermission(PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) + "\n";
        if (sdk >= 29) // Only Android 10+ has separate location background perms
            s += "BgLoc: " + describePermission(PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) + "\n";
        s += "PhoneState: " + describePermission(PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) + "\n";
        // The last line gets no trailing newline.
        s += "ExternalStorage: " + describePermission(PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        return s;
    }

    private static String describePermission(int ps) {
        String pstatus = "";
        switch (ps) {
            case PermissionChecker.PERMISSION_GRANTED: pstatus = "Granted"; break;
            case PermissionChecker.PERMISSION_DENIED: pstatus = "DENIED"; break;
            case PermissionChecker.PERMISSION_DENIED_APP_OP: pstatus = "DENIED / App Op"; break;
            // Unexpected codes keep their number, for example "UNKNOWN (code -5)".
            default: pstatus = "UNKNOWN (code " + ps + ")"; break;
        }
        return pstatus;
    }

}
