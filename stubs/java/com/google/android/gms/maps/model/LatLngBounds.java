// Stand-in for Google Play services maps (not served in any registry): a plain rectangle of two
// corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here; Google's throws when southwest lies north of northeast.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
