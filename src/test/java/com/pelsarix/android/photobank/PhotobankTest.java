/*
 * Robolectric tests run the photobank screens and PhotobankManager against the stub server
 * provided by StubServerTest. They cover turning the feature on, creating an album with a member,
 * uploading photos through PhotobankService, deleting a photo and leaving an album, list
 * rebuilding, and albums that arrive over the socket. Helpers store a contact in the default
 * Realm, create an album through the manager, and write small JPEG files to the cache dir. Async
 * callbacks are written into one-element arrays, and waitFor polls them. Several tests call
 * registerAs with the second login and reload the feed to check what that user sees.
 */
package com.pelsarix.android.photobank;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelsarix.android.App;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.fragments.ContactsAdapter;
import com.pelsarix.android.fragments.PhotobankFragment;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.Prefs;
import com.pelsarix.android.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import io.realm.Realm;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import vn.tungdx.mediapicker.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photobank as the app joins it: turning it on, a new album with a member, uploading photos.
 */
public class PhotobankTest extends StubServerTest {

    /**
     * Server-side id of the second user. It is stored as a contact, passed as the member to
     * addUsersToAlbum and compared with album member ids.
     */
    private static final String BORIS = "5c1a000000000000000001b2";

    /**
     * Shared by the tests for building intents, granting permissions, reading the cache dir and
     * collecting started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Boris as a known contact, as the contacts sync stores him. */
    private static void knowBoris() {
        User boris = new User();
        boris.setId(BORIS);
        boris.setLogin("79161110002");
        boris.setName("Борис Ковалёв");
        boris.setNameLocal("Борис");
        // copyToRealmOrUpdate writes this user over any stored user with the same primary key, so
        // calling this helper again does not fail.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(boris);
        realm.commitTransaction();
        realm.close();
    }

    private static Album storedAlbum() {
        // Returns the first stored Album in no fixed order, so callers depend on only one album
        // being stored at that point.
        Realm realm = Realm.getDefaultInstance();
        Album album = realm.where(Album.class).findFirst();
        realm.close();
        return album;
    }

