/*
 * Stand-in for com.scwang.smartrefresh.layout.api.RefreshLayout (SmartRefreshLayout 1.0.x, not
 * served by the registry): the pull-to-refresh container as the listeners see it.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    /** Ends the running refresh after delayed ms, showing whether it succeeded. */
    RefreshLayout finishRefresh(int delayed, boolean success);
}
