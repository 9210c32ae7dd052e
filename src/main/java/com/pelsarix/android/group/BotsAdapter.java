/*
 * Shows one name row per bot in the given list and reports the tapped row's position through
 * ClickListener. The caller turns that position back into a bot with getBot. The list is held by
 * reference, so any change to it needs the matching notify call on this adapter.
 */
package com.pelsarix.android.group;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.bot.model.Bot;

import java.util.List;

/**
 * The company's bots by name, for choosing the review bot of a group.
 */
public class BotsAdapter extends RecyclerView.Adapter<BotsAdapter.ViewHolder> {

    private List<Bot> list;
    private ClickListener clickListener;

    public BotsAdapter(List<Bot> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bot, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Positions map one to one onto list indexes, with no header row.
        holder.textName.setText(getBot(position).getName());
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textName;

        public ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time. A NO_POSITION value or a missing listener
                    // makes the tap do nothing.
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
     * Throws for a position outside the list, so callers should pass positions that come from this
     * adapter.
     */
    public Bot getBot(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
