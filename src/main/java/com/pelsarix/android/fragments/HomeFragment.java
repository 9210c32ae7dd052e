/*
 * Shows the saved dialogs from Realm, newest "time" first, and switches between the list and an
 * empty placeholder as the async query results change. Tapping a row opens a private or group
 * chat. Tapping an avatar opens a profile or group screen. A long press offers to delete a private
 * dialog, or to clear a group's messages, in one Realm transaction. A local broadcast receiver
 * feeds typing status to the adapter, and stopTyping arms a 3-second timer per user that clears
 * that status. The receiver lives from onCreate to onDestroy, while the Realm instance lives from
 * onCreateView to onDestroyView.
 */
package com.pelsarix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.Consts;
import com.pelsarix.android.MainActivity;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.R;
import com.pelsarix.android.base.ProfileActivity;
import com.pelsarix.android.chat.GroupChatActivity;
import com.pelsarix.android.chat.PrivateChatActivity;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.group.GroupActivity;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.views.SimpleDividerItemDecoration;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {

    private final String TAG = "HomeFragment";

    /**
     * ButterKnife.bind in onCreateView fills these fields, and whether any dialogs exist decides
     * which of the two is visible.
     */
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.viewNoDialog) View viewNoDialog;

    private HomeAdapter adapter;
    /**
     * Opened in onCreateView and closed in onDestroyView; the dialog and user queries and the
     * long-press transaction all run on this instance.
     */
    private Realm realm;
    /**
     * Kept across view re-creation; the null check in onCreate reuses it, so the instance
     * registered there is the one unregistered in onDestroy.
     */
    private InfoReceiver infoReceiver;

    /**
     * Keyed by user id and created lazily in stopTyping; each user gets one Handler and one
     * Runnable, reused so a repeated typing event reschedules the same callback instead of adding
     * another.
     */
    private Map<String, Handler> typingHandlers;
    private Map<String, Runnable> typingRunnables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here rather than with the view, so typing broadcasts are handled even while
        // the fragment has no view.
        if (infoReceiver == null){
            infoReceiver = new InfoReceiver();
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(infoReceiver, new IntentFilter(Consts.ACTION_INFO));
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // A new instance for each created view; it must exist before the query below and before
        // initUsers, since both use it.
        realm = Realm.getDefaultInstance();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ButterKnife.bind(this, view);

        //Dialogs
        final RealmResults<Dialog> dialogs = realm.where(Dialog.class)
                .sort("time", Sort.DESCENDING)
                .findAllAsync();

        // findAllAsync returns before loading, so this listener makes the real visibility switch
        // once results arrive and again on every later change; notifyDataSetChanged is only called
        // when rows exist, since otherwise the list is hidden.
        dialogs.addChangeListener(new RealmChangeListener<RealmResults<Dialog>>() {
            @Override
            public void onChange(RealmResults<Dialog> dialogs) {
                if (dialogs.size() > 0){
                    viewNoDialog.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    viewNoDialog.setVisibility(View.VISIBLE);
                }
            }
        });

        // initUsers only registers a listener, and the adapter that listener uses is set by
        // initList on the next line, before any change callback can run.
        initUsers();
        initList(dialogs);
        // Right after findAllAsync the results may not be loaded yet, so this first check can show
        // the placeholder until the listener above runs.
        if (dialogs.size() > 0) {
            viewNoDialog.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            viewNoDialog.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Any change to the known-user set from UsersManager redraws the whole dialog list.
     */
    private void initUsers(){
        final RealmResults<User> realmUsers = UsersManager.getInstance().getKnownUsers(realm);
        realmUsers.addChangeListener(new RealmChangeListener<RealmResults<User>>() {
            @Override
            public void onChange(@NonNull RealmResults<User> element) {
                MyLog.e(TAG, "user.onChanged");
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The adapter gets the live Realm results, not a snapshot, which is why the listeners only
     * call notifyDataSetChanged and never pass a new list.
     */
    private void initList(List<Dialog> list) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        adapter = new HomeAdapter(list);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new HomeAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // A dialog type other than PRIVATE or GROUP matches no case, and the tap does
                // nothing.
                switch (adapter.getDialogType(position)){
                    case DialogType.PRIVATE:
                        Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
                        intent.putExtra("dialogId", adapter.getDialogId(position));
                        startActivity(intent);
                        break;
                    case DialogType.GROUP:
                        intent = new Intent(getActivity(), GroupChatActivity.class);
                        intent.putExtra("dialogId", adapter.getDialogId(position));
                        startActivity(intent);
                        break;
                }
            }

            @Override
            public void onItemAvatarClick(int position, View v) {
                switch (adapter.getDialogType(position)){
                    case DialogType.PRIVATE:
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("userId", adapter.getUserId(position));
                        // The tapped avatar v is the shared element under the transition_avatar
                        // name; only the private case animates, and the group case starts its
                        // screen plainly.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v, getString(R.string.transition_avatar));
                        ActivityCompat.startActivity(getContext(), intent, options.toBundle());
                        break;
                    case DialogType.GROUP:
                        intent = new Intent(getActivity(), GroupActivity.class);
                        intent.putExtra("dialogId", adapter.getDialogId(position));
                        startActivity(intent);
                        break;
                }
            }

            @Override
            public void onItemLongClick(int position) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(adapter.getDialogName(position));
                // Id and type are captured into finals now because the OK callback runs later,
                // when this position may hold a different row.
                final String dialogId = adapter.getDialogId(position);
                final int dialogType = adapter.getDialogType(position);
                MyLog.e(TAG, "adapter.getDialogId(position): " + dialogId);
                // Private dialogs are removed outright, while group dialogs are kept and only
                // emptied, so the prompt text differs.
                if (dialogType == DialogType.PRIVATE){
                    alert.setMessage(R.string.delete_chat);
                } else {
                    alert.setMessage(R.string.clear_chat);
                }
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The notification is cancelled by the same dialog id before the data is
                        // removed.
                        NotificationHelper.getInstance().cancel(dialogId);
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                // Runs synchronously on this fragment's Realm; the dialogs
                                // listener then sees the removal or update and refreshes the list
                                // or shows the placeholder.
                                if (dialogType == DialogType.PRIVATE){
                                    realm.where(Dialog.class).equalTo("id", dialogId).findAll().deleteAllFromRealm();
                                } else {
                                    // For a group the row stays with a blank last message and
                                    // status 0; if no dialog matches, only the messages are
                                    // removed.
                                    Dialog dialog = realm.where(Dialog.class).equalTo("id", dialogId).findFirst();
                                    if (dialog != null){
                                        dialog.setLastMessage("");
                                        dialog.setMessageStatus(0);
                                    }
                                }

                                // In both cases every message with this dialog id is deleted; if
                                // none match, nothing is deleted.
                                realm.where(Message.class).equalTo("dialogId", dialogId).findAll().deleteAllFromRealm();
                            }
                        });
                    }
                });
                // Cancel has no listener, so it only dismisses the prompt.
                alert.setNegativeButton(R.string.cancel, null);
                alert.create().show();
            }
        });

        // Hides the activity's floating button while scrolling down (dy > 0) and shows it on
        // upward or zero movement, but only while MainActivity reports currentPage 1; the host
        // must be a MainActivity or the cast throws.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (getActivity() != null && ((MainActivity)getActivity()).currentPage == 1){
                    if (dy > 0) {
                        ((MainActivity) getActivity()).fab.hide();
                    } else {
                        ((MainActivity) getActivity()).fab.show();
                    }
                }
            }
        });
    }


    /**
     * Null until onCreateView has run.
     */
    public HomeAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the open in onCreateView, so each created view opens and closes exactly one
        // instance.
        realm.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(infoReceiver);
    }




    /**
     * Handles ACTION_INFO broadcasts and ignores intents without extras. A no_internet flag makes
     * the adapter restore its typing views. Otherwise userId and status (false when missing) go to
     * the adapter, and a true status also arms the delayed reset in stopTyping.
     */
    private class InfoReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;

            if (extras.getBoolean("no_internet", false)){
                adapter.restoreTypingViews();
            } else {
                boolean status = extras.getBoolean("status");
                adapter.setTypingUserId(extras.getString("userId"), status);
                if (status) {
                    stopTyping(extras.getString("userId"));
                }
            }
        }
    }
    /**
     * Example: the first true status for user u creates a Handler and a Runnable and posts the
     * reset for 3000 ms later. Another true status 1 s later removes that post and reposts it, so
     * the reset fires 3 s after the last event, at 4 s. new Handler() binds to the calling
     * thread's looper, which is the main thread where local broadcasts arrive.
     */
    private void stopTyping(final String userId) {
        if (typingHandlers == null) typingHandlers = new HashMap<>();
        if (typingRunnables == null) typingRunnables = new HashMap<>();

        Handler handler = typingHandlers.get(userId);
        Runnable runnable = typingRunnables.get(userId);
        if (handler == null){
            handler = new Handler();
            typingHandlers.put(userId, handler);

            // A handler and its runnable are always stored together, so when a handler exists the
            // runnable looked up for it does too.
            if (runnable == null){
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Turns this user's typing state off in the adapter once no newer event
                        // has rescheduled it.
                        adapter.setTypingUserId(userId, false);
                    }
                };
                typingRunnables.put(userId, runnable);
            }
            handler.postDelayed(runnable, 3000);
        } else {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 3000);
        }
    }
}
