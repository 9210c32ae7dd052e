/*
 * Gson model of a response whose "data" array is read into a list of users.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.User;

import java.util.List;

public class UserList {

    @SerializedName("data")
    @Expose
    private List<User> users = null;

    /**
     * Returns null when the response has no "data" key.
     */
    public List<User> getUsers() {
        return users;
    }
}
