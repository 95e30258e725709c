/*
 * Stand-in for com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener
 * (SmartRefreshLayout 1.0.x, not served by the registry): empty callbacks for the header's pull
 * and release movement and for the refresh, to override as needed.
 */
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class SimpleMultiPurposeListener implements OnRefreshListener {

    /** The finger moves the header: offset px shown of headerHeight, percent = offset / headerHeight. */
    public void onHeaderPulling(RefreshHeader header, float percent, int offset, int headerHeight, int extendHeight) {
    }

    /** The header moves back by itself after the finger is lifted or the refresh ends. */
    public void onHeaderReleasing(RefreshHeader header, float percent, int offset, int headerHeight, int extendHeight) {
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
    }
}
