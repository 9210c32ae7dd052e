/*
 * Holds one review as both a Realm row and a Gson target. ReviewManager stores reviews with
 * copyToRealmOrUpdate, so a fetched review replaces the stored one with the same id. When a bot
 * answers, the review's id becomes the chat message's text and its title becomes the group's
 * preview.
 */
package com.pelsarix.android.botreview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.bot.model.Media;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored review (result) of a review bot, also read by Gson.
 */
public class Review extends RealmObject {

    /**
     * Primary key, read from the JSON key "_id". The Realm queries in ReviewManager filter on the
     * field name "id", not on the JSON key.
     */
    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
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
     * Starts as an empty list, so a review built with the no-argument constructor returns a
     * non-null list until setMedia replaces it.
     */
    @SerializedName("media")
    @Expose
    private RealmList<Media> media = new RealmList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public RealmList<Media> getMedia() {
        return media;
    }

    public void setMedia(RealmList<Media> media) {
        this.media = media;
    }
}
