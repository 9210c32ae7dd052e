/*
 * One-to-one chat screen built on ChatActivity, whose user, dialog, editor and toolbar fields it
 * uses. On create it fills the toolbar with the peer's name and avatar, registers a local
 * broadcast receiver for typing and connectivity events, and tells the socket layer the chat is
 * open to receive online and last-seen updates; onDestroy undoes the last two. The toolbar status
 * line shows "typing" while events keep arriving and falls back to the last known status, held in
 * userStatus. Sending saves the text through RealmManager first and then passes the saved message
 * to the socket.
 */
package com.pelsarix.android.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelsarix.android.Consts;
import com.pelsarix.android.R;
import com.pelsarix.android.base.ProfileActivity;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.socket.SocketManager;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;

public class PrivateChatActivity extends ChatActivity {

    private final String TAG = PrivateChatActivity.class.getSimpleName();
    private InfoReceiver infoReceiver;
    private TextView textStatus;
    /**
     * Starts empty, so if typing stops before any status has arrived the line shows empty text.
     */
    private String userStatus = "";
    private Handler typingHandler;
    private Runnable typingRunnable;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initToolbar();

        // textStatus is assigned in initToolbar, so the receiver and the socket listener are
        // registered only after it.
        initInfoReceiver();

        MyLog.e(TAG, "SocketManager onCreate chatOpened");
        // setStatus posts its work to the UI thread, so this listener may be called from any
        // thread.
        SocketManager.getInstance().chatOpened(user.getId(), new SocketManager.StatusListener() {
            @Override
            public void onChangeStatus(String id, boolean status, String lastSeen) {
                setStatus(id, status, lastSeen);
            }
        });

    }

    public void onClickSend(View view) {
        String text = emojiEditText.getText().toString().trim();
        // Whitespace-only input trims to empty and is ignored; the field is cleared only when
        // something will be sent.
        if (TextUtils.isEmpty(text)) return;
        emojiEditText.setText("");

        // The message is saved first, and the saved object is what the socket sends.
        Message message = RealmManager.getInstance().saveTextMessage(user, dialog, text, null);
        MyLog.e(TAG, "SocketManager onClickSend sendMessage");
        SocketManager.getInstance().sendMessage(message);

        resetUnreadMessages();
    }

    private void initInfoReceiver() {
        // Keeps one receiver instance, so onDestroy unregisters the same object that was
        // registered.
        if (infoReceiver == null) infoReceiver = new InfoReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(infoReceiver,
                new IntentFilter(Consts.ACTION_INFO));
    }

    private class InfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data == null) return;

            // Going offline hides the status line; other broadcasts carry a typing flag under
            // "status" for a user id.
            if (data.getBoolean("no_internet", false))
                textStatus.setVisibility(View.GONE);
            else {
                // A missing "status" extra reads as false, which is treated as typing stopped.
                boolean status = data.getBoolean("status");
                String userId = data.getString("userId");

                initTypingView(userId, status);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.e(TAG, "SocketManager onDestroy chatClosed");
        // Closes the chat for the same user id that onCreate opened.
        SocketManager.getInstance().chatClosed(user.getId());

        LocalBroadcastManager.getInstance(this).unregisterReceiver(infoReceiver);
    }

    private void initView() {
        toolbarChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrivateChatActivity.this, ProfileActivity.class);
                intent.putExtra("userId", user.getId());
                intent.putExtra("fromChat", true);

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        PrivateChatActivity.this, toolbarAvatar, getString(R.string.transition_avatar));
                ActivityCompat.startActivity(PrivateChatActivity.this, intent, options.toBundle());
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.tb);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbarName.setText(user.getNameLocal());
        textStatus = toolbar.findViewById(R.id.tbStatus);
        textStatus.setVisibility(View.GONE);

        ImageUtils.getInstance().showProfileAvatar(user, toolbarAvatar);

    }

    /**
     * Updates for any other user id are ignored. Offline shows last-seen text; when
     * getTimeForStatus returns null the line keeps its old text, but userStatus is still
     * overwritten with null.
     */
    protected void setStatus(final String id, final boolean status, final String lastSeen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (user.getId().equals(id)) {
                    if (status) {
                        userStatus = PrivateChatActivity.this.getText(R.string.online).toString();
                        textStatus.setVisibility(View.VISIBLE);
                        textStatus.setText(userStatus);
                    } else {
                        userStatus = TimeUtils.getTimeForStatus(PrivateChatActivity.this, lastSeen);
                        if (userStatus != null) {
                            textStatus.setVisibility(View.VISIBLE);
                            textStatus.setText(userStatus);
                        }
                    }
                }
            }
        });
    }

    private void initTypingView(String userId, boolean typing) {
        MyLog.e(TAG, "userId = " + userId + " is typing " + typing);

        // Each typing event shows "typing" and restarts the timer; an explicit stop restores
        // userStatus at once, though a pending timer still sets it again later.
        if (userId.equals(user.getId())) {
            if (typing) {
                textStatus.setVisibility(View.VISIBLE);
                textStatus.setText(getText(R.string.typing));
                stopTyping();
            } else
                textStatus.setText(userStatus);
        }
    }

    // Restores the last known status once no typing event has arrived for 3 seconds
    private void stopTyping() {
        if (typingHandler == null) {
            typingHandler = new Handler();
        }
        if (typingRunnable == null) {
            typingRunnable = new Runnable() {
                @Override
                public void run() {
                    textStatus.setText(userStatus);
                }
            };
        }

        // Removing the pending runnable first restarts the timer on each event: events at 0 s and
        // 2 s restore the status at 5 s, not 3 s.
        typingHandler.removeCallbacks(typingRunnable);
        typingHandler.postDelayed(typingRunnable, 1000 * 3);
    }
}
