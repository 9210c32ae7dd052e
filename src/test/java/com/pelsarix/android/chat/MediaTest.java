/*
 * Checks photo, video and voice attachments in a private chat, with a second socket.io client
 * acting as the peer. Setup registers the local user, stores the peer as a Realm user, signs in to
 * Drive and waits until both sockets are connected; teardown closes both. Outgoing tests feed a
 * media picker result into the chat, run the upload service by hand, then poll the Realm message
 * status and the peer's inbox. Incoming tests upload a file through the app's Drive service, emit
 * a message from the peer socket and tap the row's buttons. Every helper assumes the dialog holds
 * one message: chatMessage reads the first one and row lays the list out until position 0 exists.
 */
package com.pelsarix.android.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.Permission;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.attachments.audio.AudioHelper;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.drive.UploadMediaService;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Encoder;
import com.pelsarix.stub.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos in a private chat (issue 7): picked, uploaded to the Drive stand-in, sent over the socket to a peer
 * (a second socket.io client), received from the peer, downloaded and shown full screen; a failed upload retried.
 * A received video opens in the device's player, a received voice message plays once downloaded.
 */
public class MediaTest extends StubServerTest {

    private Context context;
    private Store.Session me;
    private Store.Session peer;
    private Socket peerSocket;
    /**
     * Filled on the socket's listener thread and read on the test thread, so a copy-on-write list
     * is used; each test expects at most one entry.
     */
    private final List<JSONObject> peerInbox = new CopyOnWriteArrayList<>();

    @Before
    public void signInWithDriveAndPeer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        me = registerAs("79160000101");
        peer = server.createUser("79160000102", "Peer");
        User user = new User();
        user.setId(peer.userId);
        user.setName("Peer");
        user.setNameLocal("Peer");
        // copyToRealmOrUpdate replaces a peer row left by an earlier run instead of failing on the
        // duplicate id.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();

        signInToDrive();

        // Clearing the singleton makes getInstance build a new manager for the user just
        // registered rather than reuse one from an earlier test.
        SocketManager.instance = null;
        SocketManager.getInstance().setOnline(true);

