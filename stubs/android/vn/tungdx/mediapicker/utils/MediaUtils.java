/*
 * Stand-in for MediaPicker's vn.tungdx.mediapicker.utils.MediaUtils: turns a MediaStore content
 * URI into the file path stored in its "_data" column.
 */
package vn.tungdx.mediapicker.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtils {

    /** The file path of a MediaStore item, or null when the URI gives none. */
    public static String getRealImagePathFromURI(ContentResolver resolver, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
