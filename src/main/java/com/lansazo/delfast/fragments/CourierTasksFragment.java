/*
 * Shows open delivery tasks to a courier in a list that can be sorted, filtered, paged and
 * refreshed, and lets the courier request a task. Loads start in ParseApi.loadTasks and come back
 * through onTaskFetched, which either replaces the adapter's list (skip 0) or appends a page to
 * it. The isLoading, loadMore and lastLoadItemsCount fields are shared by the scroll handlers,
 * fetchTasks and that callback, so that only one load is in flight and paging stops once a page
 * comes back empty. Pull-to-refresh and com.parse.push broadcasts both reload the first page, and
 * PopUpWorker calls back into getTaskById to step through task cards.
 */
package com.lansazo.delfast.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.CourierTasksAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.navigation.MFragmentManager;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;

import java.util.ArrayList;
import java.util.Calendar;

public class CourierTasksFragment extends Fragment implements ParseApi.ParseTasksLoadingListener,
        AdapterView.OnItemSelectedListener, CourierTasksAdapter.OnTaskAdapterListener,
        PopUpWorker.OnSwipeTaskListener, PopUpWorker.OnTaskRequest, ParseApi.OnTaskRequestListener,
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String LOG_TAG = "courier_profile";

    private static final String ARG_SECTION_NUMBER = "section_number";

    private ListView listViewTasks;
    private CourierTasksAdapter listAdapter;
    private Spinner spinnerSort;
    private Spinner spinnerDistance;
    private Spinner spinnerPrice;
    /**
     * Set when a load is issued and cleared only in onTaskFetched; while it is true, neither
     * scroll paging nor the polling thread issues another load.
     */
    private boolean isLoading;
    /**
     * First visible position at the last scroll-triggered load. A new page is requested only once
     * the list is scrolled to this position or further, and fetchTasks resets it to 0.
     */
    private int lastLoadItemsCount = 0;
    private SwipeRefreshLayout swipeRefreshLayout;

    // For checking when we last fetched
    private long lastRefreshTime;

    // For detecting end of list
    private int currentScrollState;
    /**
     * This and firstVisibleItem are copied in onScroll and only read in onScrollCompleted.
     */
    private int currentVisibleItemCount;
    private int firstVisibleItem;

    // Flag for detecting if we need to load more
    private boolean loadMore;

    // FragmentOnTop flag for auto update
    private boolean fragmenOnTop = false;

    /**
     * Refetches the first page whenever a broadcast with the com.parse.push action arrives while
     * it is registered.
     */
    private BroadcastReceiver br;
    private IntentFilter intentFilter;

    public CourierTasksFragment() {
    }

    /**
     * Builds the list, the three spinners and the refresh layout, then wires this fragment as the
     * listener for each of them and for the ParseApi and PopUpWorker callbacks. It ends by
     * scheduling the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_courier_tasks, container, false);

        // Initialize ListView with items list and custom CourierTasksAdapter
        listAdapter = new CourierTasksAdapter(getActivity());
        listAdapter.setOnTaskAdapterListener(this);
        listViewTasks = (ListView) rootView.findViewById(R.id.ct_listView_tasks);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The list's own item selection goes through the same onItemSelected as the spinners. Its
        // id matches none of the spinner cases, so it falls to the default branch.
        listViewTasks.setOnItemSelectedListener(this);
        listViewTasks.setOnScrollListener(this);
        listViewTasks.setAdapter(listAdapter);
        // The adapter also gets a reference to the list view it backs.
        listAdapter.setListView(listViewTasks);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Set spinner listeners
        spinnerSort = (Spinner) rootView.findViewById(R.id.ct_spinner_sort_top);
        spinnerSort.setOnItemSelectedListener(this);
        spinnerDistance = (Spinner) rootView.findViewById(R.id.ct_spinner_distance_filter);
        spinnerDistance.setOnItemSelectedListener(this);
        spinnerDistance.setSelection(GlobalConstants.FILTER_DISTNCE_DEFAULT_SELECTED);
        spinnerPrice = (Spinner) rootView.findViewById(R.id.ct_spinner_price_filter);
        spinnerPrice.setOnItemSelectedListener(this);

        // Init runs before the listeners are set, so the later loads use a ParseApi bound to this
        // activity.
        ParseApi.init(getActivity());
        ParseApi.setParseTasksLoadingListener(this);
        ParseApi.setOnTaskRequestListener(this);
        PopUpWorker.setOnSwipeTaskListener(this);
        PopUpWorker.setOnTaskRequest(this);

        // Check if gps is enabled
        if (LocationService.getCurrentLocation() == null) {
            LocationService.showSettingsAlert();
        }

        // Run swipe layout refreshing animation
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                        fetchTasks();
                                    }
                                }
        );

        // Marks a load as pending before the first result arrives, so a scroll event cannot
        // trigger paging against an empty adapter.
        isLoading = true;
        loadMore = true;

        // Initialize BroadcaseReceiver for handling push notifications
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetchTasks();
            }
        };
        intentFilter = new IntentFilter("com.parse.push");
        getContext().registerReceiver(br, intentFilter);

        return rootView;
    }

    /**
     * Requests the first page (skip 0) and resets the paging state, so that end-of-list loading
     * starts again from the top of the new list.
     */
    private void fetchTasks() {
        swipeRefreshLayout.setRefreshing(true);
        ParseApi.loadTasks(0, true, false);
        isLoading = true;
        loadMore = true;
        lastLoadItemsCount = 0;
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * The host must be a CourierActivity, or the cast throws. The fragment must also have been
     * given arguments holding the section number, because getArguments() is null otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            ((CourierActivity) context).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onResume() {
        // While this flag is true, the polling loop in startRefreshing may issue loads; onPause
        // clears it.
        fragmenOnTop = true;
        super.onResume();

        // Register broadcast receiver
        getContext().registerReceiver(br, intentFilter);
    }


    /**
     * Only logs the task-loading status codes; no branch changes state.
     */
    @Override
    public void resultCodes(int resultCode) {
        switch (resultCode) {
            case EventCodes.GET_OPEN_TASKS_LIST_OK:
                Log.d(LOG_TAG, "GET_OPEN_TASKS_LIST_OK");
                break;
            case EventCodes.GET_OPEN_TASKS_LIST_ERROR:
                Log.d(LOG_TAG, "GET_OPEN_TASKS_LIST_ERROR");
                break;
            case EventCodes.GET_TASK_OWNER_OK:
                Log.d(LOG_TAG, "GET_TASK_OWNER_OK");
                break;
            case EventCodes.GET_TASK_OWNER_ERROR:
                Log.d(LOG_TAG, "GET_TASK_OWNER_ERROR");
                break;

            default:
                break;
        }
    }

    /**
     * Polls on a background thread. Once REFRESH_DELAY milliseconds have passed since
     * lastRefreshTime, no load is pending and the fragment is resumed, it requests the next page
     * on the UI thread and then sleeps one second. onTaskFetched resets lastRefreshTime, so each
     * later poll again waits a full delay after the previous result.
     */
    private void startRefreshing() {
        // wait for fetch update if last fetch was >=5 seconds ago

        lastRefreshTime = Calendar.getInstance().getTimeInMillis();

        // start thread loop
        Thread t = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    long now = Calendar.getInstance().getTimeInMillis();
                    if (now - lastRefreshTime >= ParseConstants.REFRESH_DELAY) {
                        if (!isLoading && fragmenOnTop) {
                            // fetch tasks

                            isLoading = true;
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The offset is the adapter's count of unfiltered tasks,
                                        // so tasks hidden by the spinners still count as already
                                        // loaded.
                                        ParseApi.loadTasks(((CourierTasksAdapter)listViewTasks.getAdapter()).getNonFilteredItemsCount() ,
                                                false,
                                                false);
                                    }
                                });
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Clears the pending-load flag and restarts the refresh timer before the result is applied,
     * whether or not the result is empty.
     */
    @Override
    public void onTaskFetched(ArrayList<Task> tasksList, int skip, boolean showProgress) {
        isLoading = false;

        lastRefreshTime = Calendar.getInstance().getTimeInMillis();

        if(skip == 0) {
            // An empty first page leaves the current list on screen; at most a toast is shown.
            if (!tasksList.isEmpty()) {
                listAdapter.setTaskList(tasksList);
            } else {
                if (showProgress) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.available_tasks_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (!tasksList.isEmpty()) {
                listAdapter.loadMore(tasksList);
            } else {
                if(showProgress) {
                    Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.all_items_loaded), Toast.LENGTH_SHORT).show();
                }
                // An empty later page stops scroll paging until fetchTasks sets loadMore to true
                // again.
                loadMore = false;
            }
        }
    }



    /**
     * Maps each spinner's selected position to the adapter's sort or filter; the adapter decides
     * what each position means.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()) {
            case R.id.ct_spinner_sort_top:
                listAdapter.sortBy(i);
                break;
            case R.id.ct_spinner_price_filter:
                listAdapter.filterPrice(i);
                break;
            case R.id.ct_spinner_distance_filter:
                listAdapter.filterDistance(i);
                break;
            default:
                break;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Requests the task at its own price and drops it from the local list at once, without waiting
     * for onParseTaskRequested.
     */
    @Override
    public void onTaskSelected(Task task) {
        ParseApi.requestTask(task, task.getPrice());
        listAdapter.removeTask(task);
    }

    @Override
    public void onRowSelected(Task task, int id) {
        PopUpWorker.showTaskFullInfoSwiper(task, id);
    }

    /**
     * Bounds-checks the card index the popup asks for. With 10 tasks in the adapter, id 10 shows
     * the "last" toast, id -1 shows the "first" toast, and id 3 updates the card with filtered
     * task 3.
     */
    @Override
    public void getTaskById(int id) {
        if(listAdapter.getCount() <= id) {
            Toast.makeText(getActivity(), getResources().getString(R.string.this_is_last), Toast.LENGTH_SHORT).show();
        } else if (id < 0){
            Toast.makeText(getActivity(), getResources().getString(R.string.this_is_first), Toast.LENGTH_SHORT).show();
        } else {
            PopUpWorker.updateTaskCard(listAdapter.getFilteredTask(id), id);
        }

    }

    /**
     * Called through PopUpWorker.OnTaskRequest when a task is requested from the popup, so the
     * list drops it the same way onTaskSelected does.
     */
    @Override
    public void requestedTask(Task task) {
        listAdapter.removeTask(task);
    }

    @Override
    public void onParseTaskRequested() {
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.task_requested_ok), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onPause() {
        fragmenOnTop = false;
        // Records this screen's fragment id in shared preferences on every pause.
        SharedPreferencesWorker.saveFragmentId(MFragmentManager.FRAGMENT_COURIER_NEW_TASKS);
        super.onPause();
        // Unregister broadcast receiver
        getContext().unregisterReceiver(br);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Paging is decided here, when the scroll state changes, and not on every onScroll call.
        currentScrollState = scrollState;
        onScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentVisibleItemCount = visibleItemCount;
        CourierTasksFragment.this.firstVisibleItem = firstVisibleItem;
    }

    /**
     * For example, with lastLoadItemsCount at 0, the list idle at first visible position 12, no
     * load pending and loadMore still true, it stores 12 and requests a page. The next request
     * then needs position 12 or beyond.
     */
    private void onScrollCompleted() {

        if (currentVisibleItemCount > 0 && firstVisibleItem >= lastLoadItemsCount
                && currentScrollState == SCROLL_STATE_IDLE && !isLoading &&
                loadMore) {
            lastLoadItemsCount = firstVisibleItem;
            loadMore();
        }
    }

    /**
     * With 20 tasks loaded and only 5 shown after a price filter, this asks for tasks after the
     * first 20.
     */
    private void loadMore() {
        ParseApi.loadTasks(((CourierTasksAdapter)listViewTasks.getAdapter()).getNonFilteredItemsCount(),
                true,
                false);
        isLoading = true;
    }

    @Override
    public void onRefresh() {
        fetchTasks();
    }
}
