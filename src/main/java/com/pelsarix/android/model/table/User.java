/*
 * Realm row for a user that mixes server keys read by Gson with fields set on the device. company
 * and rank are read as nested objects and stored as linked Company and Rank rows.
 * HorizontalContactsAdapter shows nameLocal rather than name.
 */
package com.pelsarix.android.model.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored user, also read by Gson from the server. nameLocal, uri and userStatus are set on the
 * device: userStatus 0 is a known contact, 1 a user not in the phone contacts.
 */
public class User extends RealmObject {

    /**
     * In a private chat this id is also the Dialog id and the Message dialogId.
     */
    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("login")
    @Expose
    private String login;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    @SerializedName("mentorId")
    @Expose
    private String mentorId;
    @SerializedName("distrId")
    @Expose
    private String distrId;
    /**
     * Gson leaves a primitive at its default when the key is absent, so a missing strCount reads
     * as 0.
     */
    @SerializedName("strCount")
    @Expose
    private int strCount;
    @SerializedName("company")
    @Expose
    private Company company;
    @SerializedName("rank")
    @Expose
    private Rank rank;
    /**
     * Not sent by the server, so it stays null until set on the device.
     */
    private String nameLocal;
    /**
     * uri has a setter but no getter here.
     */
    private String uri;
    /**
     * Defaults to 0, so a user stored without setUserStatus counts as a known contact; a user
     * outside the phone contacts needs setUserStatus(1).
     */
    private int userStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMentorId() {
        return mentorId;
    }

    public void setMentorId(String mentorId) {
        this.mentorId = mentorId;
    }

    public void setDistrId(String distrId) {
        this.distrId = distrId;
    }

    public int getStrCount() {
        return strCount;
    }

    public void setStrCount(int strCount) {
        this.strCount = strCount;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Rank getRank() {
        return rank;
    }

    public void setRank(Rank rank) {
        this.rank = rank;
    }

    public String getNameLocal() {
        return nameLocal;
    }

    public void setNameLocal(String nameLocal) {
        this.nameLocal = nameLocal;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
}
