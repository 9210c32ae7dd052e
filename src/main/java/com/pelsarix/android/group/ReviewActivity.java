/*
 * Shows one review, found by the "reviewId" intent extra. It displays the author's name and
 * avatar, the title, the body, the creation time and a three-column grid of attached media.
 * onCreate binds the views with ButterKnife and fetches the review from the ReviewManager
 * singleton; initView runs only when the review is found, filling the views and setting the click
 * handlers. Tapping a media item opens an image screen or an outside viewer, tapping the author
 * opens a private chat, and the share button sends a plain-text summary through a chooser.
 * Closing, by back or by the close handler, plays a fade transition.
 */
package com.pelsarix.android.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.bot.MediaAdapter;
import com.pelsarix.android.bot.ReviewImageActivity;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.botreview.ReviewManager;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.TimeUtils;

public class ReviewActivity extends AppCompatActivity {

    @BindView(R.id.viewAuthor)
    View viewAuthor;
    @BindView(R.id.imageAvatar)
    ImageView imageAvatar;
    @BindView(R.id.textName)
    TextView textName;
    @BindView(R.id.textCreatedTime)
    TextView textCreatedTime;
    @BindView(R.id.textTitle)
    TextView textTitle;
    @BindView(R.id.textBody)
    TextView textBody;
    @BindView(R.id.recyclerViewMedia)
    RecyclerView recyclerViewMedia;
    @BindView(R.id.viewLike)
    View viewLike;
    @BindView(R.id.imageLike)
    ImageView imageLike;
    @BindView(R.id.btnShare)
    Button btnShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        // Binding must come after setContentView, because the views are looked up in the inflated
        // layout; until then every bound field is null.
        ButterKnife.bind(this);

        String reviewId = getIntent().getStringExtra("reviewId");
        final Review review = ReviewManager.getInstance().getReviewById(reviewId);
        // If the id is missing or unknown, the views keep their layout defaults and no click
        // handlers are set.
        if (review != null) {
            initView(review);
        }

    }

    private void initView(final Review review) {
        textName.setText(review.getAuthorName());
        textTitle.setText(review.getTitle());
        textBody.setText(review.getBody());
        // createdAt is passed on as an ISO time string and turned into display text by TimeUtils.
        textCreatedTime.setText(TimeUtils.getTimeFromISO(review.getCreatedAt()));

        // The stored avatar path is appended to the DRIVE_URL base and cropped to a circle; the
        // placeholder shows while the image loads.
        GlideApp.with(this)
                .load(UserConfig.DRIVE_URL + review.getAuthorAvatar())
                .circleCrop()
                .placeholder(R.drawable.ph_user)
                .into(imageAvatar);

        recyclerViewMedia.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerViewMedia.setHasFixedSize(true);
        recyclerViewMedia.setItemAnimator(new DefaultItemAnimator());
        MediaAdapter adapter = new MediaAdapter(review.getMedia(), false);
        recyclerViewMedia.setAdapter(adapter);
        adapter.setClickListener(new MediaAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes the same list that was given to the adapter, so the tapped row
                // and the Media object line up.
                Media media = review.getMedia().get(position);
                if (media != null) {
                    // Only the type "image" opens ReviewImageActivity, with the review id and file
                    // id as extras; any other type opens its link with ACTION_VIEW and lets the
                    // system pick an app.
                    if (media.getType().equals("image")) {
                        Intent intent = new Intent(ReviewActivity.this, ReviewImageActivity.class);
                        intent.putExtra("reviewId", review.getId());
                        intent.putExtra("fileId", media.getFileId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media.getLink()));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemDelete(int position) {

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
            public void onClick(View view) {
                // Tapping your own name does nothing. For another author, the author is saved
                // through UsersManager before the chat opens, and the author id serves as the
                // dialog id.
                if (!review.getAuthorId().equals(UserConfig.getUserId())) {
                    UsersManager.getInstance().saveReviewAuthor(review);
                    Intent intent = new Intent(ReviewActivity.this, PrivateChatActivity.class);
                    intent.putExtra("dialogId", review.getAuthorId());
                    startActivity(intent);
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Title and author name are each wrapped in asterisks on their own lines, then the
                // body follows. For example, title "Trip", author "Ann", body "Nice" and two media
                // give the title line, the label line with *Ann*, "Nice", then "*1*. link1" and
                // "*2*. link2".
                String txt = "*" + review.getTitle() + "*" + "\n" + "от: " + "*" + review.getAuthorName() + "*" + "\n" + review.getBody();
                // Links are numbered from 1 in list order; an empty media list adds nothing after
                // the body.
                if (review.getMedia().size() > 0) {
                    int i = 1;
                    for (Media media : review.getMedia()) {
                        txt += "\n" + "*" + i + "*" + ". " + media.getLink();
                        i++;
                    }
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                sendIntent.setType("text/plain");
                // createChooser shows the app picker on every share, titled with the share string.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super.onBackPressed so that the fade replaces the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Public, with a single View parameter: the form Android needs for an onClick handler named in
     * a layout file.
     */
    public void onClickCloseReview(View view) {
        finish();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
