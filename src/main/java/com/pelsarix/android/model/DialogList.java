/*
 * Gson holder for the Dialog list under the "data" key; getDialogs returns null when that key is
 * missing.
 */
package com.pelsarix.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelsarix.android.model.table.Dialog;

import java.util.List;

public class DialogList {

    @SerializedName("data")
    @Expose
    private List<Dialog> dialogs = null;

    public List<Dialog> getDialogs() {
        return dialogs;
    }
}
