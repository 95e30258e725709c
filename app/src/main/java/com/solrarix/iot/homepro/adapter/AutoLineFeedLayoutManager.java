package com.solrarix.iot.homepro.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Flow layout: items are placed left to right and wrap onto a new row when the next one no longer
 * fits the width. Rows stack downwards and scroll vertically. Under wrap_content the RecyclerView
 * takes the height of all rows.
 */
public class AutoLineFeedLayoutManager extends RecyclerView.LayoutManager {
    /** Gap between two items of a row. */
    private int horizontalMargin;
    /** Gap between two rows. */
    private int verticalMargin;
    /** When set, item 0 fills a whole row by itself. */
    private boolean firstItemFitRow;
    /** How far the content is scrolled up, in px. */
    private int verticalOffset;
    /** Height of all rows plus the vertical padding. */
    private int totalHeight;

    public AutoLineFeedLayoutManager() {
    }

    public void setMargin(int horizontal, int vertical) {
        this.horizontalMargin = horizontal;
        this.verticalMargin = vertical;
        requestLayout();
    }

    public void setFirstItemFitRow(boolean firstItemFitRow) {
        this.firstItemFitRow = firstItemFitRow;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (getItemCount() == 0) {
            verticalOffset = 0;
            totalHeight = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            boolean fitRow = firstItemFitRow && i == 0;
            if (fitRow) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(
                        Math.max(0, right - left - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY);
                int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                        getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                        lp.height, canScrollVertically());
                child.measure(widthSpec, heightSpec);
            } else {
                measureChildWithMargins(child, 0, 0);
            }
            int width = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int height = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            // A new row starts when the item does not fit the rest of this one; an item wider than
            // the whole row still gets a row of its own.
            if (x > left && (fitRow || x + width > right)) {
                x = left;
                y += rowHeight + verticalMargin;
                rowHeight = 0;
            }
            layoutDecorated(child,
                    x + lp.leftMargin,
                    y + lp.topMargin - verticalOffset,
                    x + lp.leftMargin + getDecoratedMeasuredWidth(child),
                    y + lp.topMargin + getDecoratedMeasuredHeight(child) - verticalOffset);
            rowHeight = Math.max(rowHeight, height);
            x += width + horizontalMargin;
            if (fitRow) {
                // Nothing shares the first item's row.
                x = right + 1;
            }
        }
        totalHeight = y + rowHeight + getPaddingBottom();
        // Keeps the scroll position inside the content after items were removed.
        int maxOffset = Math.max(0, totalHeight - getHeight());
        if (verticalOffset > maxOffset) {
            offsetChildrenVertical(verticalOffset - maxOffset);
            verticalOffset = maxOffset;
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        int maxOffset = Math.max(0, totalHeight - getHeight());
        int target = Math.max(0, Math.min(maxOffset, verticalOffset + dy));
        int consumed = target - verticalOffset;
        verticalOffset = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
