/*
 * Draws a divider drawable under each child the RecyclerView currently has attached. The line is
 * inset on the left by the list padding plus the avatar_in_list and padding_25dp dimensions, and
 * on the right by padding_of_fragment. The constructor resolves these pixel sizes once and
 * onDrawOver reuses them for every frame.
 */
package com.pelsarix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelsarix.android.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int leftPadding;
    private int rightPadding;

    public SimpleDividerItemDecoration(Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.divider);
        rightPadding = (int) context.getResources().getDimension(R.dimen.padding_of_fragment);
        leftPadding = (int) context.getResources().getDimension(R.dimen.avatar_in_list) +
                (int) context.getResources().getDimension(R.dimen.padding_25dp);
    }

    /**
     * onDrawOver runs after the children are drawn, so the divider is painted on top of them.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + leftPadding;
        int right = parent.getWidth() - rightPadding;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each divider starts at the child's bottom edge plus its bottom margin and is as tall
            // as the drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
