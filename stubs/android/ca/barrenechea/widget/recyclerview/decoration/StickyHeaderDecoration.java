/*
 * Stand-in for header-decor's ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration.
 * Items whose getHeaderId is not -1 get room above them for their header, which is drawn there.
 * The header of the section the topmost visible item belongs to (the nearest earlier item with a
 * header) stays pinned at the top of the list until the next header pushes it up. One header
 * view holder is made and is bound, measured and laid out again for each header it draws.
 */
package ca.barrenechea.widget.recyclerview.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private static final long NO_HEADER_ID = -1L;

    private final StickyHeaderAdapter adapter;
    private RecyclerView.ViewHolder holder;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && adapter.getHeaderId(position) != NO_HEADER_ID) {
            outRect.set(0, header(parent, position).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean pinned = false;
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            boolean hasHeader = adapter.getHeaderId(position) != NO_HEADER_ID;
            if (!pinned) {
                pinned = true;
                int sectionStart = position;
                while (sectionStart > 0 && adapter.getHeaderId(sectionStart) == NO_HEADER_ID) {
                    sectionStart--;
                }
                if (adapter.getHeaderId(sectionStart) == NO_HEADER_ID) {
                    continue;
                }
                // The next header below limits how low the pinned one may sit.
                float limit = Float.MAX_VALUE;
                for (int j = i + 1; j < count; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION
                            && adapter.getHeaderId(nextPosition) != NO_HEADER_ID) {
                        limit = next.getY() - header(parent, nextPosition).getHeight();
                        break;
                    }
                }
                View header = header(parent, sectionStart);
                float top = Math.max(parent.getPaddingTop(), child.getY() - header.getHeight());
                draw(canvas, parent, header, Math.min(top, limit - header.getHeight()));
            } else if (hasHeader) {
                View header = header(parent, position);
                draw(canvas, parent, header, child.getY() - header.getHeight());
            }
        }
    }

    private void draw(Canvas canvas, RecyclerView parent, View header, float top) {
        canvas.save();
        canvas.translate(parent.getPaddingLeft(), top);
        header.draw(canvas);
        canvas.restore();
    }

    /** The header view bound for the given position, measured to the list's width and laid out. */
    @SuppressWarnings("unchecked")
    private View header(RecyclerView parent, int position) {
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
        }
        adapter.onBindHeaderViewHolder(holder, position);
        View view = holder.itemView;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int lpWidth = lp == null ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width;
        int lpHeight = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        int widthSpec = ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                parent.getPaddingLeft() + parent.getPaddingRight(), lpWidth);
        int heightSpec = ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED),
                parent.getPaddingTop() + parent.getPaddingBottom(), lpHeight);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }
}
