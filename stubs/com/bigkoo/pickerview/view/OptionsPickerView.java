/*
 * Stand-in for com.bigkoo.pickerview.view.OptionsPickerView (a customised fork of the
 * Android-PickerView wheel library, not served by the registry): a dialog at the bottom of the
 * screen with a cancel button, a title and a confirm button over one to three linked wheels: the
 * second column lists options2.get(row of the first), the third options3.get(first).get(second).
 * Turning a wheel reports the rows to the change listener; confirm hands them to the select
 * listener as onOptionsSelect(options1, options2, options3, view).
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionsPickerView<T> {
    protected final PickerOptions options;
    protected final LinearLayout rootView;
    private final TextView titleView;
    private final LinearLayout namesRow;
    private final LinearLayout wheelsRow;
    private final List<NumberPicker> wheels = new ArrayList<>();
    private final List<TextView> labelViews = new ArrayList<>();
    private Dialog dialog;

    /** Independent columns (ExtendOptionsPickerView.setNPicker) instead of linked ones. */
    protected boolean independent;
    private List<List<T>> columns;
    private List<T> options1Items;
    private List<List<T>> options2Items;
    private List<List<List<T>>> options3Items;
    private List<String> names;
    /** The row chosen in each column. */
    protected int[] selected = new int[0];

    public OptionsPickerView(PickerOptions options) {
        this.options = options;
        rootView = new LinearLayout(options.context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(options.bgColor);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                options.context.getResources().getDisplayMetrics());

        LinearLayout titleBar = new LinearLayout(options.context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.WHITE);
        TextView cancel = new TextView(options.context);
        cancel.setText(options.cancelText);
        cancel.setTextColor(options.cancelColor);
        cancel.setPadding(padding, padding, padding, padding);
        cancel.setOnClickListener(v -> {
            dismiss();
            if (options.cancelListener != null) {
                options.cancelListener.onClick(v);
            }
        });
        titleView = new TextView(options.context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(options.title);
        TextView submit = new TextView(options.context);
        submit.setText(options.submitText);
        submit.setTextColor(options.submitColor);
        submit.setPadding(padding, padding, padding, padding);
        submit.setOnClickListener(v -> {
            dismiss();
            notifySelected();
        });
        titleBar.addView(cancel);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit);
        rootView.addView(titleBar);

        namesRow = new LinearLayout(options.context);
        namesRow.setOrientation(LinearLayout.HORIZONTAL);
        namesRow.setPadding(0, padding / 2, 0, 0);
        rootView.addView(namesRow);
        wheelsRow = new LinearLayout(options.context);
        wheelsRow.setOrientation(LinearLayout.HORIZONTAL);
        rootView.addView(wheelsRow);
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        setPicker(options1Items, options2Items, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        setLinked(options1Items, options2Items, options3Items, null);
    }

    public void setSelectOptions(int option1) {
        select(option1);
    }

    public void setSelectOptions(int option1, int option2) {
        select(option1, option2);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        select(option1, option2, option3);
    }

    public void show() {
        if (dialog == null) {
            dialog = new Dialog(options.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rootView);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected void setLinked(List<T> options1Items, List<List<T>> options2Items,
                             List<List<List<T>>> options3Items, List<String> names) {
        independent = false;
        this.options1Items = options1Items;
        this.options2Items = options1Items == null ? null : options2Items;
        this.options3Items = this.options2Items == null ? null : options3Items;
        this.names = names;
        int count = options1Items == null ? 0 : this.options2Items == null ? 1 : this.options3Items == null ? 2 : 3;
        selected = Arrays.copyOf(selected, count);
        refresh();
    }

    protected void setIndependent(List<List<T>> columns, List<String> names) {
        independent = true;
        this.columns = columns;
        this.names = names;
        selected = Arrays.copyOf(selected, columns == null ? 0 : columns.size());
        refresh();
    }

    protected void select(int... rows) {
        System.arraycopy(rows, 0, selected, 0, Math.min(rows.length, selected.length));
        refresh();
    }

    protected void setTitle(String title) {
        options.title = title;
        titleView.setText(title);
    }

    protected void setLabels(String[] labels) {
        options.labels = labels;
        refresh();
    }

    /** Linked columns report the first three rows; confirm does too. */
    protected void notifyChanged() {
        if (options.optionsSelectChangeListener != null) {
            options.optionsSelectChangeListener.onOptionsSelectChanged(row(0), row(1), row(2));
        }
    }

    protected void notifySelected() {
        if (options.optionsSelectListener != null) {
            options.optionsSelectListener.onOptionsSelect(row(0), row(1), row(2), rootView);
        }
    }

    protected int row(int column) {
        return column < selected.length ? selected[column] : 0;
    }

    private void onWheelChanged(int column, int row) {
        selected[column] = row;
        if (!independent && options.restoreItem) {
            for (int i = column + 1; i < selected.length; i++) {
                selected[i] = 0;
            }
        }
        if (!independent && column < selected.length - 1) {
            refresh();
        }
        notifyChanged();
    }

    /** The items of each column as they stand now (linked columns follow the rows above them). */
    private List<List<T>> currentColumns() {
        if (independent) {
            return columns == null ? new ArrayList<>() : columns;
        }
        List<List<T>> result = new ArrayList<>();
        if (selected.length > 0) {
            result.add(options1Items);
        }
        if (selected.length > 1) {
            result.add(item(options2Items, row(0)));
        }
        if (selected.length > 2) {
            List<List<T>> third = item(options3Items, row(0));
            result.add(item(third, row(1)));
        }
        return result;
    }

    private static <E> E item(List<E> list, int index) {
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** Builds as many wheels as columns, fills them and keeps each chosen row in range. */
    private void refresh() {
        List<List<T>> lists = currentColumns();
        while (wheels.size() < lists.size()) {
            final int column = wheels.size();
            NumberPicker wheel = new NumberPicker(options.context);
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged(column, newVal));
            TextView label = new TextView(options.context);
            wheels.add(wheel);
            labelViews.add(label);
            wheelsRow.addView(Wheels.column(options, wheel, label),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        for (int i = 0; i < wheels.size(); i++) {
            wheelsRow.getChildAt(i).setVisibility(i < lists.size() ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
        namesRow.removeAllViews();
        namesRow.setVisibility(names == null ? LinearLayout.GONE : LinearLayout.VISIBLE);
        for (int i = 0; i < lists.size(); i++) {
            String label = options.labels != null && i < options.labels.length && options.labels[i] != null
                    ? options.labels[i] : "";
            labelViews.get(i).setText(options.centerLabel ? label : "");
            List<T> items = lists.get(i);
            String[] values = new String[items == null ? 0 : items.size()];
            for (int v = 0; v < values.length; v++) {
                T item = items.get(v);
                values[v] = (item == null ? "" : item.toString()) + (options.centerLabel ? "" : label);
            }
            selected[i] = Wheels.fill(wheels.get(i), values, selected[i], options.cyclic);
            if (names != null) {
                TextView name = new TextView(options.context);
                name.setGravity(Gravity.CENTER);
                name.setText(i < names.size() ? names.get(i) : "");
                namesRow.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }
}
