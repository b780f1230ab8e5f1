/*
 * Public references to the views of a task card, including two address rows and swipe images; it
 * has no logic.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TaskCardHolder {

    public TextView textViewWhat, textViewFrom, textViewTo, textViewTime,
            textViewAddrOne, textViewAddrTwo, textViewPrice, textViewAdditional,
            textViewDistance, textViewTaskId;
    public Button buttonExit, buttonMyPrice, buttonTake;
    public LinearLayout llParent, llAddrTwo, llAddrOne;
    public ImageView swipeLeft, swipeRight;

}
