package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lansazo.delfast.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of the map markers: the marker's title and snippet inside the default window frame.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private View contents;

    public CustomInfoWindowAdapter(Activity activity) {
        contents = activity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        ((TextView) contents.findViewById(R.id.ciw_textView_title)).setText(marker.getTitle());
        ((TextView) contents.findViewById(R.id.ciw_textView_snippet)).setText(marker.getSnippet());
        return contents;
    }
}
