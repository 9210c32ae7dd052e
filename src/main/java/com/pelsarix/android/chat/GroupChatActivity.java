package com.pelsarix.android.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.group.GroupActivity;
import com.pelsarix.android.group.GroupManager;
import com.pelsarix.android.group.ReviewActivity;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.onboards.OnBoardChatActivity;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.LangUtils;
import com.pelsarix.android.utils.Prefs;

/**
 * Chat of a group dialog (type 1). Messages go to the server through GroupManager, which also
 * stores the review bot's answer. The toolbar opens the group's info screen.
 */
public class GroupChatActivity extends ChatActivity {

    private TextView textStatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.tb);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        textStatus = toolbar.findViewById(R.id.tbStatus);

        toolbarChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, GroupActivity.class);
                intent.putExtra("dialogId", dialogId);
                startActivity(intent);
            }
        });

        // Members not stored yet are fetched, so their names and avatars show on their messages.
        UsersManager.getInstance().getGroupUsers(dialog.getMembers(), new UsersManager.MyCallback() {
            @Override
            public void onFinish() {
                adapter.notifyDataSetChanged();
            }
        });

        showOnBoard();
    }

    /**
     * Name, avatar and member count may change on the group's info screen, so they are shown again
     * each time the chat comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        toolbarName.setText(dialog.getName());
        textStatus.setText(LangUtils.getMembersText(dialog.getMembers().size()));
        ImageUtils.getInstance().showGroupAvatar(dialog, toolbarAvatar);
    }

    /**
     * The hints about likes, and about reviews when the group has a review bot, are shown once.
     */
    private void showOnBoard() {
        boolean review = dialog.getReviewBot() != null
                && !Prefs.getInstance().isPrefExists(Prefs.ON_BOARD_CHAT_REVIEW);
        boolean like = !Prefs.getInstance().isPrefExists(Prefs.ON_BOARD_CHAT_LIKE);
        if (review || like) {
            Intent intent = new Intent(this, OnBoardChatActivity.class);
            intent.putExtra("review", review);
            intent.putExtra("like", like);
            startActivity(intent);
        }
    }

    /**
     * The message is saved locally first (status 1), then sent; the reply sets status 2, or 7 on
     * failure.
     */
    @Override
    public void onClickSend(View view) {
        String text = emojiEditText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        emojiEditText.setText("");

        Message message = RealmManager.getInstance().saveTextMessage(null, dialog, text, null);
        final String messageId = message.getId();
        GroupManager.getInstance().sendGroupMessage(dialog.getReviewBot(), dialogId, message, new GroupManager.Callback() {
            @Override
            public void onSuccess() {
                RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.SENT, System.currentTimeMillis());
            }

            @Override
            public void onFail(String error) {
                RealmManager.getInstance().setMessageStatus(messageId, MessageStatus.NOT_SENT, System.currentTimeMillis());
            }
        });

        resetUnreadMessages();
    }

    /**
     * A review row opens the review; its text is the review id, "0" when the bot found none.
     */
    @Override
    protected void onMessageClick(int position) {
        Message message = adapter.getMessage(position);
        if (MessageType.REVIEW.equals(message.getType()) && !"0".equals(message.getText())) {
            Intent intent = new Intent(this, ReviewActivity.class);
            intent.putExtra("reviewId", message.getText());
            startActivity(intent);
        }
    }
}
