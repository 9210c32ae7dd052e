/*
 * Reports the app as online or offline to SocketManager, based on how many activities are resumed.
 * Each resume or pause changes the count at once. A check 500 ms later then reads the count:
 * exactly one resumed activity calls setOnline, and none calls setOffline. Both report only for a
 * registered user.
 */
package com.pelsarix.android.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.pelsarix.android.UserConfig;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.MyLog;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities resumed and not yet paused; the lifecycle callbacks change it and the delayed
     * checks read it.
     */
    private int visible = 0;
    private boolean online = false;
    private Handler handler = new Handler();
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(final Activity activity) {
        visible++;
        // During a switch the old activity pauses before the new one resumes, so the count goes 1,
        // 0, 1. Both delayed checks then read 1, so no offline report goes out between screens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (visible == 1) setOnline();
            }
        }, 500);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        visible--;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (visible == 0) setOffline();
            }
        }, 500);
    }

    private void setOffline() {
        if (!UserConfig.isRegistered()) return;
        online = false;
        MyLog.e("ActivityLifecycleHandler", "SocketManager setOffline");
        SocketManager.getInstance().setOnline(online);
    }

    private void setOnline() {
        // Every resume schedules a check, so this flag stops repeated online reports while the app
        // stays in front.
        if (online) return;
        if (!UserConfig.isRegistered()) return;
        online = true;
        MyLog.e("ActivityLifecycleHandler", "SocketManager setOnline");
        SocketManager.getInstance().setOnline(online);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
