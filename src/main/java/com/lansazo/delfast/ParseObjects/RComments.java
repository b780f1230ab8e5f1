/*
 * Copies one rating comment from a Parse object: an integer rate, the comment text and the
 * ParseUser who wrote it, which the getters return once toObject has run.
 */
package com.lansazo.delfast.ParseObjects;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class RComments {
    private int rate;
    private String commentText;
    private ParseUser commentOwner;

    public RComments() {
    }

    public void toObject(ParseObject parseObject) {
        rate = parseObject.getInt("rating");
        commentText = parseObject.getString("comment");
        commentOwner = parseObject.getParseUser("createdBy");
    }

    public int getRate() {
        return rate;
    }

    public ParseUser getCommentOwner() {
        return commentOwner;
    }

    public String getCommentText() {
        return commentText;
    }

}
