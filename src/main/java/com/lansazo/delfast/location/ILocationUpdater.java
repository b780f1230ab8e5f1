package com.lansazo.delfast.location;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Custom interface for getting current location
 */

public interface ILocationUpdater {

    /**
     * Method  for getting current device location
     *
     * @param location required parameter of current device location
     * @param bounds required parameter of LatLngBounds
     * @param address required parameter of current device address
     */
    void onLocationUpdated(LatLng location, LatLngBounds bounds, Address address);
}
