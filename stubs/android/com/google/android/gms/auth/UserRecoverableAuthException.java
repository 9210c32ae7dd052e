/*
 * Stand-in for Play services auth's com.google.android.gms.auth.UserRecoverableAuthException: an
 * auth failure the user can fix through getIntent() (read by google-api-client-android).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
