/*
 * Shows the courier's balance and statistics built from every done task, and offers navigation to
 * the other courier screens. Done tasks arrive page by page through onTaskLoaded, and each
 * non-empty page requests the next, so CourierStatCalculator accumulates them and writes the
 * figures into the holder's text views. The balance is read from the current user's "userRating"
 * object. A top-up starts from a PopUpWorker popup that hands the amount to setBalancePlus. A
 * successful payment's result is then passed to ParseApi.balancePlus after a short delay, and the
 * new balance comes back through onBalancePlus.
 */
package com.lansazo.delfast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.CourierStatCalculator;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.holders.CourierStatItemHolder;
import com.lansazo.delfast.navigation.MFragmentManager;
import com.lansazo.delfast.utils.MpayData;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ua.renlalix.framework.api.Api;
import ua.renlalix.framework.api.Message;
import ua.renlalix.paylibliqpay.Pay;
import ua.renlalix.paylibliqpay.models.PayData;

public class CourierBalanceFragment extends Fragment implements ParseApi.OnGettedDoneTasksCourier, Button.OnClickListener, AdapterView.OnItemSelectedListener, PopUpWorker.OnBalancePlusListener, ParseApi.OnBalancePlusListaner {
    private static final String ARG_SECTION_NUMBER = "section_number";
    public static final String FRAGMENT_TAG = "c_d_fragment";

