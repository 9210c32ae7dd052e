package com.pelsarix.android.model.table;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.RealmObject;

/**
 * Media of a message, stored inside it. url is the uploaded file's id, localUrl the file's path on
 * the device.
 */
public class Attachment extends RealmObject {

    private String url;
    private String localUrl;
    private String preview;
    private int size;
    private int duration;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The keys that incoming message payloads carry: url, preview and size. A null value is sent
     * as JSON null, so the receiver still finds the key.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("url", url != null ? url : JSONObject.NULL);
        object.put("preview", preview != null ? preview : JSONObject.NULL);
        object.put("size", size);
        return object;
    }
}
