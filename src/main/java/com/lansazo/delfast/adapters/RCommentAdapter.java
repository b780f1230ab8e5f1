/*
 * Binds RComments entries to comment rows, one per entry: a star rating, the owner's name in upper
 * case with the city added when present, and the comment text. setData replaces the list, or
 * clears it when given null, and then refreshes the list.
 */
package com.lansazo.delfast.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lansazo.delfast.ParseObjects.RComments;
import com.lansazo.delfast.R;
import com.lansazo.delfast.constants.GlobalConstants;
import com.lansazo.delfast.holders.RCommentItemHolder;
import com.lansazo.delfast.utils.Utils;

import java.util.ArrayList;

public class RCommentAdapter extends BaseAdapter{

    private Activity activity;
    private ArrayList<RComments> rCommentses;


    public RCommentAdapter(Activity a){
        this.activity = a;
        this.rCommentses = new ArrayList<>();
    }

    public void setData(ArrayList<RComments> listRComments){
        if (listRComments != null){
            // A non-null list is kept as the same object, not copied; null instead empties the
            // current list.
            this.rCommentses = listRComments;
        }else{
            this.rCommentses.clear();
        }
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return rCommentses.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position, so callers cannot fetch entries through getItem.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        RCommentItemHolder cholder;

        if (view == null){
            LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.comment_list_item, viewGroup, false);
        }
        // A new holder is built on every bind, whether or not the view was recycled.
        cholder = new RCommentItemHolder();
        cholder.ratingBarRating = (RatingBar) view.findViewById(R.id.cm_ratingBar_rating);
        cholder.textViewComment = (TextView) view.findViewById(R.id.cm_textView_comment);
        cholder.textViewOwner = (TextView) view.findViewById(R.id.cm_textView_owner);

        // now we set the data
        cholder.ratingBarRating.setProgress(rCommentses.get(i).getRate());
        cholder.textViewOwner.setText(rCommentses.get(i).getCommentOwner().getString("userNameMain").toUpperCase());
        // City is optional: without it the row shows only the upper-cased name; with it the row
        // shows NAME (CITY), both upper-cased.
        if (rCommentses.get(i).getCommentOwner().getString("city") != null){
            cholder.textViewOwner.setText(rCommentses.get(i).getCommentOwner().getString("userNameMain").toUpperCase()+
                    " ("+rCommentses.get(i).getCommentOwner().getString("city").toUpperCase()+")");
        }

        cholder.textViewComment.setText(rCommentses.get(i).getCommentText());

        // change star color
        Utils.changeStarColor(cholder.ratingBarRating, Color.parseColor(GlobalConstants.GREEN_STAR_COLOR), Color.LTGRAY);
        return view;
    }
}
