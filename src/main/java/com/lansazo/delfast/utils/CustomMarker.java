/*
 * Draws custom map markers by filling a reused inflated layout, snapshotting it into a scaled
 * bitmap and adding that bitmap to the GoogleMap. Courier markers are kept in a map keyed by
 * phone, so each phone has at most one marker; it is replaced on each update and taken off the map
 * by removeCouriers. Customer markers are not tracked.
 */
package com.lansazo.delfast.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lansazo.delfast.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMarker {
    /**
     * Inflated once and reused: each setCouriersMarker call rewrites its name, icon and rating
     * before the snapshot, so a bitmap shows only the values set by that call.
     */
    private View courierView;
    private Marker marker;
    private GoogleMap mMap;
    private View customerView;

    private Activity activity;
    LayoutInflater mInflater;
    FrameLayout container;

    private Map<String, Marker> markers;

    public CustomMarker(Activity activity, GoogleMap mMap) {
        this.activity = activity;
        this.mMap = mMap;

        mInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The container only serves as the inflation parent so the layouts' root params are
        // resolved; attachToRoot false keeps both views detached from it.
        container = new FrameLayout(this.activity.getApplicationContext());
        customerView = mInflater.inflate(R.layout.customer_on_map_item, container, false);
        courierView = mInflater.inflate(R.layout.courier_on_map_item, container, false);
        markers = new HashMap<>();
    }

    public void setCouriersMarker(String name, String tell, float userRating, LatLng position, int iconType, boolean available) {
        TextView statusTv = (TextView) this.courierView.findViewById(R.id.tv_courier_status);
        ImageView imageType = (ImageView) courierView.findViewById(R.id.iv_courier_icon_type);
        TextView tvName = (TextView) this.courierView.findViewById(R.id.tv_courier_name);
        RatingBar ratingBar = (RatingBar) this.courierView.findViewById(R.id.rb_courier_rating);
        Button getDetailsBtn = (Button) courierView.findViewById(R.id.btn_courier_details);

        tvName.setText(name);
        imageType.setImageResource(Utils.getIconId(iconType, available));
        ratingBar.setRating(userRating);

        // An earlier marker with the same tell is taken off the map first, so an update moves a
        // courier instead of duplicating it.
        if (this.markers.containsKey(tell)) {
            this.markers.get(tell).remove();
            this.markers.remove(tell);
        }

        if (available) {
            statusTv.setVisibility(View.VISIBLE);
            getDetailsBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the text and button occupying space, so the layout
            // has the same dimensions in both states.
            statusTv.setVisibility(View.INVISIBLE);
            getDetailsBtn.setVisibility(View.INVISIBLE);
        }

        MarkerOptions markerOptions = new MarkerOptions()
                .title(name)
                .position(position)
                .snippet(tell)
                .icon(BitmapDescriptorFactory.fromBitmap(
                        Utils.scaleDown(Utils.loadBitmapFromView(this.courierView), 300f, false)));

        this.marker = this.mMap.addMarker(markerOptions);
        // The snippet is the tell passed in, so this key matches the lookup above.
        this.markers.put(this.marker.getSnippet(), this.marker);
    }

    public void setCustomersMarker(String name, LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions()
                .title(name)
                .position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(
                        Utils.scaleDown(Utils.loadBitmapFromView(this.customerView), 120f, false)));

        // Customer markers are only held in the marker field, which the next call overwrites, so
        // removeCouriers never removes them.
        this.marker = this.mMap.addMarker(markerOptions);
    }

    public void removeCouriers() {
        // Markers leave the map but their entries stay in markers; a later update for the same
        // tell calls remove on the old marker again before replacing it.
        List<Marker> list = new ArrayList<>(this.markers.values());
        for (Marker mark : list) {
            mark.remove();
        }
    }
}
