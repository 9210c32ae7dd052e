/*
 * Loads avatars, logos, album covers and chat media into ImageViews through Glide, and shrinks
 * photos and videos before they are sent. Images for other users, albums and chat messages are
 * downloaded as bitmaps with Glide's caches off, written to preview files, and later loaded from
 * those files. Several file loads use the file's lastModified time as the Glide signature, so
 * rewriting a file forces a fresh decode. Group avatars are drawn locally as a colored circle with
 * initials and saved as PNG. resizeImage and resizeVideo cap the longer side and re-encode, and
 * for photos EXIF tags are copied to the new file.
 */
package com.pelsarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.iceteck.silicompressorr.SiliCompressor;
import com.pelsarix.android.App;
import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.enums.FolderType;
import com.pelsarix.android.model.table.Company;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.Rank;
import com.pelsarix.android.model.table.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * Set once inside the class lock in getInstance; volatile so a thread that reads it non-null
     * sees a fully constructed object.
     */
    private static volatile ImageUtils instance = null;
    /**
     * Longest side in pixels that resizeImage keeps; larger photos are scaled down to it.
     */
    private final int imageSize;
    /**
     * Seventeen packed color ints, used as the fill of a generated group avatar when the dialog
     * stores no parseable color, and by getRandomColor.
     */
    private List<Integer> materialColors = Arrays.asList(
            -1739917,
            -1023342,
            -4560696,
            -6982195,
            -8812853,
            -10177034,
            -11549705,
            -11677471,
            -11684180,
            -8271996,
            -5319295,
            -30107,
            -2825897,
            -10929,
            -18611,
            -6190977,
            -7297874);
    /**
     * Application context, so Glide requests made with it follow the application's lifecycle
     * rather than a screen's.
     */
    private Context context;

    public ImageUtils() {
        imageSize = 1600;
        context = App.applicationContext;
    }

    /**
     * Double-checked locking: on the fast path the volatile field is read once into a local. The
     * second check under the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static ImageUtils getInstance() {
        ImageUtils localInstance = instance;
        if (localInstance == null) {
            synchronized (ImageUtils.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ImageUtils();
                }
            }
        }
        return localInstance;
    }

    public void showProfileAvatar(User user, ImageView view) {
        showProfileAvatar(user, view, 150);
    }

    /**
     * Two paths: the signed-in user's avatar comes only from a local file, while any other user's
     * avatar is read from a per-user preview file or downloaded into it.
     */
    public void showProfileAvatar(User user, ImageView view, int avatarSize) {
        // The own avatar is read from avatar.jpg in the app files dir with both Glide caches off
        // and a signature from the file time, so a replaced file is decoded again. If the file is
        // absent nothing is loaded and the view keeps its earlier image.
        if (user.getId().equals(UserConfig.currentUser.getId())) {
            File file = new File(context.getFilesDir(), "avatar.jpg");
            if (file.exists()) {
                GlideApp
                        .with(context)
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .circleCrop()
                        .signature(new ObjectKey(String.valueOf(file.lastModified())))
                        .placeholder(R.drawable.ph_user)
                        .into(view);
            }
        } else {
            // Same per-user preview path that deleteOldAvatar removes.
            File file = FileUtils.getPreviewAvatarFile(user.getId());

            if (user.getAvatar() == null) {
                // Dropping the old preview means a later non-null avatar is downloaded rather than
                // read from this file.
                if (file.exists()) file.delete();
                // A download still running for the view's earlier user is cancelled.
                GlideApp.with(context).clear(view);
                view.setImageResource(R.drawable.ph_user);
                return;
            }
            // The preview was saved already circle-cropped, so here it is only sized to 200 by
            // 200; the file time signature keeps Glide from reusing an entry made for an older
            // file.
            if (file.exists()) {
                GlideApp
                        .with(context)
                        .load(file)
                        .placeholder(R.drawable.ph_user)
                        .override(200, 200)
                        .signature(new ObjectKey(String.valueOf(file.lastModified())))
                        .into(view);
            } else {
                // The preview file acts as the cache, so Glide's own caches are skipped. The
                // result is written to the file and then shown. The target is bound to the view,
                // so Glide cancels it when the view is reused for another user.
                GlideApp
                        .with(context)
                        .asBitmap()
                        .load(UserConfig.DRIVE_URL + user.getAvatar())
                        .placeholder(R.drawable.ph_user)
                        .circleCrop()
                        .override(200, 200)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(new BitmapImageViewTarget(view) {

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                // Saved as PNG because circleCrop leaves transparent corners,
                                // which JPEG cannot hold. Loading the file later therefore needs
                                // no circleCrop. If the write fails, nothing is shown.
                                if (saveBitmapToPNG(file, resource)) {
                                    MyLog.e(TAG, user.getNameLocal() + "show just saved image");

                                    // Shown through this target, since Glide refuses a new
                                    // load into the view inside this callback.
                                    super.onResourceReady(resource, transition);
                                }
                            }
                        });
            }
        }

    }

    /**
     * Removes both the preview and the full avatar file for the id, so the next showProfileAvatar
     * downloads again and, for a group id, the next showGroupAvatar redraws.
     */
    public void deleteOldAvatar(String userId) {
        File filePreviewAvatarFile = FileUtils.getPreviewAvatarFile(userId);
        File fileAvatarFile = FileUtils.getAvatarFile(userId);
        if (filePreviewAvatarFile.exists()) {
            filePreviewAvatarFile.delete();
        }
        if (fileAvatarFile.exists()) {
            fileAvatarFile.delete();
        }
    }

    /**
     * Shows the group's avatar from its avatar file, drawing that file first when it does not
     * exist yet.
     */
    public void showGroupAvatar(Dialog dialog, ImageView view) {

        File file = FileUtils.getAvatarFile(dialog.getId());

        if (file.exists()) {
            GlideApp
                    .with(context)
                    .load(file)
                    .placeholder(R.drawable.ph_user)
                    .signature(new ObjectKey(String.valueOf(file.lastModified())))
                    .into(view);
        } else {
            // Drawn and saved on the calling thread before the load starts. When the dialog has no
            // name, createGroupAvatar writes nothing and the load finds no file.
            createGroupAvatar(dialog, file);
            GlideApp
                    .with(context)
                    .load(file)
                    .placeholder(R.drawable.ph_user)
                    .signature(new ObjectKey(String.valueOf(file.lastModified())))
                    .into(view);
        }
    }

    /**
     * Uses the caller's context, so Glide ties the request to that screen's lifecycle, and keeps
     * Glide's default caching, unlike the avatar loads.
     */
    public void showCompanyLogo(Context context, Company company, ImageView view) {
        GlideApp
                .with(context)
                .load(UserConfig.AVATAR_URL + company.getLogo())
                .into(view);
    }

    /**
     * Same as showCompanyLogo, with the rank's logo path.
     */
    public void showRankLogo(Context context, Rank rank, ImageView view) {
        GlideApp
                .with(context)
                .load(UserConfig.AVATAR_URL + rank.getLogo())
                .into(view);
    }

    /**
     * Returns true when writing and closing raised no exception; try-with-resources closes the
     * stream on every path. PNG is lossless, so the quality value 100 has no effect.
     */
    private boolean saveBitmapToPNG(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @param type 0 - photobank; 1 - review; otherwise - sent image
     */
    private File saveBitmapToJPG(Bitmap finalBitmap, String name, int type) {
        // Chooses the target file from the type through FolderType, writes JPEG at quality 100 and
        // returns that file, or null if choosing, writing or closing threw.
        try {
            File file;
            switch (type) {
                case FolderType.PHOTOBANK:
                    file = FileUtils.getPhotobankFile(name);
                    break;
                case FolderType.REVIEW:
                    file = FileUtils.getReviewFile(name);
                    break;
                default:
                    file = FileUtils.getSentImageFile(name);
                    break;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a JPEG at quality 100 to the given file; JPEG has no alpha channel, so it suits the
     * square album and chat previews, not the circle-cropped avatars.
     */
    private boolean saveBitmapToJPG(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Album cover comes from the preview file if present; otherwise it is downloaded from
     * DRIVE_URL with the id and SIZE_700 appended, with Glide's caches off, saved as JPEG, and
     * loaded from the file.
     */
    public void showAlbum(String id, ImageView view) {
        File file = FileUtils.getAlbumPreviewFile(id);
        if (file.exists()) {
            GlideApp
                    .with(context)
                    .load(file)
                    .centerCrop()
                    .into(view);
        } else {
            GlideApp
                    .with(context)
                    .asBitmap()
                    .load(UserConfig.DRIVE_URL + id + UserConfig.SIZE_700)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap scaled, @Nullable Transition<? super Bitmap> transition) {
                            // The view is filled by a second request from the saved file, so when
                            // the save fails the view gets nothing from this call.
                            if (saveBitmapToJPG(file, scaled)) {
                                GlideApp
                                        .with(context)
                                        .load(file)
                                        .centerCrop()
                                        .into(view);
                            }
                        }
                    });
        }
    }

    /**
     * Picks the source for a chat attachment's image: the local original, then the cached preview,
     * then a download that becomes the preview. Messages without an attachment are skipped.
     */
    public void showMedia(Message message, ImageView view) {
        if (message.getAttachment() == null) return;

        File previewFile = FileUtils.getChatPreviewFile(message.getId());
        // A null local path or a deleted local file falls through to the preview.
        File sourceFile = null;
        if (message.getAttachment().getLocalUrl() != null)
            sourceFile = new File(message.getAttachment().getLocalUrl());

        if (sourceFile != null && sourceFile.exists()) {
            GlideApp
                    .with(context)
                    .load(previewFile)
                    .centerCrop()
                    .into(view);
            // Glide replaces a view's earlier request when a new one is made into it, so this
            // local original is the load that stays in effect.
            GlideApp
                    .with(context)
                    .load(sourceFile)
                    .centerCrop()
                    .into(view);
        } else if (previewFile.exists()) {
            GlideApp
                    .with(context)
                    .load(previewFile)
                    .centerCrop()
                    .into(view);
        } else {
            // No local copy at all: the attachment URL is fetched with Glide's caches off, since
            // the saved preview file takes their place.
            GlideApp
                    .with(context)
                    .asBitmap()
                    .load(UserConfig.DRIVE_URL + message.getAttachment().getUrl())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap scaled, @Nullable Transition<? super Bitmap> transition) {
                            // Unlike showAlbum, the reload carries the file time signature, so
                            // Glide does not show an entry cached for an earlier file at this
                            // path.
                            if (saveBitmapToJPG(previewFile, scaled)) {
                                GlideApp
                                        .with(context)
                                        .load(previewFile)
                                        .centerCrop()
                                        .signature(new ObjectKey(String.valueOf(previewFile.lastModified())))
                                        .into(view);
                            }
                        }
                    });
        }
    }

    /**
     * @param type 0 - photobank
     *             1 - review
     *             otherwise - sent image
     */
    public File resizeImage(File mPhotoFile, int type) {

        // Decodes the whole photo at full resolution in RGB_565, two bytes a pixel with no alpha,
        // half the memory of ARGB_8888. A 4000 by 3000 photo takes 24,000,000 bytes, logged as 22
        // MB because the integer divisions round down.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inDither = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mPhotoFile.getAbsolutePath(), opts);
        MyLog.e(TAG, "bitmap origin length: " + (bitmap.getByteCount() / 1024 / 1024) + "MB");
        int width, height;
        double ratio;

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        MyLog.e(TAG, "width = " + bitmapWidth + " height = " + bitmapHeight);
        // Only photos with a side over imageSize are scaled; smaller ones are still re-encoded as
        // JPEG, so their result is written to the type's folder too.
        if (bitmapWidth > imageSize || bitmapHeight > imageSize) {

            // The longer side becomes imageSize and the other keeps the aspect ratio, truncated:
            // 4000 by 3000 gives ratio 2.5 and 1600 by 1200; 3000 by 4000 gives 1200 by 1600.
            // Square images take the else branch and become 1600 by 1600, scaled with filter off,
            // so nearest-neighbour sampling.
            if (bitmapWidth > bitmapHeight) {
                ratio = (double) bitmapWidth / imageSize;
                width = imageSize;
                height = (int) (bitmapHeight / ratio);
            } else {
                ratio = (double) bitmapHeight / imageSize;
                height = imageSize;
                width = (int) (bitmapWidth / ratio);
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
            MyLog.e(TAG, "new width = " + scaled.getWidth() + " new height = " + scaled.getHeight());
            MyLog.e(TAG, "bitmap scaled length: " + (scaled.getByteCount() / 1024 / 1024) + "MB");
            // The new file keeps the original's file name in the type's folder; EXIF tags lost in
            // re-encoding are then copied over from the original.
            File file = saveBitmapToJPG(scaled, mPhotoFile.getName(), type);
            setMetaData(mPhotoFile, file);
            // Both bitmaps are recycled only after the file is written, since compress reads their
            // pixels.
            bitmap.recycle();
            scaled.recycle();
            return file;
        } else {
            File file = saveBitmapToJPG(bitmap, mPhotoFile.getName(), type);
            setMetaData(mPhotoFile, file);
            return file;
        }
    }

    /**
     * Returns the original file when it is under 20 MB, otherwise a compressed copy in the video
     * folder whose longer side is at most 1280, or null if the compressor throws
     * URISyntaxException.
     */
    public File resizeVideo(File originalFile) {
        // Whole megabytes, rounded down: a 20,971,519-byte file counts as 19 and is returned
        // unchanged.
        long originalSizeInMb = (originalFile.length() / 1024) / 1024;
        // Read before the size test, so even a small video is opened by MediaMetadataRetriever.
        int[] videoSize = getVideoSize(originalFile);
        int width = videoSize[0];
        int height = videoSize[1];
        MyLog.e(TAG, "Video size: " + originalSizeInMb + " MB");
        int width_new;
        int height_new;
        File folder = FileUtils.getVideoFolder();

        if (originalSizeInMb < 20) {
            return originalFile;
        } else {
            // Same longer-side rule as resizeImage, at 1280: 1920 by 1080 gives ratio 1.5 and 1280
            // by 720; smaller videos keep their size.
            if (width > 1280 || height > 1280) {
                if (width > height) {
                    double ratio = width / 1280.;
                    width_new = 1280;
                    height_new = (int) (height / ratio);
                } else {
                    double ratio = height / 1280.;
                    height_new = 1280;
                    width_new = (int) (width / ratio);
                }
            } else {
                height_new = height;
                width_new = width;
            }
            try {
                // Returns the output path; the last argument is 1600 * 1024 = 1,638,400.
                String filePath = SiliCompressor.with(App.applicationContext).compressVideo(originalFile.getAbsolutePath(), folder.getAbsolutePath(),
                        width_new, height_new, 1600 * 1024);
                return new File(filePath);
            } catch (URISyntaxException e) {
                return null;
            }
        }
    }

    /**
     * Returns {width, height} from the video's metadata. A missing key makes extractMetadata
     * return null, and Integer.valueOf then throws NumberFormatException.
     */
    private int[] getVideoSize(File file) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(App.applicationContext, Uri.fromFile(file));
        int[] videoSize = {
                Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))};

        // Written with Log.e directly, so these lines reach logcat, unlike the MyLog calls.
        Log.e("TAG", "width: " + videoSize[0]);
        Log.e("TAG", "height: " + videoSize[1]);
        return videoSize;
    }

    /**
     * Decodes only the header: with inJustDecodeBounds no pixels are allocated, and outWidth and
     * outHeight of the returned options hold the size.
     */
    private BitmapFactory.Options getImageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * Copies selected EXIF tags from the original photo onto the re-encoded file and saves them
     * into it; on an IOException the error is printed and nothing is thrown.
     */
    public void setMetaData(File source, File destFile) {
        try {
            ExifInterface oldExif = new ExifInterface(source.getAbsolutePath());
            ExifInterface newExif = new ExifInterface(destFile.getAbsolutePath());

            newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));
            // BitmapFactory does not apply EXIF rotation, so the new file holds the pixels as
            // stored; copying the orientation tag lets viewers turn it the same way as the
            // original.
            newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
            newExif.setAttribute(ExifInterface.TAG_MODEL, oldExif.getAttribute(ExifInterface.TAG_MODEL));
            newExif.setAttribute(ExifInterface.TAG_MAKE, oldExif.getAttribute(ExifInterface.TAG_MAKE));
            newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            newExif.setAttribute(ExifInterface.TAG_FLASH, oldExif.getAttribute(ExifInterface.TAG_FLASH));
            // On API 24 and up a wider set of capture tags is copied; below that only F number and
            // ISO are added to the six common tags above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newExif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, oldExif.getAttribute(ExifInterface.TAG_RESOLUTION_UNIT));
                newExif.setAttribute(ExifInterface.TAG_SOFTWARE, oldExif.getAttribute(ExifInterface.TAG_SOFTWARE));
                newExif.setAttribute(ExifInterface.TAG_X_RESOLUTION, oldExif.getAttribute(ExifInterface.TAG_X_RESOLUTION));
                newExif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, oldExif.getAttribute(ExifInterface.TAG_Y_RESOLUTION));
                newExif.setAttribute(ExifInterface.TAG_F_NUMBER, oldExif.getAttribute(ExifInterface.TAG_F_NUMBER));
                newExif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, oldExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                newExif.setAttribute(ExifInterface.TAG_METERING_MODE, oldExif.getAttribute(ExifInterface.TAG_METERING_MODE));
                newExif.setAttribute(ExifInterface.TAG_COMPONENTS_CONFIGURATION, oldExif.getAttribute(ExifInterface.TAG_COMPONENTS_CONFIGURATION));
                newExif.setAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE, oldExif.getAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE));
                newExif.setAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE, oldExif.getAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE));
                newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM));
                newExif.setAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE, oldExif.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE));
                newExif.setAttribute(ExifInterface.TAG_SCENE_CAPTURE_TYPE, oldExif.getAttribute(ExifInterface.TAG_SCENE_CAPTURE_TYPE));
                newExif.setAttribute(ExifInterface.TAG_APERTURE_VALUE, oldExif.getAttribute(ExifInterface.TAG_APERTURE_VALUE));
                newExif.setAttribute(ExifInterface.TAG_COLOR_SPACE, oldExif.getAttribute(ExifInterface.TAG_COLOR_SPACE));
                newExif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, oldExif.getAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION));
                newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
                newExif.setAttribute(ExifInterface.TAG_FLASHPIX_VERSION, oldExif.getAttribute(ExifInterface.TAG_FLASHPIX_VERSION));
                newExif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, oldExif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
                newExif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, oldExif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY));
                newExif.setAttribute(ExifInterface.TAG_EXPOSURE_MODE, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_MODE));
                newExif.setAttribute(ExifInterface.TAG_EXIF_VERSION, oldExif.getAttribute(ExifInterface.TAG_EXIF_VERSION));
                newExif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, oldExif.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION));
                newExif.setAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM));
                newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                newExif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, oldExif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED));
                newExif.setAttribute(ExifInterface.TAG_SUBSEC_TIME, oldExif.getAttribute(ExifInterface.TAG_SUBSEC_TIME));
                newExif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, oldExif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL));
                newExif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE));
            } else {
                newExif.setAttribute(ExifInterface.TAG_F_NUMBER, oldExif.getAttribute(ExifInterface.TAG_F_NUMBER));
                newExif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, oldExif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
            newExif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a 200 by 200 avatar, a filled circle with up to two white initials centered on it, and
     * saves it as PNG to the given file. A null dialog or name returns before anything is drawn or
     * written.
     */
    private void createGroupAvatar(Dialog item, File file) {

        StringBuilder initials = new StringBuilder();
        if (item != null && item.getName() != null) {
            // initials: first letters of up to two words, or the name itself if it is two characters long
            if (item.getName().length() != 2) {
                // For "Sales team north" the loop takes "S" and "t" and stops at two, upper-cased
                // later to "ST"; a one-word name gives one letter.
                String[] strings = item.getName().split(" ");
                for (int i = 0; i < strings.length; i++) {
                    // A leading or double space gives an empty word, which has no first letter.
                    if (strings[i].isEmpty()) continue;
                    char c = strings[i].charAt(0);
                    initials.append(c);
                    if (initials.length() == 2) {
                        break;
                    }
                }
            } else {
                initials.append(item.getName());
            }

            MyLog.e(TAG, "initials = " + initials.toString());
        } else return;
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fully transparent start, so the corners outside the circle stay clear in the PNG.
        canvas.drawARGB(0, 0, 0, 0);
        Random random = new Random();
        int color;
        // The dialog's avatar field is read as a color int; a non-numeric or null value makes
        // Integer.valueOf throw and a random list color is used, so the color can differ each time
        // the file is redrawn.
        try {
            color = Integer.valueOf(item.getAvatar());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            color = materialColors.get(random.nextInt(materialColors.size()));
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // Center 100,100 with radius 100 fills the bitmap edge to edge.
        canvas.drawCircle(100, 100, 100, paint);
        String text = initials.toString().toUpperCase();
        if (text.length() > 0) {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setTextSize(100);
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            // Text is drawn from its baseline, so the center of the measured bounds is subtracted
            // from 100 to center the glyphs: bounds centered at (60, -36) put the text at x 40,
            // baseline 136.
            canvas.drawText(text, 100 - rect.exactCenterX(), 100 - rect.exactCenterY(), paint);
        }
        saveBitmapToPNG(file, bitmap);
    }

    /**
     * A new Random per call; each of the 17 colors is equally likely.
     */
    public int getRandomColor() {
        Random random = new Random();
        return materialColors.get(random.nextInt(materialColors.size()));
    }

    public interface ImageCallback {
        void onFinished(File file);
    }

}
