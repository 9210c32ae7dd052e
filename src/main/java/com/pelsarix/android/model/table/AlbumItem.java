package com.pelsarix.android.model.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored photo of an album, also read by Gson. link is the photo's file id; albumId is set on
 * the device.
 */
public class AlbumItem extends RealmObject {

    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("link")
    @Expose
    private String link;
    private String albumId;

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }
}
