package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.adapters.CustomInfoWindowAdapter;
import com.lansazo.delfast.utils.CustomMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows the courier of a task on a map. CurrentTasksAdapter's locate button sets the arguments:
 * user_name, user_tel, user_type, lat and lng.
 */
public class CourierLocationTrackingFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final int DEFAULT_ZOOM = 15;

    private MapView mapView;
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_courier_tracking, container, false);

        // As on the waiting screen, onResume is forwarded right away so the map draws at once.
        mapView = (MapView) v.findViewById(R.id.courier_tracking_map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMap = mapView.getMap();

        if (mMap != null) {
            mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(getActivity()));

            Bundle args = getArguments();
            LatLng courierLatLng = new LatLng(args.getDouble("lat"), args.getDouble("lng"));

            // The arguments carry no rating, and the courier is shown as busy with the task.
            new CustomMarker(getActivity(), mMap).setCouriersMarker(args.getString("user_name"),
                    args.getString("user_tel"), 0f, courierLatLng, args.getInt("user_type"), false);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(courierLatLng, DEFAULT_ZOOM));
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }
}
