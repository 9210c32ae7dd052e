/*
 * Gson holder for a reply whose "body" key holds a list of AlbumItem; the getter returns null when
 * that key is absent.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.AlbumItem;

import java.util.List;

public class AlbumItemList {

    @SerializedName("body")
    @Expose
    private List<AlbumItem> albumItems = null;

    public List<AlbumItem> getAlbumItems() {
        return albumItems;
    }
}
