/*
 * Service that turns saved location settings into a LocationRequest and shares each fix with the
 * rest of the app through a local broadcast with the action "com.tortario.signalcheck.location".
 * onCreate builds the location client, a LocationUpdateCallback and the request, then asks
 * PermissionManager for fine location; LocationPermissionCallback registers the callback once that
 * is granted. broadcastIntent is one Intent reused by LocationUpdateCallback and onDestroy.
 * onDestroy sends a zeroed fix, quits its handler thread and removes the callback registered under
 * "a".
 */
package com.tortario.signalcheck;

import B1.l_2;

import K.g_2;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.intentfilter.androidpermissions.NotificationSettings;
import com.intentfilter.androidpermissions.PermissionManager;

import java.util.Collections;

import u1.j_2;
import u1.k_2;

public class LocationService extends Service {
    /**
     * Set once to 0; LocationUpdateCallback copies it into a local.
     */
    public static final int defaultFlag;
    public Handler handler;
    public v.v_2 locationClient;
    public PermissionManager permissionHelper;
    public final LocationBinder binder = new LocationBinder();
    public LocationCallback locationListener;
    public LocationRequest locationRequest;
    public Intent broadcastIntent;
    public LocalBroadcastManager localBroadcastManager;

    /**
     * Has no methods, so a client that binds gets a connection but nothing to call on it.
     */
    public class LocationBinder extends Binder {
    }

    static {
        defaultFlag = 0;
    }

    @Override
    public final IBinder onBind(Intent arg0) {
        return this.binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.permissionHelper = PermissionManager.getInstance(getApplicationContext());
        // These settings are handed to permissionHelper for its notification; the message is the
        // one for a request made while in the background.
        NotificationSettings settings = new NotificationSettings.Builder().build();
        settings.title = R.string.perm_notification_title;
        settings.message = R.string.perm_notification_message_background;
        settings.color = android.R.color.holo_red_light;
        settings.smallIcon = android.R.drawable.stat_sys_warning;
        this.permissionHelper.notificationSettings = settings;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Created once and reused for every broadcast, so keys put by one broadcast, such as
        // locTime, are still present on the next unless overwritten.
        this.broadcastIntent = new Intent("com.tortario.signalcheck.location");
        int apiConstant = B.b_2.a;
        u1.c_2 apiOptions = u1.d_2.a;
        j_2 apiSettings = j_2.b;
        A1.c_2 api = v.v_2.i;
        this.locationClient = new v.v_2(this, api, apiOptions, apiSettings);
        this.locationListener = new LocationUpdateCallback(this);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.sharedprefsname), MODE_PRIVATE);
        // These values are read only once here, so a change needs the service to be recreated.
        // The interval is read as a number, as the settings clamp does, so "3000.5" gives 3000.
        int interval = (int) Float.parseFloat(prefs.getString("location_interval", "3000"));
        String priority = prefs.getString("location_priority", "balanced");
        // "high" maps to PRIORITY_HIGH_ACCURACY, "low" to PRIORITY_LOW_POWER, and any other text,
        // "balanced" or a missing value included, to PRIORITY_BALANCED_POWER_ACCURACY.
        int locPriority = "high".equals(priority) ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : "low".equals(priority) ? LocationRequest.PRIORITY_LOW_POWER : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        LocationRequest.a_2 requestBuilder = new LocationRequest.a_2(interval);
        requestBuilder.d(locPriority);
        requestBuilder.c = 1000L;
        requestBuilder.g = 10.0f;
        requestBuilder.c(0L);
        requestBuilder.d = 0L;
        this.locationRequest = requestBuilder.a();
        // Any exception from the permission check is swallowed, so onCreate still creates the
        // handler thread that onDestroy later quits.
        try {
            this.permissionHelper.checkPermissions(Collections.singleton("android.permission.ACCESS_FINE_LOCATION"), new LocationPermissionCallback(this));
        } catch (Exception ignored) {
        }
        HandlerThread thread = new HandlerThread("SignalCheckLocSvc");
        thread.start();
        Looper looper = thread.getLooper();
        // onDestroy clears its queue and quits this looper thread.
        this.handler = new Handler(looper);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY, so the system recreates the service after it is killed.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // The shared intent still carries locTime and locTimestamp from the last fix, so receivers
        // get those alongside coordinates and accuracy of 0.0. locAcc is put as a double here and
        // in LocationUpdateCallback, so readers can use one type.
        this.broadcastIntent.putExtra("locLat", 0.0d);
        this.broadcastIntent.putExtra("locLong", 0.0d);
        this.broadcastIntent.putExtra("locAcc", 0.0d);
        this.localBroadcastManager.sendBroadcast(this.broadcastIntent);
        this.handler.removeCallbacksAndMessages(null);
        this.handler.getLooper().quit();
        // Unregister the location callback from the location client
        k_2 client = this.locationClient;
        LocationCallback listener = this.locationListener;
        l_2.f(listener, "Listener must not be null");
        if (TextUtils.isEmpty("a")) {
            throw new IllegalArgumentException("Listener type must not be empty");
        }
        // Removes the listener registered under the same "a" key used by LocationPermissionCallback.
        K.l_2 removeTask = client.b(new com.google.android.gms.common.api.internal.c_2.a_2<>(listener, "a"), 2418);
        v.z_2 executor = v.z_2.a;
        v.w_2 continuation = v.w_2.a;
        K.l_2 resultTask = new K.l_2();
        g_2 continueWithListener = new g_2(executor, continuation, resultTask);
        removeTask.b.a(continueWithListener);
        removeTask.h();
        super.onDestroy();
    }
}
