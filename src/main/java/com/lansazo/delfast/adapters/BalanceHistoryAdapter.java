package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lansazo.delfast.ParseObjects.BalanceHistory;
import com.lansazo.delfast.R;
import com.lansazo.delfast.utils.Utils;

import java.util.ArrayList;

/**
 * List adapter for the courier's balance top-ups; each row shows the date, the amount and the
 * payment's transaction id.
 */
public class BalanceHistoryAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<BalanceHistory> balanceHistories;

    public BalanceHistoryAdapter(Activity activity) {
        this.activity = activity;
        this.balanceHistories = new ArrayList<>();
    }

    public void setBalanceHistories(ArrayList<BalanceHistory> balanceHistories) {
        this.balanceHistories = balanceHistories;
        notifyDataSetChanged();
    }

    public void loadMore(ArrayList<BalanceHistory> bl) {
        for (BalanceHistory b : bl) {
            balanceHistories.add(b);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return balanceHistories.size();
    }

    @Override
    public Object getItem(int i) {
        return balanceHistories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.balance_history_item, viewGroup, false);
        }

        TextView textViewDate = (TextView) view.findViewById(R.id.bh_textView_date);
        TextView textViewBalance = (TextView) view.findViewById(R.id.bh_textView_balance);
        TextView textViewTransaction = (TextView) view.findViewById(R.id.bh_textView_transaction);

        BalanceHistory balanceHistory = balanceHistories.get(i);
        textViewDate.setText(Utils.timeFormatter(balanceHistory.getDate()));
        textViewBalance.setText(String.format("+%.2f" + " %s", balanceHistory.getBalance(), activity.getString(R.string.money)));
        textViewTransaction.setText(balanceHistory.getTransactionID());

        return view;
    }
}
