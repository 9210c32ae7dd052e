package com.pelsarix.android;

import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.IncomingMessageStatus;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.Encoder;

import org.json.JSONObject;
import org.junit.Test;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer as App joins it: the session store, messages and dialog previews in Realm, user lookups and
 * the bookkeeping of incoming message statuses. The addresses point at the server stand-in.
 */
public class DataLayerTest extends StubServerTest {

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
        assertFalse(UserConfig.isRegistered());
        signIn();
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
        JSONObject data = new JSONObject()
                .put("senderId", "peer")
                .put("messageId", "m1")
                .put("body", Encoder.encode("hi there"))
                .put("type", "text")
                .put("createdAt", "2026-12-18T10:00:00.000Z")
                .put("attachment", JSONObject.NULL);

        RealmManager.getInstance().receivedMessage(data);
        RealmManager.getInstance().receivedMessage(data);

        Realm realm = Realm.getDefaultInstance();
        Message stored = realm.where(Message.class).equalTo("id", "m1").findFirst();
        assertEquals("hi there", stored.getText());
        assertEquals(2, stored.getViewType());
        Dialog dialog = realm.where(Dialog.class).equalTo("id", "peer").findFirst();
        assertEquals(1, dialog.getUnreadCount());
        assertEquals("hi there", dialog.getLastMessage());
        IncomingMessageStatus status = realm.where(IncomingMessageStatus.class).equalTo("id", "m1").findFirst();
        assertEquals("delivered", status.getStatus());
        realm.close();
    }

    @Test
    public void knownUsersAreContactsSortedByLocalName() {
        saveUser("u2", "Boris", 0);
        saveUser("u1", "Anna", 0);
        saveUser("u3", "Stranger", 1);

        assertEquals(2, UsersManager.getInstance().getKnownUsersCount());
        assertEquals("Anna", UsersManager.getInstance().getKnownUsers().get(0).getName());
        assertNotNull(UsersManager.getInstance().getUserById("u3"));
    }
}
