/*
 * Realm table of albums filled by Gson. The id primary key keeps ids unique among stored albums.
 * photosCount is the only field with a setter, so the stored count can change on the device
 * without a new server read.
 */
package com.pelsarix.android.model.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored photobank album, also read by Gson. albumItems holds the preview photos of the feed.
 */
public class Album extends RealmObject {

    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("photosCount")
    @Expose
    private int photosCount;
    /**
     * Initialised empty, so an album made by the no-arg constructor returns a list, not null,
     * until Gson fills it.
     */
    @SerializedName("membersIds")
    @Expose
    private RealmList<String> membersIds = new RealmList<>();
    /**
     * Holds linked AlbumItem rows.
     */
    @SerializedName("albumItems")
    @Expose
    private RealmList<AlbumItem> albumItems = new RealmList<>();

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public RealmList<String> getMembersIds() {
        return membersIds;
    }

    public RealmList<AlbumItem> getAlbumItems() {
        return albumItems;
    }
}
