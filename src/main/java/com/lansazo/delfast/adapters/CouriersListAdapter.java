/*
 * Backs a list of courier requests for one task: it sorts couriersList by a chosen key, keeps
 * couriersFiltered as the part shown for the selected courier type, and draws one row per filtered
 * request. setCouriersList and sortCouriersRequest go through updateDataLists, which sorts and
 * rebuilds holderList with one empty holder per request. applyFiltersCategory then rebuilds
 * couriersFiltered and notifies the list, and filterByCategory reruns only that last step, keeping
 * the current order. Each row shows price, distance, done-task count, rating, name, courier type
 * and avatar. Taps are passed out as positions in couriersFiltered through OnCourierClick, which
 * must be set before any tap.
 */
package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lansazo.delfast.ParseObjects.CourierRequest;
import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.holders.CourierListItemHolder;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.utils.DistanceCalculation;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CouriersListAdapter extends BaseAdapter implements View.OnClickListener{
    private Activity activity;
    private ArrayList<CourierRequest> couriersList;
    private ArrayList<CourierRequest> couriersFiltered;
    /**
     * Holds one empty holder per request in couriersList, so it can be longer than
     * couriersFiltered. getView does not store its holders here, and getItem returns these
     * entries.
     */
    private ArrayList<CourierListItemHolder> holderList;
    /**
     * Task the requests belong to; its start point is the fallback origin for the row distance.
     */
    private Task task;
    private OnCourierClick onCourierClick;
    /**
     * COURIER_TYPE_ALL shows every request; any other value keeps only couriers whose
     * getCourierType equals it.
     */
    private int filterCategory = ParseConstants.COURIER_TYPE_ALL;
    private int selectedSort = GlobalConstants.FILTER_COURIER_REQUEST_BY_DISTANCE;

    public CouriersListAdapter(Activity activity, Task task){
        this.activity = activity;
        this.task = task;
        couriersList = new ArrayList<>();
        couriersFiltered = new ArrayList<>();
        holderList = new ArrayList<>();

        // show Picasso debug indicators on loaded images
        Picasso.with(activity).setIndicatorsEnabled(true);
    }

    /**
     * Keeps the caller's list, so sorting reorders that list in place.
     */
    public void setCouriersList(ArrayList<CourierRequest> couriersList){
        this.couriersList = couriersList;
        updateDataLists();
    }

    /**
     * applyFiltersCategory then rebuilds couriersFiltered from couriersList for the current
     * category and notifies the list.
     */
    private void updateDataLists(){
        holderList.clear();
        couriersFiltered.clear();
        updateSort();
        for (CourierRequest courierRequest : couriersList) {
            couriersFiltered.add(courierRequest);
            holderList.add(new CourierListItemHolder());
        }
        applyFiltersCategory();
    }

    @Override
    public int getCount() {
        return couriersFiltered.size();
    }

    /**
     * Positions passed to OnCourierClick index this list, so callers read the tapped request with
     * this method.
     */
    public CourierRequest getFilteredUsers(int position){
        return couriersFiltered.get(position);
    }

    @Override
    public Object getItem(int position) {
        return holderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and the recycled view is ignored.
        View v = inflater.inflate(R.layout.courier_list_item, parent, false);
        CourierListItemHolder holder = new CourierListItemHolder();

        // init UI elems
        holder.buttonAccept = (Button) v.findViewById(R.id.cl_button_accept);
        holder.frameLayoutPrice = (FrameLayout) v.findViewById(R.id.cl_frame_price);
        holder.textViewPrice = (TextView) v.findViewById(R.id.cl_textView_price);
        holder.textViewDistance = (TextView) v.findViewById(R.id.cl_textView_distance);
        holder.textViewTaskCount = (TextView) v.findViewById(R.id.cl_textView_task_count);
        holder.ratingBarRating = (RatingBar) v.findViewById(R.id.cl_courier_rating);
        holder.textViewName = (TextView) v.findViewById(R.id.cl_textView_courier_name);
        holder.circleImageViewAvatar = (CircleImageView) v.findViewById(R.id.cl_courier_avatar);
        holder.linearLayoutParent = (LinearLayout) v.findViewById(R.id.cl_fl_parent);
        holder.imageViewType = (ImageView) v.findViewById(R.id.cl_imageView_type);

        // set on click listener
        holder.linearLayoutParent.setOnClickListener(this);
        holder.buttonAccept.setOnClickListener(this);

        // set data
        holder.textViewPrice.setText(Integer.toString(couriersFiltered.get(position).requestPrice));

        // distance
        if (SharedPreferencesWorker.getTaskGeoLat() != 0 && SharedPreferencesWorker.getTaskGeoLng() != 0) {
            LatLng curLatLng = new LatLng(SharedPreferencesWorker.getTaskGeoLat(), SharedPreferencesWorker.getTaskGeoLng());
            LatLng courierLatLng = new LatLng(couriersFiltered.get(position).user.getLocation().getLatitude(), couriersFiltered.get(position).user.getLocation().getLongitude());
            float distanceCurrent = (float) DistanceCalculation.distance(curLatLng, courierLatLng) / 1000;
            holder.textViewDistance.setText(activity.getString(R.string.to_courier) + " "
                    + Utils.round(distanceCurrent, 2) + " " + "км");
        } else {
            holder.textViewDistance.setText(Utils.distanceFormatter(
                    Utils.round((float) DistanceCalculation.distance(
                            new LatLng(task.getGeoStart().getLatitude(), task.getGeoStart().getLongitude()),
                            new LatLng(couriersFiltered.get(position).user.getLocation().getLatitude(), couriersFiltered.get(position).user.getLocation().getLongitude())) / 1000, 2)));
        }
        holder.textViewTaskCount.setText(activity.getResources().getString(R.string.tasks_done) + " " + Integer.toString(couriersFiltered.get(position).user.getTaskCount()));
        // set rating and name
        holder.ratingBarRating.setRating(couriersFiltered.get(position).user.getRating());
        holder.textViewName.setText(couriersFiltered.get(position).user.getUsername());
        // set transportation type
        Utils.setCourierTypeImage(holder.imageViewType, couriersFiltered.get(position).user.getCourierType());

        // Tags carry the position, so onClick knows which filtered request was tapped.
        holder.linearLayoutParent.setOnClickListener(this);
        holder.linearLayoutParent.setTag(position);
        holder.buttonAccept.setTag(position);

        // avatar with rounds
        Picasso.with(activity)
                .load(couriersFiltered.get(position).user.getAvatarUrl())
                .into(holder.circleImageViewAvatar);

        // set rating bar color
        Utils.changeStarColor(holder.ratingBarRating);

        return v;
    }

    /**
     * Only refilters, so the current sort order of couriersList is kept.
     */
    public void filterByCategory(int category){
        this.filterCategory = category;
        applyFiltersCategory();
    }

    private void applyFiltersCategory(){
        couriersFiltered.clear();

        // A type other than all keeps only couriers of that type.
        if (filterCategory != ParseConstants.COURIER_TYPE_ALL){
            for (CourierRequest courierRequest : couriersList) {
                if (courierRequest.user.getCourierType() == filterCategory) couriersFiltered.add(courierRequest);
            }
        } else {
            for (CourierRequest courierRequest : couriersList) {
                couriersFiltered.add(courierRequest);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the key, then the whole list is sorted and filtered again through updateDataLists.
     */
    public void sortCouriersRequest(int select){
        this.selectedSort = select;
        updateSort();
        updateDataLists();
    }

    /**
     * An unknown key leaves couriersList in its current order.
     */
    private void updateSort(){
        switch (this.selectedSort){
            case GlobalConstants.FILTER_COURIER_REQUEST_BY_DISTANCE: Collections.sort(couriersList, new DistanceComparator());break;
            case GlobalConstants.FILTER_COURIER_REQUEST_BY_PRICE: Collections.sort(couriersList, new PriceComparator()); break;
            case GlobalConstants.FILTER_COURIER_REQUEST_BY_TASK_COUNT: Collections.sort(couriersList, new TasksCountComparator());break;
            case GlobalConstants.FILTER_COURIER_REQUEST_BY_RATING: Collections.sort(couriersList, new RatingComparator());break;
            default: break;
        }
    }

    @Override
    public void onClick(View view) {
        // Row taps call selectedUser and Accept taps call acceptUser, each with the position taken
        // from the tag.
        int id = Integer.parseInt(view.getTag().toString());
        switch (view.getId()){
            case R.id.cl_fl_parent:
                onCourierClick.selectedUser(id);
                break;
            case R.id.cl_button_accept:
                onCourierClick.acceptUser(id);
                break;
        }
    }

    public void setOnCourierClick(OnCourierClick onCourierClick) {
        this.onCourierClick = onCourierClick;
    }

    public interface OnCourierClick{
        void acceptUser(int position);
        void selectedUser(int position);
    }

    /** COMPARATORS
     * to compare collections
     */

    public class DistanceComparator implements Comparator<CourierRequest> {
        @Override
        public int compare(CourierRequest courierRequest, CourierRequest courierRequest2) {
            // Measures from the device's current location, not from the task, and recomputes both
            // distances on every comparison; nearer couriers come first.
            double distance1 = DistanceCalculation.distance(new LatLng(courierRequest.user.getLocation().getLatitude(), courierRequest.user.getLocation().getLongitude()), LocationService.getCurrentLocation());
            double distance2 = DistanceCalculation.distance(new LatLng(courierRequest2.user.getLocation().getLatitude(), courierRequest2.user.getLocation().getLongitude()), LocationService.getCurrentLocation());
            if (distance1 < distance2) return -1;
            else if (distance1 > distance2) return 1;
            else return 0;
        }
    }

    public class PriceComparator implements Comparator<CourierRequest>{
        @Override
        public int compare(CourierRequest courierRequest, CourierRequest courierRequest2) {
            // Lower request price first.
            if (courierRequest.requestPrice < courierRequest2.requestPrice) return -1;
            else if (courierRequest.requestPrice > courierRequest2.requestPrice) return 1;
            else return 0;
        }
    }

    public class TasksCountComparator implements Comparator<CourierRequest>{
        @Override
        public int compare(CourierRequest courierRequest, CourierRequest courierRequest2) {
            // Couriers with more done tasks come first.
            if (courierRequest.user.getTaskCount() > courierRequest2.user.getTaskCount()) return -1;
            else if (courierRequest.user.getTaskCount() < courierRequest2.user.getTaskCount()) return 1;
            else return 0;
        }
    }

    public class RatingComparator implements Comparator<CourierRequest>{
        @Override
        public int compare(CourierRequest courierRequest, CourierRequest courierRequest2) {
            // Higher rating first; equal ratings compare as 0.
            if (courierRequest.user.getRating() > courierRequest2.user.getRating()) return -1;
            else if (courierRequest.user.getRating() < courierRequest2.user.getRating()) return 1;
            else return 0;
        }
    }
}
