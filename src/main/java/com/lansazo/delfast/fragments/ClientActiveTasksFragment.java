/*
 * Lists the client's tasks, either active or done according to a context set before the view is
 * built, and pages in more as the user scrolls. Paging uses the same scheme throughout: the first
 * request uses offset 0, later ones use the adapter's count, and isLoading blocks overlaps.
 * onCurrentTasksLoaded replaces or appends rows based on the offset. Tapping a card stores its
 * objectId and moves to the client's second-step screen. Rating is a three-call chain:
 * commentAndRateClicked remembers the task and opens a PopUpWorker dialog, setRatingComment sends
 * the result to ParseApi, and commentRatingSavingResult updates the adapter row on success.
 */
package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.adapters.CurrentTasksAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.parse.ParseObject;

import java.util.ArrayList;

public class ClientActiveTasksFragment extends Fragment
        implements ParseApi.GetCurrentTasksListener, CurrentTasksAdapter.OnCardClickListener, PopUpWorker.OnCommentRatingListener, ParseApi.OnCommentRatingSaveListener, AbsListView.OnScrollListener {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static final String FRAGMENT_TAG = "cl_tracking_fragment";
    private CurrentTasksAdapter adapter;
    private ListView lv;
    private TextView tv;
    /**
     * Defaults to 0, the active-tasks context. setContextOfTasks must run before onCreateView,
     * which reads this value for both the adapter and the first request.
     */
    private int currentListContext;
    private int firstVisibleItem;
    private int currentVisibleItemCount;
    private int currentScrollState;
    /**
     * First visible position when the last page was requested; scrolling must reach it again
     * before the next request.
     */
    private int lastLoadItemsCount = 0;
    private boolean isLoading = false;

    public static final int CURRENT_ACTIVE_TASKS_CONTEXT = 0;
    public static final int CURRENT_DONE_TASKS_CONTEXT = 1;

    /**
     * commentedTask and taskId hold the task being rated between the card's click and the save
     * result. A second click before the result arrives overwrites them.
     */
    private ParseObject commentedTask;
    private int taskId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_current_tasks_list, container, false);


        adapter = new CurrentTasksAdapter(getActivity());
        lv = (ListView) v.findViewById(R.id.mt_listView_tasks);

        lv.setOnScrollListener(this);
        lv.setAdapter(adapter);
        adapter.setOnCardClickListener(this);
        adapter.setCurrentListContext(currentListContext);
        tv = (TextView) v.findViewById(R.id.ct_hint_view);
        tv.setVisibility(View.INVISIBLE);



        ParseApi.init(getActivity());
        ParseApi.setGetCurrentTasksListener(this);
        ParseApi.setOnCommentRatingSaveListener(this);
        PopUpWorker.setOnCommentRatingListener(this);
        // The context picks both the query and the hint text shown if nothing is found.
        if (currentListContext == CURRENT_DONE_TASKS_CONTEXT) {
            ParseApi.getDoneTasksForClient(0);
            tv.setText(R.string.current_done_tasks_hint);
        } else {
            ParseApi.getCurrentTasksForClient(0);
            tv.setText(R.string.current_active_tasks_hint);
        }

        // Set after the first request. It is cleared when onCurrentTasksLoaded runs.
        isLoading = true;

        return v;
    }

    public void setContextOfTasks(int context) {
        currentListContext = context;
    }

    @Override
    public void onCurrentTasksLoaded(ArrayList<Task> tl, int skip) {
        isLoading = false;
        // Only null counts as no results. An empty non-null list goes to the adapter as it is.
        if (tl != null) {
            if (skip == 0) {
                adapter.setTaskList(tl);
            } else {
                adapter.loadMore(tl);
            }
        } else {
            if (skip == 0) {
                Toast.makeText(getActivity(), getActivity().getResources().
                        getString(R.string.not_found_current_tasks), Toast.LENGTH_SHORT).show();
                tv.setVisibility(View.VISIBLE);

            } else {
                Toast.makeText(getActivity(),getActivity().getResources().
                        getString(R.string.all_items_loaded), Toast.LENGTH_SHORT).show();
                tv.setVisibility(View.INVISIBLE);
                // After an empty follow-up page, isLoading stays true so scrolling asks for
                // nothing more.
                isLoading = true;
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null)
            ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void clickedCard(String objectId) {
        // The objectId is saved through SharedPreferencesWorker before switching fragments.
        SharedPreferencesWorker.saveTaskObjFirstStep(objectId);
        MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_SECOND_STEP_FRAGMENT);
    }


    @Override
    public void commentAndRateClicked(ParseObject task, int taskId) {
        commentedTask = task;
        this.taskId = taskId;
        // Only the task and id are stored here. The dialog's answer comes back through
        // setRatingComment.
        PopUpWorker.rateAndComment();

    }

    @Override
    public void setRatingComment(int rating, String comment) {
        // A rating of -1 or a null comment skips the save.
        if (rating != -1 && comment != null)
            ParseApi.saveCommentAndRating(comment, rating, commentedTask);

    }

    @Override
    public void commentRatingSavingResult(int code) {
        switch (code) {
            // The rating was saved: the item is marked in the adapter and the rows redrawn.
            case EventCodes.COMMENT_SAVING_OK:
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.rating_saving_ok), Toast.LENGTH_SHORT).show();
                if (adapter != null) {
                    // taskId is the id given to commentAndRateClicked. invalidateViews redraws the
                    // visible rows with the new status.
                    adapter.updateItemStatus(taskId);
                    lv.invalidateViews();
                }
                break;
            case EventCodes.COMMENT_SAVING_ERROR:
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.rating_saving_error), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onPause() {
        // Clearing isLoading on pause lets scrolling request again after resuming, even if the end
        // of the list had been reached.
        isLoading = false;
        // Saves the fragment id matching the list shown: active maps to
        // CLIENT_ACTIVE_TASKS_FRAGMENT, done to CLIENT_RATE_LAST_FRAGMENT, and any other value
        // saves nothing.
        switch (currentListContext){
            case CURRENT_ACTIVE_TASKS_CONTEXT:
                SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_ACTIVE_TASKS_FRAGMENT);
                break;
            case CURRENT_DONE_TASKS_CONTEXT:
                SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_RATE_LAST_FRAGMENT);
                break;

        }
        super.onPause();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        // Only a change of scroll state can trigger a load; onScroll just stores the position.
        onScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentVisibleItemCount = visibleItemCount;
        this.firstVisibleItem = firstVisibleItem;
    }


    private void onScrollCompleted(){
        // Loads only when rows are visible, the list is at or past the last trigger point,
        // scrolling is idle and nothing is pending.
        if (currentVisibleItemCount > 0 && firstVisibleItem >= lastLoadItemsCount
                && currentScrollState == SCROLL_STATE_IDLE
                && !isLoading){
            lastLoadItemsCount = firstVisibleItem;
            isLoading = true;
            loadMore();
        }
    }

    private void loadMore(){
        // Same context split as the first request. The offset is the current row count, so with 15
        // rows the next page skips 15.
        if (currentListContext == CURRENT_DONE_TASKS_CONTEXT) {
            ParseApi.getDoneTasksForClient(lv.getAdapter().getCount());
        } else {
            ParseApi.getCurrentTasksForClient(lv.getAdapter().getCount());
        }
        isLoading = true;
    }


}
