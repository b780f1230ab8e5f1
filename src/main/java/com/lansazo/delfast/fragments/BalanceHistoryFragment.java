/*
 * Shows the user's balance history as a paged list that loads more rows from ParseApi as the user
 * scrolls. onCreateView builds the adapter, registers this fragment for balance results and scroll
 * events, then asks for the first page with offset 0. onBalanceLoaded either fills the adapter or
 * appends to it, depending on the offset it reports. When scrolling stops, onScrollCompleted
 * requests the next page, using the adapter's row count as the offset. isLoading blocks
 * overlapping requests, and it stays set after an empty follow-up page so paging ends.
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

import com.lansazo.delfast.ParseObjects.BalanceHistory;
import com.lansazo.delfast.R;
import com.lansazo.delfast.activities.CourierActivity;
import com.lansazo.delfast.adapters.BalanceHistoryAdapter;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.utils.SharedPreferencesWorker;

import java.util.ArrayList;

public class BalanceHistoryFragment extends Fragment implements ParseApi.OnBalanceLoadListener,
        AbsListView.OnScrollListener {

    public static final String FRAGMENT_TAG = "b_h_fragment";

    private BalanceHistoryAdapter balanceHistoryAdapter;
    private ListView listView;
    private TextView tv;
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int firstVisibleItem;
    /**
     * First visible position when the last page was requested. A new request needs the list to be
     * scrolled at least that far. For example, after a request fired with item 12 on top, stopping
     * with item 8 on top triggers nothing.
     */
    private int lastLoadItemsCount = 0;
    /**
     * True while a page request is outstanding. It is cleared only by onBalanceLoaded.
     */
    private boolean isLoading = false;

    public static final int BALANCE_HISTORY_FRAGMENT = 101;


    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_balance_history, container, false);

        listView = (ListView) v.findViewById(R.id.listView_balance_history);
        balanceHistoryAdapter = new BalanceHistoryAdapter(getActivity());
        listView.setAdapter(balanceHistoryAdapter);
        tv = (TextView) v.findViewById(R.id.balance_hint_view);
        tv.setVisibility(View.INVISIBLE);
        // Listener and scroll hooks are registered before init() sends the first request, so its
        // result has somewhere to arrive.
        ParseApi.init(getActivity());
        ParseApi.setOnBalanceLoadListener(this);
        listView.setOnScrollListener(this);
        init();


        return v;
    }

    private void init(){
        isLoading = true;
        ParseApi.getBalanceHistory(0);
    }


    @Override
    public void onBalanceLoaded(ArrayList<BalanceHistory> bl, int skip) {
        isLoading = false;
        // A skip of 0 marks the first page: a null or empty result shows the hint instead of a
        // list.
        if (skip == 0){
            if (bl == null || bl.isEmpty()){
                Toast.makeText(getActivity(),getActivity().getResources().
                        getString(R.string.balance_history_empty), Toast.LENGTH_SHORT).show();
                tv.setText(R.string.current_balance_history_hint);
                tv.setVisibility(View.VISIBLE);
            }else {

                balanceHistoryAdapter.setBalanceHistories(bl);
            }
        }else{
            if (bl == null || bl.isEmpty()){
                // Leaving isLoading true after an empty follow-up page stops onScrollCompleted
                // from requesting again.
                isLoading = true;
                Toast.makeText(getActivity(),getActivity().getResources().
                        getString(R.string.all_items_loaded), Toast.LENGTH_SHORT).show();
            }else{
                balanceHistoryAdapter.loadMore(bl);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires a CourierActivity host and arguments that carry the section number.
        if (context != null)
            ((CourierActivity) context).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onPause() {
        // Each pause records BALANCE_HISTORY_FRAGMENT as the saved fragment id.
        SharedPreferencesWorker.saveFragmentId(BALANCE_HISTORY_FRAGMENT);
        super.onPause();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        // Only a change of scroll state can trigger a load; onScroll merely records the position.
        onScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentVisibleItemCount = visibleItemCount;
        this.firstVisibleItem = firstVisibleItem;
    }




    private void onScrollCompleted(){
        // Loads only when rows are visible, the list is at or past the last trigger point,
        // scrolling has stopped and no request is pending.
        if (currentVisibleItemCount > 0 && firstVisibleItem >= lastLoadItemsCount
                && currentScrollState == SCROLL_STATE_IDLE
                && !isLoading){
            lastLoadItemsCount = firstVisibleItem;
            isLoading = true;
           loadMore();

        }
    }

    private void loadMore(){

            // Offset equals the rows already shown; with 20 rows loaded, the next request skips
            // 20.
            ParseApi.getBalanceHistory(listView.getAdapter().getCount());
            isLoading = true;

    }


}
