/*
 * Stand-in for header-decor's ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter:
 * what a RecyclerView adapter gives StickyHeaderDecoration. getHeaderId(position) is -1 when no
 * header starts at that item.
 */
package ca.barrenechea.widget.recyclerview.decoration;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewholder, int position);
}
