// Stand-in for Google Play services maps (not served in any registry): the stand-in map has no
// toolbar and no gestures, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
