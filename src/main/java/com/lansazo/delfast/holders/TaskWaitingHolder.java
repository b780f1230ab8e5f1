/*
 * Public references to the waiting screen's views, including a MapView and several courier count
 * text views; it has no logic.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

public class TaskWaitingHolder {

    public ProgressBar progressBar;
    public Button buttonCancel, buttonCourierSelect, buttonChangeTask, buttonOnMap;
    public MapView mapView;
    public TextView textViewTime, textViewCourierOnlineCount,
            textViewCourierRequestCount, textViewCourierViewedCount;

}
