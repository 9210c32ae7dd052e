package com.pelsarix.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.stub.StubServer;
import com.pelsarix.stub.Store;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in on loopback for each test and points the app's addresses at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        UserConfig.BASE_URL_V2 = server.restUrl();
        UserConfig.SOCKET = server.socketUrl();
        UserConfig.AVATAR_URL = server.avatarUrl();
        UserConfig.MEDIA_URL = server.mediaUrl();
        UserConfig.DRIVE_URL = server.driveThumbnailUrl();
        DriveManager.ROOT_URL = server.driveRootUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the given phone in on the server and stores the session as the app does after registration. */
    protected Store.Session registerAs(String phone) {
        Store.Session session = server.signIn(phone);
        UserConfig.currentUser = new User();
        UserConfig.currentUser.setId(session.userId);
        UserConfig.currentUser.setLogin(phone);
        UserConfig.saveConfig();
        UserConfig.saveToken(session.authToken);
        UserConfig.saveRefreshToken(session.refreshToken);
        UserConfig.setRegistered();
        return session;
    }

    /** Another phone: a Socket.IO client signed in as the session's user, with the handshake SocketManager makes. */
    protected Socket peerSocket(Store.Session session) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[]{"websocket"};
        options.query = "token=" + session.authToken + "&id=" + session.userId + "&version=" + UserConfig.VERSION;
        return IO.socket(server.socketUrl(), options);
    }

    /** A REST call to the server stand-in as the session's user, as that user's phone makes it; the answer's body. */
    protected String call(Store.Session user, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.restUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-access-token", user.authToken);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(method + " " + path + ": " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Signs Drive in with a Google account, as the host's account picker and IntroActivity leave it. */
    protected static void signInToDrive() {
        shadowOf(AccountManager.get(App.applicationContext)).addAccount(new Account("me@example.com", "com.google"));
        Prefs.getInstance().save(Prefs.DRIVE_ACCOUNT, "me@example.com");
        DriveManager.getInstance().initDrive();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
