/*
 * Computes the haversine distance on a sphere of radius 6371 km, in miles on request, and the
 * forward bearing rounded to whole degrees.
 */
package com.tortario.signalcheck;

// Great-circle distance and initial bearing between two points in decimal degrees.
public class GeoUtil {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double KM_PER_MILE = 1.609344;

    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // a is the haversine of the central angle. For points 1 degree of latitude apart on one
        // meridian, a is about 7.6e-5 and the result is about 111.2 km.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
        // 10 km gives about 6.21 miles.
        return distanceKm(lat1, lng1, lat2, lng2) / KM_PER_MILE;
    }

    // Whole degrees clockwise from north, 0 to 359
    public static int bearingDegrees(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
        // atan2 yields -180 to 180, and adding 360 then taking % 360 maps it to 0 up to 360. The
        // second % 360 turns a rounded 360, as from 359.6, into 0.
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360) % 360;
    }
}
