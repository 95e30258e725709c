/*
 * Stand-in for com.bigkoo.pickerview.view.TimePickerRelativeView (a customised fork of the
 * Android-PickerView wheel library, not served by the registry): a time picker that lives inside a
 * given ViewGroup (the builder's decor view) instead of a dialog. Up to six wheels (year, month,
 * day, hour, minute, second; setType picks them) keep the chosen time within the range; each turn
 * of a wheel reports the new time to the change listener, and returnData hands it to the select
 * listener.
 */
package com.bigkoo.pickerview.view;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerRelativeView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int DEFAULT_START_YEAR = 1900;
    private static final int DEFAULT_END_YEAR = 2100;

    private final PickerOptions options;
    private final LinearLayout rootView;
    private final NumberPicker[] wheels = new NumberPicker[6];
    private final int[] wheelMin = new int[6];
    private final Calendar current = Calendar.getInstance();

    public TimePickerRelativeView(PickerOptions options) {
        this.options = options;
        rootView = new LinearLayout(options.context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setGravity(Gravity.CENTER);
        rootView.setBackgroundColor(options.bgColor);
        rootView.setTag(TimePickerRelativeView.class);
        for (int i = 0; i < 6; i++) {
            final int column = i;
            wheels[i] = new NumberPicker(options.context);
            wheels[i].setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged(column, newVal));
            TextView label = new TextView(options.context);
            if (options.centerLabel && options.labels != null && i < options.labels.length) {
                label.setText(options.labels[i]);
            }
            LinearLayout columnView = Wheels.column(options, wheels[i], label);
            columnView.setVisibility(options.type.length > i && options.type[i] ? LinearLayout.VISIBLE : LinearLayout.GONE);
            rootView.addView(columnView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        if (options.date != null) {
            current.setTimeInMillis(options.date.getTimeInMillis());
        }
        refresh();
    }

    /** Puts the picker into the decor view, in place of any picker shown there before. */
    public void show() {
        ViewGroup decor = options.decorView;
        if (rootView.getParent() == decor) {
            return;
        }
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i).getTag() == TimePickerRelativeView.class) {
                decor.removeViewAt(i);
            }
        }
        if (decor instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            decor.addView(rootView, params);
        } else {
            decor.addView(rootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Hands the time on the wheels to the select listener. */
    public void returnData() {
        if (options.timeSelectListener != null) {
            options.timeSelectListener.onTimeSelect(current.getTime(), rootView);
        }
    }

    public void setDate(Calendar date) {
        current.setTimeInMillis(date.getTimeInMillis());
        refresh();
    }

    /** The earliest time the wheels may show. */
    public void setStartDate(Calendar startDate) {
        options.startDate = startDate;
        refresh();
    }

    private void onWheelChanged(int column, int index) {
        int value = wheelMin[column] + index;
        int day = current.get(Calendar.DAY_OF_MONTH);
        if (column < 2) {
            // A new year or month keeps the day unless the month is shorter.
            current.set(Calendar.DAY_OF_MONTH, 1);
            current.set(FIELDS[column], column == 1 ? value - 1 : value);
            current.set(Calendar.DAY_OF_MONTH, Math.min(day, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            current.set(FIELDS[column], value);
        }
        refresh();
        if (options.timeSelectChangeListener != null) {
            options.timeSelectChangeListener.onTimeSelectChanged(current.getTime());
        }
    }

    /** Keeps the time within the range and shows on each wheel the values the range allows. */
    private void refresh() {
        Calendar start = options.startDate;
        Calendar end = options.endDate;
        if (start != null && current.before(start)) {
            current.setTimeInMillis(start.getTimeInMillis());
        }
        if (end != null && current.after(end)) {
            current.setTimeInMillis(end.getTimeInMillis());
        }
        boolean atStart = start != null;
        boolean atEnd = end != null;
        for (int i = 0; i < 6; i++) {
            int field = FIELDS[i];
            int value = shown(field, current.get(field));
            int min;
            int max;
            if (i == 0) {
                min = Math.min(value, start != null ? start.get(field) : DEFAULT_START_YEAR);
                max = Math.max(value, end != null ? end.get(field) : DEFAULT_END_YEAR);
            } else {
                min = atStart ? shown(field, start.get(field)) : shown(field, current.getActualMinimum(field));
                max = atEnd ? shown(field, end.get(field)) : shown(field, current.getActualMaximum(field));
            }
            String label = !options.centerLabel && options.labels != null && i < options.labels.length
                    ? options.labels[i] : "";
            String[] values = new String[max - min + 1];
            for (int v = min; v <= max; v++) {
                values[v - min] = String.format(Locale.ROOT, i == 0 ? "%d%s" : "%02d%s", v, label);
            }
            wheelMin[i] = min;
            Wheels.fill(wheels[i], values, value - min, options.cyclic);
            atStart = atStart && value == shown(field, start.get(field));
            atEnd = atEnd && value == shown(field, end.get(field));
        }
    }

    /** Months are shown from 1. */
    private static int shown(int field, int value) {
        return field == Calendar.MONTH ? value + 1 : value;
    }
}
