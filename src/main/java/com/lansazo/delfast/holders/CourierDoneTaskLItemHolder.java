/*
 * Groups the views of one done-task list row, including a pay button beside a pay frame, as public
 * fields with no logic.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CourierDoneTaskLItemHolder {

    public TextView textViewTask, textViewDate, textViewTaked, textViewDebt,
            textViewDebtTitle, textViewPayed;
    public Button buttonPay;
    public LinearLayout linearLayoutParent;
    public FrameLayout frameLayoutPay;
}
