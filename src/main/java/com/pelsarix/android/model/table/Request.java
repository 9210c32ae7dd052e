package com.pelsarix.android.model.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored mentorship request of a user; id is the case id the server resolves or rejects.
 */
public class Request extends RealmObject {

    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("user")
    @Expose
    private User user;
    @SerializedName("company")
    @Expose
    private Company company;
    @SerializedName("rank")
    @Expose
    private Rank rank;

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public Company getCompany() {
        return company;
    }

    public Rank getRank() {
        return rank;
    }
}
