/*
 * Confirm callback whose only argument is a list of Boolean flags.
 */
package com.solrarix.spinnerview.views.spinner.listener;

import java.util.ArrayList;

/**
 * Description: 多选回调<br>
 */
public interface OnSpinnerConfirmClickListener {

    void onConfirmed(ArrayList<Boolean> selectedArray);
}
