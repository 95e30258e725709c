/*
 * Stand-in for com.scwang.smartrefresh.layout.api.RefreshHeader (SmartRefreshLayout 1.0.x, not
 * served by the registry): the view shown above the content while it is pulled down. The
 * SmartRefreshLayout stand-in tells it which stage the pull is in.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
    /** Being pulled; releaseToRefresh when pulled far enough to start a refresh on release. */
    void onPulling(boolean releaseToRefresh);

    /** A refresh has started. */
    void onRefreshing();

    /** The refresh has ended. */
    void onFinish(boolean success);
}
