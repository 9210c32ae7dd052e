package com.pelsarix.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;

import java.io.File;

/**
 * Region decoder for SubsamplingScaleImageView. Glide fetches the image behind the uri into its
 * disk cache (init runs on a background thread, so it may block), and the regions are decoded from
 * that file.
 */
public class GlideRegionDecoder implements ImageRegionDecoder {

    private final Object decoderLock = new Object();
    private BitmapRegionDecoder decoder;

    @Override
    public Point init(Context context, Uri uri) throws Exception {
        File file = Glide.with(context).downloadOnly().load(uri).submit().get();
        decoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
        return new Point(decoder.getWidth(), decoder.getHeight());
    }

    @Override
    public Bitmap decodeRegion(Rect rect, int sampleSize) {
        synchronized (decoderLock) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decoder.decodeRegion(rect, options);
            if (bitmap == null) {
                throw new RuntimeException("Region decoder returned null bitmap");
            }
            return bitmap;
        }
    }

    @Override
    public boolean isReady() {
        return decoder != null && !decoder.isRecycled();
    }

    @Override
    public void recycle() {
        if (decoder != null) {
            decoder.recycle();
        }
    }
}
