package com.solrarix.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Adapter of a {@link SwipeMenuListView} that decides row by row whether the row may be swiped
 * open.
 */
public abstract class BaseSwipeListAdapter extends BaseAdapter {

    /**
     * @return true when the row at {@code position} may be swiped to show its menu (the default)
     */
    public boolean getSwipeEnableByPosition(int position) {
        return true;
    }
}
