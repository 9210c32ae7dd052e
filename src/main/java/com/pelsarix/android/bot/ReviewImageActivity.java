/*
 * Loads the media of either a bot search result or a stored review and keeps only the images. It
 * finds the page of the requested file and shows one ReviewImageFragment per image in a ViewPager.
 * If neither review is found, the pager has no pages.
 */
package com.pelsarix.android.bot;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.pelsarix.android.R;
import com.pelsarix.android.bot.model.BotMessage;
import com.pelsarix.android.bot.model.Media;
import com.pelsarix.android.botreview.Review;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the images of one review, starting at "fileId". The review is a bot search result
 * ("localId") or a stored review ("reviewId").
 */
public class ReviewImageActivity extends AppCompatActivity {

    private final List<Media> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_image);

        List<Media> media = null;
        String localId = getIntent().getStringExtra("localId");
        // "localId" takes precedence. "reviewId" is read only when "localId" is absent.
        if (localId != null) {
            BotMessage message = BotsManager.getInstance().getReviewByLocalId(localId);
            if (message != null) media = message.getMedia();
        } else {
            Review review = BotsManager.getInstance().getReviewById(getIntent().getStringExtra("reviewId"));
            if (review != null) media = review.getMedia();
        }

        String fileId = getIntent().getStringExtra("fileId");
        int current = 0;
        if (media != null) {
            for (Media item : media) {
                if (!"image".equals(item.getType())) continue;
                // current is an index into images, not into media. For [video, image A, image B]
                // with fileId B it is 1. With no match it stays 0, and with duplicate ids the last
                // match wins.
                if (item.getFileId() != null && item.getFileId().equals(fileId)) current = images.size();
                images.add(item);
            }
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Media item = images.get(position);
                // FragmentStatePagerAdapter asks for pages as they are needed, so one fragment is
                // built per visible or nearby image, not all of them at once.
                return ReviewImageFragment.newInstance(item.getFileId(), item.getType(), item.getUri());
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        // This runs after the adapter is set, so the pager has pages to move to.
        viewPager.setCurrentItem(current);
    }
}
