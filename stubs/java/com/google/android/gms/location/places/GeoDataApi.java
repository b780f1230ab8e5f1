// Stand-in for Google Play places (not served in any registry): predictions come from the platform
// Geocoder's name lookup (its listener form), and each place found is kept under its id for
// getPlaceById.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GeoDataApi {
    private static final int MAX_RESULTS = 5;
    // Play services' CommonStatusCodes.ERROR
    private static final int ERROR = 13;
    private final Map<String, Address> places = new ConcurrentHashMap<>();

    /**
     * The bounds only bias the ranking of the real service; the platform name lookup used here
     * takes none, and no filter is applied.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        final PendingResult<AutocompletePredictionBuffer> result = new PendingResult<>();
        new Geocoder(client.getContext()).getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses) {
                    // Play services ids are opaque. Here the id is the coordinates, so two
                    // addresses at one point share an id and the later one wins.
                    String placeId = address.getLatitude() + "," + address.getLongitude();
                    places.put(placeId, address);
                    predictions.add(new AutocompletePrediction(placeId, address.getAddressLine(0)));
                }
                result.setResult(new AutocompletePredictionBuffer(new Status(0, null), predictions));
            }

            @Override
            public void onError(String errorMessage) {
                result.setResult(new AutocompletePredictionBuffer(new Status(ERROR, errorMessage),
                        Collections.<AutocompletePrediction>emptyList()));
            }
        });
        return result;
    }

    /**
     * Answers at once with the place a former prediction carried, or an error status for an
     * unknown id.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String placeId) {
        PendingResult<PlaceBuffer> result = new PendingResult<>();
        Address address = places.get(placeId);
        if (address != null) {
            result.setResult(new PlaceBuffer(new Status(0, null),
                    Collections.singletonList(new Place(address.getAddressLine(0)))));
        } else {
            result.setResult(new PlaceBuffer(new Status(ERROR, "unknown place id " + placeId),
                    Collections.<Place>emptyList()));
        }
        return result;
    }
}
