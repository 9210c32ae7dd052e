package com.pelsarix.android.bot.model;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Stored image or video of a review, also read by Gson. fileId is the uploaded file's id, type is
 * "image" or "video". uri is the picked local file before upload; it is neither stored nor read
 * by Gson.
 */
public class Media extends RealmObject {

    @PrimaryKey
    @SerializedName("fileId")
    @Expose
    private String fileId;
    @SerializedName("link")
    @Expose
    private String link;
    @SerializedName("type")
    @Expose
    private String type;
    @Ignore
    private transient Uri uri;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
