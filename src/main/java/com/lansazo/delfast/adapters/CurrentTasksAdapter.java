/*
 * Binds a list of Task records to card views in a list, and chooses which buttons and rows to show
 * from two things: whether the host activity is a ClientActivity, and the list context passed to
 * setCurrentListContext. setTaskList replaces the data and loadMore appends to it; both keep a
 * parallel list of item holders, one per task, and getCount reads that holder list. getView builds
 * a fresh holder for each position and writes the position into the tags of the clickable views.
 * onClick reads that tag back to find the task, then calls the registered listeners, switches
 * fragment or starts a phone-call intent. updateItemStatus either marks a done task as rated or
 * removes its row from both lists.
 */
package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.fragments.ClientActiveTasksFragment;
import com.lansazo.delfast.holders.CurrentTasksListItemHolder;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.Utils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.LinkedList;

public class CurrentTasksAdapter extends BaseAdapter implements View.OnClickListener {

    private static String LOG_TAG = "ct_ad";
    private Activity activity;
    /**
     * Set through setOnTaskStatusSwitchListener; onClick calls it for the end button on non-client
     * screens, so it has to be set before such a click can happen.
     */
    private OnTaskStatusSwitchListener onTaskStatusSwitchListener = null;
    /**
     * Called by onClick for rate and card clicks on client screens, so it has to be set before
     * those clicks can happen.
     */
    private OnCardClickListener onCardClickListener = null;

    private ArrayList<Task> taskList;
    /**
     * Parallel to taskList: index i in both lists always refers to the same row, and every method
     * that adds or removes keeps the two sizes equal.
     */
    private LinkedList<CurrentTasksListItemHolder> holderList;
    /**
     * Starts at -1 and is compared against the ClientActiveTasksFragment context constants; -1
     * matches neither, so until it is set getView takes the default branch of its context switch.
     */
    private int currentListContext = -1;

    public CurrentTasksAdapter(Activity activity) {
        this.activity = activity;
        taskList = new ArrayList<>();
        holderList = new LinkedList<>();
    }

