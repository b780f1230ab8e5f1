/*
 * A RadioGroup that keeps a single selection across RadioButtons nested inside child layouts such
 * as rows, not only direct children. When a direct child ViewGroup is added, every RadioButton
 * found in it at any depth gets an id if it has none, plus a listener that routes its checking to
 * check(). Removing the child detaches those listeners. The checking flag stops nested check calls
 * while super.check switches the selection.
 */
package com.lansazo.delfast.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class MultiRowRadioButton extends RadioGroup {

    private boolean checking = false;

    public MultiRowRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiRowRadioButton(Context context) {
        super(context);
        init();
    }

    private void init(){

        super.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(View parent, View child) {
                // Only direct children that are ViewGroups are scanned, and their buttons are
                // collected once, when the row is added; buttons put into a row later get no
                // listener.
                if (parent == MultiRowRadioButton.this && child instanceof ViewGroup) {
                    ViewGroup childAsRadioGroup = (ViewGroup) child;
                    for (RadioButton radioButton : getRadioButtonFromGroup(childAsRadioGroup)) {
                        radioButton.setOnCheckedChangeListener(null);
                    }
                }
            }
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (parent == MultiRowRadioButton.this && child instanceof ViewGroup) {
                    ViewGroup childAsRadioGroup = (ViewGroup) child;
                    for (RadioButton radioButton : getRadioButtonFromGroup(childAsRadioGroup)) {
                        int id = radioButton.getId();
                        // the RadioButton don't have an ID
                        // so we fake one!
                        if(id == -1){
                            // View.generateViewId exists only from API 17, so older devices fall
                            // back to the button's hash code.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                                id = radioButton.hashCode();
                            }
                            else{
                                id = View.generateViewId();
                            }
                            radioButton.setId(id);
                        }
                        // A row that arrives with a pre-checked button makes that button the
                        // group's selection.
                        if(radioButton.isChecked()){
                            MultiRowRadioButton.this.check(id);
                        }
                        radioButton.setOnCheckedChangeListener(
                                new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if(isChecked){
                                            // The listener is detached while check runs and
                                            // reattached afterwards, so toggling this button from
                                            // the group cannot call back into this listener.
                                            radioButton.setOnCheckedChangeListener(null);
                                            MultiRowRadioButton.this.check(buttonView.getId());
                                            radioButton.setOnCheckedChangeListener(this);
                                        }
                                    }
                                }
                        );
                    }
                }
            }
        });
    }

    @Override
    public void check(int id){
        // Guards against re-entry: super.check unchecks the previous button, and any check call
        // made during that is ignored rather than nested.
        if(!checking){
            checking = true;
            super.check(id);
            checking = false;
        }
    }

    private ArrayList<RadioButton> getRadioButtonFromGroup(ViewGroup group){
        if(group == null){
            return new ArrayList<RadioButton>();
        }
        ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
        getRadioButtonFromGroup(group, radioButtons);
        return radioButtons;
    }

    /**
     * Depth-first in child order: RadioButtons are collected but not searched further, and other
     * ViewGroups are searched recursively, so buttons at any nesting depth are found.
     */
    private void getRadioButtonFromGroup(ViewGroup group, ArrayList<RadioButton> list){
        int count = group.getChildCount();
        View view;
        for(int i = 0; i < count; i++){
            view = group.getChildAt(i);
            if(view instanceof  RadioButton){
                list.add((RadioButton)view );
            }
            else if(view instanceof  ViewGroup){
                getRadioButtonFromGroup( (ViewGroup)view, list );
            }
        }
    }
}
