/*
 * Renders bot chat messages in two bubble layouts chosen by view type, and tracks selected
 * positions for a selection mode. Row taps and long presses go to a single ClickListener with the
 * adapter position. The caller toggles selection and reads the chosen messages back through
 * getSelectedMessages. The list is held by reference, so the caller's changes show only after a
 * notify call.
 */
package com.pelsarix.android.bot;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.bot.model.BotMessage;
import com.pelsarix.android.enums.MessageType;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat bubbles of the health bot: viewType 1 is the user's query, any other is the bot's answer.
 * An answer that is a search result also shows its title and author. Selection works as in
 * chat/MainAdapter, keyed by position.
 */
public class BotAdapter extends RecyclerView.Adapter<BotAdapter.ViewHolder> {

    private List<BotMessage> list;
    /**
     * Keys are list positions, not messages. If items are inserted or removed without
     * removeSelection, the highlight and getSelectedMessages shift to other messages.
     */
    private SparseBooleanArray selectedItems;
    private ClickListener clickListener;

    public BotAdapter(List<BotMessage> list) {
        this.list = list;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public int getItemViewType(int position) {
        // Every stored viewType except VIEW_TYPE_TEXT_SENT becomes VIEW_TYPE_TEXT_RECEIVED, so
        // only two layouts are ever inflated. For example, a message stored with viewType 2 uses
        // the received bubble.
        return list.get(position).getViewType() == MessageType.VIEW_TYPE_TEXT_SENT ? MessageType.VIEW_TYPE_TEXT_SENT : MessageType.VIEW_TYPE_TEXT_RECEIVED;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == MessageType.VIEW_TYPE_TEXT_SENT ? R.layout.list_bot_sent : R.layout.list_bot_received;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BotMessage message = list.get(position);
        holder.textBody.setText(message.getBody());
        // textTitle is null in the sent layout. A message counts as a search result only when its
        // authorId is not null.
        if (holder.textTitle != null) {
            boolean isResult = message.getAuthorId() != null;
            holder.textTitle.setVisibility(isResult ? View.VISIBLE : View.GONE);
            holder.textName.setVisibility(isResult ? View.VISIBLE : View.GONE);
            // The texts are set even when the views are hidden, so a recycled holder never keeps
            // another message's title or author.
            holder.textTitle.setText(message.getTitle());
            holder.textName.setText(message.getAuthorName());
        }
        // Both branches set the background, so a recycled row never keeps the highlight of a
        // position it no longer shows.
        holder.itemView.setBackgroundResource(selectedItems.get(position) ? R.color.selected : R.color.transparent);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public BotMessage getBotMessage(int position) {
        return list.get(position);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void toggleSelection(int pos) {
        // Unselected positions are deleted rather than stored as false, so size() equals the
        // number of selected rows. Toggling position 3 twice leaves the size at 0.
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
        selectedItems.clear();
        // This is a full refresh, because any row on screen may have been highlighted.
        notifyDataSetChanged();
    }

    public List<BotMessage> getSelectedMessages() {
        List<BotMessage> res = new ArrayList<>();
        // SparseBooleanArray keeps its keys in ascending order, so the messages come out in list
        // order. Tapping 5 and then 2 returns the messages at 2 and 5.
        for (int i = 0; i < selectedItems.size(); i++) {
            res.add(getBotMessage(selectedItems.keyAt(i)));
        }
        return res;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textBody, textTitle, textName;

        public ViewHolder(View itemView) {
            super(itemView);
            textBody = itemView.findViewById(R.id.textBody);
            // Only the bot's bubble has these two.
            textTitle = itemView.findViewById(R.id.textTitle);
            textName = itemView.findViewById(R.id.textName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read on click, not at bind time, because it can change after
                    // binding.
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        clickListener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                        clickListener.onItemLongClick(getAdapterPosition());
                    // Returning true consumes the long press, so a plain click does not also fire.
                    return true;
                }
            });
        }
    }

    public interface ClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
