// Stand-in for Google Play services maps (not served in any registry): a marker kept by the
// stand-in GoogleMap; remove() takes it off that map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final String title;
    private final String snippet;
    private final LatLng position;

    /**
     * Made by GoogleMap.addMarker, which passes its own marker list.
     */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.title = options.title;
        this.snippet = options.snippet;
        // The icon is dropped here; a real marker draws it.
        this.position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markers.remove(this);
    }
}
