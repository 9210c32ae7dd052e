/*
 * Binds sheets as expandable groups and their Recipient items as children, using the thoughtbot
 * expandable adapter. Each group's title is a comma-separated string that the group holder splits
 * into its fields. Tapping a child toggles its display text in selectedList and notifies the
 * ClickListener. Child binding re-reads selectedList so that recycled rows show the right
 * highlight. getSelectedList joins the selection for sharing.
 */
package com.pelsarix.android.sheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsarix.android.R;
import com.pelsarix.android.sheet.model.Recipient;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SheetAdapter extends ExpandableRecyclerViewAdapter<SheetAdapter.MyGroupViewHolder, SheetAdapter.MyChildViewHolder> {
    private ClickListener clickListener;
    /**
     * Stores one key per selected child, made of the child's shown distrId and name plus " " and
     * the sum. Two children with identical text share a key, so they highlight and toggle
     * together.
     */
    private List<String> selectedList = new ArrayList<>();

    public SheetAdapter(List<? extends ExpandableGroup> groups) {
        super(groups);
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_sheet_parent, parent, false);
        return new MyGroupViewHolder(view);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_sheet_child, parent, false);
        return new MyChildViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int flatPosition, ExpandableGroup group,
                                      int childIndex) {
        // Children of every group are expected to be Recipient; any other item type fails this
        // cast.
        holder.onBind((Recipient) group.getItems().get(childIndex));
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.onBind(group);
    }

    public class MyGroupViewHolder extends GroupViewHolder {
        private TextView textDate;
        private TextView textDistr;
        private TextView textSum;
        private TextView textTotalSum;

        public MyGroupViewHolder(View itemView) {
            super(itemView);
            textDate = itemView.findViewById(R.id.textDate);
            textDistr = itemView.findViewById(R.id.textDistr);
            textSum = itemView.findViewById(R.id.textSum);
            textTotalSum = itemView.findViewById(R.id.textTotalSum);
        }

        public void onBind(ExpandableGroup group) {
            // title format: date,distrId,name,sum,totalSum
            String str[] = group.getTitle().split(",");
            textDate.setText(str[0]);
            // The title needs at least five fields, or indexing fails. For example,
            // "d,42,Ann,10,20" shows "42\nAnn" as the distributor text, "10" as the sum and "20"
            // as the total. A comma inside any field shifts every later field.
            String name = str[1] + "\n" + str[2];
            textDistr.setText(name);
            textSum.setText(str[3]);
            textTotalSum.setText(str[4]);
        }

        @Override
        public void expand() {
            super.expand();
        }

        @Override
        public void collapse() {
            super.collapse();
        }
    }

    public class MyChildViewHolder extends ChildViewHolder {
        private TextView textSum, textDistr;

        public MyChildViewHolder(View itemView) {
            super(itemView);
            textSum = itemView.findViewById(R.id.textSum);
            textDistr = itemView.findViewById(R.id.textDistr);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The key is rebuilt from the displayed text, so it matches the key computed
                    // in onBind for the same recipient.
                    String name = textDistr.getText().toString() + " " + textSum.getText().toString();
                    if (selectedList.contains(name)) {
                        itemView.setBackgroundResource(R.color.transparent);
                        selectedList.remove(name);
                    } else {
                        itemView.setBackgroundResource(R.color.selected);
                        selectedList.add(name);
                    }
                    // setClickListener must be called before any child is tapped; SheetActivity
                    // sets it right after constructing the adapter.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
        }

        public void onBind(Recipient recipient) {
            String name = recipient.getDistrId() + "\n" + recipient.getName();
            textDistr.setText(name);
            textSum.setText(recipient.getSum());
            // same key as stored on click
            String key = textDistr.getText().toString() + " " + textSum.getText().toString();
            // Both branches set the background, because a recycled view would otherwise keep the
            // highlight of the row it last showed.
            if (selectedList.contains(key)) {
                itemView.setBackgroundResource(R.color.selected);
            } else {
                itemView.setBackgroundResource(R.color.transparent);
            }
        }
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public int getSelectedListSize() {
        return selectedList.size();
    }

    public String getSelectedList() {
        StringBuilder list = new StringBuilder();
        for (String item : selectedList) {
            // For example, the single key "7\nAnn 10" produces "7\nAnn 10\n------\n"; an empty
            // selection produces "".
            list.append(item).append("\n").append("------").append("\n");
        }
        return list.toString();
    }
}
