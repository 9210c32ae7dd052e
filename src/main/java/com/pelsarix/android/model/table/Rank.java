/*
 * Realm table of ranks, filled by Gson or through setters, and keyed by id. User and Request each
 * link to one Rank object.
 */
package com.pelsarix.android.model.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored rank of a company, also read by Gson. logo is a file name appended to the avatar URL.
 */
public class Rank extends RealmObject {

    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("logo")
    @Expose
    private String logo;
    /**
     * A plain id string rather than a link, so finding the Company needs a query on Company.id.
     */
    @SerializedName("companyId")
    @Expose
    private String companyId;

    /**
     * Realm rejects a change to the primary key of an object already stored, so setId only applies
     * before saving.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }
}
