/*
 * Backs an autocomplete field with Places predictions. The field's filter fetches predictions for
 * the typed text on a worker thread, publishResults replaces the adapter's rows with them, and
 * getView and convertResultToString show and insert each prediction's full text. The client,
 * bounds and filter given to the constructor are reused for every query.
 */
package com.lansazo.delfast.utils.googlePlaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for the address fields: the Places Geo Data API's predictions for the typed
 * text within the given bounds, one row of full text each.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        // simple_list_item_1 has a TextView as its root view, which is what lets getView cast the
        // row it gets back from super.
        super(context, android.R.layout.simple_list_item_1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // getFullText(null) gives the plain text with no style spans; convertResultToString makes
        // the same call, so the row and the text put into the field are equal.
        row.setText(getItem(position).getFullText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's worker thread, so it waits for the predictions there.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults just empties
                // the list.
                if (constraint != null) {
                    AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(
                            mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter).await();
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    // Predictions are copied out to a plain list, so the buffer can be released
                    // before the results leave this thread.
                    for (AutocompletePrediction prediction : buffer) {
                        predictions.add(prediction);
                    }
                    buffer.release();
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; clearing first makes each query replace the rows
                // instead of adding to the previous ones, and ArrayAdapter's clear and addAll
                // notify the list to redraw.
                clear();
                if (results.values != null) {
                    addAll((List<AutocompletePrediction>) results.values);
                }
            }

            /**
             * The text put into the field when a suggestion is picked.
             */
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((AutocompletePrediction) resultValue).getFullText(null);
            }
        };
    }
}
