/*
 * Gson model with the same three keys as AvatarResult; here the "uploadedFileName" key is bound to
 * the fileName field, and success may be null when missing.
 */
package com.pelsarix.android.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadResult {
    @SerializedName("uploadedFileName")
    @Expose
    private String fileName;
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("reason")
    @Expose
    private String reason;

    public String getFileName() {
        return fileName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }
}
