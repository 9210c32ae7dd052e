/*
 * Uploads the media of queued chat messages to the account's "Pager Media" Drive folder in the
 * background, then sends those messages. onHandleIntent reads message ids and a dialog id from the
 * Intent. startUploading checks the network and the folder, uploads each message's image or video,
 * records the result through setUploaded, and passes each uploaded message to the socket or group
 * sender. Upload progress goes to the shared ProgressList under the message id and is removed
 * after a successful upload. The Drive client is the one held by the DriveManager singleton.
 */
package com.pelsarix.android.drive;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.pelsarix.android.App;
import com.pelsarix.android.ProgressList;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.group.GroupManager;
import com.pelsarix.android.model.table.Attachment;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IntentService handles intents one at a time on its worker thread, so the blocking Drive calls
 * here stay off the UI thread.
 */
public class UploadMediaService extends IntentService {
    private final String TAG = "UploadMediaService";
    /**
     * Set in onCreate, before any intent is handled.
     */
    private com.google.api.services.drive.Drive mService;

    public UploadMediaService() {
        super("UploadMediaService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.e(TAG, "UploadMediaService onCreate");

        initDrive();
    }

    private void initDrive() {
        // The reference is taken once, so if DriveManager.initDrive later builds a new client,
        // this service keeps using the old one until it is created again.
        mService = DriveManager.getInstance().mService;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;

        ArrayList<String> messageList = intent.getStringArrayListExtra("messageList");
        String dialogId = intent.getStringExtra("dialogId");
        MyLog.e(TAG, "dialogId:" + dialogId);
        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class)
                .equalTo("id", dialogId).findFirst();
        MyLog.e(TAG, "dialog:" + dialog);

        // false means there was no network or no media folder; every listed message still found in
        // Realm is then marked NOT_UPLOADED through setUploaded with null.
        boolean connected = startUploading(messageList, dialog);

        if (!connected) { // returns error status to the message
            for (String messageId : messageList) {
                Message message = realm.where(Message.class)
                        .equalTo("id", messageId).findFirst();
                if (message != null)
                    this.setUploaded(message, null);
            }
        }
        realm.close();
    }

