/*
 * Builds the app's file locations and trims them to a size. Each private folder getter creates its
 * directory when needed, and a public getter names a file inside it, usually an id plus ".jpg" or
 * ".png", or a date string for Pager images and received images. Cache-dir folders hold photobank,
 * review, preview, avatar and video files. Sent and received chat images live under the app's
 * files dir, and Pager images go to shared external storage and the media store. The clear methods
 * cap each folder at a fixed count through clearFolderLimit, while deleteFolders empties a fixed
 * set of other folder locations once.
 */
package com.pelsarix.android.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelsarix.android.App;
import com.pelsarix.android.model.table.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

import pub.devrel.easypermissions.EasyPermissions;

import vn.tungdx.mediapicker.utils.MediaUtils;

public class FileUtils {

    /**
     * Uses mkdir, so only the "Pager" level is created; its parent is the external storage root.
     */
    public static File getPagerFolder() {
        File root = new File(Environment.getExternalStorageDirectory(), "Pager");
        if (!root.exists()) {
            root.mkdir();
        }
        return root;
    }

    /**
     * The name comes from TimeUtils.getDateForFileName, so a call gives a new name only when that
     * string changes. mkdirs also creates "Pager" if it is missing.
     */
    private static File getPagerImageFile() {
        String date = TimeUtils.getDateForFileName();
        File root = new File(Environment.getExternalStorageDirectory(), "Pager/Pager Images");
        if (!root.exists()) {
            root.mkdirs();
        }
        return new File(root, date + ".jpg");
    }

