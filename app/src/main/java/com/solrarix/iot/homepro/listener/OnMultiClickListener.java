/*
 * Forwards a click to onMultiClick, which is meant to be overridden, only when enough time has
 * passed since the last accepted click.
 */
package com.solrarix.iot.homepro.listener;

import android.view.View;

/**
 * 功能描述: 只能单击，不能连续多点击监听。防止用户多次快速点击。
 */

public class OnMultiClickListener implements View.OnClickListener {
    /**
     * 最短响应时间（ms）
     */
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    private long minDelayTime = MIN_CLICK_DELAY_TIME;

    /**
     * Static, so all instances share it: an accepted click on any of these listeners blocks the
     * others for their delay.
     */
    private static long lastClickTime = 0;

    public OnMultiClickListener() {

    }

    public OnMultiClickListener(long delayTime) {
        this.minDelayTime = delayTime;
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // With delay 1000, clicks at 0 and 1000 ms pass, and one at 600 ms is dropped without
        // restarting the window.
        if (currentTime - lastClickTime >= minDelayTime) {
            lastClickTime = currentTime;
            onMultiClick(v);
        }

    }

    public void onMultiClick(View v) {
    }
}
