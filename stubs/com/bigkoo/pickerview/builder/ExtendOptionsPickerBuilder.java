/*
 * Stand-in for com.bigkoo.pickerview.builder.ExtendOptionsPickerBuilder (a customised fork of the
 * Android-PickerView wheel library, not served by the registry): collects the settings of an
 * ExtendOptionsPickerView and builds it.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.ExtendOptionsPickerView;

public class ExtendOptionsPickerBuilder<T> {
    private final PickerOptions options;

    public ExtendOptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        options = new PickerOptions(context);
        options.optionsSelectListener = listener;
    }

    public ExtendOptionsPickerBuilder<T> setTitleText(String title) {
        options.title = title;
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setSubmitText(String submitText) {
        options.submitText = submitText;
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setCancelText(String cancelText) {
        options.cancelText = cancelText;
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setCancelColor(int cancelColor) {
        options.cancelColor = cancelColor;
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setSubmitColor(int submitColor) {
        options.submitColor = submitColor;
        return this;
    }

    /** The NumberPicker wheels draw their own divider, so its colour stays theirs. */
    public ExtendOptionsPickerBuilder<T> setDividerColor(int dividerColor) {
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setBgColor(int bgColor) {
        options.bgColor = bgColor;
        return this;
    }

    /** The NumberPicker wheels keep their own row spacing. */
    public ExtendOptionsPickerBuilder<T> setLineSpacingMultiplier(float lineSpacingMultiplier) {
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setTextColorCenter(int textColorCenter) {
        options.textColorCenter = textColorCenter;
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setCyclic(boolean cyclic) {
        options.cyclic = cyclic;
        return this;
    }

    /** true: when a linked column changes, the columns after it go back to their first row. */
    public ExtendOptionsPickerBuilder<T> isRestoreItem(boolean restoreItem) {
        options.restoreItem = restoreItem;
        return this;
    }

    public ExtendOptionsPickerBuilder<T> setOptionsSelectChangeListener(OnOptionsSelectChangeListener listener) {
        options.optionsSelectChangeListener = listener;
        return this;
    }

    public ExtendOptionsPickerBuilder<T> addOnCancelClickListener(View.OnClickListener listener) {
        options.cancelListener = listener;
        return this;
    }

    public ExtendOptionsPickerView<T> build() {
        return new ExtendOptionsPickerView<>(options);
    }
}
