/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is handed to the connection
 * manager, and a data message wakes the app to reconnect its socket. For a data message the socket
 * connect is posted to the UI thread, a 2-second retry is queued if the socket is not yet
 * connected, then a foreground service is started and an exact wake-up alarm is set one second
 * out. A notification payload is shown separately as a local notification that opens MainActivity.
 * The retry runnable is the one piece of shared state, reused so each new message replaces the
 * pending retry.
 */
package com.pelsarix.android.fcm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsarix.android.AlarmReceiver;
import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.ConnectionManager;
import com.pelsarix.android.ForegroundService;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Prefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private final static String TAG = "MyFirebaseMessagingServ";

  /**
   * One shared instance, so cancelRunOnUIThread can find and drop the retry that is already
   * queued.
   */
  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      MyLog.e(TAG, "delayed connection");
      MyLog.e(TAG, "SocketManager delayedNotification connect");
      SocketManager.getInstance().connect();
    }
  };

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    MyLog.e(TAG, "Refreshed token: " + token);
    // The saved FCM flag is reset to false on every new token; sendFCM is called only with a
    // signed-in user and a network connection, otherwise the flag simply stays false.
    Prefs.getInstance().save(Prefs.FCM, false);
    if (UserConfig.currentUser != null && NetworkUtils.isConnected(this)) {
      ConnectionManager.getInstance().sendFCM();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    MyLog.e(TAG, "From: " + message.getFrom());
    // Only a message carrying data takes the reconnect path; a notification-only message skips it.
    if (message.getData().size() > 0) {
      MyLog.e(TAG, "Message data payload: " + message.getData());
      AndroidUtils.runOnUIThread(new Runnable() {
        @Override
        public void run() {
          MyLog.e(TAG, "SocketManager onMessageReceived connect");
          SocketManager.getInstance().connect();
        }
      });
      delayedNotification();
      scheduleJob();
    }
    if (message.getNotification() != null) {
      MyLog.e(TAG, "Message NotificationsManager Body: " + message.getNotification().getBody());
      sendNotification(message.getNotification().getBody());
    }
  }

  private void delayedNotification() {
    MyLog.e(TAG, "SocketManager delayedNotification isConnected");
    // Cancelling before posting keeps a single pending retry timed from the latest message:
    // messages at 0 s and 1.5 s give one connect at 3.5 s.
    if (!SocketManager.getInstance().isConnected()) {
      AndroidUtils.cancelRunOnUIThread(runnable);
      AndroidUtils.runOnUIThread(runnable, 2000);
    }
  }

  private void startForegroundService() {
    Intent serviceIntent = new Intent(this, ForegroundService.class);
    serviceIntent.setAction("action.foreground");
    startService(serviceIntent);
  }

  private void setAlarm() {
    // setExactAndAllowWhileIdle needs API 23, so older devices get no alarm at all.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    MyLog.e("Alarm", "setting alarm");
    AlarmManager alarmMgr = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces the
    // earlier alarm instead of adding another.
    PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    if (alarmMgr != null) {
      // RTC_WAKEUP wakes the device when the alarm fires one second after now.
      alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, alarmIntent);
      MyLog.e("Alarm", "wakeup alarm set up or reset!");
    }
  }

  private static void setupWakeupAlarm(Context ctx) {
  }

  /** Keeps the process up for the reconnect: the foreground service, and an alarm that reconnects once more. */
  private void scheduleJob() {
    startForegroundService();
    setAlarm();
  }

  private void handleNow() {
    MyLog.e(TAG, "Short lived task is done.");
  }

  private void sendNotification(String messageBody) {
    Intent intent = new Intent(this, MainActivity.class);
    // If MainActivity is already in the task, the activities above it are closed and it is brought
    // forward.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_ONE_SHOT makes the PendingIntent usable for a single tap.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        PendingIntent.FLAG_ONE_SHOT);
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    // The helper's channels exist once it is built.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(NotificationHelper.getInstance(), NotificationHelper.CHANNEL_HIGH)
        .setSmallIcon(R.drawable.ic_send)
        .setContentTitle("FCM Message")
        .setContentText(messageBody)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent);
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // A fixed ID of 5 means each new notification replaces the previous one, but none of NotificationHelper's.
    notificationManager.notify(5 /* ID of notification */, notificationBuilder.build());
  }
}
