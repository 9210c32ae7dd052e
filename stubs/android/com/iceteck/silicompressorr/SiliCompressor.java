/*
 * Stand-in for SiliCompressor's com.iceteck.silicompressorr.SiliCompressor, video only (the one call
 * the app makes). It does NOT re-encode: compressVideo copies the source file as is into the
 * destination folder (as VIDEO_<time>.mp4) and returns the copy's path; the size and bitrate
 * arguments are ignored. If the copy fails, the source path is returned.
 */
package com.iceteck.silicompressorr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class SiliCompressor {
    private static final String TAG = "SiliCompressor";

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public String compressVideo(String videoFilePath, String destinationDir, int outWidth, int outHeight,
                                int bitrate) throws URISyntaxException {
        new File(destinationDir).mkdirs();
        File out = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(videoFilePath);
             OutputStream os = new FileOutputStream(out)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "copy failed, keeping " + videoFilePath, e);
            out.delete();
            return videoFilePath;
        }
    }
}
