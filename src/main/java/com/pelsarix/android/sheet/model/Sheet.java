package com.pelsarix.android.sheet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored payout sheet, also read by Gson. Its recipients are stored apart, by sheetId.
 */
public class Sheet extends RealmObject {

    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("distrId")
    @Expose
    private String distrId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("sum")
    @Expose
    private String sum;
    @SerializedName("totalSum")
    @Expose
    private String totalSum;

    public String getId() {
        return id;
    }

    /**
     * The group title SheetAdapter splits on commas: date,distrId,name,sum,totalSum.
     */
    @Override
    public String toString() {
        return date + "," + distrId + "," + name + "," + sum + "," + totalSum;
    }
}
