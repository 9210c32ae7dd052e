/*
 * Gson reads a reply's "data" array into the review list; getReviewList returns null when it is
 * absent.
 */
package com.pelsarix.android.botreview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReviewList {

    @SerializedName("data")
    @Expose
    private List<Review> reviewList = null;

    public List<Review> getReviewList() {
        return reviewList;
    }
}
