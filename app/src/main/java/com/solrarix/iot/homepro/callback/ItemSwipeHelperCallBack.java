/*
 * Lets RecyclerView rows be swiped to the left and passes the swiped row's adapter position to an
 * OnItemSwipeListener; dragging is never enabled.
 */
package com.solrarix.iot.homepro.callback;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.iot.homepro.listener.OnItemSwipeListener;

/**
 * description：ItemTouchHelper.Callback处理滑动回调
 */
public class ItemSwipeHelperCallBack extends ItemTouchHelper.Callback {

    private OnItemSwipeListener onItemSwipeListener;

    public ItemSwipeHelperCallBack(OnItemSwipeListener onItemSwipeListener) {
        this.onItemSwipeListener = onItemSwipeListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // GridLayoutManager extends LinearLayoutManager, so grids also get left swipe; any other
        // layout manager gets zero flags, and its rows cannot be swiped.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            //线性布局
            //初始化可拖动的方向
            int dragFlags = 0; //初始时，全部不可拖动
            //初始化可滑动的方向
            int swipeFlags = ItemTouchHelper.LEFT; //只可向左滑动

            //返回标记
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            return makeMovementFlags(0, 0);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        //这里不使用拖动，所以返回false
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // With a null listener the swipe gesture still completes but nothing is reported;
        // getAdapterPosition can return NO_POSITION (-1) if the row has already left the adapter.
        if (onItemSwipeListener != null) {
            //处理滑动回调
            onItemSwipeListener.onItemSwiped(viewHolder.getAdapterPosition());
        }
    }
}
