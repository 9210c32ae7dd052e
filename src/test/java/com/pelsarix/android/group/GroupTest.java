/*
 * Tests groups through the app's real screens (create-group user list and name, group chat, group
 * settings) and through `ChatAdapter`, checking both the app's Realm and what a second member
 * sees. `signIn` registers the app user, creates a second server user wrapped in `Member` with its
 * own socket.io socket, saves that user as a local contact, and connects a fresh app socket;
 * `disconnect` tears both down. `Member` keeps every group and system event it receives and can
 * call REST with its own token, so tests can assert what the server sent to the other side.
 * Helpers create groups through `GroupManager` and find RecyclerView rows after forcing a measure
 * and layout. The last two tests bind one view holder to two positions in turn to check that a
 * recycled row keeps nothing from its previous message.
 */
package com.pelsarix.android.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelsarix.android.MainActivity;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.chat.ChatAdapter;
import com.pelsarix.android.chat.GroupChatActivity;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.GroupMessageStatus;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.stub.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups through the app's screens against the server stand-in; Boris is a second client (REST and socket) in the group.
 */
public class GroupTest extends StubServerTest {

    /**
     * The app user's session, which `call(me, ...)` uses for REST as the app user.
     */
    private Store.Session me;
    /**
     * The second group member, with its own REST session and socket.
     */
    private Member boris;

