/*
 * Shows one of two onboarding hint panels, chosen by the boolean extras "review" and "like", and
 * records in Prefs each panel it has shown. When both extras are true, the review panel comes
 * first and the first tap swaps it for the like panel instead of closing. canFinish then lets the
 * next tap close the screen with a fade.
 */
package com.pelsarix.android.onboards;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.R;
import com.pelsarix.android.utils.Prefs;

public class OnBoardChatActivity extends Activity {

    @BindView(R.id.viewReview)
    View viewReview;

    @BindView(R.id.viewLike)
    View viewLike;

    private boolean review;
    private boolean like;
    /**
     * Set once the like panel has replaced the review panel, so the following tap finishes.
     */
    private boolean canFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_board_chat);
        ButterKnife.bind(this);

        review = getIntent().getBooleanExtra("review", false);
        like = getIntent().getBooleanExtra("like", false);

        // With both extras true only review is shown and saved here; the like flag is saved later,
        // in onClick.
        if (review) {
            viewReview.setVisibility(View.VISIBLE);
            viewLike.setVisibility(View.GONE);

            Prefs.getInstance().save(Prefs.ON_BOARD_CHAT_REVIEW, true);
        } else if (like) {
            viewReview.setVisibility(View.GONE);
            viewLike.setVisibility(View.VISIBLE);

            Prefs.getInstance().save(Prefs.ON_BOARD_CHAT_LIKE, true);
        }
    }

    public void onClick(View view) {

        // Only the review-then-like case needs two taps; any other state, including neither extra
        // set, finishes on the first tap.
        if (review && like && !canFinish) {

            viewLike.setVisibility(View.VISIBLE);
            viewReview.setVisibility(View.GONE);

            Prefs.getInstance().save(Prefs.ON_BOARD_CHAT_LIKE, true);
            canFinish = true;
        } else {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
