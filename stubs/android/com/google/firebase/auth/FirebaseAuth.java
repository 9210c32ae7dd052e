/*
 * Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth, phone sign-in only. No sign-in
 * service is reached: signInWithCredential succeeds only when the credential's code is the one
 * PhoneAuthProvider "sent" for that verification id; otherwise the Task fails with
 * FirebaseAuthInvalidCredentialsException. Tasks are play-services Tasks, already completed.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.phoneForCode(credential.verificationId, credential.getSmsCode());
        if (phone == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The sms verification code is invalid for this verification id."));
        }
        return Tasks.forResult(new AuthResult(new FirebaseUser(phone)));
    }
}
