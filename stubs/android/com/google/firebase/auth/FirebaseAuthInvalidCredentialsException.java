/*
 * Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuthInvalidCredentialsException:
 * the failure of signInWithCredential when the code does not match the one sent.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
