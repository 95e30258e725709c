/*
 * checkedList holds one flag per item, in item order, apart from the row views. A flag therefore
 * survives row recycling. Rows are CheckedTextViews built in code. A tap flips the row's flag and
 * redraws only that row. Callers read the flags through getCheckedList, e.g. when a confirm button
 * is pressed.
 */
package com.solrarix.spinnerview.views.spinner.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.core.content.ContextCompat;

import com.solrarix.spinnerview.R;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the multi-choice list: one check flag per item, starting from each item's selected
 * state; a tap on a row toggles its flag.
 */
public class MySpinnerPopMultListArrayAdapter extends ArrayAdapter<SpinnerBean> {
    private final Context mContext;
    /**
     * Taps change only these flags; the SpinnerBeans keep their original selected state.
     */
    private final ArrayList<Boolean> checkedList = new ArrayList<>();

    public MySpinnerPopMultListArrayAdapter(Context context, List<SpinnerBean> objects) {
        // Resource 0 is passed because getView builds each row itself and never lets ArrayAdapter
        // inflate one.
        super(context, 0, objects);
        this.mContext = context;
        for (SpinnerBean bean : objects) {
            checkedList.add(bean.isSelectedState());
        }
    }

    /**
     * The flags as they are now, one per item in list order.
     */
    public ArrayList<Boolean> getCheckedList() {
        // Returns a copy, so the caller cannot change the adapter's flags, and a list handed out
        // earlier is not altered by later taps.
        return new ArrayList<>(checkedList);
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        // The cast holds because every row this adapter returns is a CheckedTextView created
        // below.
        CheckedTextView row = (CheckedTextView) convertView;
        if (row == null) {
            row = new CheckedTextView(mContext);
            // With density 2.0, the side padding is 32px and the minimum row height is 96px.
            float density = mContext.getResources().getDisplayMetrics().density;
            int padding = (int) (16 * density);
            row.setPadding(padding, 0, padding, 0);
            row.setMinHeight((int) (48 * density));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The row's parent is a list view, so it needs AbsListView layout params.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        SpinnerBean bean = getItem(index);
        // A null item shows empty text, but its flag is still applied.
        row.setText(bean != null ? bean.getParaName() : "");
        setCheckedState(row, checkedList.get(index));
        final CheckedTextView finalRow = row;
        // Rebound on each bind to capture the current index. With flags [false, true], a tap on
        // row 0 gives [true, true].
        row.setOnClickListener(v -> {
            checkedList.set(index, !checkedList.get(index));
            setCheckedState(finalRow, checkedList.get(index));
        });
        return row;
    }

    /**
     * Same icon handling as the single-choice adapter; the explicit bounds are what make the icon
     * visible.
     */
    private void setCheckedState(CheckedTextView row, boolean checked) {
        row.setChecked(checked);
        Drawable drawableRight = ContextCompat.getDrawable(mContext, checked
                ? R.drawable.spinnerview_pop_icon_ck_selected : R.drawable.spinnerview_pop_icon_ck_normal);
        if (drawableRight != null) {
            drawableRight.setBounds(0, 0,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width),
                    mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height));
        }
        row.setCompoundDrawables(null, null, drawableRight, null);
    }

    /**
     * DialogUtil calls this from its confirm button with a fresh copy taken from getCheckedList.
     */
    public interface OnMyMultItemClickListener {
        /**
         * @param checkedIndexList one flag per item: whether it is checked
         */
        void onMyMultItemClick(ArrayList<Boolean> checkedIndexList);
    }
}
