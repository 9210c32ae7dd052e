/*
 * Shows users as rows in a list, and by default adds one invite row after the last user. Tapping
 * or long-pressing a row passes its adapter position to a ClickListener; tapping a contact's
 * avatar opens ProfileActivity for that user. Two extra lists change how rows look: selected users
 * get a highlighted background and added users are dimmed with their status label shown. The
 * filter rebuilds the shared list in place from a Realm query and then redraws every row.
 */
package com.pelsarix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.base.ProfileActivity;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.realm.UsersManager;
import com.pelsarix.android.utils.ImageUtils;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> implements Filterable{

    /**
     * Held as given, not copied: the filter clears and refills this same list, so the caller's
     * list changes too.
     */
    private List<User> list;
    /**
     * Stays null until setAddedUsers is called; onBindViewHolder checks for null before using it.
     */
    private List<User> addedUsers;
    /**
     * Membership uses List.contains and remove, so it depends on User.equals; toggling the same
     * user twice leaves it unselected.
     */
    private List<User> selectedUsers;
    private ClickListener clickListener;
    /**
     * Taken from the parent in onCreateViewHolder; the avatar click uses it to start
     * ProfileActivity, so it is set before any row can be clicked.
     */
    private Context context;
    /**
     * Resolved once from the theme's selectableItemBackground and used as the normal row
     * background; binding reads it, so it must already be set by onCreateViewHolder.
     */
    private TypedValue typedValue;
    private MyFilter myFilter;
    /**
     * When true, the invite row sits at position list.size(), one past the last user.
     */
    private boolean showInvite;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageAvatar;
        private TextView textName;
        private TextView textStatus;

        public ViewHolder(View itemView) {
            super(itemView);

            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            textName = itemView.findViewById(R.id.textName);
            textStatus = itemView.findViewById(R.id.textStatus);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() can be RecyclerView.NO_POSITION while a change is
                    // pending, and such a tap is dropped. The listener must be set before any row
                    // is clicked.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(getAdapterPosition());

                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });
        }
    }

    public ContactsAdapter(List<User> list) {
        this.list = list;
        // The one-argument constructor always includes the invite row.
        this.showInvite = true;
        selectedUsers = new ArrayList<>();
    }

    public ContactsAdapter(List<User> list, boolean showInvite) {
        this.list = list;
        this.showInvite = showInvite;
        selectedUsers = new ArrayList<>();
    }

    /**
     * Replaces the whole added set but does not notify, so visible rows change only when they are
     * bound again.
     */
    public void setAddedUsers(String[] addedIds){
        addedUsers = UsersManager.getInstance().getKnownUsersByIds(addedIds);
    }

    public List<User> getAddedUsers(){
        return addedUsers;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_contact, parent, false);
        context = parent.getContext();
        // Resolved only for the first view holder and reused for every later row.
        if(typedValue == null) {
            typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // With 3 users and showInvite on, getItemCount is 4 and position 3 equals list.size(), so
        // that row becomes the invite row.
        if (showInvite && position == list.size()){
            holder.textName.setText(R.string.invite_contacts);
            holder.textName.setAlpha(0.5f);
            holder.imageAvatar.setImageResource(R.drawable.ic_plus);
            holder.imageAvatar.setBackgroundResource(R.drawable.circle_add);
            // A recycled holder may have shown a contact: its profile click, status label and
            // selection background go.
            holder.imageAvatar.setOnClickListener(null);
            holder.imageAvatar.setClickable(false);
            holder.textStatus.setVisibility(View.GONE);
            holder.itemView.setBackgroundResource(typedValue.resourceId);
        } else {
            final User user = getUser(position);
            // A selected user gets the selected colour; every other user gets the themed ripple,
            // so recycled rows lose an old highlight.
            holder.itemView.setBackgroundResource(selectedUsers.contains(user) ? R.color.selected : typedValue.resourceId);
            holder.textName.setText(user.getNameLocal());
            // Clears the circle_add background that an invite row may have left on this holder.
            holder.imageAvatar.setBackground(null);

            // Load avatar
            ImageUtils.getInstance().showProfileAvatar(user, holder.imageAvatar);

            // Start ProfileActivity
            holder.imageAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("userId", user.getId());
                    context.startActivity(intent);
                }
            });

            // Both branches set alpha and visibility, because a recycled holder may carry the
            // other state.
            if (addedUsers != null && addedUsers.contains(user)) {
                holder.textName.setAlpha(0.5f);
                holder.textStatus.setVisibility(View.VISIBLE);
            } else {
                holder.textName.setAlpha(1f);
                holder.textStatus.setVisibility(View.GONE);
            }
        }
    }

    public void setOnItemClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }

    /**
     * Valid only for positions below list.size(); the invite row's position is past the end of the
     * list.
     */
    public User getUser(int position){
        return list.get(position);
    }
    @Override
    public int getItemCount() {
        if (showInvite) return list.size() + 1;
        return list.size();
    }

    public interface ClickListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }

    /**
     * Adds the user if absent and removes it if present, then redraws every row so the background
     * matches.
     */
    public void toggleSelection(User user){
        if(selectedUsers.contains(user)) {
            selectedUsers.remove(user);
        } else {
            selectedUsers.add(user);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount(){
        return selectedUsers.size();
    }

    public void removeSelection(){
        selectedUsers.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, so changes made by the caller change the highlighting.
     */
    public List<User> getSelectedUsers(){
        return selectedUsers;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and the same instance is returned afterwards.
        if (myFilter == null) {
            myFilter = new MyFilter();
        }

        return myFilter;
    }

    public class MyFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returns empty results; publishResults ignores them and does all the work on the UI
            // thread.
            FilterResults results = new FilterResults();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            Realm realm = Realm.getDefaultInstance();
            // Users with userStatus 0, sorted by nameLocal in ascending order.
            List<User> contacts = realm.where(User.class).equalTo("userStatus", 0).sort("nameLocal", Sort.ASCENDING).findAll();
            // Case-insensitive substring match: a constraint "AN" keeps any nameLocal that
            // contains "an" in any case.
            if (constraint != null && constraint.length() > 0){
                list.clear();
                for (User user : contacts){
                    if (user.getNameLocal().toLowerCase().contains(constraint.toString().toLowerCase())){
                        list.add(user);
                    }
                }
            } else {
                // A null or empty constraint puts back every user the query returned.
                list.clear();
                list.addAll(contacts);
            }
            notifyDataSetChanged();
            realm.close();
        }
    }
}
