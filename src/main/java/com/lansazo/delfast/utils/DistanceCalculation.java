/*
 * Gives the spherical distance in meters between two points through SphericalUtil, and -1 when
 * either point is null, a value no real distance takes.
 */
package com.lansazo.delfast.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

public class DistanceCalculation {

    public static double distance(LatLng firstPoint, LatLng secondPoint) {
        double distance = -1;
        if (firstPoint != null && secondPoint != null) {
            distance = SphericalUtil.computeDistanceBetween(firstPoint, secondPoint);
        }

        return distance;
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
}
