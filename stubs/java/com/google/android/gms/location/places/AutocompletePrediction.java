// Stand-in for Google Play places (not served in any registry): one place the platform Geocoder
// found for the typed text, carrying its address line and the id GeoDataApi.getPlaceById takes.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String text;

    AutocompletePrediction(String placeId, String text) {
        this.placeId = placeId;
        this.text = text;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * The geocoder gives one address line, so the primary and the full text are both that line;
     * no style is applied.
     */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return text;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return text;
    }
}
