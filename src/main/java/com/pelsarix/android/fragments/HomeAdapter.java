/*
 * Renders chat dialogs as rows showing the time, an unread badge, the last message or a typing
 * notice, a status icon, and a name and avatar chosen by dialog type. Typing flags live in a map
 * keyed by dialog id; setTypingUserId and restoreTypingViews change it and then redraw every row.
 * Row clicks, long presses and avatar clicks pass the adapter position to a ClickListener, and the
 * two click kinds also pass the avatar view. Private dialogs take their name and avatar from the
 * user whose id equals the dialog id, while group dialogs use the dialog's own name.
 */
package com.pelsarix.android.fragments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.enums.DialogType;
import com.pelsarix.android.enums.MessageStatus;
import com.pelsarix.android.model.table.Dialog;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.TimeUtils;
import com.vanniktech.emoji.EmojiTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {

    private List<Dialog> list;
    private ClickListener clickListener;
    /**
     * Binding looks up keys by dialog.getId(), so a user id counts here only when it equals a
     * dialog's id. Entries set to false stay in the map and read as not typing.
     */
    private Map<String, Boolean> typingUsers;
    /**
     * Taken from the parent in onCreateViewHolder; binding uses it for time text, colours and
     * strings.
     */
    private Context context;

    /**
     * Constructor
     *
     * @param list Data
     */
    public HomeAdapter(List<Dialog> list) {
        this.list = list;
        typingUsers = new HashMap<>();
    }

    /**
     * Stores the flag and redraws every row, not only the one affected.
     */
    public void setTypingUserId(String userId, boolean isTyping) {
        typingUsers.put(userId, isTyping);
        notifyDataSetChanged();
    }

    public int getDialogType(int position) {
        return list.get(position).getType();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageAvatar;
        private TextView textName;
        private EmojiTextView textLastMessage;
        private TextView textTime;
        private TextView textCount;
        private ImageView messageStatus;

        public ViewHolder(View rowView) {
            super(rowView);

            imageAvatar = rowView.findViewById(R.id.imageAvatar);
            textName = rowView.findViewById(R.id.textName);
            textLastMessage = rowView.findViewById(R.id.textLastMessage);
            textTime = rowView.findViewById(R.id.textTime);
            textCount = rowView.findViewById(R.id.textMessageCount);
            messageStatus = rowView.findViewById(R.id.imageMessageStatus);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row without a position (being removed or rebound) drops the tap.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(getAdapterPosition(), imageAvatar);
                }
            });

            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });


            // The avatar has its own listener, so a tap on it reaches onItemAvatarClick instead of
            // the row's onItemClick.
            imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemAvatarClick(getAdapterPosition(), imageAvatar);
                }
            });
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dialog, parent, false);
        context = parent.getContext();
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Dialog dialog = list.get(position);

        holder.textTime.setText(TimeUtils.longToDialogList(context, dialog.getTime()));

        // The badge appears only for a positive count; zero hides it.
        if (dialog.getUnreadCount() > 0) {
            holder.textCount.setVisibility(View.VISIBLE);
            holder.textCount.setText(String.valueOf(dialog.getUnreadCount()));
        } else {
            holder.textCount.setVisibility(View.GONE);
        }

        // Check if user typing

        if (typingUsers.get(dialog.getId()) != null && typingUsers.get(dialog.getId())) {
            holder.textLastMessage.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryGreen));
            holder.textLastMessage.setText(context.getText(R.string.typing));
            holder.messageStatus.setVisibility(View.GONE);
        } else {
            // The normal colour is set again because a recycled holder may still have the green
            // typing colour.
            holder.textLastMessage.setTextColor(ContextCompat.getColor(context, R.color.message_in_list));
            if (dialog.getLastMessage() != null) {
                // The last message is rendered as HTML; a null message shows as empty text.
                holder.textLastMessage.setText(Html.fromHtml(dialog.getLastMessage()));
            } else {
                holder.textLastMessage.setText("");
            }

            // The status icon is set only when nobody is typing; the typing branch hides it.
            setMessageStatusImage(dialog.getMessageStatus(), holder.messageStatus);
        }

        // For other types, or a private user not found, the name and avatar are left as the
        // recycled holder had them.
        switch (dialog.getType()) {
            case DialogType.PRIVATE:
                User user = UsersManager.getInstance().getUserById(dialog.getId());
                // Not stored yet: getUserById has started fetching the user.
                if (user == null) break;
                holder.textName.setText(user.getNameLocal());
                ImageUtils.getInstance().showProfileAvatar(user, holder.imageAvatar);
                break;
            case DialogType.GROUP:
                holder.textName.setText(dialog.getName());
                ImageUtils.getInstance().showGroupAvatar(dialog, holder.imageAvatar);
                break;
        }
    }

    /**
     * Returns the same id as getDialogId; for a private dialog that id is also the user id passed
     * to getUserById.
     */
    public String getUserId(int position) {
        return list.get(position).getId();
    }

    public String getDialogId(int position) {
        return list.get(position).getId();
    }

    public String getDialogName(int position) {
        return list.get(position).getName();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Interface for listening click events
     */
    public interface ClickListener {
        void onItemClick(int position, View view);

        void onItemLongClick(int position);

        void onItemAvatarClick(int position, View view);
    }

    /**
     * Restore views
     */
    public void restoreTypingViews() {
        // Clears every typing flag at once, so each row shows its last message again.
        typingUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Set click listener
     *
     * @param clickListener ClickListener
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void setMessageStatusImage(int messageStatus, ImageView imageView) {
        // Status codes: 1, 5, 6, 7 sending; 2 sent; 3 delivered; 4 read
        switch (messageStatus){
            case MessageStatus.SENDING:
            case MessageStatus.UPLOADING:
            case MessageStatus.NOT_UPLOADED:
            case MessageStatus.NOT_SENT:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_message_sending);
                break;
            case MessageStatus.SENT:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_message_sent);
                break;
            case MessageStatus.DELIVERED:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_message_delivered);
                break;
            case MessageStatus.READ:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_message_read);
                break;
            default:
                // Any other code, for example 0, hides the status icon.
                imageView.setVisibility(View.GONE);
        }
    }
}