    /** An album shared with Boris, made through the manager as ChooseMembersActivity makes it. */
    private String albumWithBoris() throws Exception {
        // One-element arrays let the anonymous callbacks hand results back, because they can only
        // capture effectively final locals.
        final String[] id = new String[1];
        PhotobankManager.getInstance().createAlbum("Отпуск", new PhotobankManager.Callback() {
            @Override
            public void onSuccess(String albumId) {
                id[0] = albumId;
            }

            @Override
            public void onFail(String message) {
            }
        });
        // Polls until onSuccess has stored the id. onFail is empty, so a failure leaves id[0] null
        // and this condition is never met.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return id[0] != null;
            }
        });
        // Only the id is set on this User. It is the only field of Boris passed on to
        // addUsersToAlbum.
        User boris = new User();
        boris.setId(BORIS);
        final boolean[] added = new boolean[1];
        PhotobankManager.getInstance().addUsersToAlbum(id[0], Collections.singletonList(boris), new PhotobankManager.Callback() {
            @Override
            public void onSuccess(String albumId) {
                added[0] = true;
            }

            @Override
            public void onFail(String message) {
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return added[0];
            }
        });
        // The id that createAlbum's onSuccess received. Tests use it to open album screens and to
        // compare against stored albums.
        return id[0];
    }

    private static File jpeg(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A new BufferedImage is zero-filled, so this writes a real 40x30 black JPEG that the
        // upload path can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void turnOnThenNewAlbumWithAMember() throws Exception {
        registerAs("79161110001");
        // Set so the first row of the member list can be checked against this name at the end of
        // the test.
        UserConfig.currentUser.setName("Анна Смирнова");
        // Stored ahead of time so ChooseMembersActivity has Boris among its contacts to pick.
        knowBoris();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(MainActivity.PAGE_PHOTOBANK);
        PhotobankFragment fragment = null;
        // Takes the PhotobankFragment from the pager's fragments. If more than one matches, the
        // last one wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotobankFragment) fragment = (PhotobankFragment) f;
        }
        final View page = fragment.getView();
        page.findViewById(R.id.btnTurnOn).performClick();
        // Turning on completes asynchronously. The button hiding is the signal, and only then is
        // the preference checked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.btnTurnOn).getVisibility() == View.GONE;
            }
        });
        assertTrue(Prefs.getInstance().isPhotobankEnabled());

        main.fab.performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // and the screen is built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseMembersActivity.class.getName(), intent.getComponent().getClassName());
        final ChooseMembersActivity choose = Robolectric.buildActivity(ChooseMembersActivity.class, intent).setup().get();
        RecyclerView list = choose.findViewById(R.id.recyclerView);
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Tapping Boris's row selects him as the album member.
            if (BORIS.equals(adapter.getUser(i).getId())) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        choose.findViewById(R.id.fab).performClick();
        // The screen finishes once the album is created and the member added. The album can only
        // be read from Realm after that.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return choose.isFinishing();
            }
        });

        Album album = storedAlbum();
        assertEquals(TimeUtils.getAlbumTitle(), album.getTitle());
        assertTrue(album.getMembersIds().contains(BORIS));
        final RecyclerView albums = page.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The photobank page's list fills in later, so the test waits for exactly one
                // album row.
                return albums.getAdapter() != null && albums.getAdapter().getItemCount() == 1;
            }
        });

        // The album's members: the user first, under the user's own name, then Boris.
        MembersActivity members = Robolectric.buildActivity(MembersActivity.class,
                new Intent(app, MembersActivity.class).putExtra("albumId", album.getId())).setup().get();
        final RecyclerView memberList = members.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return memberList.getAdapter() != null && memberList.getAdapter().getItemCount() == 2;
            }
        });
        // A RecyclerView has no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        memberList.measure(0, 0);
        memberList.layout(0, 0, 480, 800);
        assertEquals("Анна Смирнова", ((TextView) memberList.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.textName)).getText().toString());
    }

    @Test
    public void uploadedPhotosReachTheMembersFeed() throws Exception {
        registerAs("79161110001");
        // The account permission is granted in the shadow app before the Drive sign-in.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        signInToDrive();
        String albumId = albumWithBoris();

        AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class,
                new Intent(app, AlbumActivity.class).putExtra("albumId", albumId)).setup().get();
        // The fab opens the media picker. Its intent is kept so a result can be delivered for it.
        albumScreen.findViewById(R.id.fab).performClick();
        Intent picker = shadowOf(albumScreen).getNextStartedActivity();
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(MediaItem.PHOTO, Uri.fromFile(jpeg("sea.jpg"))));
        picked.add(new MediaItem(MediaItem.PHOTO, Uri.fromFile(jpeg("hills.jpg"))));
        // Two photos come back under the picker's selected-items extra, as that library returns
        // them.
        shadowOf(albumScreen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("vn.tungdx.mediapicker.selected", picked));

        // Handling the result starts PhotobankService. Robolectric only records the start, so the
        // test creates the service and runs onHandleIntent itself on the test thread.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(PhotobankService.class.getName(), upload.getComponent().getClassName());
        ServiceController<PhotobankService> service = Robolectric.buildService(PhotobankService.class, upload).create();
        service.get().onHandleIntent(upload);
        service.destroy();

        // With Drive out of reach the next photo is reported as not uploaded, and its resized copy is gone.
        DriveManager.ROOT_URL = "http://127.0.0.1:1/";
        DriveManager.getInstance().initDrive();
        // The single path is passed in a mutable ArrayList copy rather than the immutable
        // singleton list.
        PhotobankManager.getInstance().addMediaToAlbum(storedAlbum(),
                new ArrayList<>(Collections.singletonList(jpeg("dunes.jpg").getPath())));
        upload = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(PhotobankService.class, upload).create();
        service.get().onHandleIntent(upload);
        service.destroy();
        // The toast is posted to the main looper, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Не все фотографии загружены", ShadowToast.getTextOfLatestToast());
        // The resized copies under photobank/images are gone both after the good upload and after
        // the failed one.
        assertEquals(0, new File(app.getCacheDir(), "photobank/images").list().length);

        registerAs("79161110002");
        PhotobankManager.getInstance().getFeed();
        Album album = storedAlbum();
        assertEquals(albumId, album.getId());
        // Boris sees two photos: the two from the first upload. The failed third one was never
        // added.
        assertEquals(2, album.getPhotosCount());
        assertEquals(2, album.getAlbumItems().size());
    }

    @Test
    public void deleteAPhotoThenLeaveTheAlbum() throws Exception {
        registerAs("79161110001");
        String albumId = albumWithBoris();
        for (String link : new String[]{"driveSea", "driveHills"}) {
            // Adds photos straight through the API. The text part carries the Drive link and the
            // file part is a 1-byte body, so no real image or Drive call is involved.
            App.getApi().addImage(albumId, RequestBody.create(MediaType.parse("text/plain"), link),
                    MultipartBody.Part.createFormData("mediaFile", link + ".jpg",
                            RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1}))).execute();
        }
        // Loads the two new photos into Realm so the album screen shows them.
        PhotobankManager.getInstance().getFeed();

        final AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class,
                new Intent(app, AlbumActivity.class).putExtra("albumId", albumId)).setup().get();
        final RecyclerView grid = albumScreen.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // A long press starts the selection action mode.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The delete item sits in the action mode's overflow; it is chosen through the mode's menu.
        Field modeField = albumScreen.getDelegate().getClass().getDeclaredField("mActionMode");
        modeField.setAccessible(true);
        Menu menu = ((ActionMode) modeField.get(albumScreen.getDelegate())).getMenu();
        assertEquals(albumScreen.getString(R.string.delete), menu.getItem(0).getTitle().toString());
        // Runs the delete item, then confirms with the dialog's positive button.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Deletion finishes asynchronously. The grid dropping to one item marks the end.
                return grid.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(1, storedAlbum().getPhotosCount());

        shadowOf(albumScreen).clickMenuItem(R.id.action_leave);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return albumScreen.isFinishing();
            }
        });
        // After leaving, the album is gone from this user's local store.
        assertNull(PhotobankManager.getInstance().getAlbumById(albumId));
        registerAs("79161110002");
        PhotobankManager.getInstance().getFeed();
        // For Boris, the album now lists only himself and keeps the one remaining photo.
        assertEquals(Collections.singletonList(BORIS), new ArrayList<>(storedAlbum().getMembersIds()));
        assertEquals(1, storedAlbum().getPhotosCount());
    }

    @Test
    public void albumListDropsATapWhileUpdatingAndIsBuiltAgainOnANewView() throws Exception {
        registerAs("79161110001");
        // Enabled through Prefs directly rather than through the turn-on button.
        Prefs.getInstance().enablePhotobank(true);
        String albumId = albumWithBoris();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhotobankFragment fragment = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhotobankFragment) fragment = (PhotobankFragment) f;
        }
        RecyclerView albums = fragment.getView().findViewById(R.id.recyclerView);
        albums.measure(0, 0);
        albums.layout(0, 0, 480, 800);
        View row = albums.findViewHolderForAdapterPosition(0).itemView;
        // notifyDataSetChanged without a following layout leaves the list pending an update. A tap
        // on the old row at that moment must start no activity.
        albums.getAdapter().notifyDataSetChanged();
        row.findViewById(R.id.viewBase).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());

        // The user leaves the only album, the page gets a new view, then a new album comes.
        App.getApi().leaveAlbum(albumId).execute();
        PhotobankManager.getInstance().getFeed();
        // commitNow runs detach and attach at once, giving the fragment a freshly built view.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        albumWithBoris();
        // Read after the reattach, so this is the new view's list. It must become visible and show
        // the new album.
        final RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
            }
        });
    }

    @Test
    public void albumScreensFollowTheAlbumOnlyWhileOpen() throws Exception {
        registerAs("79161110001");
        String albumId = albumWithBoris();
        MembersActivity none = Robolectric.buildActivity(MembersActivity.class,
                new Intent(app, MembersActivity.class).putExtra("albumId", "none")).setup().get();
        // With an album id that matches nothing, the add-member fab starts nothing.
        none.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(none).getNextStartedActivity());

        ActivityController<AlbumActivity> albumScreen = Robolectric.buildActivity(AlbumActivity.class,
                new Intent(app, AlbumActivity.class).putExtra("albumId", albumId)).setup();
        ActivityController<MembersActivity> members = Robolectric.buildActivity(MembersActivity.class,
                new Intent(app, MembersActivity.class).putExtra("albumId", albumId)).setup();
        final RecyclerView memberList = members.get().findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return memberList.getAdapter() != null;
            }
        });
        // Kept so the test can see when the member screen swaps in a new adapter after the album
        // changes.
        final RecyclerView.Adapter first = memberList.getAdapter();
        addPhoto(albumId, "driveSea");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return memberList.getAdapter() != first;
            }
        });
        // The rebuild leaves one item decoration, so rebuilding does not stack another decoration
        // each time.
        assertEquals(1, memberList.getItemDecorationCount());

        // Closed, neither screen rebuilds its list when the album changes again.
        RecyclerView grid = albumScreen.get().findViewById(R.id.recyclerView);
        RecyclerView.Adapter gridAdapter = grid.getAdapter();
        RecyclerView.Adapter memberAdapter = memberList.getAdapter();
        // Drives both screens through to destroyed before the album changes again.
        albumScreen.pause().stop().destroy();
        members.pause().stop().destroy();
        addPhoto(albumId, "driveHills");
        shadowOf(Looper.getMainLooper()).idle();
        // the member lookup would run on its own thread
        Thread.sleep(500);
        // A second idle runs anything the background lookup posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(gridAdapter, grid.getAdapter());
        assertSame(memberAdapter, memberList.getAdapter());
    }

    /** A photo added to the album on the server, and the feed loaded again as a newPhoto message makes it. */
    private static void addPhoto(String albumId, String link) throws Exception {
        // execute() runs the request on this thread, so the photo exists on the server before
        // getFeed reloads it.
        App.getApi().addImage(albumId, RequestBody.create(MediaType.parse("text/plain"), link),
                MultipartBody.Part.createFormData("mediaFile", link + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1}))).execute();
        PhotobankManager.getInstance().getFeed();
    }

    @Test
    public void newAlbumMessageFillsTheMembersFeedAndNotifies() throws Exception {
        registerAs("79161110001");
        // The album is created as the first user, and the store is then wiped so the second user
        // starts with nothing.
        final String albumId = albumWithBoris();
        // Boris's phone: nothing stored yet, and a socket of his own
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
        registerAs("79161110002");
        // Clearing the singleton makes getInstance build a new socket for the now-registered
        // second user.
        SocketManager.instance = null;
        SocketManager.getInstance().connect();

        // The album appearing in Boris's store shows that the socket message was handled and the
        // feed loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PhotobankManager.getInstance().getAlbumById(albumId) != null;
            }
        });
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one notification is expected for the new album.
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });
        // Disconnects so the socket does not outlive the test.
        SocketManager.getInstance().disconnect();
    }
}
