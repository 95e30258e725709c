/*
 * Shows a list of SpinnerBean items as rows with a CheckedTextView, each giving the item's name
 * and a right-side icon for its selected state, and reports row taps by position to one registered
 * listener. getView reuses recycled rows through a ViewHolder kept in the view tag, sets text and
 * icon through setSelectedState, and attaches a click handler bound to that row's index. The
 * adapter never changes which items are selected itself, so the shown state changes only when the
 * beans change and the list is redrawn.
 */
package com.solrarix.spinnerview.views.spinner.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.core.content.ContextCompat;

import com.solrarix.spinnerview.R;
import com.solrarix.spinnerview.bean.SpinnerBean;

import java.util.List;

public class MySpinnerPopListRadioArrayAdapter extends ArrayAdapter<SpinnerBean> {
    private Context mContext;
    private int listItemResourceId;
    private int selectedIndex;

    public MySpinnerPopListRadioArrayAdapter(Context context, int textViewResourceId, List<SpinnerBean> objects, int selectedIndex) {
        super(context, textViewResourceId, objects);
        this.listItemResourceId = textViewResourceId;
        this.mContext = context;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {
        SpinnerBean mySpinnerBean = getItem(index);
        ViewHolder vh;
        if (convertView == null) {
            // Passing the parent with attach set to false applies the parent's layout params while
            // leaving it to the list to add the row.
            convertView = LayoutInflater.from(mContext).inflate(listItemResourceId, parent, false);
            vh = new ViewHolder();
            // The item layout must contain a CheckedTextView with this id, or the holder ends up
            // with null or the cast fails.
            vh.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.id_checkedTextView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // With a null item the row is left as it was, so a recycled view keeps its earlier text
        // and icon.
        if (mySpinnerBean != null) {
            vh.checkedTextView.setText(mySpinnerBean.getParaName());
            if (mySpinnerBean.isSelectedState()) {
                setSelectedState(vh.checkedTextView, true);
            }else {
                setSelectedState(vh.checkedTextView, false);
            }
        }

        // A new handler is set on each bind so that a recycled row reports its current index, not
        // the one it was first made for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener, taps do nothing.
                if (onMyItemClickListener != null){
                    onMyItemClickListener.onMyItemClick(index);
                }
            }
        });
        return convertView;
    }

    /**
     * setCompoundDrawables draws nothing without bounds, so each icon gets the same fixed bounds
     * from the dimension resources instead of its own intrinsic size.
     */
    private void setSelectedState(CheckedTextView checkedTextView, boolean state){
        checkedTextView.setSelected(state);
        if (state){
            Drawable drawableRight = ContextCompat.getDrawable(mContext, R.drawable.spinnerview_pop_icon_ck_selected);
            drawableRight.setBounds(0,0, mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width), mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height));
            checkedTextView.setCompoundDrawables(null, null, drawableRight, null);
        }else {
            Drawable drawableRight = ContextCompat.getDrawable(mContext, R.drawable.spinnerview_pop_icon_ck_normal);
            drawableRight.setBounds(0,0, mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_width), mContext.getResources().getDimensionPixelOffset(R.dimen.check_tv_drawable_height));
            checkedTextView.setCompoundDrawables(null, null, drawableRight, null);
        }
    }

    /**
     * Holds at most one listener; each call to the setter replaces the last.
     */
    private OnMyItemClickListener onMyItemClickListener;

    public interface OnMyItemClickListener {
        void onMyItemClick(int position);
    }

    public void setOnMyItemClickListener(OnMyItemClickListener clickListener) {
        this.onMyItemClickListener = clickListener;
    }

    static class ViewHolder {
        CheckedTextView checkedTextView;
    }
}
