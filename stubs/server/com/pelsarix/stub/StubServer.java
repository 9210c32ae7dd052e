// Stands in for the app's own backend (REST + Socket.IO) and for the Google Drive v3 API, on loopback, so the
// app's real code can run against it in tests (test class path only). One HttpServer serves the REST API, the
// public files and Drive; netty-socketio serves the socket. Data lives in memory, starting from seed.json.
package com.pelsarix.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage in a test: {@code StubServer s = new StubServer().start();} then point UserConfig.BASE_URL_V2 at
 * {@link #restUrl()}, UserConfig.SOCKET at {@link #socketUrl()}, the Drive client's root URL at
 * {@link #driveRootUrl()}, UserConfig.DRIVE_URL at {@link #driveThumbnailUrl()}, AVATAR_URL / MEDIA_URL at
 * {@link #avatarUrl()} / {@link #mediaUrl()}; {@link #stop()} at the end.
 */
public class StubServer {

    private final Store store = new Store();
    private HttpServer http;
    private RestApi rest;
    private ExecutorService pool;
    private SocketApi socket;
    private int socketPort;

    /** Loads the seed and starts both servers on free loopback ports. */
    public StubServer start() throws IOException {
        store.loadSeed(readSeed());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rest = new RestApi(store);
        final DriveApi drive = new DriveApi(restUrl());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (path.startsWith("/drive/") || path.startsWith("/upload/drive/") || path.startsWith("/download/drive/")
                        || path.equals("/thumbnail") || path.equals("/uc")) {
                    drive.handle(ex);
                } else {
                    rest.handle(ex);
                }
            }
        });
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        try (ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            socketPort = probe.getLocalPort();
        }
        socket = new SocketApi(store);
        store.setPusher(socket);
        socket.start(socketPort);
        return this;
    }

    public void stop() {
        if (socket != null) socket.stop();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** The REST requests received so far, each as "METHOD path body". */
    public java.util.List<String> requests() {
        return rest.requests;
    }

    /** Base URL of the REST API, ending in "/" (for UserConfig.BASE_URL_V2). */
    public String restUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** For UserConfig.SOCKET. */
    public String socketUrl() {
        return "http://127.0.0.1:" + socketPort;
    }

    /** Root URL for the Drive client (Drive.Builder.setRootUrl): drive/v3/, upload/drive/v3/, download/drive/v3/. */
    public String driveRootUrl() {
        return restUrl();
    }

    /** For UserConfig.DRIVE_URL: the address plus a file id gives the file's bytes once it is shared. */
    public String driveThumbnailUrl() {
        return restUrl() + "thumbnail?id=";
    }

    /** For UserConfig.AVATAR_URL (company and rank logos). */
    public String avatarUrl() {
        return restUrl() + "public/avatar/";
    }

    /** For UserConfig.MEDIA_URL. */
    public String mediaUrl() {
        return restUrl() + "public/media/";
    }

    /** The id token the phone sign-in stand-in hands out for a number, as api/auth/login takes it. */
    public static String firebaseIdToken(String phone) {
        return "phone:" + phone;
    }

    /** Signs in as api/auth/login does (a new number makes a new user); works for the seeded users too. */
    public Store.Session signIn(String phone) {
        return store.login(firebaseIdToken(phone));
    }

    /** A signed-in user with a name, e.g. for a second client. */
    public Store.Session createUser(String phone, String name) {
        Store.Session s = signIn(phone);
        store.setName(s.userId, name);
        return s;
    }

    /** Makes every auth token of the user invalid (REST answers 401, the socket "invalidToken"). */
    public void expireToken(String userId) {
        store.expireToken(userId);
    }

    /** Closes the user's sockets from the server side, as a lost network does. */
    public void dropSockets(String userId) {
        socket.drop(userId);
    }

    /** Edits a user's name as PUT api/user/self/edit does; users who have the number in their contacts get "userProfileChanged". */
    public void editProfile(String userId, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        store.editUser(userId, body);
    }

    /** A text message from one user to another, as the sender's socket "message" event sends it. */
    public void sendText(String fromUserId, String toUserId, String text) {
        store.privateMessage(fromUserId, Http.map("messageId", java.util.UUID.randomUUID().toString(), "recipientId", toUserId,
                "body", com.pelsarix.android.utils.Encoder.encode(text), "type", "text", "attachment", null));
    }

    /** Creates a group as POST api/group does; its members get the "groupCreated" group notification. */
    public String createGroup(String userId, String name, String... memberIds) {
        return store.createGroup(userId, name, null, java.util.Arrays.asList(memberIds));
    }

    /** Renames a group as the member's PUT on the group does; the other members get "groupUpdated". */
    public void renameGroup(String userId, String groupId, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        store.renameGroup(userId, groupId, body);
    }

    /** Publishes a sheet to a company (JSON as in seed.json); its members get the "newSheet" system message. */
    public String addSheet(String companyId, String sheetJson) {
        return store.addSheet(companyId, (JsonObject) new JsonParser().parse(sheetJson));
    }

    /** seed.json from the class path root, else from stubs/server/ under the working directory. */
    private static String readSeed() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in != null) return new String(Http.readAll(in), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
    }

    /** Starts the stand-in with the seed and prints its addresses; it runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer().start();
        System.out.println("REST (BASE_URL_V2): " + s.restUrl());
        System.out.println("Socket (SOCKET):    " + s.socketUrl());
        System.out.println("Drive root URL:     " + s.driveRootUrl());
        System.out.println("DRIVE_URL:          " + s.driveThumbnailUrl());
        System.out.println("AVATAR_URL:         " + s.avatarUrl());
        System.out.println("MEDIA_URL:          " + s.mediaUrl());
    }
}
