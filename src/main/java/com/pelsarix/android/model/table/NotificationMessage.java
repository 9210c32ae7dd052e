/*
 * Realm row holding a subset of a Message, namely id, dialogId, fromId, text, time and type,
 * without status, attachment, reply or member lists.
 */
package com.pelsarix.android.model.table;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored copy of a message shown in a notification, kept until the notification is cleared.
 */
public class NotificationMessage extends RealmObject {

    /**
     * The primary key keeps each id unique among stored notification messages.
     */
    @PrimaryKey
    private String id;
    private String dialogId;
    private String fromId;
    private String text;
    private long time;
    /**
     * type has a setter but no getter here.
     */
    private String type;

    public void setId(String id) {
        this.id = id;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
