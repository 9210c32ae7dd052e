/*
 * Started service that moves itself to the foreground when started with the action
 * "action.foreground". On Android 8.0 and later it first creates a low-importance "foreground"
 * channel, then posts an ongoing notification on it with id 100. Any other intent, or the null
 * intent the system passes when recreating the service, does nothing beyond returning
 * START_STICKY. START_STICKY asks the system to recreate the service after it is killed. Binding
 * is not supported.
 */
package com.pelsarix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.pelsarix.android.utils.MyLog;

public class ForegroundService extends Service {

    private String TAG = ForegroundService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check covers the restart that START_STICKY causes, where the system passes no
        // intent.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("action.foreground")) {
            //начать службу переднего плана
            MyLog.e(TAG, "Received Start Foreground Intent ");
            // Channels exist only on API 26 and later, and the notification below needs its
            // channel to exist there first. Creating the same channel id on later starts does not
            // add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("foreground", "foreground", NotificationManager.IMPORTANCE_LOW));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"foreground")
                    .setContentTitle("Truiton Music Player")
                    .setTicker("Truiton Music Player")
                    .setContentText("My Music")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true);

            Notification notification = builder.build();

            // startForeground takes a non-zero id, and repeated starts reuse 100, so the same
            // notification is replaced rather than duplicated.
            startForeground(100, notification);

        }
        return Service.START_STICKY;
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
