package com.solrarix.swipemenulistview;

/**
 * Fills the menu of a row of a {@link SwipeMenuListView}; called once for every row view built.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
