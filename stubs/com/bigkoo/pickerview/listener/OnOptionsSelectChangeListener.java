/*
 * Stand-in for com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener (a customised fork of
 * the Android-PickerView wheel library, not served by the registry): called each time the user
 * turns a wheel of an options picker. Linked columns (setPicker) report the first form,
 * independent columns (ExtendOptionsPickerView.setNPicker) the second.
 */
package com.bigkoo.pickerview.listener;

public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);

    void onOptionsSelectChanged(int[] options);
}
