/*
 * Lists the courier's finished tasks in pages, with a spinner that filters them through the
 * adapter. As on the active tasks screen, the first page loads when the view is built and later
 * pages load when scrolling comes to rest past the last load point. The adapter reports two kinds
 * of click. An item button pays for a task through ParseApi.payForTask, and the paid task returned
 * through onTaskPayed replaces the row whose id was saved. A row click opens the task's full
 * information in a popup.
 */
package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.CourierDoneTasksAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.navigation.MFragmentManager;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;

import java.util.ArrayList;

public class CourierDoneTasksFragment extends Fragment implements ParseApi.OnGettedDoneTasksCourier, CourierDoneTasksAdapter.CourierDoneTasksAdapterOnItemClick,
        AdapterView.OnItemSelectedListener, ParseApi.OnTaskPayedListener,AbsListView.OnScrollListener {
    private static final String ARG_SECTION_NUMBER = "section_number";

    private TextView tv;
    private ListView listView;
    private CourierDoneTasksAdapter adapter;
    /**
     * Id of the row whose payment request is outstanding. onTaskPayed receives only the task, so
     * this id locates the row.
     */
    private int taskId;

    private int currentScrollState;
    private int currentVisibleItemCount;
    private int firstVisibleItem;
    /**
     * First visible position at the last scroll-triggered load. Loading again needs the first
     * visible item at or past it.
     */
    private int lastLoadItemsCount=0;
    /**
     * Blocks overlapping page requests. It stays true after an empty later page, so no more pages
     * are requested.
     */
    private boolean isLoading=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_courier_done_tasks, container, false);

        adapter = new CourierDoneTasksAdapter(getActivity());
        listView = (ListView)v.findViewById(R.id.fd_listView_tasks);
        Spinner spinnerSort = (Spinner)v.findViewById(R.id.fd_spinner_filter);
        spinnerSort.setOnItemSelectedListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        adapter.setCourierDoneTasksAdapterOnItemClick(this);

        tv=(TextView)v.findViewById(R.id.cr_done_task_hint_view);
        tv.setVisibility(View.INVISIBLE);

        ParseApi.init(getActivity());
        ParseApi.setOnGettedDoneTasksCourier(this);
        ParseApi.setOnTaskPayedListener(this);

        init();
        return v;
    }
    private void init()
    {
        ParseApi.getDoneTasksForCourier( 0);
        isLoading=true;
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
    public void onTaskLoaded(ArrayList<Task> taskList, int skip) {
        isLoading=false;
        // The answer may come after the courier has left this screen
        if (getActivity() == null) return;
        // A first page replaces the adapter's data. If the first page is empty, the hint text is
        // set and shown.
        if (skip==0){
            if(taskList!=null && !taskList.isEmpty()){
                adapter.setData(taskList);
            }
            else {
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.balance_done_tasks_not_found),Toast.LENGTH_SHORT).show();
                tv.setText(R.string.current_done_tasks_hint);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(taskList!=null && !taskList.isEmpty()) {
                adapter.loadMore(taskList);
            }
            else {
                // Keeping isLoading true after an empty later page prevents further
                // scroll-triggered requests.
                isLoading=true;
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.all_items_loaded),Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void CDAOnItemClick(Task task,int id) {
        // The id is saved before the request, because the payment answer identifies no row.
        this.taskId=id;
        ParseApi.payForTask(task);
    }

    @Override
    public void CDAOnRowClick(ArrayList<Task> tasksList, int id) {
        // The popup gets the whole list together with the id and finds the task itself.
        PopUpWorker.showTaskFullInfo(tasksList,id);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position selects the adapter's filter.
        adapter.filterList(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onTaskPayed(Task task) {
        adapter.updateTaskItem(taskId,task);
    }

    @Override
    public void onPause() {
        SharedPreferencesWorker.saveFragmentId(MFragmentManager.FRAGMENT_COURIER_DONE_TASKS);
        super.onPause();
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        onScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentVisibleItemCount = visibleItemCount;
        this.firstVisibleItem = firstVisibleItem;
    }
    private void onScrollCompleted() {


        // All four must hold: rows are visible, the list is at or past the last load point,
        // scrolling is idle and no request is out. Example: after a load at position 10, a stop at
        // position 8 requests nothing.
        if (currentVisibleItemCount > 0 && this.firstVisibleItem >= lastLoadItemsCount && this.currentScrollState == SCROLL_STATE_IDLE && !isLoading) {
            lastLoadItemsCount=this.firstVisibleItem;
            isLoading=true;
            loadMore();
        }
    }

    private void loadMore() {
        // The offset comes from the adapter's loaded count, which is used here instead of its
        // getCount.
        ParseApi.getDoneTasksForCourier(adapter.getLoadedCount());
        isLoading=true;
    }
}