        peerSocket = peerSocket(peer);
        // The listener is attached before connect so no message that arrives right after
        // connecting is lost.
        peerSocket.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                peerInbox.add((JSONObject) args[0]);
            }
        });
        peerSocket.connect();
        // Both ends must be connected before a test sends or emits, otherwise a message could go
        // out while one side is not yet listening.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return peerSocket.connected() && SocketManager.getInstance().isConnected();
            }
        });
    }

    @After
    public void disconnect() {
        SocketManager.getInstance().disconnect();
        peerSocket.close();
    }

    @Test
    public void pickedPhotoIsUploadedAndReachesThePeerWithItsDriveId() throws Exception {
        pickPhoto(openChat().get());
        // Starting the service from the chat only records the intent under Robolectric; running it
        // here performs the upload.
        runUploadService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatMessage().getStatus() == 2 && peerInbox.size() == 1;
            }
        });

        // After the upload the attachment URL holds the Drive file id, and the peer must receive
        // that same id.
        String fileId = chatMessage().getAttachment().getUrl();
        JSONObject received = peerInbox.get(0);
        assertEquals(me.userId, received.getString("senderId"));
        assertEquals("image", received.getString("type"));
        assertEquals(fileId, received.getJSONObject("attachment").getString("url"));
        // The bytes the server serves at the thumbnail URL for that id must equal the local file,
        // so the upload carried the picked photo unchanged.
        assertArrayEquals(Files.readAllBytes(new File(chatMessage().getAttachment().getLocalUrl()).toPath()),
                read(server.driveThumbnailUrl() + fileId));
    }

    @Test
    public void receivedPhotoIsDownloadedAndShownFullScreen() throws Exception {
        File photo = photo();
        final ActivityController<PrivateChatActivity> controller = receiveAndDownload("image", photo);
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(chatMessage().getAttachment().getLocalUrl()).toPath()));

        row(controller.get()).findViewById(R.id.imageView).performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), opened.getComponent().getClassName());
        final ImageActivity images = Robolectric.buildActivity(ImageActivity.class, opened).setup().get();
        // One received image gives a pager with one page.
        assertEquals(1, ((ViewPager) images.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The full-screen view loads its image asynchronously, so the test polls hasImage instead
        // of asserting at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SubsamplingScaleImageView view = images.findViewById(R.id.imageView);
                return view != null && view.hasImage();
            }
        });
    }

    @Test
    public void photoWhoseFileIsGoneNoLongerOpens() throws Exception {
        ActivityController<PrivateChatActivity> controller = receiveAndDownload("image", photo());
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(controller.get()));

        // The file is removed after the row was bound while it still existed.
        assertTrue(new File(chatMessage().getAttachment().getLocalUrl()).delete());
        // Rebinding makes the adapter check the file again; without it the row would still treat
        // the photo as present.
        list.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.imageView).performClick();

        // With the file gone, tapping the image starts no activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void receivedVideoOpensInThePlayer() throws Exception {
        ActivityController<PrivateChatActivity> controller = receiveAndDownload("video", photo());

        row(controller.get()).findViewById(R.id.imageView).performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("video/*", opened.getType());
        // Only the file name is compared, since the full URI the chat builds for the player is not
        // checked here.
        assertEquals(new File(chatMessage().getAttachment().getLocalUrl()).getName(), opened.getData().getLastPathSegment());
    }

    @Test
    public void receivedVoiceIsDownloadedAndPlayed() throws Exception {
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; every
        // source here gets a 5000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        // The message is only received, not downloaded, so the play tap itself has to fetch the
        // file before playback.
        receive("voice", photo());
        final Activity chat = openChat().get();
        row(chat).findViewById(R.id.imagePlay).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Calling row on each poll lays the list out again, so the row is rebound with the
                // message's current status.
                row(chat);
                return chatMessage().getStatus() == 9 && AudioHelper.getInstance().isPlaying();
            }
        });
    }

    @Test
    public void failedUploadIsRetried() throws Exception {
        // The real network info is saved so it can be restored before the retry.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the upload fails, and the test waits for status 6.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity chat = openChat().get();
        pickPhoto(chat);
        runUploadService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatMessage().getStatus() == 6;
            }
        });

        shadowOf(connectivity).setActiveNetworkInfo(network);
        View retry = row(chat).findViewById(R.id.imageUpload);
        // The failed row shows its retry button, which must be visible to be tapped.
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // The retry starts the service again, and it has to be run by hand just like the first
        // upload.
        runUploadService();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatMessage().getStatus() == 2 && peerInbox.size() == 1;
            }
        });
        // The id the peer receives is the one stored by the retried upload.
        assertEquals(chatMessage().getAttachment().getUrl(),
                peerInbox.get(0).getJSONObject("attachment").getString("url"));
    }

    /** The peer's app has put the file on Drive, readable by anyone with its id, and sends it to me. */
    private void receive(String type, File file) throws Exception {
        com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File();
        meta.setName(file.getName());
        // The file is uploaded with content type image/jpeg whatever message type is sent.
        String fileId = DriveManager.getInstance().mService.files()
                .create(meta, new FileContent("image/jpeg", file)).execute().getId();
        // The anyone/reader permission lets the download in the app fetch the file by id.
        DriveManager.getInstance().mService.permissions()
                .create(fileId, new Permission().setType("anyone").setRole("reader")).execute();
        // The message gets a random id, is addressed to me, and carries an encoded empty body plus
        // an attachment with the file id, a null preview and the file size.
        peerSocket.emit("message", new JSONObject().put("messageId", UUID.randomUUID().toString())
                .put("recipientId", me.userId).put("body", Encoder.encode("")).put("type", type)
                .put("attachment", new JSONObject().put("url", fileId).put("preview", JSONObject.NULL)
                        .put("size", file.length())));
        // Waits until the app has stored the incoming message in Realm.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatMessage() != null;
            }
        });
    }

    /** Receives the file, opens the chat and taps the row's download button. */
    private ActivityController<PrivateChatActivity> receiveAndDownload(String type, File file) throws Exception {
        receive(type, file);
        ActivityController<PrivateChatActivity> controller = openChat();
        row(controller.get()).findViewById(R.id.imageDownload).performClick();
        // Status 9 is the value the message reaches once the download has finished.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatMessage().getStatus() == 9;
            }
        });
        return controller;
    }

    private ActivityController<PrivateChatActivity> openChat() {
        // The dialogId extra is the peer's user id, the same key chatMessage queries by.
        Intent intent = new Intent(context, PrivateChatActivity.class).putExtra("dialogId", peer.userId);
        return Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
    }

    /** Taps attach and answers the media picker with a new photo. */
    private void pickPhoto(Activity chat) throws Exception {
        chat.findViewById(R.id.btnAttach).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // The attach tap must have started the media picker for a result.
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(MediaItem.PHOTO, Uri.fromFile(photo())));
        // The result carries the picked items under the key the picker uses, so the chat handles
        // it as a real selection.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("vn.tungdx.mediapicker.selected", picked));
    }

    /** The first row of the chat's list, once the list shows it. */
    private View row(final Activity chat) throws Exception {
        final RecyclerView list = chat.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // RecyclerView creates view holders only while it is laid out, so each poll
                // measures and lays it out at 480x800 before asking for position 0.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.findViewHolderForAdapterPosition(0) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The one message of the chat with the peer. */
    private Message chatMessage() {
        Realm realm = Realm.getDefaultInstance();
        // Returns null until the first message of the dialog has been stored, which the waits in
        // receive rely on.
        Message message = realm.where(Message.class).equalTo("dialogId", peer.userId).findFirst();
        realm.close();
        return message;
    }

    private void runUploadService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails if the chat did not start UploadMediaService; startCommand then runs it with flags
        // 0 and start id 1.
        assertEquals(UploadMediaService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(UploadMediaService.class, intent).create().startCommand(0, 1);
    }

    private File photo() throws Exception {
        // System.nanoTime in the name gives every call a new file, so two photos in one test never
        // overwrite each other.
        File file = new File(context.getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        // A 40x30 bitmap filled with one colour and compressed as JPEG at quality 90; the
        // assertion checks that the file is not empty.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(file.length() > 0);
        return file;
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KiB chunks and stops as soon as read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
