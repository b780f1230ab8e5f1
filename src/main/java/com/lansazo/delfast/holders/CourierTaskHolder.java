/*
 * Holds the views of one courier task item in private fields with a getter and a setter for each.
 * Each setter only stores the reference and each getter returns it, with no checks, so a getter
 * returns null until its setter has run.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CourierTaskHolder {

    private LinearLayout linearLayoutParent;
    private TextView textViewPrice, textViewTitle, textViewDescr, textViewTime, textViewWhen, textViewTimeLong, textViewUpdate;
    /**
     * The take button is exposed like the text views; any click listener is attached by the
     * caller, not in this class.
     */
    private Button buttonTake;

    /**
     * Accessors come in one pair per field, so adding a view means adding a field and both of its
     * methods.
     */
    public LinearLayout getLinearLayoutParent() {
        return linearLayoutParent;
    }

    public void setLinearLayoutParent(LinearLayout linearLayoutParent) {
        this.linearLayoutParent = linearLayoutParent;
    }

    public TextView getTextViewPrice() {
        return textViewPrice;
    }

    public void setTextViewPrice(TextView textViewPrice) {
        this.textViewPrice = textViewPrice;
    }

    public TextView getTextViewTitle() {
        return textViewTitle;
    }

    public void setTextViewTitle(TextView textViewTitle) {
        this.textViewTitle = textViewTitle;
    }

    public TextView getTextViewDescr() {
        return textViewDescr;
    }

    public void setTextViewDescr(TextView textViewDescr) {
        this.textViewDescr = textViewDescr;
    }

    public TextView getTextViewTime() {
        return textViewTime;
    }

    public void setTextViewTime(TextView textViewTime) {
        this.textViewTime = textViewTime;
    }

    public TextView getTextViewWhen() {
        return textViewWhen;
    }

    public void setTextViewWhen(TextView textViewWhen) {
        this.textViewWhen = textViewWhen;
    }

    public Button getButtonTake() {
        return buttonTake;
    }

    public void setButtonTake(Button buttonTake) {
        this.buttonTake = buttonTake;
    }

    public TextView getTextViewTimeLong() {
        return textViewTimeLong;
    }

    public void setTextViewTimeLong(TextView textViewTimeLong) {
        this.textViewTimeLong = textViewTimeLong;
    }

    public TextView getTextViewUpdate() {
        return textViewUpdate;
    }

    public void setTextViewUpdate(TextView textViewUpdate) {
        this.textViewUpdate = textViewUpdate;
    }
}
