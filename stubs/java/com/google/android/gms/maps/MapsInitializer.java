// Stand-in for Google Play services maps (not served in any registry): the stand-in map needs no
// initialisation.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /**
     * Always answers 0, Play services' ConnectionResult.SUCCESS.
     */
    public static int initialize(Context context) {
        return 0;
    }
}
