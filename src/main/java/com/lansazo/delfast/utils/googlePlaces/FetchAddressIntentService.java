/*
 * Runs one reverse-geocode per intent on the IntentService's worker thread, so the blocking
 * Geocoder call stays off the main thread. Only one match is asked for, and only its first address
 * line is returned; both outcomes carry their text under RESULT_DATA_KEY.
 */
package com.lansazo.delfast.utils.googlePlaces;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.lansazo.delfast.R;

import java.io.IOException;
import java.util.List;

/**
 * Reverse-geocodes the location extra and sends the address line, or an error text, to the
 * receiver extra with SUCCESS_RESULT or FAILURE_RESULT.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "fetch_address";

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(Constants.RECEIVER);
        Location location = intent.getParcelableExtra(Constants.LOCATION_DATA_EXTRA);

        List<Address> addresses = null;
        // Defaults to the no-address text, which stays when the geocoder answers with an empty
        // list; an IOException swaps it for the service-unavailable text.
        String errorMessage = getString(R.string.geo_no_address_found);
        try {
            addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            errorMessage = getString(R.string.geo_service_not_available);
        }

        Bundle bundle = new Bundle();
        // A failed lookup leaves addresses null, so both error paths end in this branch.
        if (addresses == null || addresses.size() == 0) {
            bundle.putString(Constants.RESULT_DATA_KEY, errorMessage);
            receiver.send(Constants.FAILURE_RESULT, bundle);
        } else {
            bundle.putString(Constants.RESULT_DATA_KEY, addresses.get(0).getAddressLine(0));
            receiver.send(Constants.SUCCESS_RESULT, bundle);
        }
    }
}
