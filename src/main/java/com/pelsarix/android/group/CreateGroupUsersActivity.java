/*
 * Picks contacts, either to start a new group or to add members to an existing one when the
 * "update" extra is true. Known users from UsersManager fill the main list, and members of the
 * Realm Dialog whose id is the "groupId" extra are marked as already added, so taps on them are
 * ignored. Every selection is toggled both in ContactsAdapter and in listSelected, which drives a
 * horizontal strip of chosen users. A tap in either list toggles both so they stay in step. The
 * fab either forwards the selected ids to CreateGroupNameActivity or posts them to the API and
 * updates GroupManager on a 200 reply.
 */
package com.pelsarix.android.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.App;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.fragments.ContactsAdapter;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.Toaster;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateGroupUsersActivity extends AppCompatActivity {

    private final String TAG = "CreateGroupUsersActivity";
    private String groupId;
    private boolean update;

    @BindView(R.id.recyclerViewSelected)
    RecyclerView recyclerViewSelected;
    @BindView(R.id.divider)
    View divider;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.fab)
    FloatingActionButton fab;

    private ContactsAdapter adapter;
    /**
     * The same list instance is handed to horizontalAdapter, so each change here is followed by
     * notifyDataSetChanged on that adapter.
     */
    private List<User> listSelected;
    private HorizontalContactsAdapter horizontalAdapter;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_users);
        ButterKnife.bind(this);

        groupId = getIntent().getStringExtra("groupId");
        update = getIntent().getBooleanExtra("update", false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if(update){
                getSupportActionBar().setTitle(R.string.add_members);
            }else{
                getSupportActionBar().setTitle(R.string.creating_group);
            }
        }

        // Must run before the click listeners can fire, because addToSelectedList uses
        // listSelected and horizontalAdapter.
        initListSelected();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // A new list is built from the known users, so the adapter's list is separate from the
        // collection UsersManager returns.
        List<User> list = new ArrayList<>(UsersManager.getInstance().getKnownUsers());

        adapter = new ContactsAdapter(list, false);
        // The Realm instance lives only within onCreate. The member ids are copied into a plain
        // array before close, since managed objects cannot be read after their instance closes.
        Realm realm = Realm.getDefaultInstance();
        Dialog dialog = realm.where(Dialog.class).equalTo("id", groupId).findFirst();
        if(dialog != null){
            String[] array = new String[dialog.getMembers().size()];
            adapter.setAddedUsers(dialog.getMembers().toArray(array));
        }
        realm.close();
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // Members already in the group cannot be selected again
                if(!(adapter.getAddedUsers() != null && adapter.getAddedUsers().contains(adapter.getUser(position)))) {
                    adapter.toggleSelection(adapter.getUser(position));
                    // The count is read after the toggle, so it already includes or excludes this
                    // user.
                    int count = adapter.getSelectedCount();
                    // Toggles the same user in the strip, keeping it matched with the adapter's
                    // selection.
                    addToSelectedList(position);
                    setCount(count);
                }
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });

    }

    /**
     * Shows the count in the title. At zero it hides the fab, strip and divider, so an empty
     * selection cannot be submitted.
     */
    private void setCount(int count) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.selected, count));
        }
        if (count > 0) {
            fab.show();
            recyclerViewSelected.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            fab.hide();
            recyclerViewSelected.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the user if already in the strip and appends them otherwise, so a second tap undoes
     * the first.
     */
    private void addToSelectedList(int position) {
        User user = adapter.getUser(position);
        if (listSelected.contains(user)) {
            listSelected.remove(user);
        } else {
            listSelected.add(user);
        }
        horizontalAdapter.notifyDataSetChanged();
        // Scrolls once there are more than three chips; selecting a fourth user, for example,
        // scrolls to index 3.
        if (listSelected.size() > 3) {
            recyclerViewSelected.smoothScrollToPosition(listSelected.size() - 1);
        }
    }

    private void initListSelected() {
        listSelected = new ArrayList<>();
        recyclerViewSelected.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        recyclerViewSelected.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewSelected.setHasFixedSize(true);
        horizontalAdapter = new HorizontalContactsAdapter(listSelected);
        recyclerViewSelected.setAdapter(horizontalAdapter);

        horizontalAdapter.setOnItemClickListener(new HorizontalContactsAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // Removing a chip also deselects the user in the main list. The title then uses
                // the strip size, which matches the adapter count while both stay in step.
                User user = horizontalAdapter.getUser(position);
                adapter.toggleSelection(user);
                listSelected.remove(user);
                horizontalAdapter.notifyDataSetChanged();
                setCount(listSelected.size());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the contact list on each keystroke. Submit returns false, so the
                // SearchView keeps its default handling.
                adapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps users to their ids in list order; an empty list gives an empty result.
     */
    private ArrayList<String> getUsersIds(List<User> list){
        ArrayList<String> usersIds = new ArrayList<>();
        for (User user: list) {
            usersIds.add(user.getId());
        }
        return usersIds;
    }

    public void onClick(View view) {
        if (update) {
            addUsersToGroup();
        } else {
            // The ids come from the adapter's selection, not from listSelected.
            ArrayList<String> usersIds = getUsersIds(adapter.getSelectedUsers());
            Intent intent = new Intent(this, CreateGroupNameActivity.class);
            intent.putStringArrayListExtra("usersIds", usersIds);
            startActivity(intent);
        }
    }

    private void addUsersToGroup() {
        progressView = new ProgressView(this);
        progressView.setText("Добавление участников...");
        progressView.show();
        final List<String> usersIds = getUsersIds(adapter.getSelectedUsers());
        Map<String, Object> body = new HashMap<>();
        // The ids are stored as an array under the key "members".
        body.put("members", usersIds.toArray());
        App.getApi().addUsersToGroup(groupId, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        MyLog.e(TAG, "addUsersToGroup code = " + response.code() + " " + response.message());
                        progressView.hide();
                        // Here only 200 counts as success, while adding a bot in
                        // AddBotToGroupActivity expects 201.
                        if (response.code() != 200) {
                            Toaster.show(CreateGroupUsersActivity.this, response.message());
                        } else {
                            // Local members are updated with the same ids that were sent, before
                            // the screen closes.
                            GroupManager.getInstance().updateGroupMembers(groupId, usersIds);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        progressView.hide();
                        Toaster.show(CreateGroupUsersActivity.this, t.getMessage());
                    }
                });
    }
}
