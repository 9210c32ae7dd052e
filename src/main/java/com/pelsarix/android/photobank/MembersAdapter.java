/*
 * Binds a list of users to rows inflated from list_contact, showing each user's local name and
 * avatar. It forwards row taps, as adapter positions, to the ClickListener set by the owning
 * screen, which reads the tapped user back through getUser.
 */
package com.pelsarix.android.photobank;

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

public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.ViewHolder> {

    private List<User> list;
    private ClickListener clickListener;

    public MembersAdapter(List<User> list) {
        // Keeps the caller's list itself rather than a copy. getUser and getItemCount read it
        // directly.
        this.list = list;
    }

    @NonNull
    @Override
    public MembersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MembersAdapter.ViewHolder holder, int position) {
        User u = getUser(position);
        // Uses the local name, not getName, so a user is shown only with whatever was stored in
        // that field.
        holder.textName.setText(u.getNameLocal());
        ImageUtils.getInstance().showProfileAvatar(u, holder.imageAvatar);
    }

    public void setOnItemClickListener(MembersAdapter.ClickListener clickListener) {
        // It must be called before the first tap can happen.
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
                    // The click listener must be set before any tap, because it is called without
                    // a null check. getAdapterPosition can be -1 while a layout pass is pending,
                    // and such a tap is dropped.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

    /**
     * Positions outside the list make List.get throw IndexOutOfBoundsException.
     */
    public User getUser(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
