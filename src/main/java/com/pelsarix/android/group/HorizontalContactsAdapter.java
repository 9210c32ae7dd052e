/*
 * Binds each User of a caller-owned list to an inflated list_horizontal_contact item that shows
 * the user's device-side name and an avatar loaded through ImageUtils. Taps are reported as
 * adapter positions to an optional listener. The caller can turn a position back into its User
 * with getUser. getUser and getItemCount both read the list directly, so counts and lookups follow
 * whatever the list holds at that moment.
 */
package com.pelsarix.android.group;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.utils.ImageUtils;

import java.util.List;

/**
 * Strip of the users chosen for a group: avatar with the name below. The list is kept by
 * reference, so the caller's edits show after notifyDataSetChanged.
 */
public class HorizontalContactsAdapter extends RecyclerView.Adapter<HorizontalContactsAdapter.ViewHolder> {

    private List<User> list;
    /**
     * Stays null until setOnItemClickListener is called, and taps are ignored while it is null.
     */
    private ClickListener clickListener;

    public HorizontalContactsAdapter(List<User> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; passing the parent
        // still lets the item root's layout params be resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_horizontal_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User u = getUser(position);
        // nameLocal is the device-set name, not the server's name field.
        holder.textName.setText(u.getNameLocal());
        ImageUtils.getInstance().showProfileAvatar(u, holder.imageAvatar);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textName;
        private ImageView imageAvatar;

        public ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While an item is being removed, or after a data change before the next
                    // layout, this returns NO_POSITION (-1); the check keeps -1 from reaching a
                    // listener that might call getUser(-1).
                    int position = getAdapterPosition();
                    if (clickListener != null && position != RecyclerView.NO_POSITION)
                        clickListener.onItemClick(position);
                }
            });
        }
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

    /**
     * A position outside the list, such as one kept after the caller shrank the list, makes
     * List.get throw IndexOutOfBoundsException.
     */
    public User getUser(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
