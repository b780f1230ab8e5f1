/*
 * Public references to the views of the second step screen: the couriers list, action buttons, a
 * sort spinner, and courier type radio buttons gathered in a MultiRowRadioButton group. It has no
 * logic.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lansazo.delfast.utils.MultiRowRadioButton;

public class SecondStepHolder {

    public ListView listViewCouriers;
    public Button buttonCourierSelect, buttonCancel, buttonOnMap, buttonEdit;
    public RadioButton radioButtonWalk, radioButtonCycle,
            radioButtonMoto, radioButtonAvto, radioButtonProf, radioButtonAll;
    public Spinner spinnerSort;
    public MultiRowRadioButton radioGroupTypes;
    public TextView textViewCourierOnlineCount;

    /**
     * Empty constructor; every field stays null until assigned.
     */
    public SecondStepHolder() {
    }

}
