/*
 * Reads and writes app settings in a private SharedPreferences file named after the package. The
 * constructor stores itself as the shared instance, so getInstance returns null until a Prefs has
 * been built, and afterwards the most recently built one. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background.
 */
package com.pelsarix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static final String REVIEWS_COUNT = "reviews_count";
    public static final String UPDATED_TIME_REVIEWS_COUNT = "reviews_count_updated_time";
    public static final String UPDATED_TIME_CONTACTS = "contacts_updated_time";
    public static final String VERSION_WARNING = "version_warning";
    public static final String VERSION_WARNING_TIME = "version_warning_time";
    public static final String VERSION_INVALID = "version_invalid";
    public static final String FCM = "fcm";
    public static final String DRIVE_ACCOUNT = "accountName";
    public static final String DELETE_FOLDERS = "delete_folders";
    public static final String ON_BOARD_CHAT_REVIEW = "on_board_chat_review";
    public static final String ON_BOARD_CHAT_LIKE = "on_board_chat_like";
    public static final String NEWS_PHOTOBANK = "news_photobank";
    public static final String NEWS_COMPANY = "news_company";
    private static volatile Prefs instance = null;
    private SharedPreferences sharedPreferences;
    private String PREFERENCES = "my_settings";

    public Prefs(Context context) {
        instance = this;
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static Prefs getInstance() {
        return instance;
    }

    /**
     * Removes the key first, so a null object leaves the key absent. Enums are stored as their
     * toString text and read back as String. Any other type throws RuntimeException after the key
     * has already been removed.
     */
    public void save(String key, Object object) {
        delete(key);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (object instanceof Boolean) {
            edit.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            edit.putInt(key, (int) object);
        } else if (object instanceof Float) {
            edit.putFloat(key, (float) object);
        } else if (object instanceof Long) {
            edit.putLong(key, (long) object);
        } else if (object instanceof String) {
            edit.putString(key, (String) object);
        } else if (object instanceof Enum) {
            edit.putString(key, object.toString());
        } else if (object != null) {
            throw new RuntimeException("Attempting to save non-primitive preference");
        }

        edit.apply();
    }

    public void delete(String key) {
        if (sharedPreferences.contains(key))
            sharedPreferences.edit().remove(key).apply();
    }

    public <T> T getPref(String key) {
        // Unchecked cast of whatever type is stored; a mismatch shows up as ClassCastException
        // where the caller assigns the result. Returns null when the key is absent.
        return (T) sharedPreferences.getAll().get(key);
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public <T> T getPref(String key, T defValue) {
        // SharedPreferences holds no null values, so the default is returned only when the key is
        // absent.
        T returnValue = (T) sharedPreferences.getAll().get(key);
        return returnValue == null ? defValue : returnValue;
    }

    public boolean isPrefExists(String key) {
        return sharedPreferences.contains(key);
    }

    public void clearAll() {
        sharedPreferences.edit().clear().apply();
    }

    /**
     * False when the key is absent; getBoolean throws ClassCastException if the key holds another
     * type.
     */
    public boolean getEmitResult(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public boolean isPhotobankEnabled() {
        return sharedPreferences.getBoolean("photobank", false);
    }

    public void enablePhotobank(boolean enabled) {
        sharedPreferences.edit().putBoolean("photobank", enabled).apply();
    }

    public void saveCountryCode(String prefix) {
        sharedPreferences.edit().putString("countryCode", prefix).apply();
    }

    /**
     * Empty string when no code has been saved.
     */
    public String getCountryCode() {
        return sharedPreferences.getString("countryCode", "");
    }

    public void setNewSheet(boolean b) {
        sharedPreferences.edit().putBoolean("newSheet", b).apply();
    }

    public boolean isNewSheet() {
        return sharedPreferences.getBoolean("newSheet", false);
    }

}
