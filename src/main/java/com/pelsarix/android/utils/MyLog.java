/*
 * Logging entry points whose bodies are empty, so every call returns without writing anything.
 */
package com.pelsarix.android.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class MyLog {

    public static void e(String tag, String message) {
    }

    public static void e(String tag, Exception e) {
    }

    public static void e(Activity activity, String message) {
    }

    public static void e(Fragment fragment, String message) {
    }

}
