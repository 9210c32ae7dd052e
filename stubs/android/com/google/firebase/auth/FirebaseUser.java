/*
 * Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: the user signed in with a
 * phone number. getIdToken gives "phone:" + the number as it was passed to verifyPhoneNumber
 * (e.g. "phone:+79123456789"); the server stand-in accepts that form in place of a real ID token.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("phone:" + phoneNumber));
    }
}
