/*
 * Runs Runnables on the thread of App.applicationHandler, either at once or after a delay in
 * milliseconds, and can remove ones that are still queued.
 */
package com.pelsarix.android;

public class AndroidUtils {
    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        // Only an exact zero uses post. Any other value, negative ones included, goes to
        // postDelayed.
        if (delay == 0) {
            App.applicationHandler.post(runnable);
        } else {
            App.applicationHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        // Removes only queued posts of this same Runnable instance. A run that has already started
        // is not stopped.
        App.applicationHandler.removeCallbacks(runnable);
    }
}
