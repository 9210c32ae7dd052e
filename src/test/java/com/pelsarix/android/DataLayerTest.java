/*
 * Tests of the data layer run on the shared StubServerTest base, which supplies server, registerAs
 * and waitFor. Two helpers prepare state: signIn stores a signed-in session in UserConfig, and
 * saveUser writes a user row to Realm. Each test then drives a manager or utility and checks what
 * ends up in Realm, in UserConfig or in the server's request log. The socket tests reset
 * SocketManager.instance before and after, so that each connect builds a fresh instance.
 */
package com.pelsarix.android;

import android.os.Looper;
import android.widget.ImageView;

import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.IncomingMessageStatus;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.TimeUtils;
import com.pelsarix.android.utils.Utils;
import com.pelsarix.stub.Store;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data layer as App joins it: the session store, messages and dialog previews in Realm, user lookups and
 * the bookkeeping of incoming message statuses. The addresses point at the server stand-in.
 */
public class DataLayerTest extends StubServerTest {

    /**
     * Writes everything that loadConfig and isRegistered read back: the user fields, both tokens
     * and the registered flag.
     */
    private void signIn() {
        UserConfig.currentUser = new User();
        UserConfig.currentUser.setId("me");
        UserConfig.currentUser.setLogin("79160000000");
        UserConfig.currentUser.setName("Me");
        UserConfig.saveConfig();
        UserConfig.saveToken("token-1");
        UserConfig.saveRefreshToken("refresh-1");
        UserConfig.setRegistered();
    }

    /**
     * Uses its own transaction, with copyToRealmOrUpdate so a repeated id overwrites the row; both
     * names are set to the same value.
     */
    private void saveUser(String id, String name, int status) {
        User user = new User();
        user.setId(id);
        user.setName(name);
        user.setNameLocal(name);
        user.setUserStatus(status);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void sessionIsSavedAndLoadedAgain() {
        // Precondition: the test starts with no registered session.
        assertFalse(UserConfig.isRegistered());
        signIn();
        // The in-memory values are cleared so that the assertions can pass only if loadConfig
        // restores them from storage.
        UserConfig.currentUser = null;
        UserConfig.token = null;

        UserConfig.loadConfig();

        assertTrue(UserConfig.isRegistered());
        assertEquals("token-1", UserConfig.token);
        assertEquals("refresh-1", UserConfig.refreshToken);
        assertEquals("me", UserConfig.getUserId());
        assertEquals("Me", UserConfig.currentUser.getName());
    }

    @Test
    public void sentTextIsStoredWithTheDialogPreview() {
        signIn();
        User peer = new User();
        peer.setId("peer");
        Dialog dialog = new Dialog();
        dialog.setId("peer");

        // The test expects the saved message to have status 1, and the dialog row to carry the
        // same text and time as its preview.
        Message message = RealmManager.getInstance().saveTextMessage(peer, dialog, "hello", null);

        Realm realm = Realm.getDefaultInstance();
        Message stored = realm.where(Message.class).equalTo("id", message.getId()).findFirst();
        assertEquals("hello", stored.getText());
        assertEquals(1, stored.getStatus());
        Dialog preview = realm.where(Dialog.class).equalTo("id", "peer").findFirst();
        assertEquals("hello", preview.getLastMessage());
        assertEquals(message.getTime(), preview.getTime());
        realm.close();
    }

    @Test
    public void receivedTextCountsAsUnreadOnceAndMarksDelivered() throws Exception {
        signIn();
        saveUser("peer", "Peer", 0);
        // The body is encoded with Encoder, as an incoming payload carries it, and the attachment
        // is an explicit JSON null.
        JSONObject data = new JSONObject()
                .put("senderId", "peer")
                .put("messageId", "m1")
                .put("body", Encoder.encode("hi there"))
                .put("type", "text")
                .put("createdAt", "2026-12-18T10:00:00.000Z")
                .put("attachment", JSONObject.NULL);

        // The same payload is delivered twice; an unread count of 1 shows that a repeated
        // messageId is not counted again.
        RealmManager.getInstance().receivedMessage(data);
        RealmManager.getInstance().receivedMessage(data);

        Realm realm = Realm.getDefaultInstance();
        Message stored = realm.where(Message.class).equalTo("id", "m1").findFirst();
        assertEquals("hi there", stored.getText());
        assertEquals(2, stored.getViewType());
        Dialog dialog = realm.where(Dialog.class).equalTo("id", "peer").findFirst();
        assertEquals(1, dialog.getUnreadCount());
        assertEquals("hi there", dialog.getLastMessage());
        // A status row keyed by the message id records that the message was delivered.
        IncomingMessageStatus status = realm.where(IncomingMessageStatus.class).equalTo("id", "m1").findFirst();
        assertEquals("delivered", status.getStatus());
        realm.close();
    }

    @Test
    public void knownUsersAreContactsSortedByLocalName() {
        // Saved out of name order so that the first result can only be Anna if getKnownUsers
        // sorts; the status-1 user is left out of the count yet is still found by id.
        saveUser("u2", "Boris", 0);
        saveUser("u1", "Anna", 0);
        saveUser("u3", "Stranger", 1);

        assertEquals(2, UsersManager.getInstance().getKnownUsersCount());
        assertEquals("Anna", UsersManager.getInstance().getKnownUsers().get(0).getName());
        assertNotNull(UsersManager.getInstance().getUserById("u3"));
    }

    @Test
    public void datesCompareMonthAndYearNotOnlyTheDayNumber() {
        // A month ago usually has today's day number, so code that compared only the day would
        // call it today; the year-ago header checks the same thing for the year.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        long now = System.currentTimeMillis();

        assertTrue(TimeUtils.longToDialogList(App.applicationContext, yesterday.getTimeInMillis())
                .startsWith(App.applicationContext.getString(R.string.yesterday_at)));
        assertEquals(new SimpleDateFormat("dd MMM", Locale.getDefault()).format(monthAgo.getTime()),
                TimeUtils.longToDialogList(App.applicationContext, monthAgo.getTimeInMillis()));
        // Formats in UTC with a literal Z, the shape of timestamp that getTimeForStatus is given.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(App.applicationContext.getString(R.string.was)
                        + new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(monthAgo.getTime()),
                TimeUtils.getTimeForStatus(App.applicationContext, iso.format(monthAgo.getTime())));
        assertTrue(TimeUtils.isDifferent(now, monthAgo.getTimeInMillis()));
        assertFalse(App.applicationContext.getString(R.string.today)
                .equals(TimeUtils.getTimeForHeader(App.applicationContext, yearAgo.getTimeInMillis())));
    }

