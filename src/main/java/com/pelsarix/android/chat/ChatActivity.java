package com.pelsarix.android.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import com.pelsarix.android.FilesManager;
import com.pelsarix.android.NotificationHelper;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.base.ProfileActivity;
import com.pelsarix.android.base.ShareActivity;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.RealmManager;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.socket.SocketManager;
import com.vanniktech.emoji.EmojiEditText;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * Shared part of the chat screens: reads "dialogId", keeps a Realm open for the screen's lifetime,
 * shows the dialog's messages live with date headers, the selection bar (delete, copy, forward)
 * and the input field. Subclasses fill the toolbar and send through onClickSend, which the send
 * button in activity_chat calls.
 */
public abstract class ChatActivity extends AppCompatActivity {

    /** Typing is re-announced at most this often while the text keeps changing. */
    private static final long TYPING_INTERVAL = 2000;
    private static final int REQUEST_MEDIA = 1;

    protected String dialogId;
    /** The peer of a private chat (dialog type 0); null in other dialogs. */
    protected User user;
    /** The stored dialog, or a new unmanaged one while nothing has been saved for it. */
    protected Dialog dialog;
    protected Realm realm;
    protected RealmResults<Message> messages;
    protected ChatAdapter adapter;

    protected RecyclerView recyclerView;
    protected EmojiEditText emojiEditText;
    protected View toolbarChild;
    protected ImageView toolbarAvatar;
    protected TextView toolbarName;

    private ActionMode actionMode;
    private MessagesActionMode messagesActionMode;
    private long typingSentTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        recyclerView = findViewById(R.id.recyclerView);
        emojiEditText = findViewById(R.id.emojiEditText);
        toolbarChild = findViewById(R.id.toolbarChild);
        toolbarAvatar = findViewById(R.id.toolbarAvatar);
        toolbarName = findViewById(R.id.toolbarName);

        // Held open until onDestroy, so the managed user, dialog and messages stay readable.
        realm = Realm.getDefaultInstance();
        dialogId = getIntent().getStringExtra("dialogId");
        dialog = RealmManager.getInstance().getDialog(realm, dialogId);
        // In a private chat the dialog id is the peer's user id.
        if (dialog.getType() == DialogType.PRIVATE) {
            user = UsersManager.getInstance().getUserById(dialogId);
        }

