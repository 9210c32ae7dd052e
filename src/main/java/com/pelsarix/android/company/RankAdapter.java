/*
 * Binds a list of Rank objects to rows that show a name and a logo, and reports row taps by
 * adapter position to one listener. The logo is loaded with Glide from UserConfig.AVATAR_URL
 * followed by the rank's logo value. The adapter keeps the caller's list by reference, so the
 * owner changes that list and calls the notify methods itself. setOnItemClickListener must be
 * called before any row can be tapped, because every row's click handler calls the listener
 * directly.
 */
package com.pelsarix.android.company;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelsarix.android.R;
import com.pelsarix.android.UserConfig;
import com.pelsarix.android.model.table.Rank;

import java.util.List;

public class RankAdapter extends RecyclerView.Adapter<RankAdapter.ViewHolder> {

    /**
     * The caller's list is stored as-is. Changes the caller makes show up after a notify call.
     */
    private List<Rank> list;
    private ClickListener clickListener;
    /**
     * Set from the parent when a holder is created. onBindViewHolder depends on it, and
     * RecyclerView always creates a holder before binding it.
     */
    private Context context;

    public RankAdapter(List<Rank> list) {
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contact, parent, false);
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Rank rank = list.get(position);
        holder.textName.setText(rank.getName());
        // The URL is the plain concatenation of AVATAR_URL and the logo value, and no separator is
        // added here.
        Glide.with(context)
                .load(UserConfig.AVATAR_URL + rank.getLogo())
                .into(holder.imageAvatar);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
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
                    // getAdapterPosition gives the row's current index in the adapter, not the
                    // index it was bound at. It can be RecyclerView.NO_POSITION (-1) while adapter
                    // changes are pending.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

}
