/*
 * Drives the chat screens under Robolectric while a second Socket.IO client, the inner Peer, is
 * signed in as one of the app user's contacts. Each test builds an activity, waits in connect()
 * until the app socket is connected and the app counts as visible, then has the peer send
 * messages, typing or status events. It then polls with waitFor until the UI, the default Realm or
 * the peer's recorded events show the expected result. Setup clears the app singletons and stores
 * the peer as a contact in Realm, and teardown disconnects both sockets.
 */
package com.pelsarix.android.chat;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.MainActivity;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.MessageStatusManager;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.base.ShareActivity;
import com.pelsarix.android.fragments.ContactsFragment;
import com.pelsarix.android.fragments.HomeFragment;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.stub.Store;

import io.realm.Realm;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Private chat between the app (Anna) and a second Socket.IO client playing Boris's phone, through the chats
 * and contacts tabs and the chat screen, against the server stand-in.
 */
public class ChatTest extends StubServerTest {

    /**
     * Session of the app's own user from registerAs; its userId is where the peer addresses
     * messages and typing events.
     */
    private Store.Session anna;
    /**
     * The contact's phone, built from a server session and connected in its constructor before any
     * test body runs.
     */
    private Peer boris;

    @Before
    public void signIn() throws Exception {
        // App singletons outlive a test in this process; each test starts them afresh.
        reset(NotificationHelper.class);
        reset(MessageStatusManager.class);
        // SocketManager's instance field is assignable from this package, so it is cleared
        // directly rather than through reset's reflection.
        SocketManager.instance = null;
        UserConfig.currentDialogId = "";

        anna = registerAs("79161110001");
        // server.signIn only yields a session; Peer then opens its own socket with it and waits
        // for the server's connection response.
        boris = new Peer(server.signIn("79161110002"));
        // Boris is one of Anna's contacts, as the contacts sync stores them.
        User user = new User();
        user.setId(boris.session.userId);
        user.setLogin("79161110002");
        user.setName("Борис Ковалёв");
        user.setNameLocal("Борис Ковалёв");
        // copyToRealmOrUpdate stores the peer as a contact by id, replacing any stored user with
        // the same id instead of adding a second one.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
    }

    @After
    public void signOut() {
        // The app socket is disconnected before its singleton is dropped, and the peer socket is
        // closed too, so neither keeps receiving events into the next test.
        SocketManager.getInstance().disconnect();
        SocketManager.instance = null;
        boris.socket.disconnect();
    }

