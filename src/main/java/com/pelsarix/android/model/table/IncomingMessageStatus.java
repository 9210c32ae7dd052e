package com.pelsarix.android.model.table;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Stored status of an incoming message or notification, until it is reported to the server.
 * type 0 is a private message, 1 a group message, 2 a group notification.
 */
public class IncomingMessageStatus extends RealmObject {

    @PrimaryKey
    private String id;
    private int type;
    private String groupId;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
