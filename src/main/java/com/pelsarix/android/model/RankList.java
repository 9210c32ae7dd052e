/*
 * Gson holder for the Rank list under the "data" key; getRanks returns null if the reply lacks
 * that key.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.Rank;

import java.util.List;

public class RankList {

    @SerializedName("data")
    @Expose
    private List<Rank> ranks = null;

    public List<Rank> getRanks() {
        return ranks;
    }
}
