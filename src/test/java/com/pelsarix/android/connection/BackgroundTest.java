/*
 * Tests what the app does in the background while it talks to the test server in `server`: pushes
 * waking the socket, network loss and return, profile and group changes reaching Realm,
 * notifications and their channels, push-token upload, and restarting the notifications service.
 * Most tests register through `registerAs`, connect with `connect`, act on the server or the app,
 * and then poll with `waitFor` until the socket state, a Realm row or Robolectric's shadow
 * notification manager shows the result. Singletons are cleared both before and after each test
 * through `ServerConnectionTest.dropSingletons`, so no socket or context passes from one test to
 * the next.
 */
package com.pelsarix.android.connection;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsarix.android.AlarmReceiver;
import com.pelsarix.android.App;
import com.pelsarix.android.ConnectionManager;
import com.pelsarix.android.ForegroundService;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.NotificationsService;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.fcm.MyFirebaseMessagingService;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 13: push wake-up, reconnects, system messages and notifications, against the server stand-in.
 */
public class BackgroundTest extends StubServerTest {

    private static final String ANNA = "79161110001";
    private static final String BORIS = "79161110002";
    /**
     * The user id that server-side actions use as the sender (profile edits, texts, group
     * creation), and the id of the `User` row that the profile test stores.
     */
    private static final String BORIS_ID = "5c1a000000000000000001b2";

    @Before
    public void freshConnection() throws Exception {
        // Clearing before the test as well means it starts fresh even if an earlier test class
        // left singletons behind.
        ServerConnectionTest.dropSingletons();
    }

    @After
    public void closeSocket() throws Exception {
        // Clearing afterwards also disconnects the socket, so a live connection cannot react to
        // the next test's server events.
        ServerConnectionTest.dropSingletons();
    }

    /**
     * Called after `registerAs`, so a session exists when the socket connects; it blocks until the
     * socket reports connected, so any events sent after it reach a live connection.
     */
    private void connect() throws Exception {
        ConnectionManager.getInstance().init();
        waitFor(connected(true));
    }

