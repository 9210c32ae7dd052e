package com.pelsarix.android.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.model.table.GroupMessageStatus;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON reply bodies. Each method consumes the body, so it can be read only once.
 */
public class ApiUtils {

    /**
     * One field of a JSON object as a String (numbers are given in their text form), or null when
     * the body is missing, is not a JSON object or lacks the key.
     */
    public static String get(String key, ResponseBody body) {
        if (body == null) return null;
        try {
            return new JSONObject(body.string()).getString(key);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The reviews of a group message reply: a JSON array of reviews. Null if it cannot be read.
     */
    public static List<Review> get(ResponseBody body) {
        return getList(body, new TypeToken<List<Review>>() {});
    }

    /**
     * The statuses of a message/status reply: a JSON array of group message statuses. Null if it
     * cannot be read.
     */
    public static List<GroupMessageStatus> getGroupMessageStatus(ResponseBody body) {
        return getList(body, new TypeToken<List<GroupMessageStatus>>() {});
    }

    /**
     * The "reason" field of an error body. Callers compare the result, so it is "" rather than
     * null when there is no reason to read.
     */
    public static String getReason(ResponseBody errorBody) {
        String reason = get("reason", errorBody);
        return reason != null ? reason : "";
    }

    private static <T> List<T> getList(ResponseBody body, TypeToken<List<T>> type) {
        if (body == null) return null;
        try {
            return new Gson().fromJson(body.string(), type.getType());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
