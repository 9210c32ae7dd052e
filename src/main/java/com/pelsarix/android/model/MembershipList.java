/*
 * Wraps the Membership list found under a reply's "data" key. setData replaces it, and
 * getMembershipList returns null until Gson or setData fills it.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MembershipList {

    @SerializedName("data")
    @Expose
    private List<Membership> membershipList = null;

    public List<Membership> getMembershipList() {
        return membershipList;
    }

    public void setData(List<Membership> membershipList) {
        this.membershipList = membershipList;
    }


}
