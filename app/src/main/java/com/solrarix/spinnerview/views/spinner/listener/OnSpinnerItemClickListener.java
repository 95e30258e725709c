package com.solrarix.spinnerview.views.spinner.listener;

/**
 * Description: 单选回调<br>
 */
public interface OnSpinnerItemClickListener {

    /**
     * Called with the selected index
     * @param index the selected index
     */
    void onFinished(int index);
}
