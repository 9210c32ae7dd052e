/*
 * Shows one locally stored image in a zoomable view. A factory packs a message id and a file path
 * into the fragment arguments, and onCreate reads the path back. onCreateView inflates the layout,
 * binds the views, then asks Glide to decode the file as a bitmap. When the bitmap arrives, the
 * callback hands it to the subsampling view with a Glide-backed region decoder and caps zoom at 4.
 * With no path the view stays empty.
 */
package com.pelsarix.android.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.views.GlideRegionDecoder;

import java.io.File;

public class ImageFragment extends Fragment {
    @BindView(R.id.imageView)
    SubsamplingScaleImageView imageView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private final String TAG = ImageFragment.class.getSimpleName();
    private String path;

    /**
     * The framework recreates fragments through this empty constructor, so any data must travel in
     * the arguments Bundle instead.
     */
    public ImageFragment() {}

    public static ImageFragment newInstance(String messageId, String path) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("id", messageId);
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment was built without newInstance; path then stays null
        // and onCreateView skips the load.
        if (getArguments() != null) {
            path = getArguments().getString("path");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Binding must come before the load so imageView is set when the Glide callback touches
        // it.
        ButterKnife.bind(this, view);

        // The load is asynchronous, and onResourceReady runs later on the main thread.
        if (path != null)
            GlideApp.with(getContext()).asBitmap().load(new File(path))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                                    @Nullable Transition<? super Bitmap> transition) {
                            // The region decoder class is configured before the bitmap is applied,
                            // and the maximum scale is set to 4.
                            imageView.setRegionDecoderClass(GlideRegionDecoder.class);
                            imageView.setImage(ImageSource.bitmap(resource));
                            imageView.setMaxScale(4);
                        }
                    });

        return view;
    }
}
