/*
 * Gson mapping of an authentication reply: the "_id", the auth and refresh tokens, and a "reason"
 * string. Any key absent from the JSON leaves its field null. There are no setters, so values come
 * only from deserialization.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthResult {

    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("authToken")
    @Expose
    private String authToken;
    @SerializedName("refreshToken")
    @Expose
    private String refreshToken;
    @SerializedName("reason")
    @Expose
    private String reason;

    public String getId() {
        return id;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getReason() {
        return reason;
    }
}
