/*
 * Shows one user's avatar full screen with zooming. The current user's avatar is read from
 * avatar.jpg in the app files. Another user's avatar comes from a per-user cache file or, when
 * that is absent, is downloaded from Google Drive by its file id on a background thread. If Drive
 * asks for consent, the consent screen is started and onActivityResult reruns the download with
 * the kept file and fileId. The file is then decoded by Glide into a bitmap and handed to the
 * scaling view.
 */
package com.pelsarix.android.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.CrashManager;
import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.Toaster;
import com.pelsarix.android.views.GlideRegionDecoder;

import java.io.File;
import java.io.IOException;

public class AvatarActivity extends AppCompatActivity {

    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.imageView)
    SubsamplingScaleImageView imageView;
    /**
     * Kept in fields so a download can be retried once the Drive consent screen returns.
     */
    private String fileId;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);
        ButterKnife.bind(this);
        String userId = getIntent().getStringExtra("userId");
        fileId = getIntent().getStringExtra("fileId");

        if (userId.equals(UserConfig.currentUser.getId())) {
            showFile(new File(getFilesDir(), "avatar.jpg"));
        } else {
            // The spinner covers the cache read or the download; setBitmap or the download's error
            // path hides it.
            progressBar.setVisibility(View.VISIBLE);
            file = FileUtils.getAvatarFile(userId);
            if (file.exists()) {
                showFile(file);
            } else {
                download(file, fileId);
            }
        }
        FileUtils.clearAvatarFolder();
    }

    private void download(final File file, final String fileId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Drive drive = DriveManager.getInstance().mService;
                try {
                    // Streams the Drive file's media into the cache file, so a later open finds it
                    // there and skips the download.
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(drive.files().get(fileId).executeMediaAsInputStream(), file);
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // The activity may have closed during the download; the file then
                            // stays cached but is not drawn.
                            if (!isDestroyed()) showFile(file);
                        }
                    });
                } catch (UserRecoverableAuthIOException e) {
                    // Drive needs the user's consent; the intent opens that screen and the request
                    // code routes its result back to a retry.
                    startActivityForResult(e.getIntent(), ProfileActivity.REQUEST_AUTHORIZATION_UPDATE);
                } catch (IOException e) {
                    CrashManager.getInstance().sendException("AvatarActivity_download", e);
                    AndroidUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On consent the same file and id are downloaded again; any other outcome shows an error
        // toast and hides the spinner.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ProfileActivity.REQUEST_AUTHORIZATION_UPDATE:
                    progressBar.setVisibility(View.VISIBLE);
                    download(file, fileId);
                    break;
            }
        } else {
            Toaster.show(this, "Ошибка загрузки");
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showFile(File file) {
        GlideApp.with(this)
                .asBitmap()
                .load(file)
                .signature(new ObjectKey(String.valueOf(file.lastModified())))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        setBitmap(resource);
                    }
                });
    }

    private void setBitmap(Bitmap bitmap) {
        progressBar.setVisibility(View.GONE);
        // Tiles are decoded through GlideRegionDecoder, and zoom is capped at a scale of 4.
        imageView.setRegionDecoderClass(GlideRegionDecoder.class);
        imageView.setImage(ImageSource.bitmap(bitmap));
        imageView.setMaxScale(4);
    }
}
