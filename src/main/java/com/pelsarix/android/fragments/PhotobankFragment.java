/*
 * Shows the user's photobank albums as a scrolling list backed by a live Realm query, or an empty
 * view with a turn-on button when the feature is off. onCreateView opens a Realm, queries every
 * Album row and registers a change listener, then initView picks one of three layouts from the
 * enabled preference and whether any album exists. While the list shows, scrolling to its end asks
 * PhotobankManager for more albums, keyed by the adapter's last album id, with isLoading and
 * stopLoading gating repeat requests. The Realm, the results and the adapter live for one view:
 * onDestroyView closes the Realm and drops the adapter.
 */
package com.pelsarix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.MainActivity;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.photobank.AlbumActivity;
import com.pelsarix.android.photobank.MembersActivity;
import com.pelsarix.android.photobank.PhotobankManager;
import com.pelsarix.android.utils.FileUtils;
import com.pelsarix.android.utils.NetworkUtils;
import com.pelsarix.android.utils.Prefs;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.concurrent.TimeUnit;

/**
 * The fragment instance outlives its views, so the loading flags and the progress view carry over
 * from one view to the next while the Realm and adapter are rebuilt.
 */
public class PhotobankFragment extends Fragment {

    private final String TAG = "PhotobankFragment";

    @BindView(R.id.btnTurnOn)
    Button btnTurnOn;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.viewNoAlbum)
    View viewNoAlbum;
    private Realm realm;
    /**
     * Live results over every Album row; Realm updates them in place and the listener set in
     * onCreateView reacts to each change.
     */
    private RealmResults<Album> albums;
    /**
     * isLoading is set while a page request is in flight and cleared in its onFinish; stopLoading,
     * once set by onStopLoading, is never cleared in this class, so no further pages are requested
     * for the fragment's life.
     */
    private boolean isLoading, stopLoading;
    /**
     * Created on first need and then reused by both the turn-on request and the page requests.
     */
    private ProgressView progressView;
    private PhotobankAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opened per view and closed in onDestroyView, so albums and adapter are only usable
        // between those two calls.
        realm = Realm.getDefaultInstance();
        View view = inflater.inflate(R.layout.fragment_photobank, container, false);
        // Binding has to come before initView, which reads all three bound views.
        ButterKnife.bind(this, view);
        albums = realm.where(Album.class).findAll();
        albums.addChangeListener(new RealmChangeListener<RealmResults<Album>>() {
            @Override
            public void onChange(@NonNull RealmResults<Album> albums) {
                // While the list is empty no adapter exists, so the first album to arrive makes
                // initView build the list; once an adapter exists, a change only refreshes its
                // rows.
                if (adapter == null)
                    initView();
                else
                    adapter.notifyDataSetChanged();
            }
        });
        // Builds the first layout now; the listener above handles later changes.
        initView();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
        // The adapter belongs to this view and its results; the next view builds its own.
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Preview files are cleared only when the fragment itself is destroyed, not on each view
        // teardown, so they survive view recreation.
        FileUtils.clearAlbumPreviewFolder();
    }

    /**
     * Three states: enabled with albums shows the list, enabled with none shows the empty view
     * with the button hidden, and disabled shows the empty view with a working turn-on button. It
     * runs again from the change listener and from the turn-on callback, so each branch sets the
     * visibility of both the list and the empty view.
     */
    private void initView() {
        if (Prefs.getInstance().isPhotobankEnabled()) {
            if (albums.size() > 0) {
                viewNoAlbum.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                // The adapter holds the live results, so Realm changes reach it through
                // notifyDataSetChanged in the change listener.
                adapter = new PhotobankAdapter(albums);
                recyclerView.setAdapter(adapter);
                adapter.setClickListener(new PhotobankAdapter.ClickListener() {
                    @Override
                    public void onItemClick(int position, String albumId) {
                        Intent intent = new Intent(getActivity(), AlbumActivity.class);
                        intent.putExtra("albumId", albumId);
                        startActivity(intent);
                    }

                    @Override
                    public void onMembersClick(int position, String albumId) {
                        Intent intent = new Intent(getContext(), MembersActivity.class);
                        intent.putExtra("albumId", albumId);
                        startActivity(intent);
                    }
                });
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // A downward scroll (dy > 0) hides the activity's floating button and any
                        // other scroll shows it, only while the activity's currentPage is 0; the
                        // cast assumes the host is MainActivity.
                        if (getActivity() != null && ((MainActivity) getActivity()).currentPage == 0) {
                            if (dy > 0)
                                ((MainActivity) getActivity()).fab.hide();
                            else
                                ((MainActivity) getActivity()).fab.show();
                        }
                        // Loads when the last visible position is the final item: with 10 items,
                        // position 9 gives 10 <= 10 and a request, position 8 gives 10 <= 9 and
                        // none. Lists of 4 or fewer items never page.
                        int totalItems = layoutManager.getItemCount();
                        int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                        if (!stopLoading && !isLoading && totalItems <= lastItemPosition + 1 && totalItems > 4) {
                            // Offline, the scroll is ignored and isLoading stays false, so a later
                            // scroll tries again.
                            if (!NetworkUtils.isConnected(getContext()))
                                return;
                            if (progressView == null)
                                progressView = new ProgressView(getActivity());
                            progressView.show();
                            PhotobankManager.getInstance().getFeedAsync(adapter.getLastAlbumId(), new PhotobankManager.FeedCallback() {
                                @Override
                                public void onFinish() {
                                    progressView.hide();
                                    isLoading = false;
                                }

                                @Override
                                public void onStopLoading() {
                                    // Tells the fragment no more pages exist; the gate above then
                                    // blocks every later request.
                                    stopLoading = true;
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                            // Marks a request in flight so further scroll events skip it until
                            // onFinish clears the flag.
                            isLoading = true;
                        }
                    }
                });
            } else {
                recyclerView.setVisibility(View.GONE);
                viewNoAlbum.setVisibility(View.VISIBLE);
                // The feature is already on, so only the empty message shows, without the button.
                btnTurnOn.setVisibility(View.GONE);
                // Fetches the feed only if the stored "photobank_feed" time is more than four
                // hours old; a missing value reads as 0, so the first visit always fetches. A time
                // five hours back gives 18,000,000 ms, above the 14,400,000 ms limit.
                long lastUpdate = Prefs.getInstance().getPref("photobank_feed", 0L);
                long diff = System.currentTimeMillis() - lastUpdate;
                if (diff > TimeUnit.HOURS.toMillis(4))
                    PhotobankManager.getInstance().getFeedAsync(null);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            viewNoAlbum.setVisibility(View.VISIBLE);
            btnTurnOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a connection the tap stops here, before the preference changes.
                    if (!NetworkUtils.isConnectedWithToast(getContext()))
                        return;
                    if (progressView == null)
                        progressView = new ProgressView(getActivity());
                    progressView.show();
                    // Enabled before the request, so the initView in onFinish takes an enabled
                    // branch even if the fetch brings no albums.
                    Prefs.getInstance().enablePhotobank(true);
                    PhotobankManager.getInstance().getFeedAsync(new PhotobankManager.FeedCallback() {
                        @Override
                        public void onFinish() {
                            // Rebuilds the screen so the button view gives way to the album list
                            // or the empty view. A view destroyed meanwhile is left alone; a new one
                            // builds itself.
                            if (getView() != null) initView();
                            progressView.hide();
                            // The activity is touched only while the fragment is still attached;
                            // the floating button comes back with the add icon.
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).fab.show();
                                ((MainActivity) getActivity()).fab.setImageResource(R.drawable.ic_add);
                            }
                        }

                        @Override
                        public void onStopLoading() {
                            stopLoading = true;
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                }
            });
        }
    }

}
