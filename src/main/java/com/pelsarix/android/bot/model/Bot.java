/*
 * Company bot as stored in Realm, keyed by the server's "_id", with its name as the only other
 * field.
 */
package com.pelsarix.android.bot.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored bot of a company, also read by Gson.
 */
public class Bot extends RealmObject {

    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
