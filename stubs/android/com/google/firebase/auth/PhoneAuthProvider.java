/*
 * Stand-in for Firebase Auth's com.google.firebase.auth.PhoneAuthProvider. No SMS is sent:
 * verifyPhoneNumber makes a random 6-digit code and a new verification id, writes the code to
 * android.util.Log.i (tag "FirebaseAuth") and posts onCodeSent(verificationId, token) to the main
 * thread. After the given timeout it posts onCodeAutoRetrievalTimeOut(verificationId), unless the
 * activity is finishing by then. The code is never auto-retrieved (no onVerificationCompleted).
 *
 * For tests: PhoneAuthProvider.getLastCodeSent() returns the last code made (null if none), to be
 * typed into the confirm screen.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    // verification id -> {code, phone number}
    private static final Map<String, String[]> SENT = new HashMap<>();
    private static String lastCodeSent;

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static synchronized String getLastCodeSent() {
        return lastCodeSent;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The phone number the code was sent to, or null when the id is unknown or the code differs. */
    static synchronized String phoneForCode(String verificationId, String code) {
        String[] sent = verificationId == null ? null : SENT.get(verificationId);
        return sent != null && sent[0].equals(code) ? sent[1] : null;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, final Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            SENT.put(verificationId, new String[]{code, phoneNumber});
            lastCodeSent = code;
        }
        Log.i("FirebaseAuth", "verification code for " + phoneNumber + ": " + code);

        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    callbacks.onCodeAutoRetrievalTimeOut(verificationId);
                }
            }
        }, unit.toMillis(timeout));
    }
}
