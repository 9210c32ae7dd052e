/*
 * Shows one album's photos as swipeable full-screen pages and opens on the requested photo.
 * onCreate loads the item list once from the manager, picking the same source that the album
 * screen uses. It sets the pager adapter and then jumps to the matching item. PhotosAdapter builds
 * a fresh ImageView for each page and has Glide load the photo into it, and it removes that view
 * when the page is dropped.
 */
package com.pelsarix.android.photobank;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelsarix.android.GlideApp;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.AlbumItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipes through one album's photos ("albumId"), starting at the photo "itemId". The photos are
 * the ones the album screen shows, loaded from Drive by their file id.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * Filled once in onCreate before the adapter is set, and not changed afterwards, so the
     * adapter never needs a notify call; it stays empty if the album is not found.
     */
    private final List<AlbumItem> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        String albumId = getIntent().getStringExtra("albumId");
        String itemId = getIntent().getStringExtra("itemId");
        Album album = PhotobankManager.getInstance().getAlbumById(albumId);
        // With no album the list stays empty, the pager shows no pages and the action bar gets
        // neither a title nor an up arrow.
        if (album != null) {
            // The same source as AlbumActivity: stored items above eight photos, else the album's own.
            if (album.getPhotosCount() > 8) {
                // For example, an album with 9 photos reads the stored items, and one with 8 reads
                // its own list.
                list.addAll(PhotobankManager.getInstance().getAlbumItems(albumId));
            } else {
                list.addAll(album.getAlbumItems());
            }
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(album.getTitle());
            }
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        // The adapter has to be set before setCurrentItem, since the pager can only move to a page
        // that its adapter reports.
        viewPager.setAdapter(new PhotosAdapter());
        // A linear search for the requested photo; if nothing matches, including a null itemId,
        // the pager stays on page 0.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(itemId)) {
                // The false argument jumps straight to the page without scrolling through the
                // pages before it.
                viewPager.setCurrentItem(i, false);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each page's key object is its own ImageView, which is why isViewFromObject is a plain
     * identity check.
     */
    private class PhotosAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new view for each page; FIT_CENTER scales the photo so that all of it stays
            // visible.
            ImageView imageView = new ImageView(GalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView);
            // The address is DRIVE_URL followed by the item's link.
            GlideApp.with(GalleryActivity.this)
                    .load(UserConfig.DRIVE_URL + list.get(position).getLink())
                    .into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same view that instantiateItem returned for this page.
            container.removeView((View) object);
        }
    }
}
