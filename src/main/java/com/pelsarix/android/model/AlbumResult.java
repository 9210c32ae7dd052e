package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a created album or photo: only its id.
 */
public class AlbumResult {

    @SerializedName("_id")
    @Expose
    private String id;

    public String getId() {
        return id;
    }
}