    /**
     * Keeps the caller's list object itself, so later loadMore calls add to that same list.
     * Rebuilds the holder list with one placeholder per task: for 5 tasks there are 5 empty
     * holders, and getCount returns 5 before any row is drawn.
     */
    public void setTaskList(ArrayList<Task> taskList) {
        this.taskList = taskList;
        holderList.clear();
        for (int i = 0; i < taskList.size(); i++) {
            holderList.add(new CurrentTasksListItemHolder());
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one placeholder holder next to each appended task, so both lists grow by the same
     * amount.
     */
    public void loadMore(ArrayList<Task> tList) {
        for (Task t : tList) {
            this.taskList.add(t);
            holderList.add(new CurrentTasksListItemHolder());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts holders rather than tasks; this is correct only while the two lists stay the same
        // length.
        return holderList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the row's holder, not its Task; the holder is an empty placeholder until getView
        // has run for that position.
        return holderList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids move down after updateItemStatus removes a row.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Inflates only when there is no recycled view; a recycled view keeps the text and
        // visibility of its previous row until each branch below resets it.
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.current_tasks_list_item, viewGroup, false);
        }

        // A new holder is built on every bind, so the findViewById lookups run each time; the
        // holder is stored in holderList at the end of this method.
        CurrentTasksListItemHolder itemHolder = new CurrentTasksListItemHolder();
        itemHolder.textViewWho = (TextView) view.findViewById(R.id.ctl_textView_who);
        itemHolder.textViewTel = (TextView) view.findViewById(R.id.ctl_textView_tel);
        itemHolder.textViewWhen = (TextView) view.findViewById(R.id.ctl_textView_when);
        itemHolder.textViewWhat = (TextView) view.findViewById(R.id.ctl_textView_what);
        itemHolder.textViewFrom = (TextView) view.findViewById(R.id.ctl_textView_from);
        itemHolder.textViewTo = (TextView) view.findViewById(R.id.ctl_textView_to);
        itemHolder.textViewAddrOne = (TextView) view.findViewById(R.id.ctl_textView_addr_one);
        itemHolder.textViewAddrTwo = (TextView) view.findViewById(R.id.ctl_textView_addr_two);
        itemHolder.textViewPrice = (TextView) view.findViewById(R.id.ctl_textView_price);
        itemHolder.textViewAditional = (TextView) view.findViewById(R.id.ctl_textView_aditional);
        itemHolder.textViewEmail = (TextView) view.findViewById(R.id.ctl_textView_email);
        itemHolder.textViewDistance = (TextView) view.findViewById(R.id.ctl_textView_distance);

        itemHolder.buttonCall = (Button) view.findViewById(R.id.ctl_button_call);
        itemHolder.buttonDone = (Button) view.findViewById(R.id.ctl_button_end);
        itemHolder.buttonLocate = (Button) view.findViewById(R.id.ctl_button_locate);


        itemHolder.linearLayoutAddrOne = (LinearLayout) view.findViewById(R.id.ctl_ll_adrr_one);
        itemHolder.linearLayoutAddrTwo = (LinearLayout) view.findViewById(R.id.ctl_ll_adrr_two);
        itemHolder.linearLayoutTel = (LinearLayout) view.findViewById(R.id.ctl_ll_tel);
        itemHolder.linearLayoutParent = (LinearLayout) view.findViewById(R.id.ctl_ll_parent);
        itemHolder.linearLayoutButtons = (LinearLayout) view.findViewById(R.id.ctl_ll_buttons);
        itemHolder.linearLayoutEmail = (LinearLayout) view.findViewById(R.id.ctl_ll_email);
        itemHolder.linearLayoutDistance = (LinearLayout) view.findViewById(R.id.ctl_ll_distance);

        itemHolder.buttonDone.setOnClickListener(this);
        itemHolder.buttonCall.setOnClickListener(this);
        itemHolder.buttonLocate.setOnClickListener(this);
        itemHolder.linearLayoutParent.setOnClickListener(this);

        // The position goes into each clickable view's tag; onClick turns the tag back into the
        // task index.
        itemHolder.buttonDone.setTag(i);
        itemHolder.buttonCall.setTag(i);
        itemHolder.buttonLocate.setTag(i);
        itemHolder.linearLayoutParent.setTag(i);

        // setText first clears any name appended during a previous bind of a recycled view; the
        // user name is appended below.
        itemHolder.textViewWho.setText(this.taskList.get(i).getWhat());

        if (this.activity instanceof ClientActivity) {

            // set BUTTON - DONE task and BUTTON LOCATE COURIER visibility and text
            if (currentListContext == ClientActiveTasksFragment.CURRENT_ACTIVE_TASKS_CONTEXT && this.taskList.get(i).getTaskStatus().equals("progress_st")) {

                // Only tasks in the active context with status "progress_st" get the Done button,
                // labelled as rate, plus the locate button. Otherwise Done is made invisible, so
                // it keeps its space, and locate is removed from the layout.
                itemHolder.buttonDone.setText(R.string.rate_task);
                itemHolder.buttonDone.setVisibility(View.VISIBLE);

                itemHolder.buttonLocate.setVisibility(View.VISIBLE);
            } else {
                itemHolder.buttonDone.setVisibility(View.INVISIBLE);
                itemHolder.buttonLocate.setVisibility(View.GONE);
            }

            // SET courier TEXT
            if (this.taskList.get(i).getCourier() != null) {
                // The courier's userNameMain is shown in parentheses, and the courier's username
                // is displayed as the phone number; onClick also dials this username.
                itemHolder.textViewWho.append(" (" + this.taskList.get(i).getCourier().getString("userNameMain") + ")");
                itemHolder.textViewTel.setText(this.taskList.get(i).getCourier().getUsername());
                itemHolder.buttonCall.setVisibility(View.VISIBLE);
                itemHolder.linearLayoutTel.setVisibility(View.VISIBLE);
            } else {
                itemHolder.buttonCall.setVisibility(View.INVISIBLE);
                itemHolder.linearLayoutTel.setVisibility(View.GONE);
            }
        } else {
            // we are courier

            try {
                // For courier screens a missing creator throws here; the catch hides the call
                // button and the phone row that a recycled view may still show.
                itemHolder.textViewWho.append(" (" + this.taskList.get(i).getCreatedBy().getString("userNameMain") + ")");
                // On courier screens the task creator's username is the phone number shown here
                // and dialled by onClick.
                itemHolder.textViewTel.setText(this.taskList.get(i).getCreatedBy().getUsername());
                itemHolder.buttonCall.setVisibility(View.VISIBLE);
                itemHolder.linearLayoutTel.setVisibility(View.VISIBLE);
                // Courier screens show the Done button for every context; onClick sends it to
                // switchTask.
                itemHolder.buttonDone.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
                itemHolder.buttonCall.setVisibility(View.INVISIBLE);
                itemHolder.linearLayoutTel.setVisibility(View.GONE);
            }
        }

        if (this.taskList.get(i).getWhen().getDeliveryDateEnd() != null) {
            itemHolder.textViewWhen.setText(Utils.timeFormatterToEnd(taskList.get(i).getWhen().getDeliveryDateEnd()));
        } else {
            // A task with no delivery end date shows the time_now string instead of a formatted
            // time.
            itemHolder.textViewWhen.setText(this.activity.getResources().getString(R.string.time_now));
        }

        itemHolder.textViewWhat.setText(taskList.get(i).getWhat());
        itemHolder.textViewFrom.setText(taskList.get(i).getFrom());
        itemHolder.textViewTo.setText(taskList.get(i).getDest());
        itemHolder.textViewPrice.setText(Integer.toString(taskList.get(i).getPrice()));


        // ----------------- ADRESS handler
        if (taskList.get(i).getAdrOne().length() > 0) {
            // An empty first address hides its whole row, not just the text.
            itemHolder.linearLayoutAddrOne.setVisibility(View.VISIBLE);
            itemHolder.textViewAddrOne.setText(taskList.get(i).getAdrOne());
        } else {
            itemHolder.linearLayoutAddrOne.setVisibility(View.GONE);
        }

        if (taskList.get(i).getAdrTwo().length() > 0) {
            itemHolder.linearLayoutAddrTwo.setVisibility(View.VISIBLE);
            itemHolder.textViewAddrTwo.setText(taskList.get(i).getAdrTwo());
        } else {
            itemHolder.linearLayoutAddrTwo.setVisibility(View.GONE);
        }
        //-------------------------

        // ---------------
        // modify buttons according to context of list to be showen
        // ---------------

        switch (this.currentListContext){
            case ClientActiveTasksFragment.CURRENT_DONE_TASKS_CONTEXT:
                // In the done context a rating of -1 means the task is not yet rated: the call
                // button is relabelled as rate, and onClick sends it to commentAndRateClicked
                // instead of dialling.
                if (taskList.get(i).getRating() == -1){
                    itemHolder.buttonCall.setText(this.activity.getResources().getString(R.string.rate_task));
                    itemHolder.buttonCall.setVisibility(View.VISIBLE);
                }else{
                    // ------------------
                    // already rated: hide locate button and make buttonCall INVISIBLE
                    // ------------------
                    itemHolder.buttonLocate.setVisibility(View.GONE);
                    itemHolder.buttonCall.setVisibility(View.INVISIBLE);
                }

                break;
            default:
                // Every other context restores the call label, because a recycled view may still
                // carry the rate label.
                itemHolder.buttonCall.setText(this.activity.getResources().getString(R.string.ctl_call_label));
                break;
        }
        // -------------------

        // SET buttons visibility
        if (itemHolder.buttonCall.getVisibility() == View.VISIBLE
                || itemHolder.buttonDone.getVisibility() == View.VISIBLE
                || itemHolder.buttonLocate.getVisibility() == View.VISIBLE) {
            // The button container stays visible while any of the three buttons is visible, and is
            // removed otherwise. This check has to run after the context switch, which may have
            // just changed the call button's visibility.
            itemHolder.linearLayoutButtons.setVisibility(View.VISIBLE);
        } else {
            itemHolder.linearLayoutButtons.setVisibility(View.GONE);
        }

        // SET courier email
        if (this.taskList.get(i).getTaskStatus().equals("progress_st")) {
            // The email row is only considered for tasks in "progress_st".
            itemHolder.linearLayoutEmail.setVisibility(View.VISIBLE);
            // Without a courier the null pointer is caught and logged, and the email row hidden.
            try {
                itemHolder.textViewEmail.setText(this.taskList.get(i).getCourier().getEmail());
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, e.toString());
                itemHolder.linearLayoutEmail.setVisibility(View.GONE);
            }
        } else {
            itemHolder.linearLayoutEmail.setVisibility(View.GONE);
        }

        // set aditional info
        itemHolder.textViewAditional.setText(taskList.get(i).getAditional());

        // Stores the bound holder so that updateItemStatus can reach this row's call button
        // directly.
        holderList.set(i, itemHolder);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Position read back from the tag set in getView.
        int tag = Integer.parseInt(view.getTag().toString());
        Fragment currentFragment;
        Task t;
        Bundle args;
        Log.d(LOG_TAG, "clicked id : " + Integer.toString(tag));
        switch (view.getId()) {
            case R.id.ctl_button_locate:

                // switch to the courier locate fragment
                MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.SHOW_COURIER_LOCATION);
                // Reads the fragment from MFragmentManagerPlus after switching to the
                // courier-location screen, then fills in the courier's name, phone (username),
                // courierType and current location.
                currentFragment = MFragmentManagerPlus.getFragment();
                t = this.taskList.get(tag);
                // set fragment values
                ParseUser courier = t.getCourier();
                String userName = courier.getString("userNameMain");
                String userTel = courier.getUsername();
                // courierType is read as a Number and cast to Integer before being stored as an
                // int argument.
                int userType = (Integer) t.getCourier().getNumber("courierType");
                ParseGeoPoint courierGeoPoint = courier.getParseGeoPoint("location");
                double lat = courierGeoPoint.getLatitude();
                double lng = courierGeoPoint.getLongitude();


                // The fragment's existing argument bundle is filled in place and set back, rather
                // than replaced with a new one.
                args = currentFragment.getArguments();
                args.putString("user_name", userName);
                args.putString("user_tel", userTel);
                args.putInt("user_type", userType);
                args.putDouble("lat", lat);
                args.putDouble("lng", lng);
                currentFragment.setArguments(args);
                break;
            case R.id.ctl_button_end:
                // Client screens treat the end button as rate-and-comment; courier screens treat
                // it as a task status switch. Both receive the task's ParseObject and its
                // position.
                if (activity instanceof ClientActivity) {
                    this.onCardClickListener.commentAndRateClicked(this.taskList.get(tag).getParseObject(), tag);
                } else {
                    this.onTaskStatusSwitchListener.switchTask(this.taskList.get(tag).getParseObject(), tag);
                }
                break;
            case R.id.ctl_button_call:
                // In the done context the call button has been relabelled as rate, so a click
                // opens rating instead of dialling.
                if (currentListContext == ClientActiveTasksFragment.CURRENT_DONE_TASKS_CONTEXT){
                    this.onCardClickListener.commentAndRateClicked(this.taskList.get(tag).getParseObject(), tag);
                }else{
                    // ACTION_CALL places the call directly rather than opening the dialler, which
                    // on Android requires the CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    if (this.activity instanceof ClientActivity) {
                        // Clients call the courier and couriers call the task creator, in both
                        // cases using the username as the number.
                        callIntent.setData(Uri.parse("tel:" + this.taskList.get(tag).getCourier().getUsername()));
                    } else {
                        callIntent.setData(Uri.parse("tel:" + this.taskList.get(tag).getCreatedBy().getUsername()));
                    }
                    this.activity.startActivity(callIntent);
                }

