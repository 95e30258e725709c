/*
 * Keeps a pinned header bar over a RecyclerView in step with scrolling. When the first visible
 * item changes, the subclass refills the bar for that position. When the next item is a title row,
 * its top pushes the bar upward. The bar height is measured on each scroll state change and reused
 * by onScrolled.
 */
package com.solrarix.iot.homepro.listener;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.util.LogUtil;

/**
 * 功能描述: 标题悬浮(粘性)监听
 */

public abstract class StickyOnScrollListener<T extends RecyclerView.ViewHolder> extends RecyclerView.OnScrollListener {
    int mCurrentPosition;
    /**
     * Stays 0 until onScrollStateChanged first runs.
     */
    int mSuspensionHeight;
    View mSuspensionBar;
    RecyclerView.Adapter<T> adapter;
    LinearLayoutManager linearLayoutManager;

    public static final int TITLE_RECYCLER_VIEW_ITEM = 1;

    public StickyOnScrollListener(View mSuspensionBar, RecyclerView.Adapter<T> adapter, LinearLayoutManager linearLayoutManager) {
        this.mSuspensionBar = mSuspensionBar;
        this.adapter = adapter;
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        mSuspensionHeight = mSuspensionBar.getHeight();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // mCurrentPosition starts at 0, so while the list sits at its first item the bar is
        // refilled on every scroll event.
        if (mCurrentPosition == 0) {
            updateSuspensionBar(mCurrentPosition);
        }
        int dataPosition = mCurrentPosition + 1;
        if (adapter.getItemViewType(dataPosition) == TITLE_RECYCLER_VIEW_ITEM) {
            View view = linearLayoutManager.findViewByPosition(dataPosition);
            if (view != null) {
                // Example: with a bar 50 px high, a title top at 30 px gives setY(-20), which
                // slides the bar up so the title appears to push it out. A top over 50 puts the
                // bar back at 0.
                if (view.getTop() <= mSuspensionHeight) {
                    mSuspensionBar.setY(-(mSuspensionHeight - view.getTop()));
                } else {
                    mSuspensionBar.setY(0);
                }
            }
        }

        // Refills the bar only when the first visible position changes, after the push offset
        // above has been applied.
        if (mCurrentPosition != linearLayoutManager.findFirstVisibleItemPosition()) {
            mCurrentPosition = linearLayoutManager.findFirstVisibleItemPosition();
            updateSuspensionBar(mCurrentPosition);
        }
    }
    /**
     * <p>更新 顶部悬浮栏 直接使用{@link #mCurrentPosition} </p>
     */
    public void updateSuspensionBar(){
        updateSuspensionBar(mCurrentPosition);
        LogUtil.e("updateSuspensionBar","mCurrentPosition="+mCurrentPosition);
    }

    /**
     * <p>更新 顶部悬浮栏</p>
     * @param itemPosition {@link RecyclerView}中,对应 {@link #mSuspensionBar} 的数据的 {@code position}
     */
    protected abstract void updateSuspensionBar(int itemPosition);
}
