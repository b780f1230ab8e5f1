// Stand-in for Google Play services maps (not served in any registry): keeps the markers, the
// camera position, the info window adapter and the marker click listener it is given; draws
// nothing (MapView shows a plain placeholder). getMarkers and clickMarker are for tests.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private View shownInfoWindow;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The markers now on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * A tap on the marker: the click listener comes first; when there is none or it returns false
     * the map does its default, opening the marker's info window through the adapter
     * (getInfoWindow, else getInfoContents), kept for getShownInfoWindow. Returns whether the
     * listener took the click.
     */
    public boolean clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        // The default here only opens the info window. Play services also moves the camera to the
        // marker.
        if (infoWindowAdapter != null) {
            shownInfoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (shownInfoWindow == null) {
                shownInfoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
        return false;
    }

    /**
     * The view of the info window opened by the last clickMarker, or null.
     */
    public View getShownInfoWindow() {
        return shownInfoWindow;
    }
}
