/*
 * Stand-in for Google Play services' fused location client: the real client binds to the Play
 * services app, which no build machine or Robolectric run has. These classes hand on to the
 * platform's LocationManager instead (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
