/*
 * Edits a bot result or creates a new one. With "reviewId" set, the form is filled from the stored
 * review. Picked files join mediaList with a content uri and no fileId. Deleting a tile that
 * already has a fileId moves it to removedMedia. onClickSave checks the title, shows a progress
 * view and runs save on a new thread. That thread uploads any pending media, sends the review
 * through a blocking API call, and on success stores it locally and deletes the removed Drive
 * files. The outcome is then reported on the UI thread. The worker thread reads mediaList while
 * the screen is still open.
 */
package com.pelsarix.android.bot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsarix.android.AndroidUtils;
import com.pelsarix.android.App;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.utils.MyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Writes a new result for the bot ("botId") or edits the user's own review ("reviewId"): title,
 * body and photos or videos. New media is uploaded to Drive, the review is sent to the server and
 * stored locally, and media removed while editing is deleted from Drive. A save ends the screen
 * with RESULT_OK.
 */
public class NewHealthResultActivity extends AppCompatActivity {

    private final String TAG = "NewHealthResultActivity";
    /**
     * This request code is matched in onActivityResult to tell the media picker's answer apart
     * from other results.
     */
    private static final int PICK_MEDIA = 1;

    private EditText editTitle;
    private EditText editBody;

    private String botId;
    private String reviewId;
    /**
     * This is the adapter's backing list. An item with a null fileId has not been uploaded yet.
     */
    private final List<Media> mediaList = new ArrayList<>();
    private final List<Media> removedMedia = new ArrayList<>();
    private MediaAdapter adapter;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_health_result);
        editTitle = findViewById(R.id.editTitle);
        editBody = findViewById(R.id.editBody);

        botId = getIntent().getStringExtra("botId");
        reviewId = getIntent().getStringExtra("reviewId");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(reviewId == null ? R.string.title_activity_new_result : R.string.title_activity_edit_result);
        }

        // If reviewId is set but no stored review is found, the form stays empty. Saving still
        // calls editReview with that id.
        if (reviewId != null) {
            Review review = BotsManager.getInstance().getReviewById(reviewId);
            if (review != null) {
                editTitle.setText(review.getTitle());
                editBody.setText(review.getBody());
                // Plain copies, so the upload thread never touches the stored objects.
                for (Media stored : review.getMedia()) {
                    Media media = new Media();
                    media.setFileId(stored.getFileId());
                    media.setLink(stored.getLink());
                    media.setType(stored.getType());
                    mediaList.add(media);
                }
            }
        }

        RecyclerView recyclerViewMedia = findViewById(R.id.recyclerViewMedia);
        // The media tiles are laid out three to a row.
        recyclerViewMedia.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new MediaAdapter(mediaList, true);
        recyclerViewMedia.setAdapter(adapter);
        adapter.setClickListener(new MediaAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
            }

            @Override
            public void onItemDelete(int position) {
                if (position == RecyclerView.NO_POSITION) return;
                // remove(int) returns the removed item. The whole grid is refreshed because every
                // later tile shifts by one position.
                Media media = mediaList.remove(position);
                // Uploaded files are deleted from Drive only once the review is saved.
                if (media.getFileId() != null) removedMedia.add(media);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void onClickAddMedia(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, PICK_MEDIA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_MEDIA && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String mimeType = getContentResolver().getType(uri);
            Media media = new Media();
            media.setUri(uri);
            // The MIME type decides the media type. Anything not starting with "video", including
            // a null type, is stored as "image". For example, "video/mp4" becomes video and
            // "image/png" becomes image.
            media.setType(mimeType != null && mimeType.startsWith("video") ? "video" : "image");
            mediaList.add(media);
            adapter.notifyDataSetChanged();
        }
    }

    public void onClickSave(View v) {
        // Only the title is required. An empty body is sent as "".
        final String title = editTitle.getText().toString().trim();
        final String body = editBody.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.result_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress view is created on the first save and reused on later attempts.
        if (progressView == null) progressView = new ProgressView(this);
        progressView.setText(getString(R.string.result_saving));
        progressView.show();

        // Drive uploads and the request block, so they run on a worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                save(title, body);
            }
        }).start();
    }

    private void save(String title, String body) {
        String error = null;
        try {
            // addReviewFiles gets the whole list, and only when at least one item still lacks a
            // fileId.
            boolean upload = false;
            for (Media media : mediaList) {
                if (media.getFileId() == null) upload = true;
            }
            if (upload) DriveManager.getInstance().addReviewFiles(mediaList, new DriveManager.UploadCallback() {
                @Override
                public void onProgress(Media media, int progress) {
                }
            });

            List<Map<String, String>> media = new ArrayList<>();
            for (Media item : mediaList) {
                // After the upload every item needs a fileId. One that is still null throws here
                // and is caught below, so nothing reaches the server.
                if (item.getFileId() == null) throw new IOException("upload failed");
                Map<String, String> map = new HashMap<>();
                map.put("fileId", item.getFileId());
                map.put("link", item.getLink());
                map.put("type", item.getType());
                media.add(map);
            }
            Map<String, Object> request = new HashMap<>();
            request.put("title", title);
            request.put("body", body);
            request.put("media", media);

            // For an edit the id stays the existing reviewId. For a new review it is read from the
            // "_id" of a 201 body.
            String id = reviewId;
            Response<ResponseBody> response;
            if (reviewId == null) {
                response = App.getApi().addReview(UserConfig.getCompanyId(), botId, request).execute();
                if (response.code() == 201) id = ApiUtils.get("_id", response.body());
            } else {
                response = App.getApi().editReview(UserConfig.getCompanyId(), botId, reviewId, request).execute();
            }
            MyLog.e(TAG, "save review code = " + response.code());

            // Success is 201 on either path, or 200 only for an edit. An addReview that answers
            // 200 is reported as the error "200 OK".
            if (response.code() == 201 || (reviewId != null && response.code() == 200)) {
                BotsManager.getInstance().saveMyReview(botId, title, body, mediaList, id);
                // Only new reviews are passed to saveNewReview.
                if (reviewId == null) BotsManager.getInstance().saveNewReview(botId, title);
                // Removed files are deleted from Drive only after the server has accepted the
                // review.
                if (removedMedia.size() > 0) DriveManager.getInstance().deleteMediaByIds(removedMedia);
            } else {
                // The error combines the HTTP code and reason phrase, for example "404 Not Found".
                error = response.code() + " " + response.message();
            }
        } catch (IOException e) {
            // This catches network failures from execute() and the "upload failed" thrown above.
            error = e.getMessage();
        }

        final String message = error;
        // View work must run on the main thread. progressView is never null here, because
        // onClickSave creates it before starting this thread.
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressView.hide();
                if (message == null) {
                    // RESULT_OK tells the caller that the review was saved.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(NewHealthResultActivity.this, "Ошибка: " + message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After finish() the call still goes on to super, and its result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
