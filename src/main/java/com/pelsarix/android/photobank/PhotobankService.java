/*
 * Uploads a batch of local images to Google Drive and then registers each one with the app's album
 * API. onHandleIntent gets the album's Drive folder id from Prefs, keyed by album id; when none is
 * stored, it finds or creates a top-level "Photobank" folder and a subfolder named after the album
 * title. Each image is uploaded as a resized copy made readable by anyone, and then a tiny
 * thumbnail plus the Drive file id are posted to the album. Progress goes out as a notification
 * and a local broadcast, and any failure sets the shared failed flag, which onDestroy broadcasts
 * as the batch result.
 */
package com.pelsarix.android.photobank;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.pelsarix.android.App;
import com.pelsarix.android.Consts;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Prefs;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class PhotobankService extends IntentService {

    private final String TAG = "PhotobankService";
    /**
     * Drive folder for the album of the intent being handled; set in onHandleIntent before
     * uploads, and uploadImageToDrive returns null while it is null.
     */
    private String folderId = null;
    /**
     * Set when an image of any handled intent was not added to its album; onDestroy reports it.
     */
    private boolean failed;

    /**
     * Shared Drive client taken from DriveManager in onCreate, which runs before any
     * onHandleIntent call.
     */
    private Drive mService;

    public PhotobankService() {
        super("PhotobankService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.e(TAG, "PhotobankService onCreate");
        initDrive();
    }

    private void initDrive() {
        mService = DriveManager.getInstance().mService;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        String albumId = intent.getStringExtra("albumId");
        // A missing Prefs entry (null) means no Drive folder is known yet for this album.
        folderId = Prefs.getInstance().getString(albumId);

        int i = 0;
        List<String> images = intent.getStringArrayListExtra("media");
        // Reports 0 of N before any network work; with the post-increment in the loop, 3 images
        // report 0, 0, 1, 2.
        showProgress(i, images.size());

        if (folderId == null) {
            MyLog.e(TAG, "Creating Folder");
            // createFolders returns null on any Drive error, so nothing is cached and the next
            // intent for this album searches or creates again.
            folderId = createFolders(intent.getStringExtra("title"));
            if (folderId != null) {
                Prefs.getInstance().save(albumId, folderId);
            }
        }

        if (folderId != null) {
            MyLog.e(TAG, "Opening Folder");
            for (String img : images) {
                showProgress(i++, images.size());
                // The album API call needs the Drive file id, so the Drive upload must succeed
                // before the image is added.
                String fileId = uploadImageToDrive(img);
                if (fileId != null) {
                    addImageToAlbum(img, fileId, albumId);
                } else {
                    failed = true;
                }
            }

            // Called once after the loop, whatever the per-image results.
            PhotobankManager.getInstance().getFeed();
        } else {
            // No folder means no image was uploaded, so the whole intent counts as failed.
            failed = true;
        }
    }

    /**
     * Progress broadcasts carry "i" and "count" but no "result" extra, which is how listeners can
     * tell them apart from the final broadcast in onDestroy.
     */
    private void showProgress(int i, int size) {
        NotificationHelper.getInstance().uploadingAlbum(this, i, size);

        Intent intent = new Intent(Consts.ACTION_UPLOADING_ALBUM);
        intent.putExtra("i", i);
        intent.putExtra("count", size);
        LocalBroadcastManager.getInstance(App.applicationContext).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // false leaves the current notification in place while leaving foreground state.
        stopForeground(false);
        Intent intent = new Intent(Consts.ACTION_UPLOADING_ALBUM);
        // Listeners get "success" when every image was added, and "fail" otherwise; per-image
        // results are not sent here.
        intent.putExtra("result", failed ? "fail" : "success");
        LocalBroadcastManager.getInstance(App.applicationContext).sendBroadcast(intent);
    }

    /**
     * Returns the new Drive file id, or null when no folder is set or an IOException occurs; the
     * local file itself is not changed.
     */
    private String uploadImageToDrive(String img) {
        if (folderId == null) {
            return null;
        }

        File file = new File(img);
        File fileResized = null;
        try {
            // The resized copy is what goes to Drive. It is deleted after both Drive calls, or
            // when either throws.
            fileResized = ImageUtils.getInstance().resizeImage(file, 0);
            MyLog.e(TAG, "file = " + fileResized.getName());
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(fileResized.getName());
            fileMetadata.setParents(Collections.singletonList(folderId));
            FileContent mediaContent = new FileContent("image/jpeg", fileResized);

            // setFields("id") limits the response to the id, the only field used afterwards.
            Drive.Files.Create create = mService.files().create(fileMetadata, mediaContent).setFields("id");
            create.getMediaHttpUploader()
                    .setChunkSize(256 * 1024)
                    .setProgressListener(new MediaHttpUploaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
                            // getProgress is a fraction, so 0.5 is logged as 50.0; progress is
                            // only logged, not shown to the user.
                            MyLog.e(TAG, "progress: " + (mediaHttpUploader.getProgress() * 100.0));
                        }
                    });
            com.google.api.services.drive.model.File uploadedFile = create.execute();
            MyLog.e(TAG, "uploaded file = " + uploadedFile.getId());

            Permission permission = new Permission();
            // Type "anyone" with role "reader" lets anyone holding the file id view it without the
            // owner's account.
            permission.setType("anyone");
            permission.setRole("reader");
            mService.permissions().create(uploadedFile.getId(), permission).execute();

            fileResized.delete();
            return uploadedFile.getId();
        } catch (IOException e) {
            e.printStackTrace();
            // fileResized is still null when resizeImage itself threw.
            if (fileResized != null) fileResized.delete();
        }

        return null;
    }

    /**
     * Builds a 10x10 thumbnail from the original image rather than the resized copy, and sends it
     * together with the Drive file id; only HTTP 201 counts as success, so any other code or an
     * IOException sets failed.
     */
    private void addImageToAlbum(String imagePath, String fileId, String albumId) {
        MyLog.e(TAG, "addImageToAlbum");
        File file = new File(imagePath);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // extractThumbnail center-crops and scales to exactly 10x10 pixels.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 10, 10);
        // Temporary file named from the current time in milliseconds; it is deleted at the end of
        // this method.
        File fileLow = FileUtils.getPhotobankFile(String.valueOf(System.currentTimeMillis()));
        FileUtils.saveBitmap(fileLow, thumb);
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), fileLow);
        // The part is named "mediaFile" and carries the original file name, even though its bytes
        // are the thumbnail.
        MultipartBody.Part body = MultipartBody.Part.createFormData("mediaFile", file.getName(), requestBody);
        // The Drive file id is sent as its own text part beside the image part.
        RequestBody part = RequestBody.create(MediaType.parse("multipart/form-data"), fileId);
        try {
            Response response = App.getApi().addImage(albumId, part, body).execute();
            MyLog.e(TAG, "addImage code: " + response.code());
            // For example, a 200 response is still treated as a failure.
            if (response.code() == 201) {
                MyLog.e(TAG, "addImage result success");
            } else {
                failed = true;
                MyLog.e(TAG, "error: " + ApiUtils.getReason(response.errorBody()));
            }
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }
        // Reached after success, an error code or a caught IOException, so the thumbnail file is
        // removed in all three cases.
        fileLow.delete();
    }

    /**
     * Returns the id of the album folder under "Photobank", reusing an existing subfolder with the
     * exact same name, or null on any Drive error.
     */
    private String createFolders(String folderName) {
        MyLog.e(TAG, "createFolders");
        // 1. Search Photobank folder
        try {
            FileList fileList = mService.files().list()
                    .setQ("name = 'Photobank' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                    .execute();

            MyLog.e(TAG, "fileList: " + fileList.getFiles().size() + "\n" + fileList.getFiles());

            if (fileList.getFiles().size() > 0) {
                // Photobank folder exists
                String pagerFolderId = fileList.getFiles().get(0).getId();
                FileList fileList2 = mService.files().list()
                        .setQ("'" + pagerFolderId + "' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                        .execute();

                for (com.google.api.services.drive.model.File file : fileList2.getFiles()) {
                    // Exact, case-sensitive match; the query itself only narrows the list to
                    // folders under the parent.
                    if (file.getName().equals(folderName)) {
                        return file.getId();
                    }
                }

                MyLog.e(TAG, "fileList2: " + fileList2.getFiles().size() + "\n" + fileList2.getFiles());
                return createFolderWithTitle(pagerFolderId, folderName);
            } else {
                // need to create Photobank folder
                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                file.setName("Photobank");
                file.setMimeType("application/vnd.google-apps.folder");

                // Created with no parents, so Drive places it in the root of My Drive.
                file = mService.files().create(file).setFields("id").execute();
                return createFolderWithTitle(file.getId(), folderName);
            }
        } catch (UserRecoverableAuthIOException e) {
            // Drive wants the user to grant access again; the next upload to this album retries.
            startActivity(e.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a folder under the given parent and returns its id, or null after logging an error.
     */
    private String createFolderWithTitle(String pagerFolderId, String title) {
        try {
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setName(title);
            file.setMimeType("application/vnd.google-apps.folder");
            file.setParents(Collections.singletonList(pagerFolderId));

            file = mService.files().create(file).setFields("id").execute();
            return file.getId();
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            // Opens the consent screen from a service, which needs FLAG_ACTIVITY_NEW_TASK; the
            // method still returns null.
            startActivity(e.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
