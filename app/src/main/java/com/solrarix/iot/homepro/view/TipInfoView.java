/*
 * Shows a tip panel inflated from tip_info_popupwindow, with a title, a detail text and a cancel
 * button whose click is forwarded to the OnCancelClickListener.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrarix.iot.homepro.R;

public class TipInfoView extends LinearLayout implements View.OnClickListener {
    Context mContext;
    private OnCancelClickListener mOnCancelClickListener;
    private TextView mTitle;

    public TipInfoView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public TipInfoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mContext = context;
        initView();
    }

    /**
     * Assigned in initView like mTitle, so both are set by the time either constructor returns.
     */
    private TextView mTvDetail;

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tip_info_popupwindow, this, true);
        mTitle = findViewById(R.id.tv_title);
        mTvDetail = findViewById(R.id.tv_detail);
        TextView cancelView = findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only the cancel view registers this listener, so every click here is treated as cancel;
        // with no listener set, the click is ignored.
        if (mOnCancelClickListener != null) {
            mOnCancelClickListener.onCancel();
        }

    }

    public void setTitle(String title) {
        if (mTitle != null)
            mTitle.setText(title);
    }

    public void setDetailText(String details) {
        if (mTvDetail != null)
            mTvDetail.setText(details);
    }

    /**
     * Passing null removes the listener, after which cancel clicks do nothing.
     */
    public void setOnCancelClickListener(OnCancelClickListener onOkCancelClickListener) {
        mOnCancelClickListener = onOkCancelClickListener;
    }

    /**
     * The single callback, fired when the cancel button is clicked.
     */
    public interface OnCancelClickListener {
        void onCancel();
    }
}
