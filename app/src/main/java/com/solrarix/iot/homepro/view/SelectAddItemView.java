/*
 * Inflates the select_add_popupwindow layout into itself and wires its three image buttons,
 * gateway, zigbee and infrared. All three share one touch-scale listener and use this view's
 * onClick. onClick maps the clicked view id to a position (gateway 0, zigbee 1, infrared 2) and
 * passes it to the OnItemClickListener the caller set.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.homepro.R;

public class SelectAddItemView extends RelativeLayout implements View.OnClickListener {

    public SelectAddItemView(Context context) {
        super(context);
        init(context);
    }

    public SelectAddItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this view, so findViewById finds
        // the three buttons.
        inflater.inflate(R.layout.select_add_popupwindow, this, true);
        ImageView mIvGateway = findViewById(R.id.iv_gateway);
        ImageView mIvZigbee = findViewById(R.id.iv_zigbee);
        ImageView mIvInfrared = findViewById(R.id.iv_infrared);

        // One listener instance from TouchUtil is shared by all three buttons.
        OnTouchListener touchScaleListener = TouchUtil.getTouchScaleListener();
        mIvGateway.setOnTouchListener(touchScaleListener);
        mIvZigbee.setOnTouchListener(touchScaleListener);
        mIvInfrared.setOnTouchListener(touchScaleListener);
        mIvGateway.setOnClickListener(this);
        mIvZigbee.setOnClickListener(this);
        mIvInfrared.setOnClickListener(this);
    }


    /**
     * 点击事件监听
     */
    public interface OnItemClickListener {
        /**
         * The position is 0, 1 or 2, in the order gateway, zigbee, infrared.
         */
        void onConfirm(int position);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // -1 marks any view other than the three buttons; such clicks, and any click while no
        // listener is set, are dropped.
        int selectedPosition = -1;
        int id = v.getId();
        if (id == R.id.iv_gateway) {
            selectedPosition = 0;
        } else if (id == R.id.iv_zigbee) {
            selectedPosition = 1;
        } else if (id == R.id.iv_infrared) {
            selectedPosition = 2;
        }
        if (selectedPosition >= 0 && onItemClickListener != null) {
            onItemClickListener.onConfirm(selectedPosition);
        }
    }
}
