/*
 * Exercises ProfileActivity and SettingsActivity against StubServer. signIn registers a fixed
 * phone through registerAs and stores a name, after which each test opens the profile screen and
 * works the avatar chooser dialog by list position: 0 picks from the gallery, 1 uses the camera
 * and 2 deletes. Failure cases point DriveManager.ROOT_URL or UserConfig.BASE_URL_V2 at port 1 on
 * loopback, where connections are refused, and then check that the previous avatar file is left in
 * place. Uploads and deletions finish off the main thread, so the tests wait until the progress
 * bar is gone, which happens on success and on failure alike.
 */
package com.pelsarix.android.base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelsarix.android.App;
import com.pelsarix.android.NotificationsService;
import com.pelsarix.android.R;
import com.pelsarix.android.StubServerTest;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.model.table.User;
import com.pelsarix.stub.Store;
import com.soundcloud.android.crop.Crop;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;

import io.realm.Realm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles (issue 12): one's own as stored, deleting one's avatar, and another user's profile leading to the chat.
 */
public class ProfileTest extends StubServerTest {

    /**
     * saveConfig follows setName so the name is in storage, which is what the profile screen is
     * checked against.
     */
    private Store.Session signIn() {
        Store.Session me = registerAs("79160000201");
        UserConfig.currentUser.setName("Anna");
        UserConfig.saveConfig();
        return me;
    }

    @Test
    public void ownProfileShowsTheStoredUser() {
        signIn();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        assertEquals("Anna", ((TextView) profile.findViewById(R.id.textName)).getText().toString());
        // The phone is shown with a leading plus, though it is stored without one.
        assertEquals("+79160000201", ((TextView) profile.findViewById(R.id.textPhone)).getText().toString());
        // One's own profile offers no message button.
        assertEquals(View.GONE, profile.findViewById(R.id.viewMessage).getVisibility());
    }

    @Test
    public void newAvatarFromTheGalleryReachesDriveAndTheServer() throws Exception {
        final Store.Session me = signIn();
        signInToDrive();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        byte[] picture = "cropped picture".getBytes("UTF-8");
        chooseAvatar(profile, picture);

        // The server's avatar field holds the Drive file id, and the file is fetched from
        // DRIVE_URL plus that id, so matching bytes prove the cropped picture went through
        // unchanged.
        String fileId = App.getApi().getUserById(me.userId).execute().body().getAvatar();
        assertNotNull(fileId);
        assertArrayEquals(picture, IOUtils.toByteArray(new URL(UserConfig.DRIVE_URL + fileId)));
    }

    @Test
    public void avatarThatDriveDidNotTakeGivesWayToThePreviousOne() throws Exception {
        signIn();
        // Set before signInToDrive, so Drive requests go to port 1 and are refused.
        DriveManager.ROOT_URL = "http://127.0.0.1:1/";
        signInToDrive();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        File avatar = new File(profile.getFilesDir(), "avatar.jpg");
        FileUtils.writeStringToFile(avatar, "previous picture", "UTF-8");

        chooseAvatar(profile, "cropped picture".getBytes("UTF-8"));

        assertEquals("previous picture", FileUtils.readFileToString(avatar, "UTF-8"));
        // A failed upload must restore the previous file and answer RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
    }

    @Test
    public void avatarThatTheServerDidNotGetGivesWayToThePreviousOne() throws Exception {
        signIn();
        signInToDrive();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        File avatar = new File(profile.getFilesDir(), "avatar.jpg");
        FileUtils.writeStringToFile(avatar, "previous picture", "UTF-8");
        // Changed only after Drive sign-in and opening the screen, so REST requests are the ones
        // sent to the refused port.
        UserConfig.BASE_URL_V2 = "http://127.0.0.1:1/";

        chooseAvatar(profile, "cropped picture".getBytes("UTF-8"));

        assertEquals("previous picture", FileUtils.readFileToString(avatar, "UTF-8"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
    }

    /** Picks a picture from the gallery, crops it to the given bytes and waits for the upload to end. */
    private static void chooseAvatar(final ProfileActivity profile, byte[] picture) throws Exception {
        // Granted up front, so picking from the gallery does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.imageSetAvatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        // The gallery answers with a content Uri, and the screen then starts the crop step, read
        // next.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        // The crop screen writes the square picture where it was told, then answers.
        FileUtils.writeByteArrayToFile(new File(Crop.getOutput(crop).getPath()), picture);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The progress bar goes away whether the upload succeeded or failed, so this wait serves
        // both kinds of test.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void cameraRefusedOnceIsAskedForAgainNotOpened() {
        signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // With a rationale due for CAMERA, choosing the camera must ask for the permission again
        // rather than open the camera.
        shadowOf(profile.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);

        profile.findViewById(R.id.imageSetAvatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(profile).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(profile).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void switchingNotificationsOffKeepsThePushServiceFromRestarting() {
        // The switch turns notifications off; creating and destroying the service afterwards must
        // send no broadcast, so nothing is there to restart it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.switchNotifications).performClick();
        Robolectric.buildService(NotificationsService.class).create().destroy();

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void deletingTheAvatarClearsItOnTheServer() throws Exception {
        final Store.Session me = signIn();
        signInToDrive();
        // Gives the server an avatar value first, so the deletion has something to clear.
        App.getApi().updateUser(Collections.singletonMap("avatar", "1avatarfile")).execute();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        final File avatar = new File(profile.getFilesDir(), "avatar.jpg");
        // The local avatar file whose removal marks the deletion as finished.
        avatar.createNewFile();

        profile.findViewById(R.id.imageSetAvatar).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 2, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !avatar.exists();
            }
        });

        User onServer = App.getApi().getUserById(me.userId).execute().body();
        // The server's avatar must be null after the deletion.
        assertNull(onServer.getAvatar());
    }

    @Test
    public void avatarDeletionTheServerDidNotGetKeepsTheAvatar() throws Exception {
        signIn();
        signInToDrive();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        File avatar = new File(profile.getFilesDir(), "avatar.jpg");
        avatar.createNewFile();
        // With the server unreachable, the deletion must fail and keep the local file.
        UserConfig.BASE_URL_V2 = "http://127.0.0.1:1/";

        profile.findViewById(R.id.imageSetAvatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });

        assertTrue(avatar.exists());
    }

    @Test
    public void otherUsersProfileOpensTheChat() {
        signIn();
        // The other user is written to Realm first, because the profile screen looks it up there
        // by the userId extra.
        User other = new User();
        other.setId("5b0000000000000000000042");
        other.setName("Boris");
        other.setNameLocal("Boris");
        other.setLogin("79160000202");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(other);
        realm.commitTransaction();
        realm.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("userId", other.getId());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals("Boris", ((TextView) profile.findViewById(R.id.textName)).getText().toString());

        profile.findViewById(R.id.viewMessage).performClick();

        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opened for a private conversation uses the other user's id as its dialogId.
        assertEquals(other.getId(), chat.getStringExtra("dialogId"));
    }
}
