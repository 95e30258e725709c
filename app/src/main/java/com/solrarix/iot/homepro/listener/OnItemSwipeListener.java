package com.solrarix.iot.homepro.listener;

/**
 * Told the position of an item that was swiped.
 */
public interface OnItemSwipeListener {
    /**
     * 滑动事件回调
     *
     * @param pos 位置
     */
    void onItemSwiped(int pos);
}