        initList();
        initInput();
    }

    /**
     * Oldest first, since the date headers compare each message with the one before it.
     */
    private void initList() {
        messages = realm.where(Message.class)
                .equalTo("dialogId", dialogId)
                .sort("time", Sort.ASCENDING)
                .findAll();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ChatAdapter(messages, dialog.getType());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter));
        adapter.setOnItemClickListener(new ChatAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                if (actionMode != null) {
                    onItemSelected(position);
                } else {
                    onMessageClick(position);
                }
            }

            @Override
            public void onItemLongClick(int position) {
                onItemSelected(position);
            }

            @Override
            public void onSenderClick(int position) {
                User sender = adapter.getUser(position);
                if (sender == null) return;
                Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("userId", sender.getId());
                startActivity(intent);
            }
        });

        messages.addChangeListener(new RealmChangeListener<RealmResults<Message>>() {
            @Override
            public void onChange(@NonNull RealmResults<Message> results) {
                // The first save stores the dialog and deleting every message removes it, so the
                // dialog is looked up again.
                dialog = RealmManager.getInstance().getDialog(realm, dialogId);
                adapter.notifyDataSetChanged();
                if (results.size() > 0) recyclerView.scrollToPosition(results.size() - 1);
            }
        });
    }

    private void initInput() {
        emojiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The peer clears the indicator 3 s after the last "true", so it is repeated while
                // the text keeps changing, and "false" is sent once the field is emptied.
                long now = System.currentTimeMillis();
                if (s.length() == 0) {
                    if (typingSentTime != 0) {
                        typingSentTime = 0;
                        sendTyping(false);
                    }
                } else if (now - typingSentTime > TYPING_INTERVAL) {
                    typingSentTime = now;
                    sendTyping(true);
                }
            }
        });
    }

    /**
     * Tells the peer of a private chat that the user is typing. Other dialogs have no peer to tell.
     */
    protected void sendTyping(boolean typing) {
        if (user != null && dialog.getType() == DialogType.PRIVATE) {
            SocketManager.getInstance().isTyping(typing, user.getId());
        }
    }

    /**
     * Called by the send button (android:onClick in activity_chat).
     */
    public abstract void onClickSend(View view);

    /**
     * Called by the attach button (android:onClick in activity_chat): the picked photos and videos
     * are sent through FilesManager in onActivityResult.
     */
    public void onClickAttach(View view) {
        MediaPickerActivity.open(this, REQUEST_MEDIA, new MediaOptions.Builder()
                .canSelectMultiPhoto(true)
                .build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA && resultCode == RESULT_OK) {
            FilesManager.getInstance().sendMediaMessages(this, MediaPickerActivity.getMediaItemSelected(data),
                    user, dialog);
        }
    }

    /**
     * A tap on a message outside selection mode. Image rows open themselves in ChatAdapter.
     */
    protected void onMessageClick(int position) {
    }

    /**
     * Toggles one message. The first selection starts the action mode and the last deselection
     * ends it; copy and forward are offered only while every selected message is text.
     */
    private void onItemSelected(int position) {
        adapter.toggleSelection(position);

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null) {
            messagesActionMode = new MessagesActionMode(new MessagesActionMode.OnDestroyListener() {
                @Override
                public void onDestroy() {
                    adapter.removeSelection();
                    actionMode = null;
                }
            });
            messagesActionMode.setOnDeleteListener(new MessagesActionMode.OnDeleteListener() {
                @Override
                public void onDelete() {
                    deleteMessages(adapter.getSelectedMessages());
                }
            });
            messagesActionMode.setOnCopyListener(new MessagesActionMode.OnCopyListener() {
                @Override
                public void onCopy() {
                    copyMessages(adapter.getSelectedMessages());
                }
            });
            messagesActionMode.setOnForwardListener(new MessagesActionMode.OnForwardListener() {
                @Override
                public void onForward() {
                    forwardMessages(adapter.getSelectedMessages());
                }
            });
            actionMode = startSupportActionMode(messagesActionMode);
        } else if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            boolean allText = true;
            for (Message message : adapter.getSelectedMessages()) {
                if (!MessageType.TEXT.equals(message.getType())) allText = false;
            }
            messagesActionMode.getItemCopy().setVisible(allText);
            messagesActionMode.getItemForward().setVisible(allText);
        }
    }

    private void deleteMessages(final List<Message> selectedMessages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.chat_delete_messages);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The newest message is the one the dialog preview shows.
                RealmManager.getInstance().deleteMessages(dialogId, selectedMessages,
                        messages.get(messages.size() - 1));
                if (actionMode != null) actionMode.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private static String joinTexts(List<Message> selectedMessages) {
        StringBuilder text = new StringBuilder();
        for (Message message : selectedMessages) {
            if (text.length() > 0) text.append("\n");
            text.append(message.getText());
        }
        return text.toString();
    }

    private void copyMessages(List<Message> selectedMessages) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, joinTexts(selectedMessages)));
            Toast.makeText(this, R.string.chat_copied, Toast.LENGTH_SHORT).show();
        }
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Hands the selected texts to ShareActivity, which sends them to the chosen contact's chat.
     */
    private void forwardMessages(List<Message> selectedMessages) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, joinTexts(selectedMessages));
        startActivity(intent);
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Clears the unread count of the dialog and the unread mark of its messages.
     */
    protected void resetUnreadMessages() {
        final Dialog stored = realm.where(Dialog.class).equalTo("id", dialogId).findFirst();
        final List<Message> unread = new ArrayList<>();
        for (Message message : messages) {
            if (message.isUnread()) unread.add(message);
        }
        if (unread.isEmpty() && (stored == null || stored.getUnreadCount() == 0)) return;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                if (stored != null) stored.setUnreadCount(0);
                for (Message message : unread) {
                    message.setUnread(false);
                }
            }
        });
    }

    /**
     * While the chat is shown, RealmManager neither counts its messages as unread nor notifies
     * about them. The unread mark of the messages stays until the chat is left, so the first
     * unread message can be seen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UserConfig.currentDialogId = dialogId;
        NotificationHelper.getInstance().cancel(dialogId);

        final Dialog stored = realm.where(Dialog.class).equalTo("id", dialogId).findFirst();
        if (stored != null && stored.getUnreadCount() > 0) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    stored.setUnreadCount(0);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserConfig.currentDialogId = "";
        resetUnreadMessages();
        if (typingSentTime != 0) {
            typingSentTime = 0;
            sendTyping(false);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.release();
        realm.close();
    }
}
