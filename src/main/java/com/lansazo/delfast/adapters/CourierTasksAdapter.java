/*
 * Backs a ListView of tasks a courier can take: it keeps the loaded tasks, sorts them, filters
 * them by minimum price and maximum distance, and draws one row per filtered task. setTaskList and
 * loadMore replace or extend taskList, then updateSort orders it and updateHolderList rebuilds
 * taskListFiltered plus a holderList of the same length before redrawing. sortBy, filterDistance
 * and filterPrice change one setting and rerun the same chain. getView fills each row and stores a
 * distance on the task when a location is known, and clicks go out through OnTaskAdapterListener
 * with the row's position in taskListFiltered. setListView and setOnTaskAdapterListener must be
 * called before data arrives or a row is tapped, since both fields are used without null checks.
 */
package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.holders.CourierTaskHolder;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.utils.DistanceCalculation;
import com.lansazo.delfast.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CourierTasksAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String LOG_TAG = "adapter_log";
    private Activity activity;
    /**
     * Every loaded task in the current sort order. setTaskList keeps the caller's list, so
     * loadMore and sorting change that list too.
     */
    private List<Task> taskList;
    private ListView listView;
    /**
     * Kept the same length as taskListFiltered so getView can set by position; getItem returns its
     * entries.
     */
    private List<CourierTaskHolder> holderList;
    private List<Task> taskListFiltered;
    private OnTaskAdapterListener onTaskAdapterListener;
    /**
     * Upper bound for a task's stored distance. A task whose distance is still -1 passes, because
     * -1 is below any non-negative limit.
     */
    private int maxDistance = ParseConstants.DISTANCE_FIVE_KM;
    private int minPrice = 0;
    private int sortFilter = ParseConstants.SORT_BY_TIME;
    /**
     * Number of tasks received before filtering, returned by getNonFilteredItemsCount.
     */
    private int loadedItemsCount;

    public CourierTasksAdapter(Activity act){
        activity = act;
        taskList = new ArrayList<>();
        holderList = new ArrayList<>();
        taskListFiltered = new ArrayList<>();
        loadedItemsCount = 0;
    }

    /**
     * Resets the unfiltered count to the new list's size, while loadMore adds to it instead.
     */
    public void setTaskList(ArrayList<Task> t_list){
        loadedItemsCount = t_list.size();
        taskList = t_list;
        updateSort();
        updateHolderList();
    }

    public void loadMore(ArrayList<Task> t_list){
        loadedItemsCount += t_list.size();
        for (Task task : t_list){
            taskList.add(task);
        }
        updateSort();
        updateHolderList();
    }

    public int getNonFilteredItemsCount() {
        return loadedItemsCount;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Filters first, so getCount and the holders already match the new data before the list is
     * told to redraw.
     */
    private void updateHolderList(){
        applyFilters();
        notifyDataSetChanged();
        listView.invalidateViews();
    }

    private Task getSelectedTask(int id){
        return taskListFiltered.get(id);
    }

    @Override
    public int getCount() {
        return taskListFiltered.size();
    }

    public Task getFilteredTask(int id){
        return taskListFiltered.get(id);
    }

    @Override
    public Object getItem(int position) {
        // Returns the row holder, not the Task; getFilteredTask gives the data at a position.
        return holderList.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    // Метод определяющий кажлый отдельный элемент списка
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call and the recycled view is ignored, so every holder is
        // fresh.
        view = inflater.inflate(R.layout.courier_task_row, viewGroup, false);

        CourierTaskHolder holder = new CourierTaskHolder();
        // Найдем все данные внутри каждого элемента
        holder.setLinearLayoutParent((LinearLayout) view.findViewById(R.id.item_parent));
        holder.setButtonTake((Button) view.findViewById(R.id.item_button_take));
        holder.setTextViewDescr((TextView) view.findViewById(R.id.item_textView_descr));
        holder.setTextViewTime((TextView) view.findViewById(R.id.item_textView_time));
        holder.setTextViewPrice((TextView) view.findViewById(R.id.item_textView_price));
        holder.setTextViewTitle((TextView) view.findViewById(R.id.item_textView_title));
        holder.setTextViewWhen((TextView) view.findViewById(R.id.item_textView_when));
        holder.setTextViewTimeLong((TextView) view.findViewById(R.id.item_textView_time_long));

        holder.getButtonTake().setOnClickListener(this);
        // The position is stored as the tag so onClick can look up the task in taskListFiltered.
        holder.getButtonTake().setTag(i);

        holder.getLinearLayoutParent().setOnClickListener(this);
        holder.getLinearLayoutParent().setTag(i);

        holder.getTextViewPrice().setText(Integer.toString(taskListFiltered.get(i).getPrice()) + " " + activity.getResources().getString(R.string.money));
        holder.getTextViewTitle().setText(taskListFiltered.get(i).getTaskNameTruncated());

        // Вычислим расстояние от точки на карту до пользователя
        ParseGeoPoint pgp = taskListFiltered.get(i).getGeoStart();
        if (LocationService.getCurrentLocation() != null && pgp != null) {
            // The distance from the task's start point to the device is divided by 1000 and passed
            // with 2 to Utils.round. It is then stored on the task, so the distance filter and
            // sort use it afterwards.
            taskListFiltered.get(i).setDistance(Utils.round((float) DistanceCalculation.distance(
                    new LatLng(pgp.getLatitude(), pgp.getLongitude()),
                    LocationService.getCurrentLocation()) / 1000, 2));
            holder.getTextViewDescr().setText(Utils.distanceFormatter(taskListFiltered.get(i).getDistance()));
        } else {
            // Without a current location, a stored distance is still shown, and a distance of -1
            // shows the calculating text instead.
            if (taskListFiltered.get(i).getDistance() != -1) {
                holder.getTextViewDescr().setText(Utils.distanceFormatter(taskListFiltered.get(i).getDistance()));
            } else holder.getTextViewDescr().setText(R.string.calculating);
        }

        holder.getTextViewWhen().setText(taskListFiltered.get(i).getCreatedAts());

        // Вычислим время.
        if (taskListFiltered.get(i).getWhen().getDeliveryDateBegin() != null){
            holder.getTextViewTimeLong().setVisibility(View.VISIBLE);
            holder.getTextViewTimeLong().setText(Utils.timeFormatterToEnd(taskListFiltered.get(i).getWhen().getDeliveryDateEnd()));
            holder.getTextViewTime().setVisibility(View.GONE);
        } else {
            holder.getTextViewTimeLong().setVisibility(View.GONE);
            holder.getTextViewTime().setVisibility(View.VISIBLE);
            holder.getTextViewTime().setText(activity.getResources().getString(R.string.as_soon_as_possible));
        }

        // Запретим повторно взять задание.
        if (taskListFiltered.get(i).getWhoRequest() != null && taskListFiltered.get(i).getWhoRequest().contains(ParseUser.getCurrentUser().getObjectId())){
            holder.getButtonTake().setEnabled(false);
        } else holder.getButtonTake().setEnabled(true);

        // Requires holderList to hold at least i+1 entries, which applyFilters ensures by adding
        // one holder per filtered task.
        holderList.set(i, holder);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The tag set in getView holds the position, and both the row and its button carry it.
        int id = Integer.parseInt(view.getTag().toString());
        switch (view.getId()){
            case R.id.item_parent:
                onTaskAdapterListener.onRowSelected(getSelectedTask(id), id);
                break;
            case R.id.item_button_take:
                onTaskAdapterListener.onTaskSelected(getSelectedTask(id));
                break;
        }
    }

    /**
     * Removes nothing: it marks the first task with a matching objectId in each list as requested
     * by the current user, then redraws so getView disables that row's Take button.
     */
    public void removeTask(Task task){
        for (int i = 0; i < taskList.size(); i++){
            if (taskList.get(i).getObjectId().equals(task.getObjectId())){
                taskList.get(i).setWhoRequest(ParseUser.getCurrentUser().getObjectId());
                break;
            }
        }

        for (int i = 0; i < taskListFiltered.size(); i++){
            if (taskListFiltered.get(i).getObjectId().equals(task.getObjectId())){
                taskListFiltered.get(i).setWhoRequest(ParseUser.getCurrentUser().getObjectId());
                break;
            }
        }

        notifyDataSetChanged();
        listView.invalidateViews();
    }

    /**
     * Null or empty lists are skipped, and an unknown sortFilter leaves the order as is. Sorting
     * taskList before filtering is what gives taskListFiltered the same order.
     */
    private void updateSort(){
        if (taskList != null && taskList.size() > 0) {
            switch (this.sortFilter){
                case ParseConstants.SORT_BY_TIME: Collections.sort(taskList, new TimeComparator()); break;
                case ParseConstants.SORT_BY_DISTANCE: Collections.sort(taskList, new DistanceAndTimeComparator()); break;
                case ParseConstants.SORT_BY_PRICE: Collections.sort(taskList, new PriceAndTimeComparator()); break;
                default: break;
            }
        }
    }

    public void sortBy(int filter){
        this.sortFilter = filter;
        updateSort();
        updateHolderList();
    }

    /**
     * An unknown choice leaves maxDistance unchanged, but the list is still refiltered.
     */
    public void filterDistance(int which){
        switch (which){
            case ParseConstants.SELECTED_DISTANCE_ONE_KM:
                this.maxDistance = ParseConstants.DISTANCE_ONE_KM;
                break;
            case ParseConstants.SELECTED_DISTANCE_THREE_KM:
                this.maxDistance = ParseConstants.DISTANCE_THREE_KM;
                break;
            case ParseConstants.SELECTED_DISTANCE_FIVE_KM:
                this.maxDistance = ParseConstants.DISTANCE_FIVE_KM;
                break;
            case ParseConstants.SELECTED_DISTANCE_TEN_KM:
                this.maxDistance = ParseConstants.DISTANCE_TEN_KM;
                break;
            case ParseConstants.SELECTED_DISTANCE_THIRTY_KM:
                this.maxDistance = ParseConstants.DISTANCE_THIRTY_KM;
                break;
            case ParseConstants.SELECTED_DISTANCE_FIFTY_KM:
                this.maxDistance = ParseConstants.DISTANCE_FIFTY_KM;
                break;
        }
        updateHolderList();
    }

    public void filterPrice(int which){
        // Each step is 10 price units: which = 3 keeps tasks priced 30 or more.
        this.minPrice = which * 10;
        updateHolderList();
    }

    private void applyFilters(){
        // clear the filtered list
        taskListFiltered.clear();
        // filtering
        for (Task task : taskList){
            // Both bounds are inclusive: a task priced exactly minPrice or lying exactly at
            // maxDistance stays.
            if (task.getPrice() >= minPrice && task.getDistance() <= maxDistance){
                // rows which will appear in listview
                taskListFiltered.add(task);
            }
        }
        // refresh holder list
        holderList.clear();
        // Make holderList equal the taskListFiltered
        for (int i = 0; i < taskListFiltered.size(); i++) holderList.add(new CourierTaskHolder());
    }

    // Распределяет задания по цене и времени.
    public class PriceAndTimeComparator implements Comparator<Task> {
        @Override
        public int compare(Task task, Task task2) {
            // Higher price comes first because n is negated; equal prices fall back to the newest
            // creation time first.
            int n = Integer.valueOf(task.getPrice()).compareTo(task2.getPrice());
            if (n == 0){
                if (task.getCreatedAt().getTime() > task2.getCreatedAt().getTime()) return -1;
                else if (task.getCreatedAt().getTime() == task2.getCreatedAt().getTime()) return 0;
                else return 1;
            }
            else return -n;
        }
    }

    // Распределяет по дистанции и времени.
    public class DistanceAndTimeComparator implements Comparator<Task> {
        @Override
        public int compare(Task task, Task task2) {
            // Distances are rounded to whole numbers before comparing, so 0.6 and 1.4 both become
            // 1 and tie, and their order then goes newest first. Otherwise the lower distance
            // comes first.
            int n = Integer.valueOf(Math.round(task.getDistance())).compareTo(Math.round(task2.getDistance()));
            if (n == 0){
                if (task.getCreatedAt().getTime() > task2.getCreatedAt().getTime()) return -1;
                else if (task.getCreatedAt().getTime() == task2.getCreatedAt().getTime()) return 0;
                else return 1;
            }
            else return n;
        }
    }

    // Распределяет по времени.
    public class TimeComparator implements Comparator<Task> {
        @Override
        public int compare(Task task, Task task2) {
            // Newest creation time first.
            if (task.getCreatedAt().getTime() > task2.getCreatedAt().getTime()) return -1;
            else if (task.getCreatedAt().getTime() == task2.getCreatedAt().getTime()) return 0;
            else return 1;
        }
    }

    /**
     * onRowSelected gets the task and its filtered position when the row is tapped; onTaskSelected
     * gets the task when Take is tapped.
     */
    public interface OnTaskAdapterListener{
        void onRowSelected(Task task, int position);
        void onTaskSelected(Task task);
    }

    public void setOnTaskAdapterListener(OnTaskAdapterListener onTaskAdapterListener) {
        this.onTaskAdapterListener = onTaskAdapterListener;
    }
}
