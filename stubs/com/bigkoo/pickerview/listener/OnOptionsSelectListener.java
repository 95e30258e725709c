/*
 * Stand-in for com.bigkoo.pickerview.listener.OnOptionsSelectListener (a customised fork of the
 * Android-PickerView wheel library, not served by the registry): the chosen row of each column,
 * when the user confirms an options picker. OptionsPickerView reports the first form,
 * ExtendOptionsPickerView the second (one index per column).
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);

    void onOptionsSelect(int[] options, View v);
}
