/*
 * Public references to the views of one courier list row, including the accept button and the
 * frame around the price, filled in by the code that inflates the row; the class has no logic.
 */
package com.lansazo.delfast.holders;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class CourierListItemHolder {

    public ImageView imageViewType;
    public TextView textViewName, textViewPrice, textViewDistance, textViewTaskCount;
    public CircleImageView circleImageViewAvatar;
    public RatingBar ratingBarRating;
    public Button buttonAccept;
    public LinearLayout linearLayoutParent;
    public FrameLayout frameLayoutPrice;
}
