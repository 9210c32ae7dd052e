/*
 * Shows the members of one album, whose id arrives as the "albumId" extra. The album is read from
 * the local Realm store and a change listener keeps watching it. On the first read and on each
 * change, the member users are fetched through UsersManager and the list is rebuilt from scratch.
 * The signed-in user always comes first, and tapping any other row opens a private chat with that
 * user. If no album matches the id, no listener is set, the list stays empty and the fab does
 * nothing.
 */
package com.pelsarix.android.photobank;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.List;

public class MembersActivity extends AppCompatActivity {

    private final String TAG = "MembersActivity";
    @BindView(R.id.fab) FloatingActionButton fab;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;

    private MembersAdapter adapter;
    private Album album;
    private List<User> list;
    /**
     * Kept so onDestroy can remove it. It is the same object that onChange re-registers as "this"
     * on each re-read album, so one remove reaches the album watched last.
     */
    private RealmChangeListener<RealmModel> albumListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);
        ButterKnife.bind(this);
        // The up arrow is handled in onOptionsItemSelected, which finishes the screen.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Captured by the listener below, which uses it to look the album up again after each
        // change.
        String albumId = getIntent().getStringExtra("albumId");
        album = PhotobankManager.getInstance().getAlbumById(albumId);
        // With no matching album, nothing is registered and getMembersInfo is never called.
        if (album != null) {
            album.addChangeListener(albumListener = new RealmChangeListener<RealmModel>() {
                @Override
                public void onChange(@NonNull RealmModel realmModel) {
                    MyLog.e(TAG, "onChange Album");
                    // getFeed deletes and re-adds every album, so the album is read again and watched anew.
                    album = PhotobankManager.getInstance().getAlbumById(albumId);
                    // The listener is added only when the re-read object differs from the one that
                    // fired. Re-adding it to the same object would register it twice.
                    if (album != null && album != realmModel) album.addChangeListener(this);
                    getMembersInfo();
                }
            });
            // First load; later loads come only from onChange.
            getMembersInfo();
        }
    }

    /**
     * The list is built only in the callback, after UsersManager has finished fetching the member
     * ids, so the screen shows no rows until then.
     */
    private void getMembersInfo() {
        if (album != null) {
            UsersManager.getInstance().getGroupUsers(album.getMembersIds(),
                    new UsersManager.MyCallback() {
                        @Override
                        public void onFinish() {
                            initList();
                        }
                    }
            );
        }
    }

    private void initList() {
        // A new list is built on each call, so members removed from the album drop out instead of
        // piling up.
        list = new ArrayList<>();
        // The adapter shows getNameLocal, so the current user's name is copied there first.
        UserConfig.currentUser.setNameLocal(UserConfig.currentUser.getName());
        list.add(UserConfig.currentUser);
        String[] arrId = album.getMembersIds().toArray(new String[0]);
        // The lookup is skipped when the album has no member ids. Then the list holds only the
        // current user.
        if (arrId.length > 0) list.addAll(UsersManager.getInstance().getUsersByIds(arrId));

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // initList runs again on each album change; the divider is added once.
        if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        // A fresh adapter replaces the old one on every rebuild instead of being notified of
        // changes.
        adapter = new MembersAdapter(list);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MembersAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping one's own row (position 0) does nothing. Any other row passes that
                // user's id as "dialogId".
                if (!adapter.getUser(position).getId().equals(UserConfig.getUserId())) {
                    Intent i = new Intent(MembersActivity.this, PrivateChatActivity.class);
                    i.putExtra("dialogId", adapter.getUser(position).getId());
                    startActivity(i);
                }
            }
        });
    }

    public void onClickFab(View view) {
        // No stored album matches the screen's id, so there is none to add members to.
        if (album == null) return;
        Intent i = new Intent(this, ChooseMembersActivity.class);
        i.putExtra("albumId", album.getId());
        i.putExtra("update", true);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The closed screen stops following the album it watches now.
        if (album != null) album.removeChangeListener(albumListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
