/*
 * Stand-in for Google Play services' FusedLocationProviderClient (see LocationServices): updates
 * come from the platform's LocationManager, from the GPS provider for high accuracy and from the
 * network provider otherwise (whichever of the two the device has), at the request's interval and
 * smallest displacement. Each fix is passed on as a LocationResult.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public synchronized void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<String> providers = locationManager.getAllProviders();
        // Only the high-accuracy priority picks GPS; balanced, low power and any other value pick
        // the network provider. The request's fastest interval is never passed on, unlike Play
        // services, which fuses its sources and honors that interval.
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        if (!providers.contains(provider)) {
            provider = provider.equals(LocationManager.GPS_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                listener, looper != null ? looper : Looper.getMainLooper());
        listeners.put(callback, listener);
    }

    public synchronized void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
