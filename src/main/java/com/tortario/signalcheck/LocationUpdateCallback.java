/*
 * Turns each batch of location results into one local broadcast on the service's shared intent.
 * Only the last location in the list is used, and an empty list sends nothing. Accuracy is rounded
 * to one decimal, and the wall-clock time is added both as text and as epoch milliseconds.
 */
package com.tortario.signalcheck;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class LocationUpdateCallback extends LocationCallback {
    public final LocationService service;

    public LocationUpdateCallback(LocationService service) {
        this.service = service;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        List locations = result.getLocations();
        int size = locations.size();
        Location location;
        if (size == 0) {
            location = null;
        } else {
            // Takes the last entry; with 3 locations, size becomes 2 and index 2 is read.
            size--;
            location = (Location) locations.get(size);
        }
        int flag = LocationService.defaultFlag;
        LocationService locationService = this.service;
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // Example: an accuracy of 12.34 metres gives 123.4, which rounds to 123 and is stored
            // as 12.3.
            double scaledAccuracy = location.getAccuracy() * 10.0;
            double accuracy;
            try {
                // Accuracy rounded to one decimal place
                accuracy = Math.round(scaledAccuracy) / 10.0;
            } catch (Exception e) {
                e.toString();
                accuracy = 0.0;
            }
            // "h:mm:ss a" gives a 12-hour time such as 3:07:09 PM in the default locale and time
            // zone; it is the time this callback runs, not the time of the fix.
            String time = new SimpleDateFormat("h:mm:ss a").format(new Date());
            locationService.broadcastIntent.putExtra("locTime", time);
            locationService.broadcastIntent.putExtra("locTimestamp", System.currentTimeMillis());
            locationService.broadcastIntent.putExtra("locLat", latitude);
            locationService.broadcastIntent.putExtra("locLong", longitude);
            locationService.broadcastIntent.putExtra("locAcc", accuracy);
            locationService.localBroadcastManager.sendBroadcast(locationService.broadcastIntent);
            location.toString();
        }
    }
}
