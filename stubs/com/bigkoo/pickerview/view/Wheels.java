/*
 * Part of the stand-in for the com.bigkoo.pickerview wheel pickers (a customised fork of the
 * Android-PickerView library, not served by the registry): the wheels are android.widget
 * NumberPickers; this fills and styles them.
 */
package com.bigkoo.pickerview.view;

import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

final class Wheels {
    private Wheels() {
    }

    /** A wheel with its label (shown beside it when the label is centred), as one column. */
    static LinearLayout column(PickerOptions options, NumberPicker picker, TextView label) {
        LinearLayout column = new LinearLayout(options.context);
        column.setOrientation(LinearLayout.HORIZONTAL);
        column.setGravity(Gravity.CENTER);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(options.textColorCenter);
            if (options.textSizeContent > 0) {
                picker.setTextSize(options.textSizeContent);
            }
        }
        label.setTextColor(options.textColorCenter);
        column.addView(picker);
        column.addView(label);
        return column;
    }

    /**
     * Shows values on the wheel (one blank row when there are none) and selects index, kept in
     * range; returns the index selected.
     */
    static int fill(NumberPicker picker, String[] values, int index, boolean cyclic) {
        if (values.length == 0) {
            values = new String[]{""};
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(cyclic);
        int selected = Math.max(0, Math.min(index, values.length - 1));
        picker.setValue(selected);
        return selected;
    }
}