    private TextView tv, textViewBalance;
    private ListView listView;
    private CourierStatItemHolder holder;
    private CourierStatCalculator stat;
    private int taskId;
    private boolean isLoading=false;
    /**
     * Collects payment results that arrive while a delayed send is pending. A non-null worker
     * marks that a send is pending.
     */
    private ArrayList<MpayData> payDataArrayList;
    private Runnable payTask;
    private ScheduledExecutorService worker;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_courier_balance, container, false);

            textViewBalance=(TextView)v.findViewById(R.id.fb_textView_balance);
        holder = new CourierStatItemHolder();

        holder.textViewAllTasks = (TextView)v.findViewById(R.id.item_tv_task_count);
        holder.textViewAllPaidTask = (TextView)v.findViewById(R.id.item_tv_paid_tasks);
        holder.textViewTotalIncome= (TextView)v.findViewById(R.id.item_tv_income);
        holder.textViewProfit = (TextView)v.findViewById(R.id.item_tv_profit);

        Button buttonNewTasks = (Button)v.findViewById(R.id.fb_button_new_tasks);
        Button buttonActiveTasks = (Button)v.findViewById(R.id.fb_button_active_tasks);
        Button buttonDoneTasks = (Button)v.findViewById(R.id.fb_button_done_tasks);
        Button plus = (Button)v.findViewById(R.id.fb_button_balance_plus);
        Button balanceHistor = (Button)v.findViewById(R.id.fb_button_balance_history);

        plus.setOnClickListener(this);
        balanceHistor.setOnClickListener(this);
        buttonNewTasks.setOnClickListener(this);
        buttonActiveTasks.setOnClickListener(this);
        buttonDoneTasks.setOnClickListener(this);

        Spinner spinnerSort = (Spinner)v.findViewById(R.id.fb_spinner_filter);
        spinnerSort.setOnItemSelectedListener(this);

        tv=(TextView)v.findViewById(R.id.cr_done_task_hint_view);
        tv.setVisibility(View.INVISIBLE);


        // No delayed send is pending when a new view is built.
        worker =null;
        payDataArrayList= new ArrayList<MpayData>();
        // The calculator receives the holder, so its update writes the task count, paid tasks,
        // income and profit into these four views.
        stat = new CourierStatCalculator(getActivity(),holder);

        ParseApi.init(getActivity());
        ParseApi.setOnGettedDoneTasksCourier(this);
        ParseApi.setOnBalancePlusListaner(this);
        // PopUpWorker calls setBalancePlus with the amount entered in its top-up popup.
        PopUpWorker.setOnBalancePlusListener(this);

        init();

        return v;
    }
    private void init(){
        ParseApi.getDoneTasksForCourier( 0);
        isLoading=true;
        // The balance is fetched independently of the done-task chain, so it can appear before any
        // statistics.
        updateBalance();

    }
    private void updateStat(){
        stat.update();
    }
    public void updateBalance(){
        // fetchIfNeededInBackground fetches the linked "userRating" object only if its data is not
        // already present. Its "userScore" is shown with two decimals in the default locale, so
        // 12.5 becomes "12.50". On error the text is left unchanged.
        ParseUser.getCurrentUser().getParseObject("userRating").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e==null){
                    textViewBalance.setText(String.format("%.2f", object.getNumber("userScore").floatValue()));
                }

            }
        });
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
        // A skip of 0 is the first page: setData replaces the calculator's data. An empty or null
        // first page only shows a toast and starts no further request.
        if (skip==0){
            if(taskList!=null && !taskList.isEmpty()){

                stat.setData(taskList);
                updateStat();
                // The figures cover every done task: the next page follows until one comes back empty
                ParseApi.getDoneTasksForCourier(taskList.size());
            }
            else {
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.balance_done_tasks_not_found),Toast.LENGTH_SHORT).show();

            }
        }
        else {
            if(taskList!=null && !taskList.isEmpty()) {
                stat.loadMore(taskList);
                updateStat();
                // The next offset is the previous offset plus this page's size, so skip 20 with 15
                // tasks returned requests from 35.
                ParseApi.getDoneTasksForCourier(skip + taskList.size());
            }
            else {
                // An empty later page ends the chain.
                isLoading=true;
                Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.all_items_loaded),Toast.LENGTH_SHORT).show();

            }
        }



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fb_button_new_tasks:
                MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_NEW_TASKS);
                break;
            case R.id.fb_button_active_tasks:
                MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_ACTIVE_TASKS);
                break;
            case R.id.fb_button_done_tasks:
                MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_DONE_TASKS);
                break;
            case R.id.fb_button_balance_plus:

                PopUpWorker.showBalancePlusHelper();
                break;
            case R.id.fb_button_balance_history:
                balanceHistory();
                break;
        }
    }
    private void balanceHistory(){
        MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_BALANCE_HISTORY);
    }

    private void balancePlus(final float count){
        // The listener's three callbacks have empty bodies, so only the PaymentCallBack below
        // reacts to the payment's outcome.
        Pay mPay = new Pay(this.getActivity(), new Api.ApiEventListener<ua.renlalix.paylibliqpay.Api>() {
            @Override
            public void onApiError(ua.renlalix.paylibliqpay.Api api, Message.ErrorCode errorCode) {

            }
            @Override
            public void onApiStartRequest() {
            }
            @Override
            public void onApiFinishRequest() {
            }
        }, "YOUR_LIQPAY_MERCHANT_ID");

        PayData data = new PayData();
        // The amount is sent in UAH as the float's string form, so 50f becomes "50.0". The
        // description is the top-up title followed by the username.
        data.setCcy(Pay.CURRENCIES.UAH);

        data.setAmount(Float.toString(count));
        data.setDescription(getActivity().getResources().getString(R.string.balance_plus_title)+" "+ ParseUser.getCurrentUser().getUsername());
        data.setLanguage(Pay.LANGUAGES.ru);
        try {
            mPay.pay(data, new Pay.PaymentCallBack() {
                @Override
                public void onPaymentSuccess(String s) {
                    // The payment library's result string is paired with the amount and queued
                    // through balancePlusStarter instead of being sent at once.
                    balancePlusStarter(new MpayData(count,s));
                }
                @Override
                public void onPaymentFailed() {
                    Toast.makeText(CourierBalanceFragment.this.getActivity(), "pay fail.", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // An exception from pay is only printed; no message reaches the user.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> view, View v, int position, long id) {
        // The spinner position selects the calculator's filter.
        stat.filterList(position);
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {


    }

    @Override
    public void setBalancePlus(float summ) {
        balancePlus(summ);
    }
    /**
     * Shows the balance returned after a top-up, formatted with two decimals like the fetched
     * balance.
     */
    public void onBalancePlus(float balance){

        textViewBalance.setText(String.format("%.2f", balance));
    }

    @Override
    public void onPause() {
        SharedPreferencesWorker.saveFragmentId(MFragmentManager.FRAGMENT_COURIER_BALANCE);
        super.onPause();
    }
    /**
     * The first call opens a 3-second window: it creates a single-thread scheduler, resets the
     * list and schedules the send. Calls inside the window only append. When the window ends, only
     * the last entry is sent, and the worker is then shut down and cleared so the next payment
     * opens a new window. Example: payments at 0 s and 1 s lead to a single send of the second
     * result at 3 s.
     */
    private void  balancePlusStarter(MpayData data){

        if (worker==null){
            worker = Executors.newSingleThreadScheduledExecutor();
            payDataArrayList.clear();
            payDataArrayList.add(data);
            payTask= new Runnable() {
                public void run() {
                    // Posts back to the UI thread, so the ParseApi call and the reset of worker
                    // happen on the main thread rather than the scheduler thread.
                    CourierBalanceFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ParseApi.balancePlus(payDataArrayList.get(payDataArrayList.size()-1));
                            worker.shutdown();
                            worker=null;
                        }
                    });
                }
            };
            worker.schedule(payTask,3, TimeUnit.SECONDS);
        }
        else {
            payDataArrayList.add(data);
        }




    }

}
