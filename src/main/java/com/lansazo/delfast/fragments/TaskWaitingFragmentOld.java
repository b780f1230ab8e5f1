/*
 * Text-only waiting screen for a submitted task. A one-second Timer counts down 120 seconds and on
 * every tenth tick asks ParseApi to refresh the courier responses, which arrive in
 * onRequestRefreshed. When a check finds at least one responding courier, or the countdown reaches
 * its last tick, the round ends in exitFromFragment, which either moves on to courier selection or
 * starts another round. The cancel button returns to editing the task instead.
 */
package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.ClientActivity;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.holders.TaskWaitingHolder;
import com.lansazo.delfast.navigation.MFragmentManagerPlus;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class TaskWaitingFragmentOld extends Fragment
        implements View.OnClickListener, ParseApi.ParseRequestRefresh {

    private static final String ARG_SECTION_NUMBER = "section_number";
    public static final String FRAGMENT_TAG = "fragment_waiting";
    private static final String LOG_TAG = "task_waiting";
    /**
     * Round length in one-second ticks, and the starting value of the countdown text.
     */
    private static final int SEARCH_PERIOD = 120;
    private TaskWaitingHolder holder;
    private Timer timer;
    private int runCount;
    /**
     * Responding courier ids from the last refresh; null before the first refresh.
     */
    private List<String> couriersList;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_task_waiting, container, false);

        this.holder = new TaskWaitingHolder();
        this.holder.buttonCancel = (Button)v.findViewById(R.id.tw_button_cancel);
        this.holder.textViewCourierRequestCount = (TextView) v.findViewById(R.id.tw_textView_courier_count);
        this.holder.textViewTime = (TextView) v.findViewById(R.id.tw_textView_time);

        this.holder.buttonCancel.setOnClickListener(this);
        this.holder.textViewCourierRequestCount.setText("0");
        this.holder.textViewTime.setText(Integer.toString(SEARCH_PERIOD));

        // Routes ParseApi's refresh results to this fragment.
        ParseApi.setParseRequestRefresh(this);

        runTimer();

        return v;
    }

    /**
     * Ticks 0, 10, 20 up to 110, and tick 119, are checks. For example, at tick 30 with an empty
     * list it refreshes, while at tick 30 with one courier, or at tick 119, it cancels and exits.
     * Each tick also shows SEARCH_PERIOD - runCount, so 120 at tick 0 and 1 at tick 119.
     */
    private void runTimer() {
        timer = new Timer();
        runCount = 0;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {

                if (runCount % 10 == 0 || runCount == (SEARCH_PERIOD - 1)) {
                    if (runCount < (SEARCH_PERIOD - 1) &&
                            (couriersList == null || couriersList.size() <= 0)) {

                        // Если время не вышло

                        ParseApi.refreshCourierCount(SharedPreferencesWorker.getTaskObjFirstStep());
                    } else {

                        // Время поиска закончилось

                        this.cancel();

                        // getActivity() is read on the timer thread, so the fragment must stay
                        // attached while the timer runs.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exitFromFragment();
                            }
                        });
                    }
                }

                // Если время еще не вышло

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.textViewTime.setText(Integer.toString(SEARCH_PERIOD - runCount));
                    }
                });


                // Still advances on the tick that cancels the task.
                runCount ++;
            }
        }, 0, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * With a nonzero count or a non-empty list it moves on to choosing a courier; otherwise it
     * shows a toast and starts another round.
     */
    @SuppressWarnings("All")
    private void exitFromFragment() {
        // The task may already have cancelled itself; calling cancel again on the Timer has no
        // effect.
        timer.cancel();
        timer = null;

        // Если водители не нашлись

        if (Integer.parseInt(holder.textViewCourierRequestCount.getText().toString()) > 0 ||
                (couriersList != null && couriersList.size() > 0)) {

            MFragmentManagerPlus.nextFragment(MFragmentManagerPlus.CLIENT_SECOND_STEP_FRAGMENT);
        } else {

            // Если водители не найдены

            Toast.makeText(getActivity(),
                    getActivity().getResources().getString(R.string.couriers_not_found_retry), Toast.LENGTH_LONG).show();
            // Starts a new 120-tick round; couriersList keeps its last value and the count text is
            // not reset.
            runTimer();
        }
    }

    @SuppressWarnings("All")
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();

        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a ClientActivity and the fragment must have arguments.
        super.onAttach(context);
        ((ClientActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tw_button_cancel:
                // Stops polling before replacing this screen with FirstStepFragment, which edits
                // the same task in section 0.
                timer.cancel();

                Utils.clearFragments();
                FirstStepFragment firstStepFragment = new FirstStepFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(ARG_SECTION_NUMBER, 0);
                firstStepFragment.setEditTaskId(SharedPreferencesWorker.getTaskObjFirstStep());
                firstStepFragment.setArguments(bundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, firstStepFragment, "fragment_first_step");
                ft.commit();


                break;
        }
    }

    // Обработчик данных от сервера парсе ( по обновлению счетчика заявок )

    @SuppressWarnings("All")
    public void onRequestRefreshed(int courierRequestCount, List<String> couriersList) {
        // Shows the server's count as given, while couriersList drives the timer's early exit;
        // either one being nonzero lets exitFromFragment advance.
        this.holder.textViewCourierRequestCount.setText(Integer.toString(courierRequestCount));
        this.couriersList = couriersList;
    }

    @Override
    public void onPause() {
        // Saves this screen and the task so the flow can be restored; the timer keeps running
        // while paused.
        SharedPreferencesWorker.saveFragmentId(MFragmentManagerPlus.CLIENT_WAITING_FRAGMENT);
        SharedPreferencesWorker.saveParseObject(SharedPreferencesWorker.getTaskObjFirstStep());

        super.onPause();
    }

}
