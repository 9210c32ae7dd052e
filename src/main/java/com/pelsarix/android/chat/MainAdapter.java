/*
 * Base RecyclerView adapter for a chat message list: it holds the messages, tracks multi-selection
 * by position, groups rows under date headers for the sticky-header decoration, and draws
 * delivery, read and like indicators. The context, list, dialogType and requestPermission fields
 * are protected and not assigned in this class, so they must be set before the adapter is used.
 * The constructor creates only the selection, color and loaded-status collections. Group chats
 * combine a one-time status request per message with the status stored in Realm. Other dialogs
 * show icons only for the user's own messages.
 */
package com.pelsarix.android.chat;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import com.pelsarix.android.MessageStatusManager;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.enums.MessageType;
import com.pelsarix.android.model.table.GroupMessageStatus;
import com.pelsarix.android.model.table.Message;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.MyLog;
import com.pelsarix.android.utils.TimeUtils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderAdapter<MainAdapter.HeaderHolder> {

    public interface RequestPermission {
        boolean getPermission();
    }

    private final String TAG = MainAdapter.class.getSimpleName();

    protected Context context;
    protected List<Message> list;
    /**
     * Maps selected positions to true; a deselected position is deleted rather than set to false,
     * so size() equals the number of selected rows.
     */
    protected SparseBooleanArray selectedItems;
    /**
     * Holds one random color per sender id, so a sender's name keeps the same color for the life
     * of this adapter.
     */
    protected Map<String, Integer> namesColor;

    protected int dialogType;
    protected RequestPermission requestPermission;

    /**
     * Message ids whose group status request has returned; being a List, each contains check is a
     * linear scan.
     */
    private List<String> loadedStatusMessageIds;

    public MainAdapter() {
        selectedItems = new SparseBooleanArray();
        namesColor = new HashMap<>();
        loadedStatusMessageIds = new ArrayList<>();
    }

    @Override
    public long getHeaderId(int position) {
        // A row starts a group when it is first or its time differs from the row above. The
        // position itself serves as header id, so each group gets a distinct id, and -1 marks a
        // row that continues the group above. Example: if row 1 does not differ from row 0 but row
        // 2 differs from row 1, the ids are 0, -1, 2.
        if (position == 0 || TimeUtils.isDifferent(list.get(position).getTime(),list.get(position - 1).getTime()))
            return position;
        else
            return -1;
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.header, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder viewholder, int position) {
        // The header text is built from the time of the message at that position.
        viewholder.header.setText(TimeUtils.getTimeForHeader(context, list.get(position).getTime()));
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void toggleSelection(int pos) {
        // Flips the selection of one position and redraws only that row.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }

        notifyItemChanged(pos);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void removeSelection() {
        // Clears every selection and rebinds all rows, since any of them may have been selected.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    protected void openImage(String id, String dialogId) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("messageId", id);
        intent.putExtra("dialogId", dialogId);
        context.startActivity(intent);
    }

    /**
     * A stored video is handed to ACTION_VIEW through the app's FileProvider; an image opens in
     * ImageActivity.
     */
    protected void openMedia(Message message) {
        // Any type other than VIDEO goes to the image viewer.
        if (!MessageType.VIDEO.equals(message.getType())) {
            openImage(message.getId(), message.getDialogId());
            return;
        }
        File file = new File(message.getAttachment().getLocalUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".files"; getUriForFile throws
        // IllegalArgumentException unless a FileProvider with that authority covers the file.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files",
                file), "video/*");
        // The read grant lets the receiving video player open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public List<Message> getSelectedMessages() {
        List<Message> res = new ArrayList<>();
        // Walks the sparse array by index, not by position; keyAt gives the position, so the
        // result is in ascending position order.
        for (int i = 0; i < getSelectedCount(); i++) {
            if (selectedItems.valueAt(i)) {
                res.add(getMessage(selectedItems.keyAt(i)));
            }
        }
        return res;
    }

    public Message getMessage(int position) {
        return list.get(position);
    }

    int getSenderNameColor(String fromId) {
        if (namesColor.containsKey(fromId)) {
            return namesColor.get(fromId);
        } else {
            int color = ImageUtils.getInstance().getRandomColor();
            namesColor.put(fromId, color);
            return color;
        }
    }

    private void setGroupMessageStatus(Message message, TextView textUsersCount, View viewLike,
                                       TextView textLikeCount, ImageView imageLike, GroupMessageStatus ms) {
        // Read and delivered counts are shown here only on other users' messages; read wins over
        // delivered, so read 2 and delivered 5 shows "2". Own messages keep the count set by the
        // status switch in setMessageStatus.
        if (!message.getFromId().equals(UserConfig.getUserId())) {
            int deliveredCount = ms.getDeliveredCount();
            int readCount = ms.getReadCount();
            if (readCount > 0) {
                textUsersCount.setVisibility(View.VISIBLE);
                textUsersCount.setText(String.valueOf(readCount));
            } else if (deliveredCount > 0) {
                textUsersCount.setVisibility(View.VISIBLE);
                textUsersCount.setText(String.valueOf(deliveredCount));
            } else textUsersCount.setVisibility(View.GONE);
        }

        int likeCount = ms.getLikeCount();
        MyLog.e(TAG, message.getText() + " likeCount: " + likeCount);
        if (likeCount > 0) {
            viewLike.setVisibility(View.VISIBLE);
            textLikeCount.setText(String.valueOf(likeCount));

            // The like icon and count switch to the accent color when the current user is among
            // those who liked.
            if (ms.getUsersLiked().contains(UserConfig.getUserId())) {
                imageLike.setImageResource(R.drawable.ic_like_message_selected);
                textLikeCount.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            } else {
                imageLike.setImageResource(R.drawable.ic_like_message);
                textLikeCount.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        } else viewLike.setVisibility(View.GONE);
    }

    public void setMessageStatus(Message message, ImageView imageStatus, TextView textUsersCount,
                                 View viewLike, TextView textLikeCount, ImageView imageLike) {
        // dialog type 1: group chat
        if (dialogType == DialogType.GROUP) {

            // Status is requested at most once per message id while this adapter lives. The id is
            // recorded only when the result arrives, so binds before that request it again. The
            // tag names the message the row shows, for the result to reach only that row.
            textUsersCount.setTag(message.getId());
            if (!loadedStatusMessageIds.contains(message.getId())) {
                MessageStatusManager.getInstance().getMessageStatus(message,
                        new MessageStatusManager.MyCallback() {
                            @Override
                            public void onResult(GroupMessageStatus ms) {
                                MyLog.e(TAG, "message: " + message.getText() + " read: " + ms.getReadCount()
                                    + " delivered: " + ms.getDeliveredCount());
                                // A row rebound meanwhile reads the stored result on its next bind.
                                if (message.getId().equals(textUsersCount.getTag()))
                                    setGroupMessageStatus(message, textUsersCount, viewLike, textLikeCount,
                                            imageLike, ms);

                                loadedStatusMessageIds.add(message.getId());
                            }
                        });
            }

            // Group rows start with the status icon visible; the Realm branch below may hide it
            // again for others' messages.
            imageStatus.setVisibility(View.VISIBLE);

            // The four pending states share the sending icon and hide the count. DELIVERED shows
            // how many users received the message, and any other status, READ included, shows the
            // viewed icon with the reader count. Example: a DELIVERED message with 3 users in
            // getUsersDelivered shows "3".
            switch (message.getStatus()) {
                case MessageStatus.SENDING:
                case MessageStatus.UPLOADING:
                case MessageStatus.NOT_UPLOADED:
                case MessageStatus.NOT_SENT:
                    textUsersCount.setVisibility(View.GONE);
                    imageStatus.setImageResource(R.drawable.ic_message_sending);
                    break;
                case MessageStatus.SENT:
                    textUsersCount.setVisibility(View.GONE);
                    imageStatus.setImageResource(R.drawable.ic_message_sent);
                    break;
                case MessageStatus.DELIVERED:
                    imageStatus.setImageResource(R.drawable.ic_message_delivered);
                    textUsersCount.setVisibility(View.VISIBLE);
                    textUsersCount.setText(String.valueOf(message.getUsersDelivered().size()));
                    break;
                default:
                    imageStatus.setImageResource(R.drawable.ic_message_viewed);
                    textUsersCount.setVisibility(View.VISIBLE);
                    textUsersCount.setText(String.valueOf(message.getUsersRead().size()));
                    break;
            }

            // A stored status, when present, may replace the count and like row set above. The
            // default Realm instance opened here is closed again below, on this thread.
            Realm realm = Realm.getDefaultInstance();
            GroupMessageStatus ms = realm.where(GroupMessageStatus.class).equalTo("uuid", message.getId())
                    .findFirst();
            if (ms != null)
                setGroupMessageStatus(message, textUsersCount, viewLike, textLikeCount, imageLike, ms);
            else {
                // With no stored status the like row is hidden, and for others' messages the
                // status icon and count as well.
                viewLike.setVisibility(View.GONE);
                if (!message.getFromId().equals(UserConfig.getUserId())) {
                    imageStatus.setVisibility(View.GONE);
                    textUsersCount.setVisibility(View.GONE);
                }
            }

            realm.close();


        } else {
            // Outside group chats only the user's own messages get a status icon; rows of other
            // users are left as they were.
            if (message.getFromId().equals(UserConfig.getUserId())) {

                // Null-checked here, so callers outside group chats may pass no like view.
                if (viewLike != null) viewLike.setVisibility(View.GONE);

                textUsersCount.setVisibility(View.GONE);
                switch (message.getStatus()) {
                    case MessageStatus.SENDING:
                    case MessageStatus.UPLOADING:
                    case MessageStatus.NOT_UPLOADED:
                    case MessageStatus.NOT_SENT:
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setImageResource(R.drawable.ic_message_sending);
                        break;
                    case MessageStatus.SENT:
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setImageResource(R.drawable.ic_message_sent);
                        break;
                    case MessageStatus.DELIVERED:
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setImageResource(R.drawable.ic_message_delivered);
                        break;
                    // A READ message hides the icon; a status not listed leaves the icon as it
                    // was.
                    case MessageStatus.READ:
                        imageStatus.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }




    /**
     * Holder for a date header row and its single text view.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView header;
        public HeaderHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.textView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {}

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }
}
