/*
 * Part of the stand-in for the com.bigkoo.pickerview wheel pickers (a customised fork of the
 * Android-PickerView library, not served by the registry): the settings a builder collects and its
 * picker reads.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public final Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnTimeSelectChangeListener timeSelectChangeListener;
    public OnOptionsSelectListener optionsSelectListener;
    public OnOptionsSelectChangeListener optionsSelectChangeListener;
    public View.OnClickListener cancelListener;

    /** Where an inline (relative) picker puts itself. */
    public ViewGroup decorView;
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    /** Which time columns show: year, month, day, hour, minute, second. */
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    /** Text after each column's values (time: 6, options: 3). */
    public String[] labels;
    /** true: one label beside the wheel; false: the label after every value. */
    public boolean centerLabel = true;
    public boolean cyclic;
    /** Linked columns: after the first column changes, the next ones go back to their first row. */
    public boolean restoreItem;
    /** Text size in px, 0 for the default. */
    public int textSizeContent;
    public int textColorCenter = Color.BLACK;
    public int bgColor = Color.WHITE;
    public String title;
    public String submitText = "确定";
    public String cancelText = "取消";
    public int submitColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;

    public PickerOptions(Context context) {
        this.context = context;
    }
}
