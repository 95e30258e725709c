/*
 * Stand-in for com.bigkoo.pickerview.listener.OnTimeSelectListener (a customised fork of the
 * Android-PickerView wheel library, not served by the registry): the time a picker returns.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** v is the picker's own view. */
    void onTimeSelect(Date date, View v);
}
