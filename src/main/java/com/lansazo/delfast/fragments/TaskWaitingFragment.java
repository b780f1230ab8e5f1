/*
 * Runs a one-minute search round that asks ParseApi for the couriers who responded to the task id
 * kept by SharedPreferencesWorker, and reacts to its callbacks. Loading the task leads to
 * loadedTask, which requests online users; their callback fills couriersOnline and draws markers.
 * Each refresh of responses lands in onRequestRefreshed and redraws the markers with a ready flag.
 * A java.util.Timer ticks once a second on its own thread, posts UI work to the activity and ends
 * the round in exitFromFragment. The fields couriersRequest and couriersTel are shared by these
 * callbacks, the timer and the marker click handler.
 */
package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.adapters.CustomInfoWindowAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.holders.TaskWaitingHolder;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.CustomMarker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Waiting screen shown after a task is submitted: it polls for courier requests for a limited
 * time, shows online couriers on a map and moves on to choosing a courier once couriers respond.
 */
@SuppressWarnings("unused")
public class TaskWaitingFragment extends Fragment
        implements View.OnClickListener, ParseApi.ParseRequestRefresh, ParseApi.OnTaskLoadListener,
                ParseApi.ParseOnlineUsersListener, GoogleMap.OnMarkerClickListener {

    private static final String ARG_SECTION_NUMBER = "section_number";
    public static final String FRAGMENT_TAG = "fragment_waiting";
    private static final String LOG_TAG = "task_waiting";
    /**
     * Round length in one-second timer ticks, and also the progress bar's maximum.
     */
    private static final int SEARCH_PERIOD = 60;
    private TaskWaitingHolder holder;
    private Timer timer;
    private int runCount;
    /**
     * Object ids of couriers that responded, replaced on each refresh; null until the first
     * refresh arrives.
     */
    private List<String> couriersRequest;
    private GoogleMap mMap;
    private Task task;
    private View customerView;
    private View courierView;
    private Marker marker;
    private CustomMarker customMarker;
    private static final int DEFAULT_ZOOM=10;
    private List<ParseUser> couriersOnline;
    /**
     * Phone numbers of responding couriers among those drawn, kept without duplicates; a marker
     * click only navigates when the marker's snippet is in this list.
     */
    private List<String> couriersTel;
    private FragmentActivity activity;
    boolean flag = false;



    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        customerView = inflater.inflate(R.layout.customer_on_map_item, container, false);
        courierView = inflater.inflate(R.layout.courier_on_map_item, container, false);

        activity = getActivity();

        View v = inflater.inflate(R.layout.fragment_task_with_map_waiting, container, false);

        // Registers this fragment as the receiver of ParseApi's task, online-user and
        // request-refresh callbacks.
        ParseApi.init(activity);
        ParseApi.setOnTaskLoadListener(this);
        ParseApi.setOnlineUsersListener(this);
        ParseApi.setParseRequestRefresh(this);

        this.holder = new TaskWaitingHolder();
        this.holder.buttonChangeTask = (Button)v.findViewById(R.id.ftw_button_change_task);
        this.holder.textViewCourierOnlineCount = (TextView) v.findViewById(R.id.tw_textView_courier_online_count);
        this.holder.textViewCourierRequestCount = (TextView) v.findViewById(R.id.tw_textView_courier_count);
        this.holder.progressBar = (ProgressBar)v.findViewById(R.id.progress_bar_horizontal);
        this.holder.textViewTime = (TextView) v.findViewById(R.id.tw_textView_time);
        this.holder.buttonOnMap = (Button)v.findViewById(R.id.onMapBtn);
        this.holder.buttonCourierSelect = (Button)v.findViewById(R.id.onCourierSelectBtn);
        this.holder.mapView = (MapView) v.findViewById(R.id.task_waiting_map);
        // A MapView inside a fragment needs its lifecycle calls forwarded, and onCreate and
        // onResume are called here straight away so the map can be obtained below.
        this.holder.mapView.onCreate(savedInstanceState);
        this.holder.mapView.onResume();

        try {
            MapsInitializer.initialize(activity.getApplicationContext());
        } catch (Exception e){
            e.printStackTrace();
        }


        // getMap can return null; map use below is guarded either by mMap or by customMarker,
        // which is only created when a map exists.
        mMap = holder.mapView.getMap();

        if (mMap != null) {
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(getActivity()));
            mMap.setOnMarkerClickListener(this);

            customMarker = new CustomMarker(activity, mMap);
        }

        couriersOnline = new ArrayList<>(0);
        couriersTel = new ArrayList<>(0);

        // Starts the chain loadedTask, then getOnlineUsers, then onCourierOnline, which draws the
        // courier markers.
        ParseApi.getTaskById(SharedPreferencesWorker.getTaskObjFirstStep());

        LatLng myLoc = LocationService.getCurrentLocation();

        // Falls back to the location stored on the current Parse user when the location service
        // has no fix; this path expects that user's location field to be set.
        if (myLoc == null) {
            ParseGeoPoint gp = ParseUser.getCurrentUser().getParseGeoPoint("location");

            myLoc = new LatLng(gp.getLatitude(), gp.getLongitude());
        }

        // Without a map there is no marker to set and no camera to move
        if (customMarker != null) {
            customMarker.setCustomersMarker(getString(R.string.type_customer), myLoc);


            gotoLocation(myLoc.latitude, myLoc.longitude, DEFAULT_ZOOM);
        }


        this.holder.buttonChangeTask.setOnClickListener(this);
        this.holder.buttonOnMap.setOnClickListener(this);
        this.holder.buttonCourierSelect.setOnClickListener(this);

        this.holder.textViewCourierRequestCount.setText("0");

        // Progress runs from 0 to 60, one step per timer tick.
        this.holder.progressBar.setMax(SEARCH_PERIOD);
        this.holder.progressBar.setProgress(0);

        runTimer();

        return v;
    }



    /**
     * Starts a fresh round: runCount goes back to 0 and the task runs at once, then every 1000 ms.
     * Checks happen at ticks 0, 10, 20, 30, 40, 50 and 59. For example, at tick 20 with 3
     * responses it refreshes the count, while at tick 20 with 6 responses, or at tick 59 whatever
     * the count, it cancels itself and calls exitFromFragment.
     */
    private void runTimer() {
        timer = new Timer();
        runCount = 0;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {

                if (activity != null) {

                    if (runCount % 10 == 0 || runCount == (SEARCH_PERIOD - 1)) {
                        if (runCount < (SEARCH_PERIOD - 1) &&
                                (couriersRequest == null || couriersRequest.size() <= 5)) {

                            // Если время не вышло

                            ParseApi.refreshCourierCount(SharedPreferencesWorker.getTaskObjFirstStep());
                        } else {

                            // Время поиска закончилось

                            this.cancel();

                            // exitFromFragment touches views and the fragment manager, so it is
                            // posted to the main thread instead of running on the timer thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    exitFromFragment();
                                }
                            });
                        }
                    }

                    // Если время еще не вышло

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressBar.setProgress(runCount);
                        }
                    });


                    // Still runs on the tick that cancelled the task, so progress and runCount
                    // advance once more before the timer stops.
                    runCount++;
                }
            }
        }, 0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause cancels the timer but keeps the reference, so a resume starts a new full round
        // from tick 0; the first resume likewise replaces the round started in onCreateView. A
        // timer nulled by exitFromFragment is not restarted here.
        if (timer != null) {
            timer.cancel();
            timer = null;
            runTimer();
        }
    }

    /**
     * Ends a round: with at least one responding courier it advances to choosing a courier,
     * otherwise it shows a toast and starts a new round.
     */
    @SuppressWarnings("All")
    private void exitFromFragment() {
        // Timer.cancel has no effect if the task already cancelled itself; nulling the reference
        // keeps onResume from starting another round after navigating away.
        timer.cancel();
        timer = null;

        // Если водители не нашлись

        if (Integer.parseInt(holder.textViewCourierRequestCount.getText().toString()) > 0 ||
                (couriersRequest != null && couriersRequest.size() > 0)) {

            // The courier selection step, also reached from onClick and onMarkerClick.
            MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_SECOND_STEP_FRAGMENT);
        } else {

            // Если водители не найдены

            Toast.makeText(activity,
                    activity.getResources().getString(R.string.couriers_not_found_retry), Toast.LENGTH_LONG).show();
            // Starts a new 60-tick round, with the progress bar going back to 0 on its first tick;
            // couriersRequest keeps its last value.
            runTimer();
        }
    }

    @SuppressWarnings("All")
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();

        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a ClientActivity and the fragment must have arguments; a missing
        // section number reads as 0.
        if (context != null) {
            ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Выбор курьера

            case R.id.onCourierSelectBtn:
                // Stops the polling so no later tick calls exitFromFragment after navigation.
                timer.cancel();

                MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_SECOND_STEP_FRAGMENT);
                break;

            // Изменение заказа

            case R.id.ftw_button_change_task:
                timer.cancel();

                // Если вернулись отменить поиск курьеров по заказу

                ParseApi.removeRequestedCouriersFromTask(SharedPreferencesWorker.getTaskObjFirstStep());

                // Clears the back stack and shows FirstStepFragment in edit mode for the same task
                // id, with section 0 for its onAttach.
                Utils.clearFragments();
                FirstStepFragment firstStepFragment = new FirstStepFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(ARG_SECTION_NUMBER, 0);
                firstStepFragment.setEditTaskId(SharedPreferencesWorker.getTaskObjFirstStep());
                firstStepFragment.setArguments(bundle);

                FragmentTransaction mft = activity.getSupportFragmentManager().beginTransaction();
                mft.replace(R.id.container, firstStepFragment, "fragment_first_step");
                mft.commit();

                break;
        }
    }

    // Обработчик данных о водителях в выбранном регионе

    @SuppressWarnings("All")
    public void onRequestRefreshed(int courierRequestCount, List<String> couriersRequest) {

        // Stored even when null or empty, so a later timer check treats the round as having no
        // responses; the markers only change for a non-empty list, the count goes back to 0.
        this.couriersRequest = couriersRequest;

        if (couriersRequest != null && couriersRequest.size() > 0) {
            // The shown count is the list size, not the courierRequestCount argument;
            // exitFromFragment later parses this text.
            this.holder.textViewCourierRequestCount.setText("" + this.couriersRequest.size());
            // Redraws with the new list so isReadyForTask marks responding couriers and
            // couriersTel follows.
            putCouriersOnMap();
        } else {
            this.holder.textViewCourierRequestCount.setText("0");
        }
    }

    @Override
    public void onPause() {
        // Records this screen and saves the task so the flow can be restored.
        SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_WAITING_FRAGMENT);
        SharedPreferencesWorker.saveParseObject(SharedPreferencesWorker.getTaskObjFirstStep());

        if (timer != null) {
            timer.cancel();
        }

        super.onPause();
    }

    // Переход на точку по координатам с масштабированием

    private void gotoLocation(double lat, double lng, float zoom) {
        LatLng ll = new LatLng(lat, lng);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ll, zoom);

        // moveCamera jumps without animation; the caller passes DEFAULT_ZOOM, 10.
        mMap.moveCamera(update);
    }

    @SuppressWarnings("All")
    @Override
    public void loadedTask(Task task) {
        if (task != null) {
            this.task = task;
            // Online couriers are only looked up for a loaded task; a null result leaves only the
            // customer marker on the map.
            ParseApi.getOnlineUsers(task);
        }
    }


    // Обработчик данных об онлайн курьерах

    @SuppressWarnings("All")
    @Override
    public void onCourierOnline(List<ParseUser> couriers) {

        // A null list is ignored and keeps the markers already drawn.
        if (couriers != null) {

            // Markers are redrawn, the old ones cleared, only when the number of online couriers
            // changes; with none online before and now, the courier markers are cleared.
            if (couriersOnline.size() != couriers.size()) {
                couriersOnline.clear();
                couriersOnline.addAll(couriers);
                if (customMarker != null) customMarker.removeCouriers();
                putCouriersOnMap();
            } else if (couriers.size() == 0 && customMarker != null) {
                customMarker.removeCouriers();
            }
        }
    }



    private void putCouriersOnMap() {

        if (couriersOnline != null) {

            // The online count is set even when no map exists.
            holder.textViewCourierOnlineCount.setText("" + couriersOnline.size());

            for (int i = 0; i < couriersOnline.size(); i++) {
                ParseUser courier = couriersOnline.get(i);
                String courierID = courier.getObjectId();
                String userName = courier.getString("userNameMain");
                String userTel = courier.getString("username");
                // Every courier needs a courierType number, since the cast unboxes it to an int.
                int userType = (Integer) courier.getNumber("courierType");
                boolean userIsOnline = courier.getBoolean("isOnline");
                boolean readyForTask = isReadyForTask(courierID);

                ParseObject userRatingPointer = courier.getParseObject("userRating");
                float userRating = 0f;

                // fetchIfNeeded loads the rating object only if it has not been fetched yet; on a
                // ParseException the rating stays 0.
                try {
                    ParseObject userRatingPointerIfNeeded = userRatingPointer.fetchIfNeeded();
                    userRating = userRatingPointerIfNeeded.getNumber("userRating").floatValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // Every courier needs a location, which becomes the marker position.
                ParseGeoPoint courierLocation = courier.getParseGeoPoint("location");
                LatLng courierLatLng = new LatLng(courierLocation.getLatitude(), courierLocation.getLongitude());

                // Keeps couriersTel in step with the ready flag: a responding courier's number is
                // added once, and one that no longer responds is removed.
                if (readyForTask) {
                    if (!couriersTel.contains(userTel)) couriersTel.add(userTel);
                } else {
                    couriersTel.remove(userTel);
                }
                // Markers are only drawn when a map exists, but couriersTel is updated either way.
                if (customMarker != null)
                    customMarker.setCouriersMarker(userName, userTel, userRating, courierLatLng, userType, readyForTask);
            }
        }
    }

    private boolean isReadyForTask(String courierId) {
        // Before any refresh the list is null, so no courier counts as ready.
        return couriersRequest != null && couriersRequest.contains(courierId);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning true consumes the click, so the map neither opens the info window nor moves
        // the camera; returning false keeps that default behaviour for couriers who have not
        // responded.
        if (couriersTel.contains(marker.getSnippet())) {
            timer.cancel();
            MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_SECOND_STEP_FRAGMENT);
            return true;
        } else {
            return false;
        }
    }


}
