/*
 * Gson model for the server's avatar upload reply, mapping the JSON keys uploadedFileName, success
 * and reason; success is a Boolean, so it can be null when the key is absent.
 */
package com.pelsarix.android.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvatarResult {
    @SerializedName("uploadedFileName")
    @Expose
    private String uploadedFileName;
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("reason")
    @Expose
    private String reason;

    public String getUploadedFileName() {
        return uploadedFileName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }
}
