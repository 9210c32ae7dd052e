/*
 * Gson reads a response into this; its "data" array becomes the Sheet list.
 */
package com.pelsarix.android.sheet.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SheetList {

    @SerializedName("data")
    @Expose
    private List<Sheet> sheetList = null;

    public List<Sheet> getSheetList() {
        // Null, not an empty list, when "data" is absent.
        return sheetList;
    }
}
