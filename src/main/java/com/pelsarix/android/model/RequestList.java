/*
 * Gson holder for the Request list under the "data" key of a reply; getRequests returns null when
 * that key is missing.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.Request;

import java.util.List;

public class RequestList {
    @SerializedName("data")
    @Expose
    private List<Request> requests = null;

    public List<Request> getRequests() {
        return requests;
    }
}
