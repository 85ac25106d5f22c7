/*
 * Runs fused location updates and publishes them to the app as local broadcasts. onCreate builds
 * the request from the saved interval and priority, then asks for fine location permission. Only
 * once that is granted does the callback start receiving results; each result goes through
 * handleLocation, which rounds the accuracy and broadcasts latitude, longitude and accuracy under
 * one action. Settings are read only in onCreate, so new values take effect after a stop and
 * start, as the settings screen performs. onDestroy removes the updates and sends one last
 * broadcast with all three values zero.
 */
package com.tortario.signalcheck;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.intentfilter.androidpermissions.PermissionManager;
import com.intentfilter.androidpermissions.models.DeniedPermission;
import com.intentfilter.androidpermissions.models.DeniedPermissions;

import java.util.Collections;
import java.util.Iterator;

public class SignalCheckLocService extends Service {

    /**
     * Returned from onBind; LocalBinder has no members, so binding gives clients no access to this
     * service.
     */
    private final IBinder binder = new SignalCheckLocService.LocalBinder();
    private Handler handler;
    private PermissionManager permissionManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One intent is reused for every broadcast, and its three extras are overwritten each time.
     */
    private Intent locationBroadcastIntent;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    // Configure LocationRequest from the saved preferences
    private void configureLocationRequest() {
        // The interval string is parsed as a number, as the settings screen's check does, so
        // "3000.5" gives 3000. The settings screen keeps it within 1000 to 30000 ms and defaults
        // to 4000.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.sharedprefsname), MODE_PRIVATE);
        int locReqInterval = (int) Float.parseFloat(prefs.getString("location_interval", "4000"));
        String locReqPriority = prefs.getString("location_priority", "balanced");
        int locReqPriorityInt;
        // Any value other than "high" or "low", including the "balanced" default for a missing
        // key, selects balanced power accuracy.
        switch (locReqPriority) {
            case "high":
                locReqPriorityInt = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case "low":
                locReqPriorityInt = LocationRequest.PRIORITY_LOW_POWER;
                break;
            default:
                locReqPriorityInt = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
        }
        // Set priority and interval in ms for location updates
        locationRequest.setPriority(locReqPriorityInt);
        // Updates are requested about every interval ms. The 1000 ms fastest interval lets them
        // arrive as often as once a second when locations are available sooner.
        locationRequest.setInterval(locReqInterval);
        // Set fastest update interval (1 second)
        locationRequest.setFastestInterval(1000);
        // Don't update if moved less than 10 meters
        locationRequest.setSmallestDisplacement(10);
    }

    private void handleLocation(Location location) {
        if (location == null)
            return;
        // Round accuracy to the nearest centimeter
        double tmpLocAcc = 0;
        double locLat = location.getLatitude();
        double locLong = location.getLongitude();
        double accuracy = location.getAccuracy();
        // Scaling, rounding and dividing keeps two decimals: 12.345 m gives 1234.5, rounds to
        // 1235, and is sent as 12.35. If this step throws, 0 is sent as the accuracy.
        accuracy = accuracy * 100;
        try {
            long roundedAccuracy = Math.round(accuracy);
            tmpLocAcc = (double) roundedAccuracy / 100;

        } catch (Exception ex) {
            Log.e("SignalCheckProLocSvc", "Exception: " + ex);
        }
        // Sent through LocalBroadcastManager, so only receivers registered inside this app get it.
        locationBroadcastIntent.putExtra("locLat", locLat);
        locationBroadcastIntent.putExtra("locLong", locLong);
        locationBroadcastIntent.putExtra("locAcc", tmpLocAcc);
        localBroadcastManager.sendBroadcast(locationBroadcastIntent);
        Log.d("SignalCheckProLocSvc", "Location update: [" + locLat + "," + locLong + "] ~" + tmpLocAcc + " m");
    }

    private void requestLocationPermission() {
        try {
            // Request ACCESS_FINE_LOCATION and start location updates once it is granted
            permissionManager.checkPermissions(Collections.singleton(Manifest.permission.ACCESS_FINE_LOCATION), new PermissionManager.PermissionRequestListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onPermissionGranted() {
                    // Runs only after the permission is granted, so until then no locations are
                    // delivered. A denied request leaves the service running without updates.
                    locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                }

                @Override
                public void onPermissionDenied(DeniedPermissions deniedPermissions) {
                    Iterator<DeniedPermission> iterator = deniedPermissions.iterator();
                    // Shows one toast per denied permission; only the log line differs between a
                    // permission that can be asked for again and one that cannot.
                    while (iterator.hasNext()) {
                        if (iterator.next().shouldShowRationale()) {
                            Log.w("SignalCheckProLocSvc", "Location permission denied, getCellLocation() blocked");
                            Toast.makeText(getApplicationContext(), R.string.perm_denied_location, Toast.LENGTH_SHORT).show();
                        } else {
                            Log.w("SignalCheckProLocSvc", "Location permission permanently denied, getCellLocation() blocked");
                            Toast.makeText(getApplicationContext(), R.string.perm_denied_location, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("SignalCheckProLocSvc", "Exception requesting location update...", ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        permissionManager = PermissionManager.getInstance(this.getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        locationBroadcastIntent = new Intent("com.tortario.signalcheck.location");
        // The request, the client and the callback must exist before configureLocationRequest and
        // the permission request run, since both use them.
        locationRequest = LocationRequest.create();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                handleLocation(locationResult.getLastLocation());
            }
        };
        // Configure the location client parameters
        configureLocationRequest();
        // Ask permission as needed
        requestLocationPermission();
        // Start the handler thread
        HandlerThread handlerThread = new HandlerThread("SignalCheckProLocSvc");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Stop location updates so no further locations are broadcast
        locationClient.removeLocationUpdates(locationCallback);
        // The zero values tell receivers that location updates have stopped.
        locationBroadcastIntent.putExtra("locLat", 0.0);
        locationBroadcastIntent.putExtra("locLong", 0.0);
        locationBroadcastIntent.putExtra("locAcc", 0.0);
        localBroadcastManager.sendBroadcast(locationBroadcastIntent);
        // Clears the handler's queue and quits its looper, which ends the thread started in
        // onCreate.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Redeliver the start intent if the service is killed
        return START_REDELIVER_INTENT;
    }

    public class LocalBinder extends Binder {
    }
}
