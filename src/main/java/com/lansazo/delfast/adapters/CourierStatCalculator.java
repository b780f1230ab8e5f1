/*
 * Computes a courier's task statistics for a chosen period and writes them into the text views of
 * a CourierStatItemHolder. Callers hand in tasks with setData or loadMore, then call update or
 * filterList. filterList sorts the source list and rebuilds tasksListSorted from the tasks whose
 * creation time falls in the same day, week, month or year as now, or from all tasks. initView
 * then reads the four totals from that rebuilt list. The getters only see what the last filterList
 * call kept, so they return zero until it has run.
 */
package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.view.View;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.holders.CourierStatItemHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class CourierStatCalculator {
    private Activity activity;
    private View view;

    /**
     * Source list. setData keeps the caller's list itself, so loadMore and the in-place sort in
     * sortByDate change that same list.
     */
    private ArrayList<Task> tasksList;
    /**
     * Subset of tasksList picked by the last filterList call; every getter and initView read this
     * list, not tasksList.
     */
    private ArrayList<Task> tasksListSorted;

    private CourierStatItemHolder holder;

    /**
     * Reused for each task's creation time during filtering, while a fresh Calendar for the
     * current moment is made per task.
     */
    private Calendar calendar;

    public static final int FILTER_BY_ALL_PERIOD = 0;
    public static final int FILTER_BY_YEAR = 1;
    public static final int FILTER_BY_MONTH = 2;
    public static final int FILTER_BY_WEEK = 3;
    public static final int FILTER_BY_DAY = 4;
    public static final int DEFAULT_FILTER = 0;

    public CourierStatCalculator(Activity activity, CourierStatItemHolder courierStatItemHolder){
        this.activity = activity;
        tasksList = new ArrayList<>();
        tasksListSorted = new ArrayList<>();
        calendar = Calendar.getInstance();
        this.holder = courierStatItemHolder;
    }

    /**
     * Shows totals for the whole period, since DEFAULT_FILTER equals FILTER_BY_ALL_PERIOD.
     */
    public void update(){
        filterList(DEFAULT_FILTER);
    }

    /**
     * Neither setData nor loadMore recomputes anything; call update or filterList afterwards to
     * refresh the figures and the views.
     */
    public void setData(ArrayList<Task> t_list){
        this.tasksList = t_list;
    }

    public void loadMore(ArrayList<Task> t_list){
        for(Task t : t_list){
            tasksList.add(t);
        }
    }

    /**
     * Counts the entries of tasksListSorted one by one, so the result equals its size.
     */
    public int getAllTasksCount(){
        int count = 0;
        for(Task t : tasksListSorted){
            count++;
        }
        return count;
    }

    public int getAllPaidTasksCount(){
        int paidCount = 0;
        for (Task t : tasksListSorted){
            if (t.isPayed()) paidCount++;
        }

        return paidCount;
    }

    public double getTotalIncome(){
        double totalIncome = 0;
        for (Task t : tasksListSorted){
            totalIncome = totalIncome + t.getPrice();
        }

        return totalIncome;
    }

    /**
     * Sums price minus debt per task. For prices 100 and 50 with debts 20 and 0, the profit is 80
     * + 50 = 130.
     */
    public double getProfit(){
        double profit = 0;
        for (Task t : tasksListSorted){
            profit = profit + (t.getPrice() - t.getDebt());
        }
        return profit;
    }

    /**
     * An unknown filter value matches no case, so tasksListSorted keeps its previous contents and
     * the views are not touched. In every known case sortByDate runs first and empties
     * tasksListSorted before the loop refills it, so repeated calls never duplicate entries.
     */
    public void filterList(int filter){
        switch (filter){
            case FILTER_BY_DAY:
                sortByDate();
                for(Task t : tasksList){
                    // The period is judged by the creation time, while the order set by sortByDate
                    // comes from the update time.
                    calendar.setTime(t.getCreatedAt());
                    Calendar calendar2 = Calendar.getInstance();
                    if (sameDay(calendar, calendar2)){
                        tasksListSorted.add(t);
                    }
                }
                initView();
                break;
            case FILTER_BY_WEEK:
                sortByDate();
                for(Task t : tasksList){
                    calendar.setTime(t.getCreatedAt());
                    Calendar calendar2 = Calendar.getInstance();
                    if (sameWeek(calendar, calendar2)){
                        tasksListSorted.add(t);
                    }
                }
                initView();
                break;
            case FILTER_BY_MONTH:
                sortByDate();
                for(Task t : tasksList){
                    calendar.setTime(t.getCreatedAt());
                    Calendar calendar2 = Calendar.getInstance();
                    if (sameMonth(calendar, calendar2)){
                        tasksListSorted.add(t);
                    }
                }
                initView();
                break;
            case FILTER_BY_YEAR:
                sortByDate();
                for(Task t : tasksList){
                    calendar.setTime(t.getCreatedAt());
                    Calendar calendar2 = Calendar.getInstance();
                    if (sameYear(calendar, calendar2)){
                        tasksListSorted.add(t);
                    }
                }
                initView();
                break;
            case FILTER_BY_ALL_PERIOD:
                sortByDate();
                for (Task t : tasksList){
                    tasksListSorted.add(t);
                }
                initView();
                break;
        }
    }

    /**
     * Clears the previous selection, then sorts tasksList in place so the filtered list is built
     * in that order.
     */
    private void sortByDate(){
        tasksListSorted.clear();
        Collections.sort(tasksList, new TasksDateComparator());
    }

    private void initView(){
        holder.textViewAllTasks.setText(String.valueOf(getAllTasksCount()));
        holder.textViewAllPaidTask.setText(String.valueOf(getAllPaidTasksCount()));
        // Formats with two decimals in the default locale and appends the currency string, so 130
        // becomes 130.00 followed by the R.string.money text.
        holder.textViewTotalIncome.setText(String.format("%.2f" + "%s", getTotalIncome(), activity.getString(R.string.money)));
        holder.textViewProfit.setText(String.format("%.2f" + "%s", getProfit(), activity.getString(R.string.money)));
    }

    /**
     * Month numbers repeat every year, so the year must match too; the week and day checks below
     * pair their field with the year for the same reason.
     */
    static boolean sameMonth(Calendar d1, Calendar d2){
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) &&
                d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH);
    }

    static boolean sameYear(Calendar d1, Calendar d2){
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR);
    }

    static boolean sameWeek(Calendar d1, Calendar d2){
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) &&
                d1.get(Calendar.WEEK_OF_YEAR) == d2.get(Calendar.WEEK_OF_YEAR);
    }

    static boolean sameDay(Calendar d1, Calendar d2){
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) &&
                d1.get(Calendar.DAY_OF_YEAR) == d2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Orders by getUpdatedAt descending: a task updated later sorts before one updated earlier,
     * and equal times compare as 0.
     */
    private class TasksDateComparator implements Comparator<Task>{

        @Override
        public int compare(Task task, Task task2) {
            if (task.getUpdatedAt().getTime() > task2.getUpdatedAt().getTime()) return -1;
            if (task.getUpdatedAt().getTime() < task2.getUpdatedAt().getTime()) return 1;
            return 0;
        }
    }
}