    @Test
    public void sentTextIsAckedReachesThePeerAndShowsDeliveredThenRead() throws Exception {
        // setup() runs create, start and resume; the peer is the only contact stored, so row 0 of
        // the contacts list is the peer.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        list(main.get(), ContactsFragment.class).getChildAt(0).performClick();
        // Robolectric records the started intent rather than launching it; the test builds the
        // chat from it itself.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped as real navigation would leave it, so only the
        // chat is resumed when the socket signs in.
        main.pause().stop();
        final PrivateChatActivity chat = openChat(intent).get();

        ((TextView) chat.findViewById(R.id.emojiEditText)).setText("Привет");
        chat.findViewById(R.id.btnSend).performClick();

        // The sent message is read as the first stored Message; a managed Realm object reflects
        // later commits, so the polls below see its status change.
        final Message sent = Realm.getDefaultInstance().where(Message.class).findFirst();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the stored status to reach 2 and for the peer to have received a
                // message event.
                return sent.getStatus() == 2 && boris.last("message") != null;
            }
        });
        JSONObject received = boris.last("message");
        // The body travels encoded; decoding it yields the typed text, and the messageId matches
        // the local id, which is what status reports refer back to.
        assertEquals("Привет", Encoder.decode(received.getString("body")));
        assertEquals(sent.getId(), received.getString("messageId"));
        // The time and status sit below the text, not over its end.
        View row = ((RecyclerView) chat.findViewById(R.id.recyclerView)).getChildAt(0);
        // The parent of the time view holds the time and status; its top must lie at or below the
        // body's bottom edge.
        assertTrue(((View) row.findViewById(R.id.textMessageTime).getParent()).getTop()
                >= row.findViewById(R.id.textMessageBody).getBottom());

        // The peer reports delivery; the chat must then show the delivered drawable on its last
        // row.
        boris.status("delivered", sent.getId());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statusIcon(chat) == R.drawable.ic_message_delivered;
            }
        });
        boris.status("read", sent.getId());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the read report the stored status reaches 4 and statusIcon returns 0,
                // meaning the icon is hidden.
                return sent.getStatus() == 4 && statusIcon(chat) == 0;
            }
        });
    }

    /**
     * A second contact plus the peer gives three adapter items, so one item besides the two
     * contacts is in the list.
     */
    @Test
    public void inviteRowOnARecycledContactRowOpensNoProfile() throws Exception {
        User vera = new User();
        vera.setId("5c1a000000000000000001c3");
        vera.setName("Вера Павлова");
        vera.setNameLocal("Вера Павлова");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(vera);
        realm.commitTransaction();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView contacts = list(main, ContactsFragment.class);
        // Explicit measure and layout at 480 by 800 make the list create view holders for its
        // positions before one is looked up.
        contacts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 480, 800);
        assertEquals(3, contacts.getAdapter().getItemCount());

        // Vera leaves the contacts, and the invite row takes her place.
        realm.beginTransaction();
        realm.where(User.class).equalTo("id", vera.getId()).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        // Idling the main looper lets the list react to the Realm delete before it is laid out
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        contacts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 480, 800);
        // Position 1 now holds the invite row, drawn on a view holder that was bound to a contact;
        // clicking its avatar must start no activity.
        contacts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageAvatar).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void receivedTextAppearsInTheOpenChat() throws Exception {
        // The chat is opened straight from an intent whose dialogId is the peer's user id, without
        // going through the contacts list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class);
        intent.putExtra("dialogId", boris.session.userId);
        final PrivateChatActivity chat = openChat(intent).get();

        // send returns the random messageId it generated, used below to match the read report.
        final String id = boris.send("Как дела?");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView messages = chat.findViewById(R.id.recyclerView);
                return messages.getChildCount() == 1 && ((TextView) messages.getChildAt(0)
                        .findViewById(R.id.textMessageBody)).getText().toString().startsWith("Как дела?");
            }
        });
        // No notification is posted while the sender's chat is the open one.
        assertEquals(0, notifications().size());
        // Shown in the open chat, the message is reported read to its sender.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // last returns the newest messageStatusChanged, so the poll passes only once the
                // latest report names this id as read.
                JSONObject note = boris.last("messageStatusChanged");
                return note != null && note.getString("messageId").equals(id)
                        && note.getString("messageStatus").equals("read");
            }
        });
    }

    @Test
    @Config(qualifiers = "w480dp") // wide enough to show copy, forward and delete on the selection bar
    public void selectedTextsAreForwardedToAContact() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class);
        intent.putExtra("dialogId", boris.session.userId);
        final PrivateChatActivity chat = openChat(intent).get();
        final RecyclerView messages = chat.findViewById(R.id.recyclerView);
        // The expected row count is taken before each send, so each wait ends when exactly one new
        // row appears: 0 rows leads to a wait for 1, then 1 to a wait for 2.
        for (final String text : new String[]{"Первое", "Второе"}) {
            final int count = messages.getChildCount() + 1;
            boris.send(text);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return messages.getChildCount() == count;
                }
            });
        }

        // Long clicks select both received messages; the forward item is then looked up from the
        // decor view, where the selection bar lives.
        messages.getChildAt(0).performLongClick();
        messages.getChildAt(1).performLongClick();
        chat.getWindow().getDecorView().findViewById(R.id.action_forward).performClick();
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), forward.getComponent().getClassName());
        // ShareActivity is built from the recorded forward intent, since Robolectric did not
        // launch it.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, forward).setup().get();
        RecyclerView contacts = share.findViewById(R.id.recyclerView);
        // measure(0, 0) passes the UNSPECIFIED mode, whose spec value is 0, for both dimensions.
        contacts.measure(0, 0);
        contacts.layout(0, 0, 480, 800);
        // Row 0 of the share list is the peer, the only stored contact.
        contacts.getChildAt(0).performClick();

        Intent opened = shadowOf(share).getNextStartedActivity();
        assertEquals(boris.session.userId, opened.getStringExtra("dialogId"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject received = boris.last("message");
                // The two selected texts arrive at the peer as one message, joined by a newline in
                // selection order.
                return received != null && "Первое\nВторое".equals(Encoder.decode(received.getString("body")));
            }
        });
    }

    @Test
    public void receivedTextForAClosedChatIsCountedAndNotified() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView dialogs = list(main, HomeFragment.class);
        // The socket connects only after setup, once the app is reported visible, so connect()
        // must follow building the main screen.
        connect();

        boris.send("Вы здесь?");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One dialog row and one posted notification must both appear, since no chat is
                // open.
                return dialogs.getChildCount() == 1 && notifications().size() == 1;
            }
        });
        View row = dialogs.getChildAt(0);
        assertEquals("Вы здесь?", ((TextView) row.findViewById(R.id.textLastMessage)).getText().toString());
        // The unread counter on the row reads "1" after the single message.
        assertEquals("1", ((TextView) row.findViewById(R.id.textMessageCount)).getText().toString());
    }

    @Test
    public void typingShowsAndClears() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class);
        intent.putExtra("dialogId", boris.session.userId);
        final PrivateChatActivity chat = openChat(intent).get();
        final TextView status = chat.findViewById(R.id.tbStatus);

        ((TextView) chat.findViewById(R.id.emojiEditText)).setText("Пи");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return boris.last("typing") != null && boris.last("typing").getBoolean("status");
            }
        });

        // The peer's typing event must turn the toolbar status line visible with the typing text;
        // false must switch it back to the online text.
        boris.typing(true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getVisibility() == View.VISIBLE
                        && status.getText().toString().equals(chat.getString(R.string.typing));
            }
        });
        boris.typing(false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().toString().equals(chat.getString(R.string.online));
            }
        });
    }

    @Test
    public void deletingAChatRemovesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView dialogs = list(main, HomeFragment.class);
        connect();
        boris.send("Удалите меня");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogs.getChildCount() == 1;
            }
        });

        // A long press on the chat row opens an alert; its positive button confirms deletion.
        dialogs.getChildAt(0).performLongClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is hidden once no chats remain; then both the Dialog and Message tables
                // must be empty.
                return dialogs.getVisibility() == View.GONE;
            }
        });
        Realm realm = Realm.getDefaultInstance();
        assertNull(realm.where(com.pelsarix.android.model.table.Dialog.class).findFirst());
        assertNull(realm.where(Message.class).findFirst());
    }

    @Test
    public void clearingAGroupWhileANewChatArrivesKeepsTheGroup() throws Exception {
        // The group is stored before the main screen is built, so it is the only row and row 0
        // when long-pressed.
        com.pelsarix.android.model.table.Dialog group = new com.pelsarix.android.model.table.Dialog();
        group.setId("group-1");
        group.setType(1);
        group.setName("Команда");
        group.setLastMessage("Старое");
        group.setTime(1000L);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(group);
        realm.commitTransaction();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView dialogs = list(main, HomeFragment.class);
        connect();

        // The group is row 0 when pressed; the new chat moves it to row 1 before OK.
        dialogs.getChildAt(0).performLongClick();
        // The new chat arrives while the alert is open, shifting the group from row 0 to row 1
        // before OK is pressed.
        boris.send("Новый чат");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogs.getChildCount() == 2;
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion's pending main-thread work before Realm is read.
        shadowOf(Looper.getMainLooper()).idle();

        com.pelsarix.android.model.table.Dialog kept = realm.where(com.pelsarix.android.model.table.Dialog.class)
                .equalTo("id", "group-1").findFirst();
        // OK acted on the group it was opened for: the group row stays with an empty last message,
        // and both dialogs remain, so the new chat now at row 0 was untouched.
        assertEquals("", kept.getLastMessage());
        assertEquals(2, realm.where(com.pelsarix.android.model.table.Dialog.class).findAll().size());
    }

    /** Starts the chat and waits until its socket is signed in. */
    private ActivityController<PrivateChatActivity> openChat(Intent intent) throws Exception {
        // The activity is set up and resumed first, because the socket connects only after a
        // resume.
        ActivityController<PrivateChatActivity> controller =
                Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
        connect();
        return controller;
    }

    /** ActivityLifecycleHandler reports the app visible 500 ms after a resume, which connects the socket. */
    private void connect() throws Exception {
        // Advancing the main looper clock by 600 ms passes the 500 ms visibility delay; the socket
        // then connects off the main thread, so both flags are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SocketManager.getInstance().isConnected() && SocketManager.getInstance().appIsVisible;
            }
        });
    }

    /**
     * Searches the fragments attached to the main screen for the given page and returns its list;
     * it throws AssertionError when no such page is attached.
     */
    private static RecyclerView list(MainActivity main, Class<? extends Fragment> page) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) return fragment.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError(page.getSimpleName() + " is not shown");
    }

    /** The drawable of the last message's status icon, 0 when hidden. */
    private static int statusIcon(ChatActivity chat) {
        RecyclerView messages = chat.findViewById(R.id.recyclerView);
        if (messages.getChildCount() == 0) return -1;
        ImageView icon = messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.imageMessageStatus);
        if (icon.getVisibility() != View.VISIBLE) return 0;
        // The shadow gives the drawable resource id the icon was loaded from, which is compared
        // with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static List<?> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted through the application's notification manager since the test
        // began.
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Clears a singleton's static field named instance by reflection; the receiver is null because
     * the field is static, and a class without that field throws NoSuchFieldException.
     */
    private static void reset(Class<?> singleton) throws Exception {
        Field field = singleton.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The other phone: a plain Socket.IO client signed in as another user, recording what it receives. */
    private class Peer {
        final Store.Session session;
        final Socket socket;
        /**
         * Listeners add from socket threads while the test thread iterates in last, so a
         * copy-on-write list keeps both sides from clashing.
         */
        final List<Object[]> events = new CopyOnWriteArrayList<>();

        Peer(Store.Session session) throws Exception {
            this.session = session;
            socket = peerSocket(session);
            // Listeners are attached before connect so no early event is missed; each record holds
            // the event name and its first argument.
            for (final String event : new String[]{"connectionResponse", "message", "typing", "messageStatusChanged"}) {
                socket.on(event, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        events.add(new Object[]{event, args[0]});
                    }
                });
            }
            socket.connect();
            // The peer waits for the server's connection response before announcing itself online
            // with setOnline.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return last("connectionResponse") != null;
                }
            });
            socket.emit("setOnline");
        }

        /**
         * Scans every record and keeps the latest match for the event, returning null when none
         * arrived; the payload is cast to JSONObject.
         */
        JSONObject last(String event) {
            JSONObject found = null;
            for (Object[] e : events) {
                if (e[0].equals(event)) found = (JSONObject) e[1];
            }
            return found;
        }

        String send(String text) throws Exception {
            JSONObject message = new JSONObject();
            // A random UUID serves as the message id, returned so the caller can match status
            // reports.
            message.put("messageId", UUID.randomUUID().toString());
            message.put("recipientId", anna.userId);
            message.put("body", Encoder.encode(text));
            message.put("type", "text");
            // JSONObject.NULL keeps the attachment key present with a JSON null, whereas putting a
            // Java null would remove the key.
            message.put("attachment", JSONObject.NULL);
            socket.emit("message", message);
            return message.getString("messageId");
        }

        void status(String status, String messageId) throws Exception {
            JSONObject data = new JSONObject();
            data.put("status", status);
            // Status reports carry an array of ids; here it holds only the one message.
            data.put("messageIds", new JSONArray().put(messageId));
            socket.emit("messageStatusChange", data);
        }

        void typing(boolean status) throws Exception {
            JSONObject data = new JSONObject();
            // userId names the user meant to see the typing state, the app's own user.
            data.put("userId", anna.userId);
            data.put("status", status);
            socket.emit("typing", data);
        }
    }
}
