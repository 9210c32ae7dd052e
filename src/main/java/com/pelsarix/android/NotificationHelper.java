/*
 * Turns incoming chat messages and app events into system notifications and keeps the launcher
 * badge count in step. Each chat message is first stored as a NotificationMessage row in Realm,
 * and the message notification is rebuilt from every stored row, so it lists all pending lines;
 * cancel clears the rows of one dialog. Sheet, album and photo events use a plain title-and-text
 * notification under their own ids. A per-id time kept in Prefs picks the loud or quiet channel,
 * so a burst rings once. An ongoing low-priority notification keeps the photo upload service in
 * the foreground.
 */
package com.pelsarix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.NotificationMessage;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.photobank.PhotobankService;
import com.pelsarix.android.utils.Prefs;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationHelper extends ContextWrapper {

    /**
     * Built lazily by getInstance; volatile so a thread that sees it non-null also sees the
     * channel setup done by the constructor.
     */
    private static volatile NotificationHelper instance;
    /**
     * Notification ids on the shared manager: messages, sheets, albums and photos each replace
     * their own earlier notification, and cancel clears all four; FOREGROUND_ID goes to the upload
     * service.
     */
    private static final int MESSAGE_ID = 0;
    private static final int SHEET_ID = 1;
    private static final int ALBUM_ID = 2;
    private static final int PHOTO_ID = 3;
    private static final int FOREGROUND_ID = 4;

    public static final String CHANNEL_HIGH = "channel_high";
    private static final String CHANNEL_LOW = "channel_low";
    private static final String MY_DISPLAY_NAME = "Me";

    /**
     * Prefs key prefix with the notification id appended, so messages use "last_time0" and sheets
     * "last_time1", giving each id its own ring timer.
     */
    private static final String LAST_TIME = "last_time";

    /**
     * Double-checked locking: the volatile field is read once into a local, and the lock is taken
     * only while no instance exists; the application context is used so the helper holds no
     * activity.
     */
    public static NotificationHelper getInstance() {
        NotificationHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (NotificationHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new NotificationHelper(App.applicationContext);
                }
            }
        }
        return localInstance;
    }

    private NotificationManager manager;



    /**
     * Channels are created up front so any builder that names them later finds them on API 26 and
     * above; creating an existing channel again keeps the settings the user changed.
     */
    public NotificationHelper(Context base) {
        super(base);
        initHighChannel();
        initLowChannel();
    }

    /**
     * Loud channel: high importance with vibration and the default notification sound, used for
     * the first notification of a burst.
     */
    private void initHighChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_HIGH, "new_message", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
        getManager().createNotificationChannel(channel);
    }

    /**
     * Quiet channel for repeats inside the 5 s window and for upload progress; low importance
     * plays no sound.
     */
    private void initLowChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_LOW, "new_message", NotificationManager.IMPORTANCE_LOW);
        channel.enableVibration(false);
        getManager().createNotificationChannel(channel);
    }

    private NotificationManager getManager() {
        if (manager == null) manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return manager;
    }

    /**
     * Copies the fields the notification needs into a NotificationMessage and saves it before
     * redrawing; copyToRealmOrUpdate replaces a row with the same primary key instead of adding a
     * second one.
     */
    public void newMessage(Message message) {
        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.setId(message.getId());
        notificationMessage.setDialogId(message.getDialogId());
        notificationMessage.setFromId(message.getFromId());

        // Non-text messages show the label parseType gives for their type in place of the text.
        if (message.getType().equals(MessageType.TEXT)) notificationMessage.setText(message.getText());
        else notificationMessage.setText(MessageType.parseType(message.getType()));

        notificationMessage.setTime(message.getTime());
        notificationMessage.setType(message.getType());

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(notificationMessage);
        realm.commitTransaction();
        realm.close();

        showMessageNotification();
    }

    private void showMessageNotification() {
        NotificationCompat.Builder builder;
        // Loud only if more than 5 s passed since the last loud one, and the time is saved only
        // then: with messages at 0, 3 and 7 s, the first and third ring and the second goes to the
        // quiet channel.
        long lastTime = Prefs.getInstance().getPref(LAST_TIME + MESSAGE_ID, 0L);
        if (System.currentTimeMillis() - lastTime > TimeUnit.SECONDS.toMillis(5)) {
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_HIGH);
            Prefs.getInstance().save(LAST_TIME + MESSAGE_ID, System.currentTimeMillis());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_LOW);
        }

        Realm realm = Realm.getDefaultInstance();
        // The results are live and must be read before realm.close at the end, so the instance
        // stays open through getStyle and updateBadge.
        List<NotificationMessage> list = realm.where(NotificationMessage.class).findAll();
        builder.setSmallIcon(R.drawable.ic_notification);

        NotificationCompat.MessagingStyle style = getStyle(list);

        builder.setStyle(style);

        builder.setAutoCancel(true); // disappear when pressed (not swiped)
        builder.setContentIntent(getPendingIntent());
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        getManager().notify(MESSAGE_ID, builder.build());
        updateBadge(list.size());
        realm.close();
    }

    /**
     * One line per stored row in query order, each with its text, time and the sender label from
     * getSenderName.
     */
    private NotificationCompat.MessagingStyle getStyle(List<NotificationMessage> list) {
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(MY_DISPLAY_NAME);
        for (NotificationMessage message : list) {
            String name = getSenderName(message);
            style.addMessage(message.getText(), message.getTime(), name);
        }
        return style;
    }

    /**
     * Broadcasts the count with this package and the main activity class, so launchers that handle
     * this action can show it on the app icon.
     */
    private void updateBadge(int size) {
        final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", size);
        intent.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
        intent.putExtra("badge_count_class_name", "com.pelsarix.android.MainActivity");
        App.applicationContext.sendBroadcast(intent);
    }

    /**
     * Gives "group name - user name" for a group dialog and just the user's local name otherwise;
     * if either the dialog or the user row is missing the label is empty.
     */
    private String getSenderName(NotificationMessage message) {
        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class)
                .equalTo("id", message.getDialogId())
                .findFirst();
        User user = realm.where(User.class)
                .equalTo("id", message.getFromId())
                .findFirst();

        String senderName = "";
        if (dialog != null && user != null) {
            if (dialog.getType() == DialogType.GROUP) senderName = dialog.getName() + " - " + user.getNameLocal();
            else senderName = user.getNameLocal();
        }
        realm.close();
        return senderName;
    }

    /**
     * Opens MainActivity on top of its declared parent stack; request code 0 with
     * FLAG_UPDATE_CURRENT makes every notification share one PendingIntent whose extras are
     * refreshed.
     */
    private PendingIntent getPendingIntent() {
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Removes all four event notifications whatever the dialog, then, for a known dialog only,
     * deletes its stored rows so the next message notification no longer lists them.
     */
    public void cancel(final String dialogId) {
        getManager().cancel(MESSAGE_ID);
        getManager().cancel(SHEET_ID);
        getManager().cancel(ALBUM_ID);
        getManager().cancel(PHOTO_ID);

        // A null id only clears the visible notifications; stored rows are kept.
        if (dialogId == null) return;

        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class)
                .equalTo("id", dialogId)
                .findFirst();
        // Unknown dialog: nothing is deleted, but the Realm opened above is still closed before
        // returning.
        if (dialog == null) { realm.close(); return; }

        realm.executeTransaction(new Realm.Transaction() {
            @Override public void execute(@NonNull Realm realm) {
                RealmResults<NotificationMessage> results = realm.where(NotificationMessage.class)
                        .equalTo("dialogId", dialogId).findAll();
                boolean success = results.deleteAllFromRealm();
                // The badge is recounted from the rows left after the delete, and only when the
                // delete reports success.
                if (success) updateBadge(realm.where(NotificationMessage.class).findAll().size());
            }
        });
        realm.close();
    }

    /**
     * No drop window here, only the 5 s loud/quiet choice inside showNotification.
     */
    public void newSheet() {
        showNotification("Компания", "Новая ведомость", SHEET_ID);
    }

    /**
     * Events within 30 s of the last shown album notification are dropped entirely, not just
     * silenced; album and photo events keep separate timers.
     */
    public void newAlbum() {
        long lastTime = Prefs.getInstance().getPref("newAlbum", 0L);
        if (System.currentTimeMillis() - lastTime > TimeUnit.SECONDS.toMillis(30)) {
            Prefs.getInstance().save("newAlbum", System.currentTimeMillis());
            showNotification("Фотобанк", "Есть новый альбом", ALBUM_ID);
        }
    }

    public void newAlbumPhotos() {
        long lastTime = Prefs.getInstance().getPref("newAlbumPhotos", 0L);
        if (System.currentTimeMillis() - lastTime > TimeUnit.SECONDS.toMillis(30)) {
            Prefs.getInstance().save("newAlbumPhotos", System.currentTimeMillis());
            showNotification("Фотобанк", "Есть новые фотографии в альбоме", PHOTO_ID);
        }
    }

    /**
     * Same per-id 5 s loud/quiet choice as message notifications, but with a fixed title and text
     * instead of a message list.
     */
    private void showNotification(String title, String text, int id) {
        NotificationCompat.Builder builder;
        long lastTime = Prefs.getInstance().getPref(LAST_TIME + id, 0L);
        if (System.currentTimeMillis() - lastTime > TimeUnit.SECONDS.toMillis(5)) {
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_HIGH);
            Prefs.getInstance().save(LAST_TIME + id, System.currentTimeMillis());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_LOW);
        }

        Realm realm = Realm.getDefaultInstance();
        List<NotificationMessage> list = realm.where(NotificationMessage.class).findAll();
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true) // disappear when pressed (not swiped)
                .setContentIntent(getPendingIntent());
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        getManager().notify(id, builder.build());
        // The badge counts stored message rows plus one for this event notification, which is
        // itself not stored.
        updateBadge(list.size() + 1);
        realm.close();
    }

    /**
     * Puts the upload service in the foreground with an ongoing, silent "i of size" notification;
     * calling again with the same id replaces the text, so repeated calls show upload progress.
     */
    public void uploadingAlbum(PhotobankService photobankService, int i, int size) {

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_LOW)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSound(null)
                .setContentTitle("Альбом загружается")
                .setContentText(i + " из " + size)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        photobankService.startForeground(FOREGROUND_ID, notification);
    }

    public void noti() {

        Notification notification1 = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_HIGH)
                .setSmallIcon(R.drawable.ic_message)
                .setContentTitle("emailObject1.getSummary()")
                .setContentText("You will not believe...")
                .setGroup("com.android.example.WORK_EMAIL")
                .build();

        Notification notification2 = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_HIGH)
                .setSmallIcon(R.drawable.ic_message)
                .setContentTitle("emailObject2.getSummary()")
                .setContentText("Please join us to celebrate the...")
                .setGroup("com.android.example.WORK_EMAIL")
                .build();

        Notification summaryNotification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_HIGH)
                .setContentTitle("emailObject.getSummary()")
                .setContentText("Two new messages")
                .setSmallIcon(R.drawable.ic_message)
                .setStyle(new NotificationCompat.InboxStyle()
                        .addLine("Sam Reed  Check this out")
                        .addLine("Pat Lowe    Launch Party")
                        .setBigContentTitle("2 new messages")
                        .setSummaryText("janedoe@example.com"))
                .setGroup("com.android.example.WORK_EMAIL")
                .setGroupSummary(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.notify(20, notification1);
        notificationManager.notify(30, notification2);
        notificationManager.notify(40, summaryNotification);
    }
}
