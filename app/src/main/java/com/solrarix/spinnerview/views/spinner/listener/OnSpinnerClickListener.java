/*
 * Callback interface with one no-argument method for completion notices.
 */
package com.solrarix.spinnerview.views.spinner.listener;

public interface OnSpinnerClickListener {
    void onFinished();
}
