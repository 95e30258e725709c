/*
 * Stand-in for com.bigkoo.pickerview.listener.OnTimeSelectChangeListener (a customised fork of the
 * Android-PickerView wheel library, not served by the registry): called each time the user turns a
 * wheel of a time picker.
 */
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
