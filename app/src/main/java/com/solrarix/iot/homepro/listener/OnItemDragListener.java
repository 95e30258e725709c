package com.solrarix.iot.homepro.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the implementer reorder its data on each drag step and reset the dragged view afterwards.
 */
public interface OnItemDragListener {
    /**
     * 拖动事件回调
     * 
     * @param fromPosition 开始位置
     * @param toPosition 目标位置
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * 拖动View状态清除
     * 
     * @param recyclerView View
     * @param viewHolder ViewHolder
     */
    void onClearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
}
