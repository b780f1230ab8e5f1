package com.lansazo.delfast.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;

import com.parse.ParseGeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Looks places up by name with the platform Geocoder.
 */
public class GeoUtils {

    private static final String LOG_TAG = "geo_utils";
    private static final int WAIT_SECONDS = 15;

    /**
     * Returns the point of the first place found for the text, or null when nothing is found or
     * the lookup fails. Blocks the calling thread until the geocoder answers; from API 33 on it
     * waits on the listener form of the lookup, at most WAIT_SECONDS.
     */
    public static ParseGeoPoint searchGeoPointByName(Context context, String name) {
        Geocoder geocoder = new Geocoder(context);
        // A one-element array, since the listener can only capture effectively final locals; it
        // stays null until a place is found.
        final Address[] found = new Address[1];
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final CountDownLatch latch = new CountDownLatch(1);
                geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        // An empty list means nothing matched; the latch is still counted down
                        // below.
                        if (addresses.size() > 0) {
                            found[0] = addresses.get(0);
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e(LOG_TAG, errorMessage);
                        latch.countDown();
                    }
                });
                // Waits at most WAIT_SECONDS; a time-out is not an error and falls through to the
                // null check below.
                latch.await(WAIT_SECONDS, TimeUnit.SECONDS);
            } else {
                List<Address> addresses = geocoder.getFromLocationName(name, 1);
                // The older call may return null as well as an empty list.
                if (addresses != null && addresses.size() > 0) {
                    found[0] = addresses.get(0);
                }
            }
        } catch (IOException | InterruptedException e) {
            // Neither failure is rethrown: the caller sees it only as a null result.
            Log.e(LOG_TAG, e.toString());
        }

        if (found[0] == null) {
            return null;
        }
        return new ParseGeoPoint(found[0].getLatitude(), found[0].getLongitude());
    }
}
