/*
 * Holds the rating bar and the owner and comment text views of one comment row.
 */
package com.lansazo.delfast.holders;

import android.widget.RatingBar;
import android.widget.TextView;

public class RCommentItemHolder {

    public RatingBar ratingBarRating;
    public TextView textViewOwner, textViewComment;

}