    private static File getPhotobankFolder() {
        File root = new File(App.applicationContext.getCacheDir(), "photobank/images");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    public static File getPhotobankFile(String frontId) {
        File root = getPhotobankFolder();
        return new File(root, frontId + ".jpg");
    }

    private static File getReviewFolder() {
        File parent = new File(App.applicationContext.getCacheDir(), "review");
        if (!parent.exists()) {
            parent.mkdir();
        }
        return parent;
    }

    public static File getReviewFile(String frontId) {
        File root = getReviewFolder();
        return new File(root, frontId + ".jpg");
    }

    private static File getAlbumPreviewFolder() {
        File root = new File(App.applicationContext.getCacheDir(), "photobank/preview");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    public static File getAlbumPreviewFile(String frontId) {
        File root = getAlbumPreviewFolder();
        return new File(root, frontId + ".jpg");
    }

    /**
     * This folder sits under getFilesDir rather than the cache dir, so system cache clearing does
     * not remove sent images; clearImageFolder trims them.
     */
    private static File getSentImageFolder() {
        File parent = new File(App.applicationContext.getFilesDir(), "image/sent");
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return parent;
    }

    public static File getSentImageFile(String frontId) {
        File root = getSentImageFolder();
        return new File(root, frontId + ".jpg");
    }

    private static File getReceivedImageFolder() {
        File parent = new File(App.applicationContext.getFilesDir(), "image/received");
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return parent;
    }

    /**
     * Unlike the other file getters it takes no id: the name comes from the current date string,
     * so the caller must keep the returned file rather than rebuild it.
     */
    public static File getReceivedImageFile() {
        String date = TimeUtils.getDateForFileName();
        File root = getReceivedImageFolder();
        return new File(root, date + ".jpg");
    }

    /**
     * Public, and not capped at a count: clearImageFolder empties it completely with a limit of 0.
     */
    public static File getVideoFolder() {
        File parent = new File(App.applicationContext.getCacheDir(), "video");
        if (!parent.exists()) {
            parent.mkdir();
        }
        return parent;
    }

    private static File getChatPreviewFolder() {
        File root = new File(App.applicationContext.getCacheDir(), "image/preview");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    public static File getChatPreviewFile(String frontId) {
        File root = getChatPreviewFolder();
        return new File(root, frontId + ".jpg");
    }

    private static File getAvatarFolder() {
        File root = new File(App.applicationContext.getCacheDir(), "avatar");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    public static File getAvatarFile(String avatarId) {
        File root = getAvatarFolder();
        return new File(root, avatarId + ".png");
    }

    private static File getPreviewAvatarFolder() {
        File root = new File(App.applicationContext.getCacheDir(), "preview");
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    public static File getPreviewAvatarFile(String avatarId) {
        File root = getPreviewAvatarFolder();
        return new File(root, avatarId + ".png");
    }

    public static void clearPhotobankFolder() {
        File folder = getPhotobankFolder();
        clearFolderLimit(folder, 30);
    }

    public static void clearReviewFolder() {
        File folder = getReviewFolder();
        clearFolderLimit(folder, 15);
    }

    public static void clearAlbumPreviewFolder() {
        File folder = getAlbumPreviewFolder();
        clearFolderLimit(folder, 30);
    }

    /**
     * Full avatars keep at most 10 files, and their previews up to 50.
     */
    public static void clearAvatarFolder() {
        File folder = getAvatarFolder();
        clearFolderLimit(folder, 10);

        File preview = getPreviewAvatarFolder();
        clearFolderLimit(preview, 50);
    }

    public static void clearImageFolder() {
        File sent = getSentImageFolder();
        clearFolderLimit(sent, 30);

        File received = getReceivedImageFolder();
        clearFolderLimit(received, 30);

        File preview = getChatPreviewFolder();
        clearFolderLimit(preview, 30);

        // A limit of 0 removes every file in the video folder.
        clearFolderLimit(getVideoFolder(), 0);
    }

    /**
     * Keeps the newest limit files in folder. It sorts by last-modified time, oldest first, and
     * deletes the first files.length - limit entries. Example: 35 files with a limit of 30 deletes
     * the 5 oldest, while 30 or fewer deletes nothing. Failed deletes are ignored.
     */
    private static void clearFolderLimit(File folder, int limit) {
        File[] files = folder.listFiles();
        MyLog.e("FileUtils", folder.getName() + " Temp Folder files = " + files.length);
        if (files.length > limit) {
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            for (int i = 0; i < files.length - limit; i++) {
                MyLog.e("FileUtils", "DELETED: " + files[i].getName());
                files[i].delete();
            }
        }
    }

    public static void deleteFolders() {
        // Runs once: the flag defaults to true and is set false only after every folder is
        // handled, so a missing storage permission makes a later call try again.
        if (!Prefs.getInstance().getPref(Prefs.DELETE_FOLDERS, true))
            return;

        if (!EasyPermissions.hasPermissions(App.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        File photobankFolder = new File(Environment.getExternalStorageDirectory(), "Pager/Photobank");
        deleteFolder(photobankFolder);
        File photobankFolder2 = new File(App.applicationContext.getFilesDir(), "Pager/Photobank");
        deleteFolder(photobankFolder2);

        File videoFolder = new File(Environment.getExternalStorageDirectory(), "Pager/Video");
        deleteFolder(videoFolder);
        File imageFolder = new File(Environment.getExternalStorageDirectory(), "Pager/Image");
        deleteFolder(imageFolder);
        File avatarFolder = new File(App.applicationContext.getFilesDir(), "avatar");
        deleteFolder(avatarFolder);

        Prefs.getInstance().save(Prefs.DELETE_FOLDERS, false);
    }

    /**
     * Removes only plain files directly inside folder; subfolders, their contents and the folder
     * itself stay. Does nothing if folder is not a directory.
     */
    private static void deleteFolder(File folder) {
        if (folder.isDirectory())
            for (File child : folder.listFiles())
                if (child.isFile()) {
                    child.delete();
                }
    }

    /**
     * Copies into a date-named file under Pager/Pager Images and registers it with the media
     * store. Returns false only when the copy throws IOException.
     */
    public static boolean copyFileToExternal(File image) {
        File newImage = getPagerImageFile();
        try {
            org.apache.commons.io.FileUtils.copyFile(image, newImage);
            addImageToGallery(newImage.getAbsolutePath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts a MediaStore row whose DATA column points at the absolute path, with the current
     * time as DATE_TAKEN, so gallery apps can list the copied JPEG.
     */
    private static void addImageToGallery(final String filePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);
        App.applicationContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Writes sourceBitmap as JPEG at quality 99. Try-with-resources closes the stream on every
     * path, and any exception turns into false.
     */
    public static boolean saveBitmap(File file, Bitmap sourceBitmap) {
        try (FileOutputStream fileStream = new FileOutputStream(file)) {
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 99, fileStream);
            fileStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Attachments without a local path are skipped, and deleteQuietly reports no error if the file
     * is already gone.
     */
    public static void deleteMessageFile(Attachment attachment) {
        String localUrl = attachment.getLocalUrl();
        if (localUrl != null)
            org.apache.commons.io.FileUtils.deleteQuietly(new File(localUrl));
    }

    /**
     * File URIs give their path, and content URIs are resolved through MediaUtils against the
     * content resolver. Any other scheme returns the whole URI string, and a null uri gives null.
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null)
            return null;
        String uriScheme = uri.getScheme();
        String path = null;
        if (uriScheme.equals(ContentResolver.SCHEME_FILE)) {
            path = uri.getPath();
        } else if (uriScheme.equals(ContentResolver.SCHEME_CONTENT)) {
            path = MediaUtils.getRealImagePathFromURI(App.applicationContext.getContentResolver(), uri);
        } else {
            path = uri.toString();
        }
        return path;
    }

    public static File getTempFile() {
        File tempFile = null;
        try {
            // The prefix is the current time in milliseconds, and a null suffix makes
            // createTempFile use ".tmp". Returns null if creation fails.
            tempFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), null, App.applicationContext.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Writes a JPEG at quality 95 into a new cache temp file and returns its file URI, or null
     * after any exception.
     */
    public static Uri saveTempBitmap(Bitmap sourceBitmap) {
        FileOutputStream fileOutputStream = null;
        try {
            File file = getTempFile();
            if (file != null) {
                fileOutputStream = new FileOutputStream(file);
                sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed compress or flush leaves the stream open.
            if (fileOutputStream != null) try { fileOutputStream.close(); } catch (IOException ignored) { }
        }
        return null;
    }

}
