/*
 * A sticky, unbound service that starts the application on creation and, from API 26, runs in the
 * foreground under its own silent channel. When destroyed it broadcasts a restart request to this
 * package unless the pushService preference in the Notifications file is false.
 */
package com.pelsarix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelsarix.android.utils.MyLog;

public class NotificationsService extends Service {

    private String TAG = NotificationsService.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        MyLog.e(TAG, "service started");
        // postInitApplication runs on each creation, including after a sticky restart.
        App.postInitApplication();
        buildForegroundNotification();
    }

    @Override
    public void onDestroy() {
        MyLog.e(TAG, "service destroyed");
        // A missing preference counts as enabled, so the restart broadcast is sent unless the
        // setting was turned off.
        boolean pushService = App.applicationContext.getSharedPreferences("Notifications", MODE_PRIVATE).getBoolean("pushService", true);
        // Named to this package: from API 26 manifest receivers get no implicit broadcasts.
        if (pushService) sendBroadcast(new Intent("com.pelsarix.start").setPackage(getPackageName()));
    }

    private void buildForegroundNotification() {
        // The following code is needed to support the foreground service in Android Oreo (Api 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps this channel's notification from being shown; without a
            // manager no foreground state is taken.
            NotificationChannel channel = new NotificationChannel("photoBank", "My Foreground Service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "photoBank");
                notificationBuilder.setOngoing(true)
                        .setContentTitle("Проверка новых сообщений")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setTicker("загрузка...");
                Notification notification = notificationBuilder.build();
                // Id 6 does not collide with NotificationHelper's ids 0 to 4.
                startForeground(6, notification);
            }
        }
    }
}
