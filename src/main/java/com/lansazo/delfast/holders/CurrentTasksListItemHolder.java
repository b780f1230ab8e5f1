/*
 * Holds the views of one current-task list row as public fields: text views, call, done and locate
 * buttons, and linear layouts. The explicit null initialisers match Java's default, so each field
 * stays null until the row's owner assigns it.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CurrentTasksListItemHolder {

    public TextView textViewWho = null;
    public TextView textViewTel = null;
    public TextView textViewWhen = null;
    public TextView textViewWhat = null;
    public TextView textViewFrom = null;
    public TextView textViewTo = null;
    public TextView textViewAddrOne = null;
    public TextView textViewAddrTwo = null;
    public TextView textViewPrice = null;
    public TextView textViewAditional = null;
    public TextView textViewEmail = null;
    public TextView textViewDistance = null;

    public Button buttonCall = null;
    public Button buttonDone = null;
    public Button buttonLocate = null;

    public LinearLayout linearLayoutAddrOne = null;
    public LinearLayout linearLayoutAddrTwo = null;
    public LinearLayout linearLayoutTel = null;
    public LinearLayout linearLayoutParent = null;
    public LinearLayout linearLayoutButtons = null;
    public LinearLayout linearLayoutEmail = null;
    public LinearLayout linearLayoutDistance = null;

}
