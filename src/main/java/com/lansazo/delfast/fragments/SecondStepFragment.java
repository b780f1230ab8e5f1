/*
 * Shows the couriers who have answered the client's saved task, and lets the client filter, sort,
 * inspect, swipe through and pick one before moving to the third step. onCreateView registers this
 * fragment with ParseApi and PopUpWorker as their listener and then starts two fetches. The task
 * fetch reaches loadedTask, which builds the list adapter and asks for the online-courier count.
 * The response fetch reaches onRequestedCouriers and then onUserFetch, which fills the adapter.
 * While the fragment is on top, a background thread started in onResume repeats the response
 * fetch, guarded by isLoading and lastRefreshTime. The static selectedCard and swipeIdmem hold
 * adapter indexes that the later comment and assignment callbacks read.
 */
package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.CourierRequest;
import com.lansazo.delfast.ParseObjects.RComments;
import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.adapters.CouriersListAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.holders.SecondStepHolder;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.DistanceCalculation;
import com.lansazo.delfast.utils.MultiRowRadioButton;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SecondStepFragment extends Fragment implements View.OnClickListener,
        ParseApi.SecondStepListener, RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, PopUpWorker.OnSwipeUserListener,
        CouriersListAdapter.OnCourierClick, ParseApi.OnCommentsLoadedListener,
        ParseApi.OnTaskLoadListener, ParseApi.OnCommentsLoadedForSwiperListener,
        ParseApi.ParseOnlineUsersListener {

    private static final String ARG_SECTION_NUMBER = "section_number";
    public static final String FRAGMENT_TAG = "fragment_second_step";
    private static final String LOG_TAG = "first_step";
    /**
     * Index into the adapter's filtered list for the card the client opened or accepted; it is -1
     * until one is picked. It is static, so every instance of this fragment shares it.
     * selectedUser, acceptUser and selectedCourier set it; nextFragment and commentsLoaded read
     * it.
     */
    private static int selectedCard = -1;
    private CouriersListAdapter couriersAdapter;
    private int courierTypeFilter = ParseConstants.COURIER_TYPE_ALL;
    private FragmentActivity activity;
    private SecondStepHolder viewHolder;
    /**
     * Time in milliseconds when the last response arrived or the last poll was set up; the poll
     * loop measures REFRESH_DELAY from here.
     */
    private long lastRefreshTime;
    /**
     * Set before every courier request and cleared in onUserFetch, or in onRequestedCouriers when
     * no courier has answered. The poll loop only fires when this is false, so at most one refresh
     * is in flight. If a fetch never calls back, polling stops.
     */
    private boolean isLoading;
    private Thread refreshThread;
    /**
     * Index of the card shown in the swiper, kept so commentsLoadedSwiper computes the distance
     * for that same courier.
     */
    private int swipeIdmem;
    private RadioButton rb;
    /**
     * True only between onResume and onPause; the poll loop posts no request while it is false.
     */
    private boolean fragmenOnTop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_second_step, container, false);
        viewHolder = new SecondStepHolder();
        viewHolder.buttonEdit = (Button) v.findViewById(R.id.st_button_edit_task);
        viewHolder.listViewCouriers = (ListView) v.findViewById(R.id.st_listView_couriers);
        viewHolder.spinnerSort = (Spinner) v.findViewById(R.id.st_spinner_sort);
        viewHolder.radioGroupTypes = (MultiRowRadioButton) v.findViewById(R.id.st_radioGroup_categories);
        rb = (RadioButton) v.findViewById(R.id.st_radioButton_profi);
        rb.setOnClickListener(this);
        viewHolder.radioGroupTypes.setOnCheckedChangeListener(this);
        viewHolder.textViewCourierOnlineCount = (TextView) v.findViewById(R.id.tw_textView_courier_online_count);
        viewHolder.buttonOnMap = (Button) v.findViewById(R.id.onMapBtn);
        viewHolder.buttonCourierSelect = (Button) v.findViewById(R.id.onCourierSelectBtn);
        viewHolder.buttonEdit.setOnClickListener(this);
        viewHolder.buttonCourierSelect.setOnClickListener(this);
        viewHolder.buttonOnMap.setOnClickListener(this);
        activity = getActivity();
        String[] dataForSpinner = activity.getResources().getStringArray(R.array.couriers_filter);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, R.id.row, dataForSpinner);
        viewHolder.spinnerSort.setAdapter(adapter);
        viewHolder.spinnerSort.setOnItemSelectedListener(this);
        // These listeners are set before getTaskById and initViews issue requests, so their
        // callbacks find this fragment.
        ParseApi.init(activity);
        ParseApi.setOnTaskLoadListener(this);
        ParseApi.setSecondStepListener(this);
        ParseApi.setOnCommentsLoadedListener(this);
        PopUpWorker.setOnSwipeUserListener(this);
        // The adapter is only built in loadedTask, after this fetch returns. Until then
        // couriersAdapter is null, and onUserFetch skips the list.
        ParseApi.getTaskById(SharedPreferencesWorker.getTaskObjFirstStep());
        ParseApi.setOnCommentsLoadedForSwiperListener(this);
        ParseApi.setOnlineUsersListener(this);
        initViews();
        return v;
    }

    private void initViews() {
        isLoading = true;
        // The first request passes showProgress true, so an empty answer shows the "no couriers"
        // toast; later polls pass false and stay silent.
        ParseApi.getRequestedCouriers(SharedPreferencesWorker.getTaskObjFirstStep(), true);
    }

    /**
     * Runs from onResume; stopRefreshing interrupts the thread in onPause.
     */
    private void startRefreshing() {
        lastRefreshTime = Calendar.getInstance().getTimeInMillis();
        // start update thread
        refreshThread = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Three conditions must all hold. Suppose REFRESH_DELAY were 5000 and the last
                    // response came at 10000 ms: the first pass at or after 15000 fires, but only
                    // if no fetch is pending and the screen is on top.
                    if (now - lastRefreshTime >= ParseConstants.REFRESH_DELAY && !isLoading && fragmenOnTop) {
                        // The flag is set on the poll thread before the request is posted, so the
                        // next pass can't post a second request while the first one waits in the
                        // UI queue.
                        isLoading = true;
                        try {
                            // The ParseApi call is posted to the UI thread rather than made from
                            // the poll thread.
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ParseApi.getRequestedCouriers(SharedPreferencesWorker.getTaskObjFirstStep(), false);
                                        }
                                    });
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // keep the interrupt flag so the loop ends
                            interrupt();
                        }
                    }
                }
            }
        };
        refreshThread.start();
    }

    private void stopRefreshing() {
        // The interrupt ends the while loop at its next check. If the thread is in sleep, the
        // catch block sets the flag again.
        if (!refreshThread.isInterrupted())
            refreshThread.interrupt();
    }

    @Override
    public void onClick(View view) {
        FragmentManager fm = activity.getSupportFragmentManager();
        switch (view.getId()) {
            case R.id.onMapBtn:
                // The map button shows a progress dialog and hands over to the waiting screen.
                PopUpWorker.showProgressDialog();
                MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_WAITING_FRAGMENT);
                break;

            case R.id.st_radioButton_profi:
                showHelpToast();
                break;

            case R.id.st_button_edit_task:
                // Requests already attached to the task are dropped before the client goes back to
                // edit it. The fragment stack is then cleared and replaced by a FirstStepFragment
                // bound to the same task id.
                ParseApi.removeRequestedCouriersFromTask(SharedPreferencesWorker.getTaskObjFirstStep());
                Utils.clearFragments();
                FirstStepFragment firstStepFragment = new FirstStepFragment();
                Bundle args = new Bundle();
                args.putInt(ARG_SECTION_NUMBER, 0);
                firstStepFragment.setEditTaskId(SharedPreferencesWorker.getTaskObjFirstStep());
                firstStepFragment.setArguments(args);
                ((ClientActivity) activity).onSectionAttached(MFragmentManagerPlus.CLIENT_FIRST_STEP_FRAGMENT);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container, firstStepFragment, "fragment_first_step");
                ft.commit();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment must be created with arguments holding ARG_SECTION_NUMBER and attached to a
        // ClientActivity, because both are used here without a check.
        if (context != null) {
            ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onRequestedCouriers(List<String> userObjectIds, List<Integer> requestedPrices, boolean showProgress) {
        // This is the first stage: the ids and prices are passed to the second ParseApi overload
        // to be turned into courier requests. isLoading stays true until onUserFetch clears it.
        if (userObjectIds != null && requestedPrices != null) {
            ParseApi.getRequestedCouriers(userObjectIds, requestedPrices, showProgress);
        } else {
            // No courier has answered yet: the poll loop asks again in 5 s
            isLoading = false;
            lastRefreshTime = Calendar.getInstance().getTimeInMillis();
            if (activity != null && showProgress) {
                Toast.makeText(activity, activity.getResources().getString(R.string.not_found_available_couriers), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onUserFetch(ArrayList<CourierRequest> reqList, boolean isRedownload) {
        isLoading = false;
        lastRefreshTime = Calendar.getInstance().getTimeInMillis();
        // Before the task has loaded there is no adapter yet; the next poll fills it
        if (reqList != null && couriersAdapter != null) {
            couriersAdapter.setCouriersList(reqList);
        }
    }

    @Override
    public void onCourierAccepted(int result) {
        // On TASK_ASSIGN_OK, nextFragment saves the request at selectedCard and opens the third
        // step. The two error codes only show a toast.
        switch (result) {
            // Any other code is ignored.
            case EventCodes.TASK_ASSIGN_OK:
                nextFragment();
                break;
            case EventCodes.TASK_ASSIGN_ERROR:
                Toast.makeText(activity, activity.getResources().getString(R.string.assign_error), Toast.LENGTH_LONG).show();
                break;
            case EventCodes.FETCH_TASK_ERROR:
                Toast.makeText(activity, activity.getResources().getString(R.string.task_fetch_error), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Each radio id maps to one courier type constant. A change made before loadedTask has
        // built the adapter is ignored.
        if (couriersAdapter != null) {
            switch (i) {
                case R.id.st_radioButton_all:
                    couriersAdapter.filterByCategory(ParseConstants.COURIER_TYPE_ALL);
                    break;
                case R.id.st_radioButton_cycle:
                    couriersAdapter.filterByCategory(ParseConstants.COURIER_TYPE_CYCLE);
                    break;
                case R.id.st_radioButton_avto:
                    couriersAdapter.filterByCategory(ParseConstants.COURIER_TYPE_AVTO);
                    break;
                case R.id.st_radioButton_profi:
                    couriersAdapter.filterByCategory(ParseConstants.COURIER_TYPE_PROF);
                    break;
                case R.id.st_radioButton_moto:
                    couriersAdapter.filterByCategory(ParseConstants.COURIER_TYPE_MOTO);
                    break;
                case R.id.st_radioButton_walk:
                    couriersAdapter.filterByCategory(ParseConstants.COURIER_TYPE_WALK);
                    break;
            }
        }
    }

    private void showHelpToast() {
        Toast t = Toast.makeText(getActivity(),
                getString(R.string.courier_prof_type_hint), Toast.LENGTH_LONG);
        t.getView().setBackgroundResource(R.drawable.custom_toast_background);
        t.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The spinner position is passed as the sort key, so the order of the couriers_filter
        // entries decides which sort each row picks.
        if (couriersAdapter != null) {
            couriersAdapter.sortCouriersRequest(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void getUserById(int id) {
        // Indexes are bounds-checked against the adapter count. With 3 couriers, id 3 shows the
        // "last courier" toast, id -1 shows the "first courier" toast, and id 1 loads that card.
        if (couriersAdapter != null && couriersAdapter.getCount() <= id) {
            Toast.makeText(activity, getResources().getString(R.string.this_is_last_courier), Toast.LENGTH_SHORT).show();
        } else if (id < 0) {
            Toast.makeText(activity, getResources().getString(R.string.this_is_first_courier), Toast.LENGTH_SHORT).show();
        } else {
            swipeIdmem = id;
            // The card is updated at once. Its comments and distance arrive later through
            // commentsLoadedSwiper, which reads swipeIdmem.
            ParseApi.getRatingAndCommentsForSwiper(couriersAdapter.getFilteredUsers(id).user.getObjectId());
            PopUpWorker.updateUserCard(couriersAdapter.getFilteredUsers(id), id);
        }
    }

    @Override
    public void selectedCourier(int userCard) {
        // The index is stored before the assignment request so that onCourierAccepted, through
        // nextFragment, saves this same courier.
        selectedCard = userCard;
        ParseApi.setCourierForTask(SharedPreferencesWorker.getTaskObjFirstStep(), couriersAdapter.getFilteredUsers(userCard));
    }

    @Override
    public void selectedUser(int id) {
        // Only the comments are requested here; commentsLoaded then opens the full card for the
        // courier at selectedCard.
        selectedCard = id;
        if (couriersAdapter != null) {
            ParseApi.getRatingAndComments((ParseUser) couriersAdapter.getFilteredUsers(id).user.getParseObject());
        }
    }

    @Override
    public void acceptUser(int id) {
        // Works like selectedCourier, but only when the adapter exists.
        selectedCard = id;
        if (couriersAdapter != null) {
            ParseApi.setCourierForTask(SharedPreferencesWorker.getTaskObjFirstStep(), couriersAdapter.getFilteredUsers(id));
        }
    }

    public void nextFragment() {
        // The chosen courier request is saved so the third step can read it.
        SharedPreferencesWorker.saveCourierRequestObjSecondStep(couriersAdapter.getFilteredUsers(selectedCard));
        if (couriersAdapter != null) {
            MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_THIRD_STEP_FRAGMENT);
        }
    }

    @Override
    public void commentsLoaded(ArrayList<RComments> commentsList) {
        // The task's coordinates come from preferences and pass through floatValue; the courier's
        // come from the filtered entry at selectedCard.
        LatLng task = new LatLng(SharedPreferencesWorker.getTaskGeoLat().floatValue(),
                SharedPreferencesWorker.getTaskGeoLng().floatValue());
        LatLng user = new LatLng(couriersAdapter.getFilteredUsers(selectedCard).user.getLocation().getLatitude(),
                couriersAdapter.getFilteredUsers(selectedCard).user.getLocation().getLongitude());
        // The distance is divided by 1000.0F before display, so a result of 2500 becomes 2.5.
        float distance = (float) DistanceCalculation.distance(task, user) / 1000.0F;
        if (couriersAdapter != null) {
            PopUpWorker.showCourierFullInfo(couriersAdapter.getFilteredUsers(selectedCard), selectedCard, commentsList, distance);
        }
    }

    @Override
    public void onPause() {
        // The flag is cleared first so that a poll pass running now does not post a new request.
        // The screen id and task object are saved next.
        fragmenOnTop = false;
        // This screen's id is saved, and the task object with it, so the flow can resume here
        // later.
        SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_SECOND_STEP_FRAGMENT);
        SharedPreferencesWorker.saveParseObject(SharedPreferencesWorker.getTaskObjFirstStep());
        stopRefreshing();
        super.onPause();
    }

    @Override
    public void onResume() {
        fragmenOnTop = true;
        startRefreshing();
        super.onResume();
    }

    @Override
    public void loadedTask(Task task) {
        if (task != null) {
            // The adapter needs the loaded task, so it is created only here. Filtering, sorting
            // and card callbacks do nothing until then.
            couriersAdapter = new CouriersListAdapter(activity, task);
            couriersAdapter.setOnCourierClick(this);
            viewHolder.listViewCouriers.setAdapter(couriersAdapter);
            ParseApi.getOnlineUsers(task);
        }
    }

    @Override
    public void commentsLoadedSwiper(ArrayList<RComments> commentsList) {
        LatLng task = new LatLng(SharedPreferencesWorker.getTaskGeoLat().floatValue(),
                SharedPreferencesWorker.getTaskGeoLng().floatValue());
        LatLng user = new LatLng(couriersAdapter.getFilteredUsers(swipeIdmem).user.getLocation().getLatitude(),
                couriersAdapter.getFilteredUsers(swipeIdmem).user.getLocation().getLongitude());
        float distance = (float) DistanceCalculation.distance(task, user) / 1000.0F;
        PopUpWorker.updateUserCardComments(commentsList, distance);
    }

    @Override
    public void onCourierOnline(List<ParseUser> userList) {
        if (userList != null) {
            // The text shows the size of the returned list; a null list leaves the old count in
            // place.
            viewHolder.textViewCourierOnlineCount.setText(userList.size() + "");
        }
    }
}
