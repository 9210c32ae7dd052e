/*
 * Shows one group dialog from Realm and keeps the screen in step with it. onCreate looks up the
 * dialog and starts loadGroupInfo, and showInfo redraws the name, avatar, member count and member
 * list from the stored dialog. The Realm instance opened in onCreate is shared by all methods and
 * closed only in onDestroy. Server actions go straight through the API with GroupCallback, which
 * shows a toast on errors; on success the screen either leaves the group or reloads the info.
 */
package com.pelsarix.android.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsarix.android.App;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.api.ApiUtils;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.photobank.MembersAdapter;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.LangUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Group info for the "dialogId" extra: name, avatar and members, refreshed from the server on
 * open. Any member can rename, add members, add the review bot or leave; an admin can also remove
 * a member or make one admin by tapping them.
 */
public class GroupActivity extends AppCompatActivity {

    private String dialogId;
    /**
     * A managed Realm object, so its name, members and admins return the latest stored values
     * while realm is open.
     */
    private Dialog dialog;
    private Realm realm;
    /**
     * Final list handed to MembersAdapter. showInfo refills it in place so the adapter keeps the
     * same reference.
     */
    private final List<User> members = new ArrayList<>();
    private MembersAdapter adapter;

    private ImageView imageAvatar;
    private TextView textName;
    private TextView textMembers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        imageAvatar = findViewById(R.id.imageAvatar);
        textName = findViewById(R.id.textName);
        textMembers = findViewById(R.id.textMembers);

        // Held open until onDestroy, so the managed dialog and users stay readable.
        realm = Realm.getDefaultInstance();
        dialogId = getIntent().getStringExtra("dialogId");
        dialog = realm.where(Dialog.class).equalTo("id", dialogId).findFirst();
        // An unknown id closes the screen before the adapter exists. realm is already open at this
        // point, so onDestroy can still close it.
        if (dialog == null) {
            finish();
            return;
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MembersAdapter(members);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MembersAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                // Every tap goes to showMemberActions, which does nothing for non-admins or on the
                // user's own row.
                showMemberActions(adapter.getUser(position));
            }
        });

        loadGroupInfo();
    }

    /**
     * Rename, add members and add bot change the stored dialog, so it is shown again on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the stored info is shown before the server reply
        // arrives.
        if (dialog != null) showInfo();
    }

    private void loadGroupInfo() {
        // Both outcomes redraw the screen. On failure the stored data is shown. On success the
        // members' user records are then fetched, and the screen is drawn again once they arrive.
        GroupManager.getInstance().loadGroupInfo(dialog, new GroupManager.Callback() {
            @Override
            public void onFail(String error) {
                showInfo();
            }

            @Override
            public void onSuccess() {
                showInfo();
                UsersManager.getInstance().getGroupUsers(dialog.getMembers(), new UsersManager.MyCallback() {
                    @Override
                    public void onFinish() {
                        showInfo();
                    }
                });
            }
        });
    }

    private void showInfo() {
        // Callbacks can arrive after leaving or pressing Up has called finish. Those redraws are
        // skipped.
        if (isFinishing()) return;
        setTitle(dialog.getName());
        textName.setText(dialog.getName());
        textMembers.setText(LangUtils.getMembersText(dialog.getMembers().size()));
        ImageUtils.getInstance().showGroupAvatar(dialog, imageAvatar);

        members.clear();
        // The list is rebuilt from the member ids stored on the dialog each time, so it follows
        // member changes made on other screens.
        members.addAll(UsersManager.getInstance().getUsersByIds(dialog.getMembers().toArray(new String[0])));
        adapter.notifyDataSetChanged();
    }

    private boolean isAdmin() {
        // Admin status is read from the stored dialog, so it reflects the last loaded group info.
        return dialog.getAdmins().contains(UserConfig.getUserId());
    }

    /**
     * Opens the name screen in update mode with the current name and avatar. The new values appear
     * when onResume redraws.
     */
    public void onClickRename(View view) {
        Intent intent = new Intent(this, CreateGroupNameActivity.class);
        intent.putExtra("update", true);
        intent.putExtra("groupId", dialogId);
        intent.putExtra("groupName", dialog.getName());
        intent.putExtra("groupImage", dialog.getAvatar());
        startActivity(intent);
    }

    public void onClickAddMembers(View view) {
        Intent intent = new Intent(this, CreateGroupUsersActivity.class);
        intent.putExtra("update", true);
        intent.putExtra("groupId", dialogId);
        startActivity(intent);
    }

    public void onClickAddBot(View view) {
        Intent intent = new Intent(this, AddBotToGroupActivity.class);
        intent.putExtra("groupId", dialogId);
        startActivity(intent);
    }

    /**
     * After the server agrees, the user is dropped from the stored members and a notification row
     * is added.
     */
    public void onClickLeave(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.group_leave_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        App.getApi().leaveGroup(dialogId).enqueue(new GroupCallback() {
                            @Override
                            void onDone() {
                                // Local cleanup happens only after a 2xx reply. On an error the
                                // user stays in the group and the screen stays open.
                                GroupManager.getInstance().leaveGroup(dialogId);
                                finish();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Only an admin has actions for another member: remove, and make admin unless already one.
     */
    private void showMemberActions(final User user) {
        // Non-admins, and any admin tapping their own row, get no menu at all.
        if (!isAdmin() || user.getId().equals(UserConfig.getUserId())) return;

        final boolean memberIsAdmin = dialog.getAdmins().contains(user.getId());
        // Remove is always item 0, so the which check below maps 0 to remove and 1 to make admin
        // in both menus.
        String[] items = memberIsAdmin
                ? new String[]{getString(R.string.group_remove_member)}
                : new String[]{getString(R.string.group_remove_member), getString(R.string.group_make_admin)};
        new AlertDialog.Builder(this)
                .setTitle(user.getNameLocal())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Call<ResponseBody> call = which == 0
                                ? App.getApi().deleteMember(dialogId, user.getId())
                                : App.getApi().setAdmin(dialogId, user.getId());
                        call.enqueue(new GroupCallback() {
                            @Override
                            void onDone() {
                                // Reloads from the server so the member and admin lists show the
                                // change.
                                loadGroupInfo();
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * A 2xx reply runs onDone; anything else shows the server's reason.
     */
    private abstract class GroupCallback implements Callback<ResponseBody> {

        /**
         * Retrofit on Android delivers callbacks on the main thread, so onDone can touch views and
         * call finish directly.
         */
        abstract void onDone();

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                onDone();
            } else {
                showError(ApiUtils.getReason(response.errorBody()));
            }
        }

        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            // A transport failure shows the exception's message as the reason.
            showError(t.getMessage());
        }
    }

    private void showError(String reason) {
        // The reason is formatted into the group_error string resource.
        Toast.makeText(this, getString(R.string.group_error, reason), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onCreate. After this the managed dialog can no longer be
        // read.
        realm.close();
    }
}
