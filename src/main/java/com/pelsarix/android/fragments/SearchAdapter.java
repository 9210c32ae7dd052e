/*
 * Lists chat dialogs for a search screen and narrows them by a typed keyword. Rows are drawn from
 * the caller's list, which the adapter edits in place. getFilter returns one shared filter whose
 * publishResults re-reads all dialogs from Realm and keeps private dialogs whose user matches and
 * group dialogs whose name matches. It then appends placeholder dialogs for matching users who
 * have none. An empty keyword restores every dialog, newest first. Row and avatar taps reach the
 * ClickListener with the adapter position.
 */
package com.pelsarix.android.fragments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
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

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> implements Filterable {

    /**
     * Taken from the parent in each onCreateViewHolder, so it stays null until the first row is
     * created; onBindViewHolder needs it to format the time.
     */
    private Context context;
    /**
     * Held by reference, not copied, so the filter's clear and refill also change the caller's
     * list.
     */
    private List<Dialog> list;
    /**
     * Users already matched through an existing private dialog in the current search; the
     * placeholder pass skips them.
     */
    private List<User> foundUsers;
    private ClickListener clickListener;
    private MyFilter myFilter;

    public SearchAdapter(List<Dialog> list) {
        this.list = list;
        foundUsers = new ArrayList<>();
    }

    public int getDialogType(int position) {
        return list.get(position).getType();
    }

    @Override
    @NonNull
    public SearchAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_dialog, viewGroup, false);
        context = viewGroup.getContext();
        return new SearchAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchAdapter.ViewHolder holder, int position) {
        Dialog dialog = list.get(position);
        // A zero time shows as blank text instead of being formatted.
        if (dialog.getTime() != 0)
            holder.textTime.setText(TimeUtils.longToDialogList(context, dialog.getTime()));
        else
            holder.textTime.setText("");
        if (dialog.getUnreadCount() > 0) {
            holder.textCount.setVisibility(View.VISIBLE);
            holder.textCount.setText(String.valueOf(dialog.getUnreadCount()));
        } else {
            holder.textCount.setVisibility(View.GONE);
        }
        // The last message is rendered from HTML, not shown as plain text.
        if (dialog.getLastMessage() != null)
            holder.textLastMessage.setText(Html.fromHtml(dialog.getLastMessage()));
        else
            holder.textLastMessage.setText("");
        setMessageStatusImage(dialog.getMessageStatus(), holder.messageStatus);
        // Private rows take their name and avatar from the user whose id equals the dialog id, and
        // the result is used without a null check. Group rows use the dialog's own name. Any other
        // type leaves the name and avatar as they were on the recycled view.
        switch (dialog.getType()) {
            case DialogType.PRIVATE:
                User user = UsersManager.getInstance().getUserById(dialog.getId());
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
     * Returns the dialog id; for private dialogs that is also the user's id, as the bind and the
     * placeholders rely on.
     */
    public String getUserId(int index) {
        return list.get(index).getId();
    }

    public String getDialogId(int index) {
        return list.get(index).getId();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(SearchAdapter.ClickListener listener) {
        this.clickListener = listener;
    }


    public interface ClickListener {
        void onItemClick(int position, View v);

        void onItemAvatarClick(int position, View v);
    }

    /**
     * The four pending states share the sending icon, and a status outside the listed cases hides
     * the image.
     */
    private void setMessageStatusImage(int status, ImageView imageView) {
        switch (status) {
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
                imageView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Created once and reused, so every caller gets the same filter.
     */
    @Override
    public Filter getFilter() {
        if (myFilter == null)
            myFilter = new MyFilter();
        return myFilter;
    }

    public class MyFilter extends Filter {

        /**
         * Returns empty results at once; all matching happens in publishResults, which Filter
         * calls on the main thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence keyword, FilterResults filterResults) {
            // A Realm instance of its own, opened and closed within this call.
            Realm realm = Realm.getDefaultInstance();
            // Newest first, so matching dialogs keep that order ahead of the placeholders.
            List<Dialog> dialogs = realm.where(Dialog.class).sort("time", Sort.DESCENDING).findAll();
            if (keyword != null && keyword.length() > 0) {
                // The keyword is lowercased and compared with the lowercased local name or group
                // name, and with the login as stored.
                String key = keyword.toString().toLowerCase();
                list.clear();
                foundUsers.clear();
                for (Dialog dialog : dialogs) {
                    switch (dialog.getType()) {
                        case DialogType.PRIVATE:
                            User user = realm.where(User.class).equalTo("id", dialog.getId()).findFirst();
                            if (user != null) {
                                if ((user.getNameLocal() != null && user.getNameLocal().toLowerCase().contains(key)) ||
                                        (user.getLogin() != null && user.getLogin().contains(key))) {
                                    list.add(dialog);
                                    foundUsers.add(user);
                                }
                            }
                            break;
                        case DialogType.GROUP:
                            if (dialog.getName().toLowerCase().contains(key))
                                list.add(dialog);
                            break;
                    }
                }
                // Matching users without a dialog get an empty placeholder dialog
                for (User user : realm.where(User.class)
                        .equalTo("userStatus", 0).sort("nameLocal", Sort.ASCENDING)
                        .findAll()) {
                    // Only users with userStatus 0 are scanned, in ascending nameLocal order, and
                    // those already matched through a dialog are skipped so a user appears once.
                    if (foundUsers.contains(user))
                        continue;
                    if ((user.getNameLocal() != null && user.getNameLocal().toLowerCase().contains(key)) ||
                            (user.getLogin() != null && user.getLogin().contains(key))) {
                        // The placeholder carries only the user's id and is never saved to Realm;
                        // it lives only in list.
                        Dialog dialog = new Dialog();
                        dialog.setId(user.getId());
                        list.add(dialog);
                    }
                }
            } else {
                // Reached for a null or empty keyword: the full sorted list replaces any earlier
                // search.
                list.clear();
                list.addAll(dialogs);
            }
            // A full refresh, since the whole list may have been rebuilt.
            notifyDataSetChanged();
            realm.close();
        }
    }

    /**
     * Looks up each row's subviews once per holder. The row tap and the avatar tap both report the
     * avatar view along with the position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageAvatar, messageStatus;
        private EmojiTextView textLastMessage;
        private TextView textName, textTime, textCount;

        public ViewHolder(View itemView) {
            super(itemView);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            textName = itemView.findViewById(R.id.textName);
            textLastMessage = itemView.findViewById(R.id.textLastMessage);
            textTime = itemView.findViewById(R.id.textTime);
            textCount = itemView.findViewById(R.id.textMessageCount);
            messageStatus = itemView.findViewById(R.id.imageMessageStatus);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setOnItemClickListener must be called before any click, since the listener
                    // is used without a null check. A row without a position drops the tap.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(getAdapterPosition(), imageAvatar);
                }
            });
            imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the avatar goes to onItemAvatarClick rather than onItemClick, with
                    // the same position check.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemAvatarClick(getAdapterPosition(), imageAvatar);
                }
            });
        }
    }
}