    /**
     * Returns false before touching any message when offline or when the media folder can't be
     * found or created. Otherwise it returns true even if single uploads fail, because those are
     * marked per message. Messages are handled in list order, one upload at a time.
     */
    private boolean startUploading(List<String> messageList, Dialog dialog) {

        // check network
        if (!NetworkUtils.isConnected(App.applicationContext)) {
            return false;
        }

        // With a null callback, an authorization error only shows up as a null folder here.
        final String mediaFolder = DriveManager.getInstance().getMediaFolder(null);
        // get media folder
        if (mediaFolder == null) {
            return false;
        }

        for (final String messageId : messageList) {
            // Each message uses its own Realm, which is closed at the end of the iteration.
            Realm realm = Realm.getDefaultInstance();
            Message message = realm.where(Message.class)
                    .equalTo("id", messageId).findFirst();

            if (message != null) {
                String fileId = null;
                // Any type other than IMAGE is uploaded as a video.
                if (message.getType().equals(MessageType.IMAGE))
                    fileId = uploadImage(mediaFolder, message);
                else
                    fileId = uploadVideo(mediaFolder, message);

                // The status is written before sending: NOT_UPLOADED for a null fileId, otherwise
                // SENDING with the id on the attachment.
                this.setUploaded(message, fileId);

                if (fileId != null) {
                    // send through web-socket
                    if (dialog.getType() == DialogType.PRIVATE) {
                        MyLog.e(TAG, "SocketManager sendMessage");
                        SocketManager.getInstance().sendMessage(message);
                    } else {
                        // Non-private dialogs go through GroupManager with the dialog's review
                        // bot, and its callbacks set SENT or NOT_SENT with the current time.
                        GroupManager.getInstance().sendGroupMessage(dialog.getReviewBot(), dialog.getId(), message, new GroupManager.Callback() {
                            @Override
                            public void onSuccess() {
                                RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.SENT, System.currentTimeMillis());
                            }

                            @Override
                            public void onFail(String message) {
                                RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.NOT_SENT, System.currentTimeMillis());
                            }
                        });
                    }
                }
            }
            realm.close();
        }
        return true;
    }

    /**
     * Re-encodes the local file with ImageUtils.resizeVideo, uploads the result as video/mp4,
     * grants anyone read access and returns the Drive id. It returns null when the source file is
     * missing or a request fails.
     */
    private String uploadVideo(String mediaFolder, Message message) {
        java.io.File sourceFile = new java.io.File(message.getAttachment().getLocalUrl());
        final String messageId = message.getId();
        java.io.File resultFile;
        if (sourceFile.exists()) {

            resultFile = ImageUtils.getInstance().resizeVideo(sourceFile);

            try {
                com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
                // The Drive name comes from the source file, not from the re-encoded copy.
                gFile.setName(sourceFile.getName());
                gFile.setParents(Collections.singletonList(mediaFolder));
                FileContent fileContent = new FileContent("video/mp4", resultFile);
                MyLog.e(TAG, "Content: " + fileContent.getLength());
                final Drive.Files.Create create = mService.files().create(gFile, fileContent)
                        .setFields("id, webContentLink");
                // As with images, chunked upload with progress reports is used only above
                // MINIMUM_CHUNK_SIZE, which is 256 KiB.
                if (fileContent.getLength() > MediaHttpUploader.MINIMUM_CHUNK_SIZE) {
                    create.getMediaHttpUploader()
                            .setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE)
                            .setProgressListener(new MediaHttpUploaderProgressListener() {
                                @Override
                                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                    float progress = (float) uploader.getProgress();
                                    MyLog.e(TAG, "progress: " + progress);
                                    // A progress of 0 is skipped, so nothing is recorded before
                                    // data is sent.
                                    if (progress == 0) return;
                                    ProgressList.getInstance().setProgress(messageId, progress);
                                }
                            });
                }

                gFile = create.execute();

                MyLog.e(TAG, "uploaded file = " + gFile.getId());

                Permission permission = new Permission();
                permission.setType("anyone");
                permission.setRole("reader");
                mService.permissions().create(gFile.getId(), permission).execute();

                // The progress entry is cleared only after success; after a failure it keeps the
                // last value set.
                ProgressList.getInstance().removeInfo(messageId);
                gFile.getWebContentLink();
                return gFile.getId();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uploads the local image unchanged as image/jpeg, while uploadVideo re-encodes first. The
     * other steps and the null cases are the same.
     */
    private String uploadImage(String mediaFolder, Message message) {
        java.io.File sourceFile = new java.io.File(message.getAttachment().getLocalUrl());
        final String messageId = message.getId();

        if (sourceFile.exists()) {

            try {
                com.google.api.services.drive.model.File gFile = new com.google.api.services.drive.model.File();
                gFile.setName(sourceFile.getName());
                gFile.setParents(Collections.singletonList(mediaFolder));
                FileContent fileContent = new FileContent("image/jpeg", sourceFile);
                MyLog.e(TAG, "Content: " + fileContent.getLength());
                final Drive.Files.Create create = mService.files().create(gFile, fileContent)
                        .setFields("id, webContentLink");
                if (fileContent.getLength() > MediaHttpUploader.MINIMUM_CHUNK_SIZE) {
                    create.getMediaHttpUploader()
                            .setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE)
                            .setProgressListener(new MediaHttpUploaderProgressListener() {
                                @Override
                                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                    float progress = (float) uploader.getProgress();
                                    MyLog.e(TAG, "progress: " + progress);
                                    if (progress == 0) return;
                                    ProgressList.getInstance().setProgress(messageId, progress);
                                }
                            });
                }

                gFile = create.execute();

                MyLog.e(TAG, "uploaded file = " + gFile.getId());

                Permission permission = new Permission();
                permission.setType("anyone");
                permission.setRole("reader");
                mService.permissions().create(gFile.getId(), permission).execute();

                ProgressList.getInstance().removeInfo(messageId);
                return gFile.getId();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the outcome in one transaction. A null fileId marks the message NOT_UPLOADED;
     * otherwise the id goes into the attachment url, which DriveManager.download later reads, and
     * the status becomes SENDING.
     */
    private void setUploaded(Message message, String fileId) {
        Realm r = Realm.getDefaultInstance();
        r.beginTransaction();

        if (fileId == null) {
            message.setStatus(MessageStatus.NOT_UPLOADED);
        } else {

            Attachment attachment = message.getAttachment();
            // A message without an attachment gets a new one to hold the file id.
            if (attachment == null)
                attachment = new Attachment();
            attachment.setUrl(fileId);
            message.setAttachment(attachment);
            message.setStatus(MessageStatus.SENDING);
        }
        r.copyToRealmOrUpdate(message);

        r.commitTransaction();
        r.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.e(TAG, "UploadMediaService onDestroy");
    }
}
