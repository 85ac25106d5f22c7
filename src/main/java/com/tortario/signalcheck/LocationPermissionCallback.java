/*
 * Receives the result of the fine-location permission check that LocationService.onCreate starts.
 * On a grant it reads the service's locationClient, locationRequest and locationListener, pairs
 * the listener with the calling thread's looper under the key "a", and posts the assembled
 * registration as a message to the handler in client.h.n, so the request is carried out on that
 * handler's thread rather than here. On a denial it only shows a toast.
 */
package com.tortario.signalcheck;

import B1.l_2;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.api.internal.b_2;
import com.google.android.gms.common.api.internal.c_2;
import com.google.android.gms.common.api.internal.e;
import com.google.android.gms.common.api.internal.f_2;
import com.google.android.gms.common.api.internal.h_2;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import y1.n_2;
import y1.o;

class LocationPermissionCallback implements PermissionManager.PermissionRequestListener {
    /**
     * LocationService.onCreate assigns locationClient, locationRequest and locationListener before
     * it calls checkPermissions, so they are set when this callback reads them.
     */
    public final LocationService service;

    public LocationPermissionCallback(LocationService service) {
        this.service = service;
    }

    @Override
    public final void onPermissionGranted() {
        LocationService locationService = this.service;
        v.v_2 client = locationService.locationClient;
        LocationRequest request = locationService.locationRequest;
        LocationCallback listener = locationService.locationListener;
        // myLooper returns the looper of the thread this callback runs on, or null if that thread
        // has none; the location callback is tied to this looper.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.myLooper();
            l_2.f(looper, "invalid null looper");
        }
        l_2.f(listener, "Listener must not be null");
        // Register the location callback on the current looper
        c_2 listenerHolder = new c_2<>(looper, listener, "a");
        v.u_2 unregisterCall = new v.u_2(client, listenerHolder, v.x.a);
        A1.c_2 registerCall = new A1.c_2(10, unregisterCall, request);
        f_2.a_2 registrationBuilder = new f_2.a_2<>(null);
        registrationBuilder.a = registerCall;
        registrationBuilder.b = unregisterCall;
        registrationBuilder.d = listenerHolder;
        registrationBuilder.f = 2436;
        f_2 registration = registrationBuilder.a();
        l_2.f(registration.a.a.c, "Listener has already been released.");
        l_2.f(registration.b.a, "Listener has already been released.");
        e registerMethod = registration.a;
        h_2 unregisterMethod = registration.b;
        Runnable onConnectionSuspended = registration.c;
        b_2 apiManager = client.h;
        K.e taskSource = new K.e();
        apiManager.f(taskSource, registerMethod.d, client);
        com.google.android.gms.common.api.internal.D_2 registerTask = new com.google.android.gms.common.api.internal.D_2(new o(registerMethod,
                unregisterMethod, onConnectionSuspended), taskSource);
        AtomicInteger counter = apiManager.i;
        // The message carries the value of apiManager.i as read at this moment.
        n_2 message = new n_2(registerTask, counter.get(), client);
        Handler handler = apiManager.n;
        handler.sendMessage(handler.obtainMessage(8, message));
    }

    @Override
    public final void onPermissionDenied(DeniedPermissions permissions) {
        // Shows the same R.string.perm_denied_location toast once for each entry in permissions,
        // whatever shouldShowRationale returns.
        Iterator<DeniedPermission> it = permissions.iterator();
        while (it.hasNext()) {
            DeniedPermission perm = it.next();
            boolean showRationale = perm.shouldShowRationale();
            Toast.makeText(this.service.getApplicationContext(), R.string.perm_denied_location, Toast.LENGTH_SHORT).show();
        }
    }
}
