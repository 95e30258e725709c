/*
 * Shows a searching spinner and a 120-second countdown for adding ZigBee devices. beginCount
 * starts the countdown, and the text updates once per second. The listener's onCancel runs either
 * when the countdown ends or when the user taps cancel, so the caller handles timeout and user
 * cancellation through the same callback. The listener may be left unset; every call to it is
 * null-checked.
 */
package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.iot.homepro.R;
import com.zyao89.view.zloading.ZLoadingView;
import com.zyao89.view.zloading.Z_TYPE;

/**
 * 自定义视图：添加ZigBee设备的倒计时
 */
public class AddZigBeeCounterView extends RelativeLayout {

    TextView tvCounter;

    ZLoadingView mProgressView;

    OnCancelListener onCancelListener;

    /**
     * One timer instance is shared by beginCount and the cancel button, so both act on the same
     * countdown. onTick receives the remaining milliseconds and integer division truncates them,
     * e.g. 119500 ms shows "119s".
     */
    private final CountDownTimer timer = new CountDownTimer(120 * 1000, 1000) {
        @Override
        public void onTick(long l) {
            long s = l / 1000;
            tvCounter.setText("倒计时" + s + "s");
        }

        @Override
        public void onFinish() {
            tvCounter.setText("搜索结束");
            //搜索结束，通知取消
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
        }
    };

    public AddZigBeeCounterView(Context context) {
        super(context);
        init(context);
    }

    public AddZigBeeCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_zigbee_counter_popupwindow, this, true);

        tvCounter = findViewById(R.id.tv_counter);

        mProgressView = findViewById(R.id.login_progress);
        mProgressView.setLoadingBuilder(Z_TYPE.ROTATE_CIRCLE);// 设置类型
        mProgressView.setColorFilter(ContextCompat.getColor(context, R.color.app_color_theme_6));// 颜色

        Button cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(view -> {
            // The timer is stopped before notifying, so onFinish cannot later deliver a second
            // onCancel for the same session.
            timer.cancel();
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
        });
    }

    /**
     * 设置点击事件
     */
    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void beginCount() {
        // Cancelling first means a repeated call restarts from the full 120 s with only one
        // countdown running.
        timer.cancel();
        // Shows the full duration until the first tick replaces it.
        tvCounter.setText("倒计时120s");
        timer.start();
    }

    public interface OnCancelListener {
        void onCancel();
    }

}