    @Test
    public void groupStatusesGoOnlyToTheirOwnGroupAndARefusalIsNotRetriedWithoutEnd() throws Exception {
        // Two groups include both users, and a third is created by the other user without this
        // session as a member, which the test name calls a refusal.
        Store.Session me = registerAs("79160000001");
        String boris = server.createUser("79160000002", "Boris").userId;
        final String one = server.createGroup(me.userId, "One", boris);
        final String two = server.createGroup(me.userId, "Two", boris);
        final String theirs = server.createGroup(boris, "Theirs");
        // n-one is saved with 2 instead of 1 and is expected to stay out of group one's request.
        MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered("m-one", 1, one);
        MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered("n-one", 2, one);
        MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered("m-two", 1, two);
        MessageStatusManager.getInstance().saveIncomingMessageStatusDelivered("m-theirs", 1, theirs);

        // Resetting the singleton makes connect build a socket for the current session; the
        // finally block resets it again so that later tests start fresh.
        SocketManager.instance = null;
        SocketManager.getInstance().connect();
        try {
            // Polls until a delivered request has been logged for both groups.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return request("PUT api/group/" + one + "/message/setDelivered") != null
                            && request("PUT api/group/" + two + "/message/setDelivered") != null;
                }
            });
            String sentOne = request("PUT api/group/" + one + "/message/setDelivered");
            assertTrue(sentOne, sentOne.contains("m-one") && !sentOne.contains("m-two") && !sentOne.contains("n-one"));
            assertTrue(request("PUT api/group/" + two + "/message/setDelivered").contains("m-two"));

            // Leaves two seconds for repeats, then requires that the refused group was tried at
            // least once but fewer than 10 times.
            Thread.sleep(2000);
            int refused = 0;
            for (String request : server.requests()) {
                if (request.startsWith("PUT api/group/" + theirs + "/message/setDelivered")) refused++;
            }
            assertTrue("requests to the refusing group: " + refused, refused > 0 && refused < 10);
        } finally {
            SocketManager.getInstance().disconnect();
            SocketManager.instance = null;
        }
    }

    /**
     * Returns the first logged request that starts with the given method and path, or null if
     * there is none.
     */
    private String request(String prefix) {
        for (String request : server.requests()) {
            if (request.startsWith(prefix)) return request;
        }
        return null;
    }

    @Test
    public void blankWordsInAGroupNameAndServiceCodesInContacts() {
        Dialog group = new Dialog();
        group.setId("g-blank");
        // A leading space and a double space check that blank words do not stop the avatar file
        // from being written under the group id.
        group.setName(" Sales  team");

        ImageUtils.getInstance().showGroupAvatar(group, new ImageView(App.applicationContext));

        assertTrue(FileUtils.getAvatarFile("g-blank").exists());
        // A code with * and # is expected to give no number.
        assertNull(Utils.getCorrectedNumber("*102*79161234567#"));
    }

    @Test
    public void socketManagerBeforeRegistrationStaysWithoutASocket() {
        // With no current user, connect is expected to leave the socket unconnected.
        UserConfig.currentUser = null;
        try {
            SocketManager.instance = null;
            SocketManager.getInstance().connect();
            assertFalse(SocketManager.getInstance().isConnected());
        } finally {
            SocketManager.instance = null;
        }
    }

    @Test
    public void progressOfAWheelRemovedBeforeTheUpdateRunsIsDropped() {
        // The wheel is removed before the main looper runs the posted update; idle then runs that
        // update, and the test passes if nothing throws.
        ProgressList.getInstance().addInfo("m-upload", new ProgressWheel(App.applicationContext));
        ProgressList.getInstance().setProgress("m-upload", 0.5f);
        ProgressList.getInstance().removeInfo("m-upload");

        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReusedAvatarViewDoesNotGetTheEarlierUsersPicture() throws Exception {
        signIn();
        // Avatar requests go to the server's avatar address.
        UserConfig.DRIVE_URL = server.avatarUrl();
        User first = new User();
        first.setId("first");
        first.setAvatar("rank-manager.png");
        User second = new User();
        second.setId("second");
        ImageView row = new ImageView(App.applicationContext);

        // Both users are shown in the same view, as when a recycled row is rebound; the second
        // user has no avatar.
        ImageUtils.getInstance().showProfileAvatar(first, row);
        ImageUtils.getInstance().showProfileAvatar(second, row);
        // Idles for about three seconds (150 times 20 ms) so that a late load for the first user
        // would have time to land.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The view must end on the placeholder, not on the first user's picture.
        assertEquals(R.drawable.ph_user, shadowOf(row.getDrawable()).getCreatedFromResId());
    }
}
