/*
 * Stand-in for Play services auth's com.google.android.gms.auth.GoogleAuthUtil, the two calls that
 * google-api-client-android's GoogleAccountCredential makes. No Google account service is reached:
 * getToken gives "token-" + the account name for any scope, and invalidateToken only logs.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String TAG = "GoogleAuthUtil";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "token-" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
        Log.d(TAG, "invalidateToken " + token);
    }
}
