/*
 * Realm row for one chat message, private or group, built through setters since no field carries a
 * Gson annotation. fromId, toId and dialogId place it in a chat, and Dialog.id matches dialogId.
 * An embedded Attachment holds any media. usersDelivered and usersRead collect member ids as a
 * group message spreads.
 */
package com.pelsarix.android.model.table;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored chat message. The dialog id is the other user's id in a private chat and the group id in
 * a group. usersDelivered and usersRead hold the ids of group members.
 */
public class Message extends RealmObject {

    /**
     * There is no setter, so the id is given only through Message(String); Realm needs the public
     * no-arg constructor.
     */
    @PrimaryKey
    private String id;
    private String dialogId;
    private String fromId;
    /**
     * toId has a setter but no getter here.
     */
    private String toId;
    private String text;
    /**
     * A String, separate from the int viewType below; setting one does not change the other.
     */
    private String type;
    private long time;
    private int status;
    /**
     * statusTime has a setter but no getter here.
     */
    private long statusTime;
    private int viewType;
    private String replyOn;
    /**
     * Attachment is a RealmObject, so it is stored linked to this message.
     */
    private Attachment attachment;
    /**
     * Defaults to false for a new Message.
     */
    private boolean unread;
    /**
     * Both lists start empty, so each member id added counts once toward the list's size; nothing
     * here stops the same id from being added twice.
     */
    private RealmList<String> usersDelivered = new RealmList<>();
    private RealmList<String> usersRead = new RealmList<>();

    public Message() {
    }

    public Message(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getReplyOn() {
        return replyOn;
    }

    public void setReplyOn(String replyOn) {
        this.replyOn = replyOn;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public RealmList<String> getUsersDelivered() {
        return usersDelivered;
    }

    public RealmList<String> getUsersRead() {
        return usersRead;
    }
}
