/*
 * Groups public references to one screen's Android views (a circular avatar image, an image view,
 * eleven text views, two linear layouts, three buttons and a rating bar) in a single object. It
 * has no methods or behavior of its own.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ThirdStepHolder {
    public CircleImageView circleImageViewAvatar;
    public ImageView imageViewCourierType;
    public TextView textViewWhat;
    public TextView textViewBegin;
    public TextView textViewEnd;
    public TextView textViewAddrOne;
    public TextView textViewAddrTwo;
    public TextView textViewTel;
    public TextView textViewName;
    public TextView textViewTime;
    public TextView textViewDistance;
    public TextView textViewPrice;
    public TextView textViewEmail;
    public LinearLayout linearLayoutAddrOne;
    public LinearLayout linearLayoutAddrTwo;
    public Button buttonCall;
    public Button buttonRate;
    public Button buttonNewTask;
    public RatingBar ratingBarRating;
}
