/*
 * Realm row for one entry of the chat list. The exposed fields use the same JSON keys as
 * GroupInfo, so a group can be read straight into a Dialog. The preview fields lastMessage, time,
 * messageStatus and messageId have the types of Message's text, time, status and id, so they can
 * be copied from a Message.
 */
package com.pelsarix.android.model.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored chat preview. type 0 is a private chat whose id is the other user's id, 1 a group. Gson
 * reads the group keys; the preview fields are set on the device.
 */
public class Dialog extends RealmObject {

    /**
     * For a private chat this equals the Message.dialogId of that chat's messages, and for a group
     * it equals the group id.
     */
    @PrimaryKey
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    /**
     * Starts as an empty list, so a Dialog made on the device returns a list, not null, until
     * setMembers replaces it.
     */
    @SerializedName("members")
    @Expose
    private RealmList<String> members = new RealmList<>();
    /**
     * Starts empty for the same reason as members.
     */
    @SerializedName("admins")
    @Expose
    private RealmList<String> admins = new RealmList<>();
    @SerializedName("reviewBot")
    @Expose
    private String reviewBot;
    @SerializedName("companyId")
    @Expose
    private String companyId;
    @SerializedName("creator")
    @Expose
    private String creator;
    /**
     * Defaults to 0, so a Dialog stored without setType counts as a private chat.
     */
    private int type;
    private String lastMessage;
    /**
     * A long like Message.time, so a message's time can be copied over unchanged.
     */
    private long time;
    /**
     * Defaults to 0 for a new Dialog.
     */
    private int unreadCount;
    private int messageStatus;
    /**
     * Has only a setter in this class.
     */
    private String messageId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public RealmList<String> getMembers() {
        return members;
    }

    public void setMembers(RealmList<String> members) {
        this.members = members;
    }

    public RealmList<String> getAdmins() {
        return admins;
    }

    public void setAdmins(RealmList<String> admins) {
        this.admins = admins;
    }

    public String getReviewBot() {
        return reviewBot;
    }

    public void setReviewBot(String reviewBot) {
        this.reviewBot = reviewBot;
    }

    /**
     * companyId and creator have setters but no getters here.
     */
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
