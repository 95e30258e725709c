/*
 * Rows are inflated from the caller's layout. The row's text view is looked up once and stored as
 * the row's tag, so recycled rows skip the lookup. Each bind sets the name, the checked look
 * (selected state plus a right-hand icon sized from dimens) and a new click listener for the
 * current position. selectedIndex is fixed at construction; moving the mark needs a new adapter.
 */
package com.solrarix.spinnerview.views.spinner.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.spinnerview.R;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.List;

/**
 * Row adapter for the default pop-up list; the row at the selected index has the checked look.
 * A tap on a row reports its position.
 */
public class MySpinnerPopListArrayAdapter extends ArrayAdapter<SpinnerBean> {
    private final Context mContext;
    private final int listItemResourceId;
    private final int selectedIndex;
    private OnMyItemClickListener onMyItemClickListener;

    /**
     * textViewResourceId is a row layout resource; it is both handed to ArrayAdapter and inflated
     * in getView.
     */
    public MySpinnerPopListArrayAdapter(Context context, int textViewResourceId, List<SpinnerBean> objects, int selectedIndex) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.listItemResourceId = textViewResourceId;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            // Inflated with the parent for layout params but not attached; the list view attaches
            // the row itself.
            convertView = LayoutInflater.from(mContext).inflate(listItemResourceId, parent, false);
            // The row's text view is id_checkedTextView, or the row itself when it is a text view.
            textView = convertView.findViewById(R.id.id_checkedTextView);
            if (textView == null && convertView instanceof TextView) {
                textView = (TextView) convertView;
            }
            // The tag can be null when neither lookup found a text view. Such rows are still
            // returned and clickable, but show no text.
            convertView.setTag(textView);
        } else {
            textView = (TextView) convertView.getTag();
        }
        SpinnerBean bean = getItem(index);
        if (bean != null && textView != null) {
            textView.setText(bean.getParaName());
            setSelectedState(textView, index == selectedIndex);
        }
        // A new listener on every bind, because a recycled row may still carry the listener of the
        // position it showed before.
        convertView.setOnClickListener(v -> {
            if (onMyItemClickListener != null) {
                onMyItemClickListener.onMyItemClick(index);
            }
        });
        return convertView;
    }

    private void setSelectedState(TextView textView, boolean state) {
        textView.setSelected(state);
        Drawable drawableRight = ContextCompat.getDrawable(mContext, state
                ? R.drawable.spinnerview_pop_icon_ck_selected : R.drawable.spinnerview_pop_icon_ck_normal);
        if (drawableRight != null) {
            // setCompoundDrawables uses the drawable's bounds as they are, and a fresh drawable's
            // bounds are empty. Without these bounds the icon would draw at zero size.
            drawableRight.setBounds(0, 0,
                    mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width),
                    mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height));
        }
        textView.setCompoundDrawables(null, null, drawableRight, null);
    }

    public interface OnMyItemClickListener {
        /**
         * @param position the tapped row, or -1 when the list closed without a choice
         */
        void onMyItemClick(int position);
    }

    /**
     * The field is read at tap time, so the listener may be set after the list is shown.
     */
    public void setOnMyItemClickListener(OnMyItemClickListener clickListener) {
        this.onMyItemClickListener = clickListener;
    }
}
