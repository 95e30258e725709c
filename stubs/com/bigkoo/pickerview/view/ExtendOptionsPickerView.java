/*
 * Stand-in for com.bigkoo.pickerview.view.ExtendOptionsPickerView (a customised fork of the
 * Android-PickerView wheel library, not served by the registry): the options picker dialog with
 * any number of independent columns (setNPicker) or linked ones (setPicker), each with a name
 * above it and a label (unit) beside it. Confirm hands every column's row to
 * onOptionsSelect(int[] options, view); turning a wheel reports onOptionsSelectChanged(int[]) for
 * independent columns and onOptionsSelectChanged(options1, options2, options3) for linked ones.
 */
package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.List;

public class ExtendOptionsPickerView<T> extends OptionsPickerView<T> {

    public ExtendOptionsPickerView(PickerOptions options) {
        super(options);
    }

    /** One independent column per list; names are shown above the columns. */
    public void setNPicker(List<List<T>> items, List<String> names) {
        setIndependent(items, names);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items,
                          List<List<List<T>>> options3Items, List<String> names) {
        setLinked(options1Items, options2Items, options3Items, names);
    }

    public void setSelectOptions(int[] options) {
        select(options);
    }

    public void setLabels(String[] labels) {
        super.setLabels(labels);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    @Override
    protected void notifyChanged() {
        if (!independent) {
            super.notifyChanged();
        } else if (options.optionsSelectChangeListener != null) {
            options.optionsSelectChangeListener.onOptionsSelectChanged(selected.clone());
        }
    }

    @Override
    protected void notifySelected() {
        if (options.optionsSelectListener != null) {
            options.optionsSelectListener.onOptionsSelect(selected.clone(), rootView);
        }
    }
}
