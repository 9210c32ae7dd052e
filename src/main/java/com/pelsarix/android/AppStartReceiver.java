/*
 * For every broadcast it receives, queues App.startPushService on App.applicationHandler instead
 * of calling it directly from onReceive.
 */
package com.pelsarix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                App.startPushService();
            }
        });
    }
}
