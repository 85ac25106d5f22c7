/*
 * Part of the permission library stand-in (see PermissionManager): a transparent activity that
 * asks the system for the permissions in its intent and hands the answer back to PermissionManager.
 * Manifest: <activity android:name="com.intentfilter.androidpermissions.PermissionsActivity"
 * android:theme="@android:style/Theme.Translucent.NoTitleBar" android:exported="false"/>
 */
package com.intentfilter.androidpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_REQUEST_CODE = "request_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The held permissions are read again, so a cancelled dialog (empty results) counts as denied
        DeniedPermissions denied = new DeniedPermissions();
        for (String permission : getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(new DeniedPermission(permission,
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permission)));
            }
        }
        PermissionManager.getInstance(this).onRequestAnswered(getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0), denied);
        finish();
    }
}
