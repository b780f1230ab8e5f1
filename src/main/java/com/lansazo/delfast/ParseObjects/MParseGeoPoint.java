package com.lansazo.delfast.ParseObjects;

import java.io.Serializable;

/**
 * Serializable copy of a ParseGeoPoint, so a user's location survives serialization of PUser.
 */
public class MParseGeoPoint implements Serializable {
    private double latitude;
    private double longitude;

    public MParseGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
