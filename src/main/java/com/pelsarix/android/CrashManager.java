/*
 * Lazily created singleton that reports caught IOExceptions. It prints the stack trace locally,
 * then sends a log line and the exception itself to Crashlytics.
 */
package com.pelsarix.android;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class CrashManager {
    private static volatile CrashManager instance;

    public static CrashManager getInstance() {
        CrashManager localInstance = instance;
        if (localInstance == null) {
            synchronized (CrashManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CrashManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * The log line has a fixed text at error level and uses the caller's tag. It is recorded
     * before logException is called with the exception.
     */
    public void sendException(String tag, IOException exception) {
        exception.printStackTrace();
        Crashlytics.log(Log.ERROR, tag, "Exception caught!");
        Crashlytics.logException(exception);
    }
}
