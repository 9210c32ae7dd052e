/*
 * Stand-in for Fabric Crashlytics' com.crashlytics.android.Crashlytics. Nothing is sent anywhere:
 * the calls only write to android.util.Log (tag "Crashlytics" unless one is given).
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
