// Stand-in for Google Play places (not served in any registry): a place the platform Geocoder
// found; its name is the geocoder's address line.
package com.google.android.gms.location.places;

public final class Place {
    private final String name;

    Place(String name) {
        this.name = name;
    }

    public CharSequence getName() {
        return name;
    }
}
