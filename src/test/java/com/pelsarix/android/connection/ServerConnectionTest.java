/*
 * Tests the app's REST client, socket and Drive client against the test server: login followed by
 * a token refresh, socket authorization with a valid or an expired token, and a Drive upload and
 * download. Each test runs the app's own classes (`RetrofitBuilder`, `UsersManager`,
 * `ConnectionManager`, `DriveManager`) and polls with `waitFor` for the effects in Realm, `Prefs`
 * and `UserConfig`. `dropSingletons` runs before and after every test here, and `BackgroundTest`
 * reuses it.
 */
package com.pelsarix.android.connection;


import com.pelsarix.android.App;
import com.pelsarix.android.ConnectionManager;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.RetrofitBuilder;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.model.AuthResult;
import com.pelsarix.android.model.table.Attachment;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.stub.StubServer;
import com.pelsarix.stub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4: the app's REST client, socket and Drive client against the server stand-in.
 */
public class ServerConnectionTest extends StubServerTest {

    private static final String ANNA = "79161110001";

    @Before
    public void freshConnection() throws Exception {
        dropSingletons();
    }

    @After
    public void closeSocket() throws Exception {
        dropSingletons();
    }

    /** These singletons hold the context of the App they were made in; each test starts with new ones. */
    static void dropSingletons() throws Exception {
        // The socket is disconnected before its holder is dropped, so a live connection does not
        // keep running unseen.
        if (SocketManager.instance != null) SocketManager.instance.disconnect();
        SocketManager.instance = null;
        // These two singletons are reached by reflection. Each must have a static field named
        // `instance`, or `getDeclaredField` throws; `set(null, null)` clears it because the field
        // is static.
        for (Class<?> type : new Class<?>[]{ConnectionManager.class, NotificationHelper.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void loginThenAnExpiredTokenIsRefreshed() throws Exception {
        Map<String, String> body = new HashMap<>();
        // A server-made ID token for a number logs in through the REST API with no socket
        // involved.
        body.put("firebaseIdToken", StubServer.firebaseIdToken("79165550001"));
        retrofit2.Response<AuthResult> login = new RetrofitBuilder().getApi().login(body).execute();
        assertEquals(201, login.code());
        final AuthResult auth = login.body();
        // The tokens are saved so the app's later authenticated calls use them.
        UserConfig.saveToken(auth.getAuthToken());
        UserConfig.saveRefreshToken(auth.getRefreshToken());

        // The token is expired on the server only. The following `updateUser` call then has to get
        // past the stale token before it can store the user.
        server.expireToken(auth.getId());
        UsersManager.getInstance().updateUser(auth.getId());

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Realm realm = Realm.getDefaultInstance();
                User user = realm.where(User.class).equalTo("id", auth.getId()).findFirst();
                realm.close();
                return user != null;
            }
        });
        // A changed token shows that a refresh happened and the old token was not accepted.
        assertNotEquals(auth.getAuthToken(), UserConfig.token);
    }

    @Test
    public void socketConnectsAndIsAuthorized() throws Exception {
        registerAs(ANNA);

        // `init` starts the connection with the tokens that `registerAs` set up, and the poll
        // below checks the result.
        ConnectionManager.getInstance().init();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the authorized branch of connectionResponse sends the one-off info message.
                return SocketManager.getInstance().isConnected() && !Prefs.getInstance().getPref("infoSent2", true)
                        && Prefs.getInstance().getPref(Prefs.FCM, false);
            }
        });
    }

    @Test
    public void socketWithAnExpiredTokenRefreshesAndConnects() throws Exception {
        Store.Session session = registerAs(ANNA);
        // Expiring before `init` makes the socket's first authorization use the stale token.
        server.expireToken(session.userId);

        ConnectionManager.getInstance().init();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting on the preference that only the authorized branch clears means the
                // socket got through after a refresh.
                return !Prefs.getInstance().getPref("infoSent2", true);
            }
        });
        assertTrue(SocketManager.getInstance().isConnected());
        assertFalse(UserConfig.token.isEmpty());
        // The token is non-empty and differs from the one `registerAs` issued, so the refresh
        // replaced it.
        assertNotEquals(session.authToken, UserConfig.token);
    }

    @Test
    public void driveUploadsAndDownloadsAFile() throws Exception {
        // Drive needs its own sign-in before any upload.
        signInToDrive();
        byte[] bytes = "avatar bytes".getBytes("UTF-8");
        File avatar = new File(App.applicationContext.getFilesDir(), "avatar.jpg");
        Files.write(avatar.toPath(), bytes);

        // The returned file id is what a download later reads from the attachment URL.
        String fileId = DriveManager.getInstance().updateAvatar(avatar, null);
        assertNotNull(fileId);

        Message message = new Message("m1");
        Attachment attachment = new Attachment();
        attachment.setUrl(fileId);
        message.setAttachment(attachment);
        // A one-element array lets the anonymous callback hand the file back to the test thread.
        final File[] result = new File[1];
        DriveManager.getInstance().download(message, new DriveManager.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                result[0] = file;
            }

            @Override
            public void onFail() {
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // The downloaded file must match the uploaded bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(result[0].toPath()));
    }
}
