/*
 * Shows the courier's current tasks as a list that loads in pages. The first page is requested
 * when the view is built, and another page is requested each time scrolling comes to rest past the
 * last load point. Both answers arrive through ParseApi listener callbacks that this fragment
 * registers on the static ParseApi. When the adapter reports a status switch, the fragment asks
 * ParseApi to set that task to "closed_st". The task's id and object are kept until the result
 * arrives; on success the row is updated, the courier's task count is updated and the list is
 * redrawn.
 */
package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.CurrentTasksAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.navigation.MFragmentManager;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.parse.ParseObject;

import java.util.ArrayList;

public class CourierActiveTasksFragment extends Fragment implements ParseApi.GetCurrentTasksListener, ParseApi.OnTaskStatusUpdateListener,
        CurrentTasksAdapter.OnTaskStatusSwitchListener, Button.OnClickListener,AbsListView.OnScrollListener{
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String LOG_TAG = "courier_active_tasks";

    private TextView tv;
    private ListView listView;
    private CurrentTasksAdapter adapter;
    /**
     * Holds the adapter id of the task whose status request is outstanding, because
     * taskStatusUpdate receives only a result code.
     */
    private int updateTaskId;
    private int currentScrollState;
    private int currentVisibleItemCount;
    private int firstVisibleItem;
    /**
     * First visible position at the time of the last scroll-triggered load. A new load needs the
     * first visible item to be at or beyond it.
     */
    private int lastLoadItemsCount=0;
    /**
     * True while a page request is outstanding, so scroll events cannot start a second one. It
     * also stays true once a later page comes back null, which ends paging for this view.
     */
    private boolean isLoading=false;
    private ParseObject taskParseObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_active_tasks, container, false);
        adapter = new CurrentTasksAdapter(getActivity());
        Button button = (Button)v.findViewById(R.id.fas_button_new_tasks);
        button.setOnClickListener(this);
        listView = (ListView)v.findViewById(R.id.fas_listView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        adapter.setOnTaskStatusSwitchListener(this);

        tv=(TextView)v.findViewById(R.id.cr_hint_view);
        tv.setText(R.string.current_active_tasks_hint);
        tv.setVisibility(View.INVISIBLE);

        ParseApi.init(getActivity());
        ParseApi.setGetCurrentTasksListener(this);
        ParseApi.setOnTaskStatusUpdateListener(this);
        // Offset 0 asks for the first page. isLoading is then set so a scroll that stops before
        // the answer arrives does not request again.
        ParseApi.getCurrentTasksForCourier(0);
        isLoading=true;
        return v;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null) {
            ((CourierActivity) context).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public void onCurrentTasksLoaded(ArrayList<Task> tasksList, int skipped) {
        isLoading=false;
        if(tasksList != null){
            // A skip of 0 replaces the adapter's list. Any other offset appends the page below the
            // rows already shown.
            if(skipped == 0) {
                adapter.setTaskList(tasksList);
            }
            else{
                adapter.loadMore(tasksList);
            }

        }
        else {
            // A null first page means the courier has no current tasks, so the hint becomes
            // visible. A null later page means everything is loaded, so isLoading is left true to
            // stop further requests.
            if(skipped == 0){
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.not_found_current_tasks),Toast.LENGTH_SHORT).show();
                tv.setVisibility(View.VISIBLE);
            }
            else {
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.all_items_loaded),Toast.LENGTH_SHORT).show();
                tv.setVisibility(View.INVISIBLE);
                isLoading=true;
            }
        }
    }

    @Override
    public void taskStatusUpdate(final int result) {
        switch (result){
            // статус задачи обновлён
            case EventCodes.TASK_STATUS_UPDATE_OK:
                // Uses the id and ParseObject saved in switchTask. invalidateViews then redraws
                // the visible rows so the changed status appears.
                adapter.updateItemStatus(updateTaskId);
                ParseApi.updateCourierTaskCount(taskParseObject);

                listView.invalidateViews();
                break;
            // ошибка обновления статуса
            case EventCodes.TASK_STATUS_UPDATE_ERROR:
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.task_status_update_error),Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void switchTask(ParseObject task, int taskId){
        updateTaskId=taskId;
        taskParseObject=task;
        // The task is stored before the request is sent, because the asynchronous result carries
        // no task.
        ParseApi.updateTaskStatus(task,"closed_st");
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fas_button_new_tasks:
                MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_NEW_TASKS);
                break;
        }
    }
    @Override
    public void onPause() {
        // Records this screen's id in shared preferences on every pause.
        SharedPreferencesWorker.saveFragmentId(MFragmentManager.FRAGMENT_COURIER_ACTIVE_TASKS);
        super.onPause();
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        // Only a change of scroll state triggers the load check. onScroll just records positions
        // for it.
        onScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentVisibleItemCount = visibleItemCount;

        this.firstVisibleItem = firstVisibleItem;
    }

    private void onScrollCompleted() {


        // Example: with lastLoadItemsCount 0, scrolling stops with first visible item 5, so a load
        // starts and lastLoadItemsCount becomes 5. A later stop at item 3 starts nothing, and
        // neither does any stop while a request is out.
        if (currentVisibleItemCount > 0 && this.firstVisibleItem >= lastLoadItemsCount && this.currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
            lastLoadItemsCount=this.firstVisibleItem;
            isLoading=true;
            loadMore();
        }
    }

    private void loadMore() {
        // The offset is the adapter's current row count, so with 20 rows shown the next request
        // skips 20.
        ParseApi.getCurrentTasksForCourier(listView.getAdapter().getCount());
        isLoading=true;
    }
}
