/*
 * Server description of a group, read by Gson and exposed through getters only; the Realm Dialog
 * carries the same seven JSON keys.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of one group. members and admins are user ids.
 */
public class GroupInfo {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    /**
     * Starts null and stays null when the JSON has no members key, so callers check for null
     * before iterating.
     */
    @SerializedName("members")
    @Expose
    private List<String> members = null;
    /**
     * Null in the same way as members when the admins key is absent.
     */
    @SerializedName("admins")
    @Expose
    private List<String> admins = null;
    @SerializedName("companyId")
    @Expose
    private String companyId;
    @SerializedName("reviewBot")
    @Expose
    private String reviewBot;
    @SerializedName("creator")
    @Expose
    private String creator;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public List<String> getMembers() {
        return members;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getReviewBot() {
        return reviewBot;
    }

    public String getCreator() {
        return creator;
    }
}
