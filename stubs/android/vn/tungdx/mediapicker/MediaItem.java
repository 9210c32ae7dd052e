/*
 * Stand-in for MediaPicker's vn.tungdx.mediapicker.MediaItem: one picked photo or video, held as
 * its MediaStore content URI. Tests may make one with new MediaItem(MediaItem.PHOTO, uri); a
 * file:// URI gives its own path.
 */
package vn.tungdx.mediapicker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import vn.tungdx.mediapicker.utils.MediaUtils;

/**
 * A parcel holds just the type and then the URI, and CREATOR reads them back in that order;
 * getPathOrigin gives null when MediaUtils finds no path.
 */
public class MediaItem implements Parcelable {
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;

    private final int type;
    private final Uri uri;

    public MediaItem(int type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    public boolean isPhoto() {
        return type == PHOTO;
    }

    public String getPathOrigin(Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return MediaUtils.getRealImagePathFromURI(context.getContentResolver(), uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in.readInt(), (Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
