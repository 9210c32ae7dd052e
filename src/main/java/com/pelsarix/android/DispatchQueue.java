package com.pelsarix.android;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread with its own Looper. Posted runnables run one at a time, in the order
 * they were posted, so blocking network and Realm work may be queued here.
 */
public class DispatchQueue extends HandlerThread {

    private final Handler handler;

    public DispatchQueue(String name) {
        super(name);
        start();
        // getLooper() waits until the thread has prepared its Looper.
        handler = new Handler(getLooper());
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }
}
