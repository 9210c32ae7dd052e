/*
 * Gson holder for the Album list under a reply's "body" key; getAlbums returns null if the key is
 * missing.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.Album;

import java.util.List;

public class AlbumList {

    @SerializedName("body")
    @Expose
    private List<Album> albums = null;

    public List<Album> getAlbums() {
        return albums;
    }
}
