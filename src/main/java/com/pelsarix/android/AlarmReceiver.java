/*
 * On an alarm broadcast, if the device has a network connection, initializes the app and asks the
 * shared SocketManager to connect two seconds later. Without a connection, the broadcast is
 * ignored.
 */
package com.pelsarix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        MyLog.e("Alarm", "onReceive");
        if (NetworkUtils.isConnected2(context)) {
            App.initApp();
            // The Handler binds to the looper of the thread running onReceive. The 2000 ms delay
            // starts only after App.initApp has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyLog.e("AlarmReceiver", "SocketManager connect");
                    SocketManager.getInstance().connect();
                }
            }, 2000);
        }
    }
}
