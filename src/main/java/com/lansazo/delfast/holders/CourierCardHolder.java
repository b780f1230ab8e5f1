/*
 * Holds public references to the views of a courier card, including a comments list and a progress
 * bar, so they are looked up once and reused; it has no logic, and the fields stay null until
 * assigned.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class CourierCardHolder {

    public TextView textViewName, textViewPrice, textViewDistnace, socialAccUrl, textViewTaskCount;
    public CircleImageView circleImageViewAvatar;
    public RatingBar ratingBarRating;
    public Button buttonSelect, buttonBack;
    public ListView listViewComments;
    public ImageView imageViewType, swipeLeft, swipeRight;
    public LinearLayout linearLayoutParent;
    public ProgressBar progressBar;

}
