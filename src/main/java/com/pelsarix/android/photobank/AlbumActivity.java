/*
 * Shows one album's photos in a three-column grid and lets the user add photos through a media
 * picker, delete a selection in an action mode, open a photo, view members or leave the album. The
 * album is read by the "albumId" extra and watched through a Realm change listener. Every change,
 * finished server load or deletion rebuilds the grid through initView. Albums with more than 8
 * photos list their stored rows and fetch the rest from the server until one load has finished.
 * Upload progress arrives as local broadcasts, which toggle the progress panel and the add button
 * and reload items when the upload ends.
 */
package com.pelsarix.android.photobank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.Consts;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.AlbumItem;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Toaster;

import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class AlbumActivity extends AppCompatActivity {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.viewNoPhoto)
    View viewNoPhoto;

    @BindView(R.id.viewProgress)
    View viewProgress;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.textProgressSize)
    TextView textProgressSize;

    @BindView(R.id.textProgressCount)
    TextView textProgressCount;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    /**
     * Request code given to the media picker and matched again in onActivityResult.
     */
    private final int REQUEST_MEDIA = 100;
    private Album album;
    /**
     * The id from the intent; loadImages and its callback look the album up again by it.
     */
    private String albumId;
    private AlbumAdapter adapter;
    /**
     * Items handed to the current adapter; rebuilt by each initView, and its last item's id is the
     * start point for the reload after an upload.
     */
    private List<AlbumItem> list;
    private ProgressView progressView;
    /**
     * Kept so onDestroy can remove the exact listener that was added.
     */
    private RealmChangeListener<RealmModel> albumListener;

    private UploadingAlbumReceiver uploadingAlbumReceiver;
    /**
     * Static, so the value is shared by every AlbumActivity instance; set by the upload broadcasts
     * and read by the scroll listener to keep the add button hidden.
     */
    public static boolean isUploading; // uploading photo or not;
    /**
     * True from a long press until the action mode ends; taps then toggle selection instead of
     * opening the gallery.
     */
    private boolean isActionMode;
    /**
     * Set when a server load finishes, so initView stops starting new loads even if the counts
     * still differ.
     */
    private boolean itemsLoaded;

    private final String TAG = "AlbumActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        ButterKnife.bind(this);

        albumId = getIntent().getStringExtra("albumId");
        // The album must exist for this id: the listener registration and the title below
        // dereference it.
        album = PhotobankManager.getInstance().getAlbumById(albumId);

        // Each album change re-reads the album by id and rebuilds the view; the listener is also
        // kept in albumListener for removal.
        album.addChangeListener(albumListener = new RealmChangeListener<RealmModel>() {
            @Override
            public void onChange(@NonNull RealmModel realmModel) {
                album = PhotobankManager.getInstance().getAlbumById(
                        getIntent().getStringExtra("albumId")
                );
                // A feed refresh replaces the album object, so the new one is watched from now on.
                if (album != null && album != realmModel) album.addChangeListener(this);
                initView();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(album.getTitle());
        }

        initView();
        // The upload panel starts hidden; only UploadingAlbumReceiver shows it.
        initProgress();
        registerReceivers();
    }

    private void registerReceivers() {
        // Reuses the receiver object if one already exists.
        if (uploadingAlbumReceiver == null) {
            uploadingAlbumReceiver = new UploadingAlbumReceiver();
        }

        // Only broadcasts with Consts.ACTION_UPLOADING_ALBUM sent through LocalBroadcastManager
        // inside this process reach the receiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(uploadingAlbumReceiver, new IntentFilter(Consts.ACTION_UPLOADING_ALBUM));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager is one instance per process, so the application context reaches
        // the same manager the receiver was registered with.
        LocalBroadcastManager.getInstance(App.applicationContext).unregisterReceiver(uploadingAlbumReceiver);
        // The closed screen stops following the album it watches now.
        if (album != null) album.removeChangeListener(albumListener);
    }

    /**
     * Rebuilds the list, adapter and listeners from the current album and does nothing when album
     * is null. Each call creates a new adapter, so any selection held by the old one is dropped.
     */
    private void initView() {
        if (album != null) {

            list = new ArrayList<>();
            // Above 8 photos the list comes from stored rows, which may be fewer than the count;
            // at 8 or fewer the album's own item list is used. Example: a count of 20 with 12
            // stored rows starts loadImages(null) if no load has finished yet.
            if (album.getPhotosCount() > 8) {
                // load stored items from db
                list.addAll(PhotobankManager.getInstance().getAlbumItems(album.getId()));

                if (album.getPhotosCount() != list.size() && !itemsLoaded) {
                    // load remaining photos from the server
                    loadImages(null);
                }
            } else {
                list.addAll(album.getAlbumItems());
            }

            MyLog.e(TAG, album.toString());

            // Emptiness is judged from the album's own item list, not from list.
            if (album.getAlbumItems().size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                viewNoPhoto.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                viewNoPhoto.setVisibility(View.VISIBLE);
            }

            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter = new AlbumAdapter(list);
            recyclerView.setAdapter(adapter);
            adapter.setClickListener(new AlbumAdapter.ClickListener() {
                @Override
                public void onItemClick(int position) {
                    // In action mode a tap toggles selection; otherwise it opens GalleryActivity
                    // at the tapped item.
                    if (isActionMode) {
                        adapter.toggleSelection(adapter.getAlbumItem(position));
                    } else {
                        Intent intent = new Intent(AlbumActivity.this, GalleryActivity.class);
                        intent.putExtra("albumId", album.getId());
                        intent.putExtra("itemId", adapter.getAlbumItem(position).getId());
                        startActivity(intent);
                    }
                }


                @Override
                public void onItemLongClick(int position) {
                    // Starts the action mode and selects the pressed item in one step.
                    isActionMode = true;
                    startSupportActionMode(callback);
                    adapter.toggleSelection(adapter.getAlbumItem(position));
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // While an upload runs the add button stays hidden; otherwise scrolling down
                    // hides it and scrolling up, or a zero dy, shows it.
                    if (!isUploading) {
                        if (dy > 0)
                            fab.hide();
                        else
                            fab.show();
                    }
                }


            });
        }
    }

    /**
     * Action mode with a single Delete entry. The add button is hidden while the mode is open, and
     * the selection is cleared whenever the mode ends.
     */
    private ActionMode.Callback callback = new ActionMode.Callback() {


        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            fab.hide();
            menu.add(R.string.delete);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Any menu item leads to the delete dialog; actionMode is passed on so the dialog's
            // callbacks can close it.
            showAlertToDelete(actionMode);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            isActionMode = false;
            adapter.removeSelection();
            fab.show();
        }
    };

    /**
     * Fetches album items from the server, starting after lastItemId or from the beginning when it
     * is null. Without a connection it shows a toast and returns before any progress is shown.
     */
    private void loadImages(String lastItemId) {

        if (!NetworkUtils.isConnected(this)) {
            Toaster.show(this, "Подключите интернет для обновления альбома");
            return;
        }

        // One ProgressView is created lazily and shared by loading, leaving and deleting.
        if (progressView == null)
            progressView = new ProgressView(this);
        progressView.show();


        PhotobankManager.getInstance().getAllAlbumItems(albumId, lastItemId, new PhotobankManager.FeedCallback() {
            @Override
            public void onFinish() {
                progressView.hide();
                // Loaded once; the counts may still differ, and reloading would not end.
                itemsLoaded = true;
                // Re-reads the album by id so initView works from the current stored album object.
                album = PhotobankManager.getInstance().getAlbumById(albumId);

                initView();
            }

            @Override
            public void onFail() {
                progressView.hide();
            }


            @Override
            public void onStopLoading() {

            }
        });
    }

    private void initProgress() {
        viewProgress.setVisibility(View.GONE);
    }

    /**
     * Opens the media picker with multi-select; the choice comes back to onActivityResult under
     * REQUEST_MEDIA.
     */
    public void onClick(View view) {
        MediaPickerActivity.open(this, REQUEST_MEDIA, new MediaOptions.Builder()
                .canSelectMultiPhoto(true)
                .build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_MEDIA) {
            // Without a connection the picked photos are dropped after a toast.
            if (!NetworkUtils.isConnectedWithToast(this)) return;

            // The add button stays hidden until the receiver reports that the upload ended.
            fab.hide();
            List<MediaItem> selectedImages = MediaPickerActivity.getMediaItemSelected(data);

            ArrayList<String> pathImages = new ArrayList<>();
            for (MediaItem mediaItem : selectedImages) {
                pathImages.add(mediaItem.getPathOrigin(this));
            }

            // Passes the original file paths of the picked items; this screen shows upload
            // progress only from the ACTION_UPLOADING_ALBUM broadcasts handled below.
            PhotobankManager.getInstance().addMediaToAlbum(album, pathImages);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids not handled here fall through to the superclass.
        switch (id) {

            case R.id.action_members:
                Intent intentMemberAlbum = new Intent(this, MembersActivity.class);
                intentMemberAlbum.putExtra("albumId", album.getId());
                startActivity(intentMemberAlbum);
                return true;

            case R.id.action_leave:
                leaveAlbum();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On success the screen closes; on failure it stays open and shows the reason in a toast.
     */
    private void leaveAlbum() {
        if (progressView == null)
            progressView = new ProgressView(this);
        progressView.show();

        PhotobankManager.getInstance().leaveAlbum(album.getId(), new PhotobankManager.Callback() {
            @Override
            public void onSuccess(String result) {
                progressView.hide();
                finish();
            }

            @Override
            public void onFail(String reason) {
                progressView.hide();
                Toaster.show(AlbumActivity.this, "Ошибка: " + reason);
            }
        });

    }

    private void showAlertToDelete(final ActionMode actionMode) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("Вы хотите удалить?")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (progressView == null)
                            progressView = new ProgressView(AlbumActivity.this);
                        progressView.show();

                        // Sends the ids selected in the adapter. Either way the selection is
                        // cleared, the action mode closed and the grid rebuilt; only the toast
                        // differs.
                        PhotobankManager.getInstance()
                                .deleteAlbumItems(album.getId(), adapter.getSelectedItems(), new PhotobankManager.Callback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        adapter.removeSelection();
                                        progressView.hide();
                                        actionMode.finish();
                                        Toaster.show(AlbumActivity.this, "Файлы успешно удалены");
                                        initView();
                                    }

                                    @Override
                                    public void onFail(String reason) {
                                        adapter.removeSelection();
                                        progressView.hide();
                                        actionMode.finish();
                                        Toaster.show(AlbumActivity.this, reason);
                                        initView();
                                    }
                                });
                    }
                }).create();

        alertDialog.show();


    }


    /**
     * A broadcast without a "result" extra reports progress; one with a "result" string reports
     * the end of the upload, where "success" picks the all-uploaded message.
     */
    private class UploadingAlbumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");

            if (result != null) {

                isUploading = false;

                viewProgress.setVisibility(View.GONE);
                fab.show();
                Toaster.show(AlbumActivity.this, "success".equals(result) ? "Фотографии успешно загружен" : "Не все фотографии загружены");
                // After an upload, loading resumes after the id of the last listed item, or from
                // the beginning when the list is empty.
                if (list != null && list.size() > 0)
                    loadImages(list.get(list.size() - 1).getId());
                else
                    loadImages(null);
            } else {
                isUploading = true;

                viewProgress.setVisibility(View.VISIBLE);
                fab.hide();


                // Example: i = 3 and count = 12 show "3 из 12", and the bar gets 3 * 100 / 12 = 25
                // by integer division.
                int i = intent.getIntExtra("i", 0);
                int count = intent.getIntExtra("count", 0);

                String percent = i + " из " + count;
                textProgressCount.setText(percent);

                //update progress
                int p = (i * 100) / count;
                progressBar.setProgress(p);
            }

        }
    }


}
