/*
 * Wraps one Google Drive v3 client, built from an OAuth2 account credential, and runs folder
 * lookups, uploads, downloads and deletions against it. Folder helpers query for a non-trashed
 * folder by name and create it when the query returns nothing; the upload helpers put files in
 * such a folder and grant anyone read access to each result. Drive calls block the calling thread,
 * except in createFolderAsync and download, which start their own thread; download then posts its
 * result to the UI thread. An authorization problem the user can fix comes back as an Intent
 * through a Callback, for the caller to start. UploadMediaService reads the public mService from
 * the singleton.
 */
package com.pelsarix.android.drive;

import android.content.Intent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.ProgressList;
import com.pelsarix.android.R;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Prefs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DriveManager {

    /** Root of the Drive API; a run against the server stand-in points it there. */
    public static String ROOT_URL = Drive.DEFAULT_ROOT_URL;

    /**
     * Receives the result of download; both methods are invoked through
     * AndroidUtils.runOnUIThread.
     */
    public interface DownloadCallback {
        void onSuccess(java.io.File file);

        void onFail();
    }

    /**
     * Gets progress from addReviewFiles for each Media item as a whole percentage from 0 to 100,
     * on the thread running the upload rather than the UI thread.
     */
    public interface UploadCallback {
        void onProgress(Media media, int progress);
    }

    /**
     * onResult gets the Intent from a UserRecoverableAuthIOException, or null from
     * createPhotoBankFolder when no such error occurred, on the thread that made the request.
     */
    public interface Callback {
        void onResult(Intent intent);

        void onFail();
    }

    private final String TAG = "DriveManagerNew";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile DriveManager instance;

    public com.google.api.services.drive.Drive mService;
    public GoogleAccountCredential credential;

    public static final int REQUEST_AUTHORIZATION = 120;

    /**
     * The unsynchronized read covers the common case; the second read inside the lock stops two
     * threads from each building a DriveManager. The local copy means the volatile field is read
     * only once on the fast path.
     */
    public static DriveManager getInstance() {
        DriveManager localInstance = instance;
        if (localInstance == null) {
            synchronized (DriveManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DriveManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * The constructor is public, so instances outside the singleton can be made, each with its own
     * client.
     */
    public DriveManager() {
        initDrive();
    }

    /**
     * Builds a new credential and mService and replaces the old ones, so later calls use the new
     * client. The credential asks for the full DRIVE scope and retries with exponential back-off.
     */
    public void initDrive() {
        credential = GoogleAccountCredential.usingOAuth2(
                App.applicationContext, Arrays.asList(DriveScopes.DRIVE))
                .setBackOff(new ExponentialBackOff());

        // A new credential has no account yet, so the name saved under the "accountName" pref is
        // applied. If nothing is saved, the client is built without an account.
        if (credential.getSelectedAccountName() == null) {
            String accountName = Prefs.getInstance().getPref("accountName", null);
            if (accountName != null)
                credential.setSelectedAccountName(accountName);
            MyLog.e(TAG, "accountName: " + accountName);
        }

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // ROOT_URL is read here, so changing it affects only clients built afterwards.
        mService = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(ROOT_URL)
                .setApplicationName(App.applicationContext.getString(R.string.app_name))
                .build();
    }

    /**
     * Runs createPhotoBankFolder on a new thread and calls back on that thread. The result is null
     * after success or a plain IO error, and an authorization Intent otherwise.
     */
    public void createFolderAsync(final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(createPhotoBankFolder());
            }
        });
        thread.start();
    }

    private Intent createPhotoBankFolder() {
        try {
            // Searches every folder the account can see for a non-trashed one named PhotoBank. A
            // new one is created only when none is found, so repeated sequential calls do not
            // duplicate it.
            FileList fileList = mService.files().list()
                    .setQ("name = 'PhotoBank' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                    .execute();
            MyLog.e(TAG, "fileList: " + fileList.getFiles().size() + "\n" + fileList.getFiles());
            if (fileList.getFiles().size() == 0) {
                File fileMetadata = new File();
                fileMetadata.setName("PhotoBank");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");

                // Only the id field is requested, and the returned File is not used.
                mService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
            }
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            // Returned so the caller can open the screen where the user grants access, then try
            // again.
            return e.getIntent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The attachment's url holds the Drive file id, which UploadMediaService.setUploaded stores
     * there, not a web address. Each call starts its own thread.
     */
    public void download(final Message message, final DownloadCallback callback) {
        final String fileId = message.getAttachment().getUrl();
        final String messageId = message.getId();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final java.io.File file = FileUtils.getReceivedImageFile();
                    Drive.Files.Get request = mService.files().get(fileId);
                    // The listener fires only while executeMediaAndDownloadTo runs on this
                    // request.
                    request.getMediaHttpDownloader().setProgressListener(new MediaHttpDownloaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                            float progress = (float) downloader.getProgress();
                            MyLog.e(TAG, "progress: " + progress);
                            // A progress of 0 is skipped, so nothing is recorded for the message
                            // before data arrives.
                            if (progress == 0) return;
                            // The value is a fraction from 0.0 to 1.0, stored in the shared
                            // ProgressList under the message id.
                            ProgressList.getInstance().setProgress(messageId, progress);
                        }
                    });
                    // The whole stream is copied before onSuccess, so the callback always gets a
                    // complete file.
                    // Only executeMediaAndDownloadTo goes through the downloader and its listener.
                    try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                        request.executeMediaAndDownloadTo(out);
                    }

                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(file);
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Runs synchronously on the caller's thread. It resolves the media folder, deletes any
     * previous avatar found there, then uploads the given file as JPEG and makes it readable by
     * anyone. It returns the new file id, or null when no file was given, the file does not exist
     * or a request failed. The old avatar is deleted before the upload starts.
     */
    public String updateAvatar(java.io.File avatarFile, Callback callback) {
        // An authorization error is passed to callback inside getMediaFolder, which then returns
        // null.
        String mediaFolder = getMediaFolder(callback);
        try {
            File prevAvatar = getAvatarFile(mediaFolder);
            if (prevAvatar != null) {
                mService.files().delete(prevAvatar.getId()).execute();
            }

            // With a null or missing file, the method ends after the delete and the account has no
            // avatar.
            if (avatarFile != null && avatarFile.exists()) {
                File fileMetadata = new File();
                fileMetadata.setName(avatarFile.getName());
                fileMetadata.setParents(Collections.singletonList(mediaFolder));
                FileContent fileContent = new FileContent("image/jpeg", avatarFile);
                File file = mService.files().create(fileMetadata, fileContent)
                        .setFields("id")
                        .execute();
                MyLog.e(TAG, "uploaded avatar = " + file.getId());

                // Type anyone with role reader lets anyone who has the file id or link read the
                // file.
                Permission permission = new Permission();
                permission.setType("anyone");
                permission.setRole("reader");
                mService.permissions().create(file.getId(), permission).execute();

                return file.getId();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first non-trashed JPEG named avatar.jpg directly under mediaFolder. It returns
     * null when mediaFolder is null or nothing matches. The folder id is placed into the query
     * text unchanged.
     */
    private File getAvatarFile(String mediaFolder) throws IOException {
        if (mediaFolder != null) {
            FileList fileList = mService.files().list()
                    .setQ("name = 'avatar.jpg' and '" + mediaFolder + "' in parents " +
                            "and mimeType = 'image/jpeg' and trashed = false")
                    .execute();
            if (fileList.getFiles().size() > 0) {
                return fileList.getFiles().get(0);
            }
        }
        return null;
    }

    /**
     * Returns the id of the "Pager Media" folder, creating it when no non-trashed one exists; with
     * several matches the first listed wins. Any IO error gives null. For a recoverable
     * authorization error, callback gets the Intent first if it is not null.
     */
    public String getMediaFolder(Callback callback) {
        MyLog.e(TAG, "getMediaFolder");
        try {
            FileList fileList = mService.files().list()
                    .setQ("name = 'Pager Media' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                    .execute();
            MyLog.e(TAG, "fileList: " + fileList.getFiles().size() + "\n" + fileList.getFiles());
            if (fileList.getFiles().size() > 0) {
                return fileList.getFiles().get(0).getId();
            } else {
                File fileMetadata = new File();
                fileMetadata.setName("Pager Media");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");

                File file = mService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
                return file.getId();
            }
        } catch (UserRecoverableAuthIOException e) {
            if (callback != null)
                callback.onResult(e.getIntent());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup-or-create steps as getMediaFolder, for "Pager HealthBot". There is no callback,
     * so every error, authorization included, just gives null.
     */
    public String getReviewFolder() {
        MyLog.e(TAG, "getReviewFolder");
        try {
            FileList fileList = mService.files().list()
                    .setQ("name = 'Pager HealthBot' and mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                    .execute();
            MyLog.e(TAG, "fileList: " + fileList.getFiles().size() + "\n" + fileList.getFiles());
            if (fileList.getFiles().size() > 0) {
                return fileList.getFiles().get(0).getId();
            } else {
                File fileMetadata = new File();
                fileMetadata.setName("Pager HealthBot");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");

                File file = mService.files().create(fileMetadata)
                        .setFields("id")
                        .execute();
                return file.getId();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uploads each Media item that has no fileId into the review folder, fills in its fileId and
     * link in place, and returns the same list. The folder id is cached in the "reviewFolderId"
     * pref after the first lookup, so later calls skip the query. Items that already have a fileId
     * are skipped, so calling again after a partial failure retries only the rest.
     */
    public List<Media> addReviewFiles(List<Media> list, final UploadCallback uploadCallback) {
        String reviewFolder = Prefs.getInstance().getPref("reviewFolderId", null);
        if (reviewFolder == null) {
            reviewFolder = getReviewFolder();
            // Without the folder nothing is uploaded; the items keep a null fileId.
            if (reviewFolder == null) return list;
            Prefs.getInstance().save("reviewFolderId", reviewFolder);
        }

        for (final Media media : list) {
            if (media.getFileId() != null) continue;

            // The Media uri becomes a path. Images are resized and videos re-encoded through
            // ImageUtils, and a null result from either skips the item.
            java.io.File sourceFile = new java.io.File(FileUtils.getPathFromUri(media.getUri()));
            java.io.File file;
            if (media.getType().equals("image")) {
                file = ImageUtils.getInstance().resizeImage(sourceFile, 1);
            } else {
                file = ImageUtils.getInstance().resizeVideo(sourceFile);
            }

            if (file == null)
                continue;
            MyLog.e(TAG, "file: " + file.getName());

            if (file.exists()) {
                File fileMetadata = new File();
                fileMetadata.setName(file.getName());
                fileMetadata.setParents(Collections.singletonList(reviewFolder));

                FileContent fileContent;
                if (media.getType().equals("image")) {
                    fileContent = new FileContent("image/jpeg", file);
                } else {
                    fileContent = new FileContent("video/mp4", file);
                }
                try {
                    final Drive.Files.Create create = mService.files().create(fileMetadata, fileContent)
                            .setFields("id, webContentLink, thumbnailLink");
                    // Only files larger than one minimum chunk use chunked upload with progress
                    // reports; smaller files go up in one request with no onProgress calls.
                    // MINIMUM_CHUNK_SIZE is 256 KiB in the client library, so a 1 MiB video goes
                    // up in 4 chunks.
                    if (fileContent.getLength() > MediaHttpUploader.MINIMUM_CHUNK_SIZE) {
                        create.getMediaHttpUploader()
                                .setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE)
                                .setProgressListener(new MediaHttpUploaderProgressListener() {
                                    @Override
                                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                        float progress = (float) uploader.getProgress();
                                        MyLog.e(TAG, "progress: " + progress);
                                        // 0.5 becomes 50; the cast truncates, so 0.999 gives 99.
                                        uploadCallback.onProgress(media, (int) (progress * 100));
                                    }
                                });
                    }

                    File uploadedFile = create.execute();

                    MyLog.e(TAG, "added review file = " + uploadedFile.getId());

                    Permission permission = new Permission();
                    permission.setType("anyone");
                    permission.setRole("reader");
                    mService.permissions().create(uploadedFile.getId(), permission).execute();

                    media.setFileId(uploadedFile.getId());
                    // Every "&export=download" is removed from webContentLink before it is stored
                    // as the item's link.
                    media.setLink(uploadedFile.getWebContentLink().replace("&export=download", ""));
                    MyLog.e(TAG, "getWebContentLink:" + uploadedFile.getWebContentLink());
                    MyLog.e(TAG, "thumbnailLink:" + uploadedFile.getThumbnailLink());

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only a produced file whose path contains "pager" is deleted, whether or not the
                // upload worked; files on other paths are kept.
                if (file.getAbsolutePath().contains("pager")) {
                    file.delete();
                }
            }
        }
        return list;
    }

    /**
     * Deletes each item's Drive file synchronously. Items without a fileId are skipped, and a
     * failed delete is logged without stopping the loop. The Media objects themselves are not
     * changed.
     */
    public void deleteMediaByIds(List<Media> removeList) {
        for (Media media : removeList) {
            if (media.getFileId() != null) {
                try {
                    mService.files().delete(media.getFileId()).execute();
                    MyLog.e(TAG, "file deleted: " + media.getFileId());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