    /**
     * One condition serves for waiting on both disconnect and reconnect. It calls
     * `SocketManager.getInstance()` on every poll, so it follows whichever instance exists at that
     * moment.
     */
    private static Callable<Boolean> connected(final boolean state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SocketManager.getInstance().isConnected() == state;
            }
        };
    }

    private static NotificationManager notifications() {
        // Looked up on each call from the App context; `shadowOf` on the result gives the
        // notifications Robolectric recorded.
        return (NotificationManager) App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dataPushBringsTheSocketBack() throws Exception {
        registerAs(ANNA);
        connect();
        // The socket is closed and the test waits for that first, so the later `connected(true)`
        // can only come from the push.
        SocketManager.getInstance().disconnect();
        waitFor(connected(false));

        Map<String, String> data = new HashMap<>();
        data.put("type", "message");
        // `setupService` creates the service through its lifecycle; the data map carries type
        // "message", and the third argument is null, unlike the notification push further down.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("server", data, null));

        waitFor(connected(true));
    }

    @Test
    public void dataPushStartsTheForegroundServiceOnAChannelAndTheReconnectAlarm() {
        registerAs(ANNA);

        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("server", Collections.singletonMap("type", "message"), null));

        // Takes the first start intent the shadow application recorded; the test expects the
        // push's first started service to be the foreground service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Starting the service with that intent (flags 0, start id 1) runs its start command,
        // which posts the foreground notification that the next line reads.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The channel must be registered: from API 26 a notification on an unregistered channel is
        // not shown.
        assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
        AlarmManager alarms = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent holds the intent it will fire, and that intent must name the
        // reconnect receiver.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
    }

    @Test
    public void losingAndRegainingTheNetworkReconnects() throws Exception {
        Store.Session session = registerAs(ANNA);
        connect();
        ConnectivityManager connectivity = (ConnectivityManager) App.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original online info is kept so the same object can be restored afterwards.
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        // Marks the shadow network as disconnected Wi-Fi; the broadcast lets the app's
        // connectivity receiver see the change.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        App.applicationContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Changing the shadow network does not close the real socket, so the server drops the
        // user's sockets to cause the disconnect.
        server.dropSockets(session.userId);
        waitFor(connected(false));
        // After 500 ms the socket must still be down, which shows the app does not reconnect while
        // it thinks it is offline.
        Thread.sleep(500);
        assertFalse(SocketManager.getInstance().isConnected());

        // Restoring the online info and broadcasting again must be enough for the app to reconnect
        // on its own.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        App.applicationContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(connected(true));
    }

    @Test
    public void profileChangeOnTheServerReachesTheStoredUser() throws Exception {
        registerAs(ANNA);
        Map<String, Object[]> contacts = new HashMap<>();
        contacts.put("contacts", new Object[]{BORIS});
        // The other user's number goes up as a contact. Checking for 200 here makes a failed
        // upload fail at this line and not as a later timeout.
        assertEquals(200, App.getApi().uploadContacts(contacts).execute().code());
        User boris = new User();
        boris.setId(BORIS_ID);
        boris.setName("Boris");
        // A local row with the old name lets the test watch it change. The Realm is closed on the
        // test thread before connecting.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(boris);
        realm.commitTransaction();
        realm.close();
        connect();

        server.editProfile(BORIS_ID, "Boris K.");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll opens a fresh Realm instance, so it sees the change written on the
                // socket's side.
                Realm realm = Realm.getDefaultInstance();
                String name = realm.where(User.class).equalTo("id", BORIS_ID).findFirst().getName();
                realm.close();
                return "Boris K.".equals(name);
            }
        });
    }

    @Test
    public void messageForAClosedChatShowsANotificationThatOpensMainActivity() throws Exception {
        Store.Session session = registerAs(ANNA);
        connect();

        // No chat is open, so a text from the other user should end up as a notification.
        server.sendText(BORIS_ID, session.userId, "hello Anna");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications()).size() == 1;
            }
        });
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
        // Checks the legacy `priority` field, which is separate from the channel's importance.
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        // The content intent's saved intent must name `MainActivity`.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void notificationPushShowsOneOnAChannelBesideTheChatNotification() throws Exception {
        Store.Session session = registerAs(ANNA);
        connect();
        server.sendText(BORIS_ID, session.userId, "hello Anna");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications()).size() == 1;
            }
        });

        // Empty data and a non-null third argument; the data pushes above pass null there.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("server", Collections.<String, String>emptyMap(), "News"));

        // There is no `waitFor`, so the push must post its notification inside
        // `onMessageReceived`. A count of 2 shows it was added next to the chat notification and
        // did not replace it.
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(2, all.size());
        for (Notification notification : all) {
            assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
        }
    }

    @Test
    public void groupRenamedOnTheServerIsSavedKeepingItsPreview() throws Exception {
        Store.Session session = registerAs(ANNA);
        connect();
        String groupId = server.createGroup(BORIS_ID, "Team", session.userId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server's notice of the creation stores the group with its preview.
                return group() != null && !TextUtils.isEmpty(group().getLastMessage());
            }
        });
        // Preview and time are read before the rename so they can be compared after it.
        String preview = group().getLastMessage();
        long time = group().getTime();

        server.renameGroup(BORIS_ID, groupId, "Team 2");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Team 2".equals(group().getName());
            }
        });
        // A rename may change only the name. A handler that rewrote the whole `Dialog` row would
        // fail these two checks.
        assertEquals(preview, group().getLastMessage());
        assertEquals(time, group().getTime());
    }

    @Test
    public void newPushTokenGoesToTheServer() throws Exception {
        registerAs(ANNA);

        // The new token is handed to the service directly, with no socket connected.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-new");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The `FCM` preference defaults to false, so the poll passes only once the app has
                // recorded sending the token.
                return Prefs.getInstance().getPref(Prefs.FCM, false);
            }
        });
    }

    @Test
    public void pushServiceNotificationIsNotReplacedByASheetNotification() {
        // Starting the push service records a start intent, and running that service's start
        // command posts its notification.
        App.startPushService();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NotificationsService.class, started).create().startCommand(0, 1);

        NotificationHelper.getInstance().newSheet();

        // Two notifications show that the sheet notification was posted next to the service's
        // notification and did not replace it.
        assertEquals(2, shadowOf(notifications()).size());
    }

    @Test
    public void stoppedPushServiceIsStartedAgainThroughAppStartReceiver() {
        // Destroying the service is what sends the restart broadcast.
        Robolectric.buildService(NotificationsService.class).create().destroy();
        // Running the main looper's pending work delivers the broadcast so the receiver can start
        // the service again.
        shadowOf(Looper.getMainLooper()).idle();

        // From API 26 a manifest receiver gets no implicit broadcast, so the service names its package.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcast.getPackage());
        // The receiver's restart must target `NotificationsService` by component.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationsService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Returns the first `Dialog` of type 1, which these tests use as the group; it is null until
     * the server's creation notice is stored.
     */
    private static Dialog group() {
        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class).equalTo("type", 1).findFirst();
        realm.close();
        return dialog;
    }
}