    @Before
    public void signIn() throws Exception {
        me = registerAs("79160000001");
        boris = new Member(server.createUser("79160000002", "Boris"));
        saveContact(boris.session.userId, "Boris");
        // Dropping the instance makes `getInstance` build a new socket for this test's app. It
        // connects directly, without `ConnectionManager`.
        SocketManager.instance = null;
        SocketManager.getInstance().connect();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both sockets must be connected before any test acts, or early group events could
                // be missed.
                return SocketManager.getInstance().isConnected() && boris.socket.connected();
            }
        });
    }

    @After
    public void disconnect() {
        SocketManager.getInstance().disconnect();
        // The instance is cleared as well, so the next test's `signIn` does not reuse this socket.
        SocketManager.instance = null;
        boris.socket.close();
    }

    @Test
    public void createGroupFromChosenContacts() throws Exception {
        ActivityController<CreateGroupUsersActivity> users = Robolectric.buildActivity(CreateGroupUsersActivity.class).setup();
        // Row 0 is expected to be the saved contact; clicking it selects them for the group.
        clickRow((RecyclerView) users.get().findViewById(R.id.recyclerView), 0);
        users.get().findViewById(R.id.fab).performClick();

        Intent next = shadowOf(users.get()).getNextStartedActivity();
        // The name screen receives the chosen ids in the `usersIds` extra.
        assertEquals(Arrays.asList(boris.session.userId), next.getStringArrayListExtra("usersIds"));
        CreateGroupNameActivity name = Robolectric.buildActivity(CreateGroupNameActivity.class, next).setup().get();
        ((EditText) name.findViewById(R.id.editText)).setText("Team");
        name.findViewById(R.id.fab).performClick();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait covers both sides: the app stored the group, and the member's socket
                // got the `groupCreated` notification.
                return groupDialog() != null && boris.has("groupNotification", "type", "groupCreated");
            }
        });
        Dialog dialog = groupDialog();
        assertEquals("Team", dialog.getName());
        assertEquals(1, dialog.getType());
        // The expected order puts the creator first, then the chosen member.
        assertEquals(Arrays.asList(me.userId, boris.session.userId), new ArrayList<>(dialog.getMembers()));
        // After creating the group, the name screen opens `MainActivity`.
        assertEquals(MainActivity.class.getName(), shadowOf(name).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesGoBothWaysInGroupChat() throws Exception {
        final String groupId = createGroup();
        final GroupChatActivity chat = openChat(groupId);
        ((EditText) chat.findViewById(R.id.emojiEditText)).setText("hello team");
        chat.findViewById(R.id.btnSend).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Message bodies travel encoded, so the member's event is matched against the
                // encoded text.
                return boris.has("groupMessage", "body", Encoder.encode("hello team"));
            }
        });

        // The member sends over REST, and the app gets the message through its socket.
        final String uuid = boris.send(groupId, "hi from Boris");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app reports the member's message as delivered: he gets its status notification.
                return rowWithText(chat, "hi from Boris") != null && boris.has("groupNotification", "uuid", uuid);
            }
        });
        // The author label shows the name stored for the contact.
        TextView author = rowWithText(chat, "hi from Boris").findViewById(R.id.textMessageAuthor);
        assertEquals("Boris", author.getText().toString());
    }

    @Test
    public void doubleTapLikesMemberMessage() throws Exception {
        final String groupId = createGroup();
        // The message is sent before the chat opens, so it arrives with the chat's history.
        final String uuid = boris.send(groupId, "like me");
        final GroupChatActivity chat = openChat(groupId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowWithText(chat, "like me") != null;
            }
        });
        View row = rowWithText(chat, "like me");
        // Two quick clicks on the row make the double tap that likes the message.
        row.performClick();
        row.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server's status for that one uuid is polled as the member until its like
                // count reaches 1.
                JSONArray status = new JSONArray(boris.call("POST", "api/group/" + groupId + "/message/status",
                        new JSONObject().put("uuids", new JSONArray().put(uuid))));
                return status.getJSONObject(0).getInt("likeCount") == 1;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the server, the row's own like counter must show 1.
                TextView count = rowWithText(chat, "like me").findViewById(R.id.textLikeCount);
                return "1".equals(count.getText().toString());
            }
        });
    }

    @Test
    public void renameShowsOnBothSides() throws Exception {
        final String groupId = createGroup();
        GroupActivity group = openGroup(groupId);
        // Rename opens the name screen, which starts out holding the current name.
        group.findViewById(R.id.btnRename).performClick();
        CreateGroupNameActivity name = Robolectric.buildActivity(CreateGroupNameActivity.class,
                shadowOf(group).getNextStartedActivity()).setup().get();
        assertEquals("Team", ((EditText) name.findViewById(R.id.editText)).getText().toString());
        ((EditText) name.findViewById(R.id.editText)).setText("Renamed");
        name.findViewById(R.id.fab).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Three checks: the app's stored name, a `systemMessage` for the group at the
                // member, and the name the server returns to the member.
                return "Renamed".equals(groupDialog().getName()) && boris.has("systemMessage", "groupId", groupId)
                        && new JSONObject(boris.call("GET", "api/group/" + groupId, null)).getString("name").equals("Renamed");
            }
        });

        // The member renames it back: the app's stored group follows.
        boris.call("PUT", "api/group/" + groupId, new JSONObject().put("name", "Team 2"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Team 2".equals(groupDialog().getName());
            }
        });
    }

    @Test
    public void addedMemberShowsOnBothSides() throws Exception {
        // She is created and saved as a contact before the group exists, so she appears in the
        // add-members list.
        final Store.Session carol = server.createUser("79160000003", "Carol");
        saveContact(carol.userId, "Carol");
        final String groupId = createGroup();
        GroupActivity group = openGroup(groupId);
        group.findViewById(R.id.btnAddMembers).performClick();
        CreateGroupUsersActivity users = Robolectric.buildActivity(CreateGroupUsersActivity.class,
                shadowOf(group).getNextStartedActivity()).setup().get();
        // Row 1 is expected to be her; row 0 is the contact already in the group.
        clickRow((RecyclerView) users.findViewById(R.id.recyclerView), 1);
        users.findViewById(R.id.fab).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The member's notification carries her id under the `slave` key.
                return groupDialog().getMembers().contains(carol.userId) && boris.has("groupNotification", "slave", carol.userId);
            }
        });
        assertTrue(new JSONObject(boris.call("GET", "api/group/" + groupId, null)).getJSONArray("members").toString()
                .contains(carol.userId));
        // The server's answer to the add may come after the socket's userAdded stored her: she is not counted twice.
        GroupManager.getInstance().updateGroupMembers(groupId, Arrays.asList(carol.userId));
        assertEquals(3, groupDialog().getMembers().size());
    }

    @Test
    public void memberWhoIsNotAContactShowsByName() throws Exception {
        Store.Session vera = server.createUser("79160000004", "Vera");
        // She is never saved as a contact, so her name can only come from the server.
        final String groupId = createGroup(boris.session.userId, vera.userId);
        final GroupActivity group = openGroup(groupId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll forces a layout, because rows appear only after the members load.
                RecyclerView list = group.findViewById(R.id.recyclerView);
                list.measure(0, 0);
                list.layout(0, 0, 480, 1600);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView name = list.getChildAt(i).findViewById(R.id.textName);
                    if ("Vera".equals(name.getText().toString())) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void leavingShowsOnBothSides() throws Exception {
        final String groupId = createGroup();
        final GroupActivity group = openGroup(groupId);
        group.findViewById(R.id.btnLeave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen must be finishing, and the member must have got `userLeaved`.
                return group.isFinishing() && boris.has("groupNotification", "type", "userLeaved");
            }
        });
        assertFalse(groupDialog().getMembers().contains(me.userId));
        // On the server only the first member is left.
        assertEquals(new JSONArray().put(boris.session.userId).toString(),
                new JSONObject(boris.call("GET", "api/group/" + groupId, null)).getJSONArray("members").toString());
    }

    @Test
    public void lateStatusStaysOffARowNowShowingAnotherMessage() throws Exception {
        String groupId = createGroup();
        final String uuid = boris.send(groupId, "read by me");
        // The app user marks the message read over REST, so the server has a status to return for
        // it.
        call(me, "PUT", "api/group/" + groupId + "/message/setRead", new JSONObject().put("uuids", new JSONArray().put(uuid)));
        // the second message is not on the server, so its status never comes
        ChatAdapter adapter = new ChatAdapter(Arrays.asList(fromBoris(uuid, groupId, "read by me", 2),
                fromBoris(UUID.randomUUID().toString(), groupId, "not sent", 2)), 1);
        // The parent `FrameLayout` comes from a set-up Activity, so it has a themed context; view
        // type 2 is the row type both messages use.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(Robolectric.setupActivity(Activity.class)), 2);

        // Binding one holder to position 0 and then 1 reproduces recycling: the first message's
        // status request is still out when the row shows the second.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the first message's status is in Realm.
                return Realm.getDefaultInstance().where(GroupMessageStatus.class).equalTo("uuid", uuid).findFirst() != null;
            }
        });
        // The sleep plus running the main looper lets any UI update posted for the first message
        // happen before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // The read count must stay hidden on the row that now shows a message with no status.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.textUsersCount).getVisibility());
    }

    @Test
    public void reviewNotStoredShowsNothingOfTheRowsLastReview() throws Exception {
        String groupId = createGroup();
        // Only `review1` is stored; the messages' text holds the review id.
        Review review = new Review();
        review.setId("review1");
        review.setTitle("Night shift");
        review.setAuthorName("Boris");
        review.setBody("All calm");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(review);
        realm.commitTransaction();
        realm.close();
        ChatAdapter adapter = new ChatAdapter(Arrays.asList(fromBoris(UUID.randomUUID().toString(), groupId, "review1", 13),
                fromBoris(UUID.randomUUID().toString(), groupId, "review2", 13)), 1);
        // View type 13 is the review row both messages use.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(Robolectric.setupActivity(Activity.class)), 13);

        // After position 0 shows the stored review, position 1 points at an id that is not stored.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);

        // The second bind must clear the first review's title and body, not leave them showing.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.textMessageTitle).getVisibility());
        assertFalse(((TextView) row.itemView.findViewById(R.id.textMessageBody)).getText().toString().contains("All calm"));
    }

    // ------------------------------------------------------------------ helpers

    /** A message of Boris's in the group, shown in a row of the given type. */
    private Message fromBoris(String id, String groupId, String text, int viewType) {
        Message message = new Message(id);
        message.setDialogId(groupId);
        message.setFromId(boris.session.userId);
        message.setText(text);
        // The current time is used, so each message's timestamp is taken when it is built.
        message.setTime(System.currentTimeMillis());
        message.setViewType(viewType);
        return message;
    }

    private String createGroup(String... userIds) throws Exception {
        // With no ids given, the group holds just the first member.
        List<String> members = userIds.length > 0 ? Arrays.asList(userIds) : Arrays.asList(boris.session.userId);
        GroupManager.getInstance().createGroup("Team", "1", members, new GroupManager.Callback() {
            @Override
            public void onFail(String error) {
                // A failed creation becomes an assertion error in the callback.
                throw new AssertionError(error);
            }

            @Override
            public void onSuccess() {
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return groupDialog() != null;
            }
        });
        // Each test makes at most one group, so the first type-1 `Dialog` is the one just created.
        return groupDialog().getId();
    }

    private GroupChatActivity openChat(String groupId) {
        // The screen reads the group from the `dialogId` extra.
        Intent intent = new Intent().putExtra("dialogId", groupId);
        return Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
    }

    private GroupActivity openGroup(String groupId) {
        // Same `dialogId` extra as the chat screen, but this opens the group's settings screen.
        Intent intent = new Intent().putExtra("dialogId", groupId);
        return Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
    }

    private static Dialog groupDialog() {
        // Returns the first type-1 `Dialog`, or null while none is stored.
        return Realm.getDefaultInstance().where(Dialog.class).equalTo("type", 1).findFirst();
    }

    private static void saveContact(String id, String name) {
        User user = new User();
        user.setId(id);
        user.setName(name);
        // The local name is set as well as the name; `copyToRealmOrUpdate` overwrites any row with
        // the same id.
        user.setNameLocal(name);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
    }

    private static void clickRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Measuring and laying out at 480x1600 makes the list create its rows. Without that the
        // holder lookup returns null and the click throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The chat row whose message body shows the text (the body pads it for the time), or null. */
    private static View rowWithText(GroupChatActivity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.textMessageBody);
            // Rows without a message body are skipped, and the first row whose body starts with
            // the text is returned.
            if (body != null && body.getText().toString().startsWith(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** A second signed-in client: REST calls with its token, and a socket that keeps every event it gets. */
    private class Member {
        final Store.Session session;
        final Socket socket;
        /**
         * A copy-on-write list lets the socket thread add events while `has` iterates on the test
         * thread.
         */
        final List<Object[]> events = new CopyOnWriteArrayList<>();

        Member(Store.Session session) throws Exception {
            this.session = session;
            // The socket comes from the base class's `peerSocket` for this session.
            socket = peerSocket(session);
            // Listeners are attached before `connect`, so no event that arrives right after
            // connecting is lost.
            for (final String event : new String[]{"groupMessage", "groupNotification", "systemMessage"}) {
                socket.on(event, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Each entry stores the event name with the first argument, which `has`
                        // reads as a `JSONObject`.
                        events.add(new Object[]{event, args[0]});
                    }
                });
            }
            socket.connect();
        }

        /** Whether an event came whose field (or payload field, for notifications) has the value. */
        boolean has(String event, String key, String value) {
            for (Object[] e : events) {
                JSONObject o = (JSONObject) e[1];
                // Notifications wrap their fields in `payload`, so the lookup moves into it when
                // it is present.
                if (o.has("payload")) o = o.optJSONObject("payload");
                // `optString` returns an empty string for a missing key, so a missing field does
                // not match a non-empty value.
                if (e[0].equals(event) && value.equals(o.optString(key))) return true;
            }
            return false;
        }

        String send(String groupId, String text) throws Exception {
            // The uuid is made on the client and returned, so tests can match the later status
            // notifications and the like status for this message.
            String uuid = UUID.randomUUID().toString();
            call("POST", "api/group/" + groupId + "/message", new JSONObject().put("uuid", uuid).put("type", "text")
                    .put("body", Encoder.encode(text)).put("replyOn", JSONObject.NULL));
            return uuid;
        }

        String call(String method, String path, JSONObject body) throws Exception {
            // Runs the base class's REST call with this member's session, so the request carries
            // its token.
            return GroupTest.this.call(session, method, path, body);
        }
    }
}
