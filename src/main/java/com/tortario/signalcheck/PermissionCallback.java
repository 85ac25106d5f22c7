/*
 * Receives the outcome of the background-location check made at boot. On grant it starts the
 * stored intent as a foreground service; on denial it shows a message through
 * SignalCheckActivity.showMessage instead.
 */
package com.tortario.signalcheck;

import android.content.Context;
import android.content.Intent;

import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

class PermissionCallback implements PermissionManager.PermissionRequestListener {
    public final Context context;
    public final Intent intent;

    /**
     * The receiver argument is not kept; only the context and intent are stored for later use.
     */
    public PermissionCallback(@SuppressWarnings("unused") BootReceiver instance, Context c, Intent i) {
        this.context = c;
        this.intent = i;
    }

    @Override
    public final void onPermissionGranted() {
        context.startForegroundService(intent);
    }

    @Override
    public final void onPermissionDenied(DeniedPermissions deniedPermissions) {
        Context c = this.context;
        SignalCheckActivity.showMessage(c, c.getString(R.string.msg_activating_permissions_required));
    }
}
