/*
 * Lists a bot's reviews, either all of them or only the user's own, depending on the isMyReviews
 * extra. initView builds the adapter over a shared list and starts paging. Each page is saved to
 * ReviewManager, appended to the list and followed by a request for the next page. Tapping an item
 * opens the edit screen in my-reviews mode, and otherwise fills the in-page viewReview panel
 * through showReview. Deleting goes through a confirmation dialog, then the delete API, then local
 * removal and a background cleanup of stored data and Drive files. Typing in the search box
 * filters the adapter. Back closes the panel first, then clears the search, then leaves.
 */
package com.pelsarix.android.bot;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.Analytics;
import com.pelsarix.android.App;
import com.pelsarix.android.GlideApp;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.botreview.ReviewList;
import com.pelsarix.android.botreview.ReviewManager;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.drive.DriveManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReviewsListActivity extends AppCompatActivity {

    private final String TAG = "ReviewsListActivity";

    /**
     * Read from the launching intent and sent with every review API call, together with companyId
     * from UserConfig.
     */
    private String botId;
    private String companyId;
    /**
     * Chooses the fetch endpoint, the toolbar title, the adapter mode and what an item tap does.
     */
    private boolean isMyReviews;

    @BindView(R.id.editText) EditText editText;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.textNoReviews) TextView textNoReviews;

    @BindView(R.id.viewReview) View viewReview;
    @BindView(R.id.imageAvatar) ImageView imageAvatar;
    @BindView(R.id.imageDelete) ImageView imageDelete;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.textName) TextView textName;
    @BindView(R.id.textTitle) TextView textTitle;
    @BindView(R.id.textBody) TextView textBody;
    @BindView(R.id.textCreatedTime) TextView textCreatedTime;
    @BindView(R.id.viewLike) View viewLike;
    @BindView(R.id.imageLike) ImageView imageLike;
    @BindView(R.id.recyclerViewMedia) RecyclerView recyclerViewMedia;
    @BindView(R.id.viewAuthor) View viewAuthor;
    @BindView(R.id.btnShare) Button btnShare;

    /**
     * Given to the adapter when it is built. Every change here is followed by notifyDataSetChanged
     * so the adapter shows it.
     */
    private List<Review> list;
    private ReviewAdapter adapter;
    /**
     * One-based number of the next page to request. It is reset to 1 before every fresh load.
     */
    private int page;
    /**
     * The review last opened in the panel. onClickDeleteReview deletes this one.
     */
    private Review currentReview;
    /**
     * Created on the first delete and then reused.
     */
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews_list);
        ButterKnife.bind(this);

        botId = getIntent().getStringExtra("botId");
        companyId = UserConfig.getCompanyId();
        isMyReviews = getIntent().getBooleanExtra("isMyReviews", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (isMyReviews) {
                getSupportActionBar().setTitle(R.string.title_activity_my_reviews);
            } else {
                getSupportActionBar().setTitle(R.string.title_activity_reviews);
            }
        }

        // initView must come first, because the search listener calls adapter, which initView
        // creates.
        initView();
        initSearch();
    }

    private void initSearch() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter's Filter does the filtering. An empty string is passed on as well.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
    }

    private void initView() {

        list = new ArrayList<>();
        textNoReviews.setVisibility(View.GONE);

        viewReview.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        adapter = new ReviewAdapter(list, isMyReviews);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(new ReviewAdapter.ClickListener() {
            @Override
            public void onItemDeleteClick(int position) {
                // Positions are resolved through the adapter rather than through list.
                showDialog(adapter.getReview(position));
            }

            @Override
            public void onItemClick(int position) {
                Review review = adapter.getReview(position);
                if (isMyReviews) {
                    Intent intent = new Intent(ReviewsListActivity.this, NewHealthResultActivity.class);
                    intent.putExtra("botId", botId);
                    intent.putExtra("reviewId", review.getId());
                    // Request code 100 is what onActivityResult checks before reloading.
                    startActivityForResult(intent, 100);

                } else {
                    showReview(review);
                }
            }
        });

        page = 1;
        // Starts the chain of page requests. getReviews keeps calling itself while full pages come
        // back.
        getReviews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is cleared before reloading from page 1, or the reviews already loaded would
        // appear twice.
        if (resultCode == RESULT_OK && requestCode == 100) {
            list.clear();
            page = 1;
            getReviews();
        }
    }

    /**
     * Both branches differ only in the endpoint called. A page of exactly 5 reviews is taken to
     * mean more may follow, so the next page is requested at once. For example, 12 reviews arrive
     * as pages of 5, 5 and 2, and loading stops after page 3. With exactly 10 reviews, page 3 is
     * still requested, and if it answers 204, showEmptyState keeps the text hidden because the
     * list is not empty.
     */
    private void getReviews() {

        if (isMyReviews) {
            App.getApi().getMyReviews(companyId, botId, page).enqueue(new Callback<ReviewList>() {
                @Override
                public void onResponse(@NonNull Call<ReviewList> call, @NonNull Response<ReviewList> response) {
                    MyLog.e(TAG, "getMyReviews code = " + response.code());

                    switch (response.code()) {
                        case 200:
                            // This local name hides the list field, so the field is reached
                            // through ReviewsListActivity.this.
                            ReviewList list = response.body();

                            if (list != null) {
                                ReviewManager.getInstance().saveReviews(list.getReviewList());
                                ReviewsListActivity.this.list.addAll(list.getReviewList());
                                adapter.notifyDataSetChanged();

                                if (list.getReviewList().size() == 5) {
                                    page++;
                                    getReviews();
                                }
                            }

                            break;
                        // 204 means no content for this page.
                        case 204:
                            showEmptyState();
                            break;
                    }

                    // Runs for every status code. Codes other than 200 and 204 change nothing
                    // else.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(@NonNull Call<ReviewList> call, @NonNull Throwable e) {
                    MyLog.e(TAG, "getMyReviews onFailure = " + e.getMessage());
                    progressBar.setVisibility(View.GONE);
                }
            });

        } else {
            App.getApi().getReviewsAll(companyId, botId, page).enqueue(new Callback<ReviewList>() {
                @Override
                public void onResponse(@NonNull Call<ReviewList> call, @NonNull Response<ReviewList> response) {
                    MyLog.e(TAG, "getReviewsAll code = " + response.code());

                    switch (response.code()) {
                        case 200:
                            ReviewList list = response.body();

                            if (list != null) {
                                ReviewManager.getInstance().saveReviews(list.getReviewList());
                                ReviewsListActivity.this.list.addAll(list.getReviewList());
                                adapter.notifyDataSetChanged();

                                if (list.getReviewList().size() == 5) {
                                    page++;
                                    getReviews();
                                }
                            }

                            break;
                        // As in my-reviews mode, the empty text shows only when nothing has loaded.
                        case 204:
                            showEmptyState();
                            break;
                    }

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(@NonNull Call<ReviewList> call, @NonNull Throwable e) {
                    MyLog.e(TAG, "getReviewsAll onFailure = " + e.getMessage());
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Judges by everything loaded so far, not by the last page, so a 204 after earlier pages does
     * not show the empty text.
     */
    private void showEmptyState() {
        if (list.size() == 0) {
            textNoReviews.setVisibility(View.VISIBLE);

        } else {
            textNoReviews.setVisibility(View.GONE);
        }
    }

    private void showDialog(final Review review) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The negative button has no listener, so it only dismisses the dialog.
        builder.setMessage(R.string.delete_review)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteReview(review);
                    }
                });
        builder.create().show();
    }

    private void deleteReview(final Review review) {
        if (progressView == null) {
            progressView = new ProgressView(this);
        }
        progressView.show();

        App.getApi().deleteReviewById(companyId, botId, review.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                MyLog.e(TAG, "deleteReviewById code = " + response.code());
                // Hidden before the switch so that success and error both clear it.
                progressView.hide();

                switch (response.code()) {
                    case 200:
                        // Removes the review by equals. The object passed in came from the adapter
                        // or the panel.
                        list.remove(review);
                        adapter.notifyDataSetChanged();
                        // The panel is closed in case the delete was started from it.
                        viewReview.setVisibility(View.GONE);

                        // Local storage and Drive cleanup run off the main thread once the server
                        // has confirmed the delete.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The media list is read while the local review record still
                                // exists, and only then is the record removed.
                                final RealmList<Media> media = review.getMedia();
                                ReviewManager.getInstance().deleteReviewById(review.getId());
                                DriveManager.getInstance().deleteMediaByIds(media);
                            }
                        }).start();

                        break;

                    // Any status other than 200 leaves the list unchanged and shows the code and
                    // message in a toast.
                    default:
                        showToast("Ошибка: " + response.code() + " " + response.message());
                        break;
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable e) {
                MyLog.e(TAG, "deleteReviewById onFailure = " + e.getMessage());
                progressView.hide();

                showToast("Ошибка: " + e.getMessage());
            }
        });
    }

    /**
     * Every opening builds a new media adapter and new listeners that capture this review,
     * replacing those of the review shown before.
     */
    private void showReview(final Review review) {
        currentReview = review;
        viewReview.setVisibility(View.VISIBLE);
        textName.setText(review.getAuthorName());
        textTitle.setText(review.getTitle());
        Analytics.getInstance().eventReviewOpen(review.getTitle());

        textBody.setText(review.getBody());
        textCreatedTime.setText(TimeUtils.getTimeFromISO(review.getCreatedAt()));

        // The delete icon appears only when the review's author is the current user.
        if (review.getAuthorId().equals(UserConfig.getUserId())) {
            imageDelete.setVisibility(View.VISIBLE);

        } else {
            imageDelete.setVisibility(View.GONE);
        }

        viewLike.setVisibility(View.GONE);

        // The avatar URL is DRIVE_URL followed by the author's avatar value, shown cropped to a
        // circle with a placeholder while loading.
        GlideApp.with(this).load(UserConfig.DRIVE_URL + review.getAuthorAvatar()).circleCrop()
                .placeholder(R.drawable.ph_user).into(imageAvatar);

        // Media are shown in a grid of three columns.
        recyclerViewMedia.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerViewMedia.setHasFixedSize(true);
        recyclerViewMedia.setItemAnimator(new DefaultItemAnimator());
        MediaAdapter adapter = new MediaAdapter(review.getMedia(), false);
        recyclerViewMedia.setAdapter(adapter);
        adapter.setClickListener(new MediaAdapter.ClickListener() {
            @Override
            public void onItemDelete(int position) {
                // ignore
            }

            @Override
            public void onItemClick(int position) {
                // The position is used directly as an index into the review's media list.
                Media media = review.getMedia().get(position);

                if (media != null) {
                    // Media of type "image" open in the in-app viewer, identified by review and
                    // file ids. Any other type opens its link with whichever app handles
                    // ACTION_VIEW.
                    if (media.getType().equals("image")) {
                        Intent intent = new Intent(ReviewsListActivity.this, ReviewImageActivity.class);
                        intent.putExtra("reviewId", review.getId());
                        intent.putExtra("fileId", media.getFileId());
                        startActivity(intent);

                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media.getLink()));
                        startActivity(intent);
                    }
                }
            }
        });

        imageLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageLike.setEnabled(false);
            }
        });

        viewAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No chat is opened for your own review. For anyone else, the author is saved to
                // UsersManager before the chat opens with the author's id as dialogId.
                if (!review.getAuthorId().equals(UserConfig.getUserId())) {
                    UsersManager.getInstance().saveReviewAuthor(review);
                    Intent intent = new Intent(ReviewsListActivity.this, PrivateChatActivity.class);
                    intent.putExtra("dialogId", review.getAuthorId());
                    startActivity(intent);
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The title and author name are wrapped in asterisks, followed by the body. With
                // two media the text gains the lines "*1*. link1" and "*2*. link2".
                String string = "*" + review.getTitle() + "*" + "\n" + "от: " + "*" + review.getAuthorName() + "*" + "\n" + review.getBody();
                if (review.getMedia().size() > 0) {
                    int number = 1; // нумерация вложений
                    for (Media media : review.getMedia()) {
                        string += "\n" + "*" + number + "*" + ". " + media.getLink();
                        number++;
                    }
                }
                intent.putExtra(Intent.EXTRA_TEXT, string);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
            }
        });
    }

    /**
     * The public (View) signature is the form that android:onClick layout attributes require.
     */
    public void onClickDeleteReview(View view) {
        showDialog(currentReview);
    }

    public void onClickCloseReview(View view) {
        viewReview.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the open panel, then clears a non-empty search, and only then performs
        // the normal back action.
        if (viewReview.getVisibility() == View.VISIBLE) {
            viewReview.setVisibility(View.GONE);

        } else if (editText.getText().toString().length() > 0) {
            editText.setText("");

        } else {
            super.onBackPressed();
        }
    }

    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }
}
