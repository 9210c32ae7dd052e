/*
 * Realm row of counters for one sent group message. Gson fills deliveredCount and readCount, and
 * these have no setters. likeCount and usersLiked can be changed on the device.
 */
package com.pelsarix.android.model.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored counters of a sent group message, keyed by the message uuid; also read from the server.
 */
public class GroupMessageStatus extends RealmObject {

    /**
     * The primary key, so each message uuid has at most one stored status row.
     */
    @PrimaryKey
    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("deliveredCount")
    @Expose
    private int deliveredCount;
    @SerializedName("readCount")
    @Expose
    private int readCount;
    /**
     * Kept apart from usersLiked. Code that adds a liker must also call setLikeCount for the two
     * to agree; for example, a third id added to two needs setLikeCount(3).
     */
    @SerializedName("likeCount")
    @Expose
    private int likeCount;
    @SerializedName("usersLiked")
    @Expose
    private RealmList<String> usersLiked = new RealmList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getDeliveredCount() {
        return deliveredCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public RealmList<String> getUsersLiked() {
        return usersLiked;
    }
}
