/*
 * Shows one review image, downloading it from Google Drive when it is not yet on disk. The
 * fragment receives fileId, type and uri through newInstance, and onCreate reads them back.
 * onCreateView looks up the local file for fileId. If the file exists it is shown at once; if not,
 * a background thread copies the Drive file into it and then shows it on the UI thread. When Drive
 * access needs the user's consent, the consent screen is launched with request code 120, and
 * onActivityResult starts the download again. showImage has Glide decode the file into a bitmap
 * for the zoomable view.
 */
package com.pelsarix.android.bot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.CrashManager;
import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.MyLog;

import java.io.File;
import java.io.IOException;

public class ReviewImageFragment extends Fragment {

    private final String TAG = "ReviewImageFragment";

    private String fileId; // file id
    private String type; // file type

    /**
     * Set only when a "uri" argument was supplied, and null otherwise.
     */
    private Uri uri;
    /**
     * Assigned in onCreateView before any download starts. The background download writes to it,
     * and showImage reads it.
     */
    private File file;

    @BindView(R.id.imageView) SubsamplingScaleImageView imageView;
    @BindView(R.id.progressBar) ProgressBar progressBar;

    /**
     * The values go into the arguments Bundle so they survive recreation of the fragment. A null
     * uri is not stored at all, so onCreate leaves the field null.
     */
    public static Fragment newInstance(String fileId, String type, Uri uri) {
        ReviewImageFragment fragment = new ReviewImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fileId", fileId);
        bundle.putString("type", type);
        if (uri != null) {
            bundle.putString("uri", uri.toString());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is not built through newInstance. All three fields
        // then stay null.
        if (getArguments() != null) {
            fileId = getArguments().getString("fileId");
            type = getArguments().getString("type");
            String uriString = getArguments().getString("uri");
            if (uriString != null) {
                uri = Uri.parse(uriString);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        ButterKnife.bind(this, view);

        // Whether this file exists is the only test of whether the image is already cached.
        file = FileUtils.getReviewFile(fileId);
        MyLog.e(TAG, "file = " + file.getAbsolutePath());

        if (file.exists()) {
            showImage(file);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // The Drive call blocks, so it must not run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }).start();
        }

        return view;
    }

    private void download() {
        // Uses whatever Drive client DriveManager already holds. This method does not set one up.
        Drive mService = DriveManager.getInstance().mService;
        try {

            // Copies the whole response stream into the file, creating or overwriting it. The
            // image is only shown after the copy returns.
            org.apache.commons.io.FileUtils.copyInputStreamToFile(mService.files().get(fileId)
                    .executeMediaAsInputStream(), file);

            // Views may only be changed on the UI thread, and this code runs on the worker thread.
            AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    showImage(file);
                }
            });

        } catch (final UserRecoverableAuthIOException e) {
            // The exception carries an intent that lets the user grant Drive access. It is started
            // on the main thread while the fragment is attached; onActivityResult downloads again.
            AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // By the time this runs, the fragment may have been detached, and
                    // startActivityForResult needs it attached. The 120 must match the check in
                    // onActivityResult.
                    if (isAdded()) startActivityForResult(e.getIntent(), 120);
                }
            });
        } catch (IOException e) {
            // A download cut off partway leaves a truncated file, which would count as cached.
            file.delete();
            // The error is reported, and the progress bar is then hidden with no retry.
            CrashManager.getInstance().sendException("ReviewImageFragment_download", e);
            AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Drive-consent request started in download is handled here.
        if (requestCode != 120) return;
        // Drive access granted: the download runs again. Otherwise the progress bar goes.
        if (resultCode == Activity.RESULT_OK) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }).start();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showImage(File file) {

        // Called from asynchronous paths. With no activity, the fragment is detached and Glide has
        // nothing to attach to, so nothing is shown.
        if (getActivity() == null) return;

        // Glide loads the file off the main thread and delivers the decoded Bitmap to
        // onResourceReady on the main thread.
        GlideApp.with(getActivity()).asBitmap().load(file).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                progressBar.setVisibility(View.GONE);
                imageView.setImage(ImageSource.bitmap(bitmap));
                // Limits zoom to four times the image's native scale.
                imageView.setMaxScale(4f);
            }
        });
    }
}
