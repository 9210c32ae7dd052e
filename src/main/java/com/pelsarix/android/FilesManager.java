/*
 * Turns picked media into stored messages and moves their files through upload and download.
 * sendMediaMessages saves one message per picked item through RealmManager, resizing photos first.
 * It then starts UploadMediaService with all the new message ids and the dialog id. uploadMedia
 * starts the same service for one existing message. downloadMedia hands a message to DriveManager
 * and records the outcome through RealmManager.
 */
package com.pelsarix.android;

import android.content.Context;
import android.content.Intent;

import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.drive.UploadMediaService;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;

import java.io.File;
import java.util.ArrayList;

import vn.tungdx.mediapicker.MediaItem;

public class FilesManager  {
    private static volatile FilesManager instance;
    private final String TAG = FilesManager.class.getSimpleName();

    public FilesManager() {

    }

    public static FilesManager getInstance() {
        FilesManager localInstance = instance;
        if (localInstance == null) {
            synchronized (FilesManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new FilesManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Ids are collected in picking order, so the service's messageList follows mediaItemList. An
     * empty list still starts the service, with an empty messageList. The dialog must be non-null,
     * because it is passed to every save and its id is read after the loop.
     */
    public void sendMediaMessages(Context context, ArrayList<MediaItem> mediaItemList, User user, Dialog dialog) {
        ArrayList<String> idList = new ArrayList<>();
        for (MediaItem mediaItem : mediaItemList) {
            // Any item that is not a photo is saved as VIDEO.
            if (mediaItem.isPhoto()) {
                File file1 = new File(mediaItem.getPathOrigin(context));
                File file2 = ImageUtils.getInstance().resizeImage(file1, 2);
                // The message stores the resized file2, not the original file1.
                Message message = RealmManager.getInstance().saveMediaMessage(user, dialog, file2, MessageType.IMAGE);
                MyLog.e(TAG, "file2 = " + file2.getName());
                idList.add(message.getId());
            } else {
                File file = new File(mediaItem.getPathOrigin(context));
                // Videos are stored from their original path without any processing.
                Message message = RealmManager.getInstance().saveMediaMessage(user, dialog, file, MessageType.VIDEO);
                idList.add(message.getId());
            }
        }
        Intent intent = new Intent(App.applicationContext, UploadMediaService.class);
        intent.putStringArrayListExtra("messageList", idList);
        intent.putExtra("dialogId", dialog.getId());
        App.applicationContext.startService(intent);
    }

    /**
     * Queues one existing message for upload again. If the local file no longer exists, nothing
     * changes. UPLOADING is set before the service starts. Like sendMediaMessages, the dialogId
     * extra is sent.
     */
    public void uploadMedia(Message message) {
        // The message must have an attachment with a local path. A path that points to no file
        // makes exists() false, and the method returns.
        File file = new File(message.getAttachment().getLocalUrl());
        MyLog.e(TAG, "uploadMedia starting: " + file.getAbsolutePath());
        if (!file.exists()) {
            return;
        }
        // The status is set only after the file check, so a missing file leaves the message's
        // status untouched.
        RealmManager.getInstance().setMessageStatus(message.getId(), MessageStatus.UPLOADING, 0L);
        ArrayList<String> idList = new ArrayList<>();
        idList.add(message.getId());
        Intent intent = new Intent(App.applicationContext, UploadMediaService.class);
        intent.putStringArrayListExtra("messageList", idList);
        intent.putExtra("dialogId", message.getDialogId());
        App.applicationContext.startService(intent);
    }

    /**
     * Sets DOWNLOADING before the download starts. On success the local path is stored; on failure
     * setDownloaded receives null.
     */
    public void downloadMedia(final Message message) {
        RealmManager.getInstance().setMessageStatus(message.getId(), MessageStatus.DOWNLOADING, 0L);
        // message is final so the callbacks can read its id whenever DriveManager calls them back.
        DriveManager.getInstance().download(message, new DriveManager.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                MyLog.e(TAG, "Yeah!");
                RealmManager.getInstance().setDownloaded(message.getId(), file.getAbsolutePath());
            }

            @Override
            public void onFail() {
                MyLog.e(TAG, "FAIL!!");
                RealmManager.getInstance().setDownloaded(message.getId(), null);
            }
        });
    }
}
