/*
 * Stand-in for Firebase's com.google.firebase.FirebaseException: the base of the sign-in errors.
 */
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
