/*
 * Lets the user pick contacts and either adds them to an existing album or first creates a new
 * album and then adds them. onCreate reads the intent extras, fills the contact list and marks
 * current members. Each tap toggles a selection, retitles the bar with the count and shows the
 * button only while something is picked. onClick snapshots the selection and calls addUsers,
 * either directly or from the success callback of createAlbum. The shared progressView is hidden
 * on each success or failure, and the screen closes only after the members were added.
 */
package com.pelsarix.android.photobank;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.fragments.ContactsAdapter;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.TimeUtils;
import com.pelsarix.android.utils.Toaster;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks contacts for an album. Without extras it creates a new album titled with today's date and
 * adds the picked members to it; with "albumId" and "update"=true it adds them to that album.
 * Nothing is returned: callers see the change through the stored albums.
 */
public class ChooseMembersActivity extends AppCompatActivity {

    /**
     * Null when the "albumId" extra is absent, which is the new-album case.
     */
    private String albumId;
    /**
     * Defaults to false, so only an explicit "update"=true takes the add-to-existing path.
     */
    private boolean update;
    private ContactsAdapter adapter;
    private FloatingActionButton fab;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_members);
        albumId = getIntent().getStringExtra("albumId");
        update = getIntent().getBooleanExtra("update", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The starting title is replaced by the selected count after the first tap and does
            // not come back.
            getSupportActionBar().setTitle(update ? R.string.add_members : R.string.new_album);
        }

        fab = findViewById(R.id.fab);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        // The known users are copied into a new list, so the adapter works on its own list rather
        // than the one the manager returned.
        adapter = new ContactsAdapter(new ArrayList<>(UsersManager.getInstance().getKnownUsers()), false);
        // The album is looked up only in update mode; if no album matches the id, no members are
        // marked and every contact can be picked.
        Album album = update ? PhotobankManager.getInstance().getAlbumById(albumId) : null;
        if (album != null) {
            // Current members are dimmed and cannot be picked again.
            adapter.setAddedUsers(album.getMembersIds().toArray(new String[0]));
        }
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                User user = adapter.getUser(position);
                // Taps on current members are ignored; the null check covers the case where
                // setAddedUsers was never called because there was no album.
                if (adapter.getAddedUsers() != null && adapter.getAddedUsers().contains(user)) return;
                adapter.toggleSelection(user);
                int count = adapter.getSelectedCount();
                if (getSupportActionBar() != null) {
                    // For example, picking two contacts gives the selected string formatted with
                    // 2; deselecting both gives it with 0, not the original title.
                    getSupportActionBar().setTitle(getString(R.string.selected, count));
                }
                // Hiding the button at zero keeps onClick from being reached with an empty
                // selection by that route.
                if (count > 0) fab.show(); else fab.hide();
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });
    }

    public void onClick(View view) {
        // Kept in a field so that the callbacks below, and addUsers, can hide it when the request
        // ends.
        progressView = new ProgressView(this);
        progressView.show();
        // A copy taken now, so later taps cannot change what is sent; it is final so the anonymous
        // callback can capture it.
        final List<User> users = new ArrayList<>(adapter.getSelectedUsers());
        if (update) {
            addUsers(albumId, users);
            return;
        }
        // Two steps: the album must exist first, because addUsers needs the id that onSuccess
        // delivers.
        PhotobankManager.getInstance().createAlbum(TimeUtils.getAlbumTitle(), new PhotobankManager.Callback() {
            @Override
            public void onSuccess(String newAlbumId) {
                addUsers(newAlbumId, users);
            }

            @Override
            public void onFail(String message) {
                // The screen stays open on failure, with the selection intact, so the user can tap
                // again.
                progressView.hide();
                Toaster.show(ChooseMembersActivity.this, message);
            }
        });
    }

    /**
     * Shared by both paths; finish is called only after the members were stored, so a failure
     * leaves the user on this screen.
     */
    private void addUsers(String id, List<User> users) {
        PhotobankManager.getInstance().addUsersToAlbum(id, users, new PhotobankManager.Callback() {
            @Override
            public void onSuccess(String result) {
                progressView.hide();
                finish();
            }

            @Override
            public void onFail(String message) {
                progressView.hide();
                Toaster.show(ChooseMembersActivity.this, message);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without sending anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
