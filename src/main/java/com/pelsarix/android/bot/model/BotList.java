/*
 * Gson reads a reply's "data" array into the bot list; getBots returns null when it is absent.
 */
package com.pelsarix.android.bot.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BotList {

    @SerializedName("data")
    @Expose
    private List<Bot> bots = null;

    public List<Bot> getBots() {
        return bots;
    }
}
