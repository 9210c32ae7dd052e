/*
 * Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId. No registration
 * service is reached: the token is "fcm-" followed by a random UUID, made once per process, and
 * getInstanceId() gives an already completed play-services Task with it.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TOKEN = "fcm-" + UUID.randomUUID().toString();
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(TOKEN));
    }
}
