package com.pelsarix.android.sheet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Stored row of a payout sheet, also read by Gson; sheetId is set on the device. No primary key,
 * as rows are added with copyToRealm. Parcelable because ExpandableGroup items must be.
 */
public class Recipient extends RealmObject implements Parcelable {

    private String sheetId;
    @SerializedName("distrId")
    @Expose
    private String distrId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("sum")
    @Expose
    private String sum;

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public String getDistrId() {
        return distrId;
    }

    public String getName() {
        return name;
    }

    public String getSum() {
        return sum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sheetId);
        dest.writeString(distrId);
        dest.writeString(name);
        dest.writeString(sum);
    }
}
