package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.holders.CourierDoneTaskLItemHolder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists the courier's done tasks that fall in the chosen period (the filter numbers of
 * CourierStatCalculator); an unpaid task shows a pay button. Click positions index the filtered
 * list.
 */
public class CourierDoneTasksAdapter extends BaseAdapter implements View.OnClickListener {
    private Activity activity;
    private ArrayList<Task> tasksList;
    private ArrayList<Task> tasksListFiltered;
    private CourierDoneTasksAdapterOnItemClick courierDoneTasksAdapterOnItemClick;
    private int filter = CourierStatCalculator.DEFAULT_FILTER;

    public CourierDoneTasksAdapter(Activity activity) {
        this.activity = activity;
        tasksList = new ArrayList<>();
        tasksListFiltered = new ArrayList<>();
    }

    public void setData(ArrayList<Task> t_list) {
        this.tasksList = t_list;
        filterList(filter);
    }

    public void loadMore(ArrayList<Task> t_list) {
        for (Task t : t_list) {
            tasksList.add(t);
        }
        filterList(filter);
    }

    /**
     * Keeps the tasks created in the same day, week, month or year as now; FILTER_BY_ALL_PERIOD
     * keeps every task.
     */
    public void filterList(int filter) {
        this.filter = filter;
        tasksListFiltered.clear();
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        for (Task t : tasksList) {
            calendar.setTime(t.getCreatedAt());
            if (inPeriod(calendar, now, filter)) {
                tasksListFiltered.add(t);
            }
        }
        notifyDataSetChanged();
    }

    private boolean inPeriod(Calendar d1, Calendar d2, int filter) {
        switch (filter) {
            case CourierStatCalculator.FILTER_BY_DAY:
                return CourierStatCalculator.sameDay(d1, d2);
            case CourierStatCalculator.FILTER_BY_WEEK:
                return CourierStatCalculator.sameWeek(d1, d2);
            case CourierStatCalculator.FILTER_BY_MONTH:
                return CourierStatCalculator.sameMonth(d1, d2);
            case CourierStatCalculator.FILTER_BY_YEAR:
                return CourierStatCalculator.sameYear(d1, d2);
            default:
                return true;
        }
    }

    /**
     * Puts the task back at the filtered position it was clicked at, and at its place in the full
     * list, so the row redraws as paid or unpaid.
     */
    public void updateTaskItem(int id, Task task) {
        int i = tasksList.indexOf(tasksListFiltered.get(id));
        if (i != -1) tasksList.set(i, task);
        tasksListFiltered.set(id, task);
        notifyDataSetChanged();
    }

    /** The number of tasks loaded, whatever the period shown. */
    public int getLoadedCount() {
        return tasksList.size();
    }

    @Override
    public int getCount() {
        return tasksListFiltered.size();
    }

    @Override
    public Object getItem(int i) {
        return tasksListFiltered.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.courier_done_task_list_item, viewGroup, false);
        }

        CourierDoneTaskLItemHolder holder = new CourierDoneTaskLItemHolder();
        holder.textViewTask = (TextView) view.findViewById(R.id.cdt_textView_task);
        holder.textViewDate = (TextView) view.findViewById(R.id.cdt_textView_date);
        holder.textViewTaked = (TextView) view.findViewById(R.id.cdt_textView_taked);
        holder.textViewDebt = (TextView) view.findViewById(R.id.cdt_textView_debt);
        holder.textViewDebtTitle = (TextView) view.findViewById(R.id.cdt_textView_debt_title);
        holder.textViewPayed = (TextView) view.findViewById(R.id.cdt_textView_payed);
        holder.buttonPay = (Button) view.findViewById(R.id.cdt_button_pay);
        holder.linearLayoutParent = (LinearLayout) view.findViewById(R.id.cdt_ll_parent);
        holder.frameLayoutPay = (FrameLayout) view.findViewById(R.id.cdt_fl_pay);

        holder.buttonPay.setOnClickListener(this);
        holder.linearLayoutParent.setOnClickListener(this);
        // The position stored here is what onClick parses back into an index into
        // tasksListFiltered.
        holder.buttonPay.setTag(i);
        holder.linearLayoutParent.setTag(i);

        Task task = tasksListFiltered.get(i);
        holder.textViewTask.setText(task.getTaskNameTruncated());
        holder.textViewDate.setText(task.getCreatedAts());
        holder.textViewTaked.setText(Integer.toString(task.getPrice()) + " " + activity.getResources().getString(R.string.money));
        holder.textViewDebt.setText(String.format("%.2f" + " %s", task.getDebt(), activity.getString(R.string.money)));

        // A paid task shows the "paid" mark in place of the pay button.
        if (task.isPayed()) {
            holder.textViewDebtTitle.setText(R.string.courier_done_task_list_item_debt_label);
            holder.buttonPay.setVisibility(View.GONE);
            holder.textViewPayed.setVisibility(View.VISIBLE);
        } else {
            holder.textViewDebtTitle.setText(R.string.courier_done_task_list_item_debt_unpaid_label);
            holder.buttonPay.setVisibility(View.VISIBLE);
            holder.textViewPayed.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int id = Integer.parseInt(view.getTag().toString());
        switch (view.getId()) {
            case R.id.cdt_button_pay:
                courierDoneTasksAdapterOnItemClick.CDAOnItemClick(tasksListFiltered.get(id), id);
                break;
            case R.id.cdt_ll_parent:
                courierDoneTasksAdapterOnItemClick.CDAOnRowClick(tasksListFiltered, id);
                break;
        }
    }

    public interface CourierDoneTasksAdapterOnItemClick {
        void CDAOnItemClick(Task task, int id);
        void CDAOnRowClick(ArrayList<Task> tasksList, int id);
    }

    public void setCourierDoneTasksAdapterOnItemClick(CourierDoneTasksAdapterOnItemClick courierDoneTasksAdapterOnItemClick) {
        this.courierDoneTasksAdapterOnItemClick = courierDoneTasksAdapterOnItemClick;
    }
}
