/*
 * RecyclerView adapter that puts a fixed invite row above a list of users. It reports taps through
 * ClickListener using the raw adapter position. The listener must treat position 0 as the invite
 * row and map every other position to a user through getUser.
 */
package com.pelsarix.android.company;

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
 * Candidate mentors. Row 0 is the "invite mentor" row, so user rows start at position 1 and
 * getUser(position) reads users.get(position - 1).
 */
public class SetMentorAdapter extends RecyclerView.Adapter<SetMentorAdapter.ViewHolder> {

    private List<User> users;
    private ClickListener clickListener;

    public SetMentorAdapter(List<User> users) {
        this.users = users;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Holders are recycled between the invite row and user rows, so each branch resets the
        // alpha and avatar background that the other branch sets.
        if (position == 0) {
            holder.textName.setText(R.string.invite_mentor);
            holder.textName.setAlpha(0.5f);
            holder.imageAvatar.setImageResource(R.drawable.ic_plus);
            holder.imageAvatar.setBackgroundResource(R.drawable.circle_add);
        } else {
            User user = getUser(position);
            holder.textName.setText(user.getNameLocal());
            holder.textName.setAlpha(1f);
            holder.imageAvatar.setBackground(null);
            ImageUtils.getInstance().showProfileAvatar(user, holder.imageAvatar);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the invite entry: an empty list still shows one row, and three users
        // give four rows.
        return users.size() + 1;
    }

    /**
     * Valid only for positions 1 to users.size(). Position 0 gives index -1 and throws.
     */
    public User getUser(int position) {
        return users.get(position - 1);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textName;
        private ImageView imageAvatar;

        public ViewHolder(View view) {
            super(view);
            textName = view.findViewById(R.id.textName);
            imageAvatar = view.findViewById(R.id.imageAvatar);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is filtered out. Position 0 is passed on unchanged so the
                    // listener can tell the invite row apart.
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface ClickListener {
        void onItemClick(int position);
    }
}
