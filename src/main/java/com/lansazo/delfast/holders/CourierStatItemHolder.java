/*
 * Holds four statistics text views as public fields.
 */
package com.lansazo.delfast.holders;

import android.widget.TextView;

public class CourierStatItemHolder {

    public TextView textViewTotalIncome, textViewProfit, textViewAllPaidTask, textViewAllTasks;
}