                break;
            case R.id.ctl_ll_parent:
                // Only client screens, in the active context, open the card detail, and only for
                // tasks whose status is "open_st".
                if (this.activity instanceof ClientActivity && currentListContext == ClientActiveTasksFragment.CURRENT_ACTIVE_TASKS_CONTEXT &&
                        this.taskList.get(tag).getTaskStatus().equals("open_st")) {
                    this.onCardClickListener.clickedCard(this.taskList.get(tag).getObjectId());
                }
                break;
            default:
                break;
        }
    }

    /**
     * In the client done context, sets the rating to 1 so the next getView takes the already-rated
     * branch, and hides the call button on the stored holder straight away. In every other case it
     * removes row i from both lists, so later rows shift down: removing 2 of 5 turns old row 3
     * into row 2.
     */
    public void updateItemStatus(int i) {
        if (currentListContext == ClientActiveTasksFragment.CURRENT_DONE_TASKS_CONTEXT && this.activity instanceof ClientActivity){
            // we want simply to disable CALL button
            CurrentTasksListItemHolder holder = holderList.get(i);

            // ---------------
            // disable rating possibility by setting task.setRating to a > 0 value
            // ---------------
            taskList.get(i).setRating(1);
            holder.buttonCall.setVisibility(View.GONE);
            holderList.set(i, holder);
        }else{
            this.taskList.remove(i);
            this.holderList.remove(i);
        }
        this.notifyDataSetChanged();
    }

    public interface OnTaskStatusSwitchListener {
        void switchTask(ParseObject task, int i);
    }

    public interface OnCardClickListener {
        void clickedCard(String taskID);
        void commentAndRateClicked(ParseObject task, int i);
    }

    public void setOnTaskStatusSwitchListener(OnTaskStatusSwitchListener onTaskStatusSwitchListener) {

        this.onTaskStatusSwitchListener = onTaskStatusSwitchListener;
    }

    public void setOnCardClickListener(OnCardClickListener onCardClickListener) {
        this.onCardClickListener = onCardClickListener;
    }

    public void setCurrentListContext(int currentListContext) {
        // Does not call notifyDataSetChanged, so rows already on screen keep their old buttons
        // until the next rebind.
        this.currentListContext = currentListContext;
    }
}
