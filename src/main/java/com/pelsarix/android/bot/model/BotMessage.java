/*
 * Realm record for one bot chat entry, in either direction. Its primary key is localId, not the
 * server "_id". The JSON fields come from a found review, and the rest are filled in by setters.
 * BotAdapter reads viewType to choose the bubble, and reads authorId, title and authorName to show
 * a search result.
 */
package com.pelsarix.android.bot.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored message of a bot chat. A found review is read by Gson into one; localId, botId, time and
 * viewType (1 outgoing, 2 incoming) are set on the device.
 */
public class BotMessage extends RealmObject {

    @PrimaryKey
    private String localId;
    private String botId;
    private long time;
    /**
     * BotAdapter treats any value other than VIEW_TYPE_TEXT_SENT as an incoming bubble.
     */
    private int viewType;
    @SerializedName("_id")
    @Expose
    private String id;
    /**
     * A non-null authorId is what BotAdapter uses to show a bubble as a search result with its
     * title and author.
     */
    @SerializedName("authorId")
    @Expose
    private String authorId;
    @SerializedName("authorName")
    @Expose
    private String authorName;
    @SerializedName("authorAvatar")
    @Expose
    private String authorAvatar;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("body")
    @Expose
    private String body;
    /**
     * ISO time, e.g. "2019-01-31T10:00:00.000Z".
     */
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    /**
     * The JSON key is "like". The field is a primitive, so a missing key leaves it false.
     */
    @SerializedName("like")
    @Expose
    private boolean liked;
    /**
     * The field starts as an empty RealmList, so an object built through its constructor never
     * returns null from getMedia. ReviewImageActivity reads this list to page through the images.
     */
    @SerializedName("media")
    @Expose
    private RealmList<Media> media = new RealmList<>();

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setBotId(String botId) {
        this.botId = botId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getId() {
        return id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public RealmList<Media> getMedia() {
        return media;
    }
}
