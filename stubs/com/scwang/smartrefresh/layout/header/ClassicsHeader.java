/*
 * Stand-in for com.scwang.smartrefresh.layout.header.ClassicsHeader (SmartRefreshLayout 1.0.x, not
 * served by the registry): the classic header, a line telling the stage of the pull and a line with
 * the last update time.
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {
    private final TextView titleText;
    private final TextView lastUpdateText;
    private final SimpleDateFormat lastUpdateFormat = new SimpleDateFormat("上次更新 M-d HH:mm", Locale.CHINA);

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassicsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics()));
        // This header shows only its two text lines; the library's ClassicsHeader also shows an
        // arrow and a progress image beside the title.
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleText.setText("下拉可以刷新");
        lastUpdateText = new TextView(context);
        lastUpdateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lastUpdateText.setVisibility(GONE);
        addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(lastUpdateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ClassicsHeader setLastUpdateTime(Date time) {
        lastUpdateText.setText(lastUpdateFormat.format(time));
        lastUpdateText.setVisibility(VISIBLE);
        return this;
    }

    @Override
    public void onPulling(boolean releaseToRefresh) {
        titleText.setText(releaseToRefresh ? "释放立即刷新" : "下拉可以刷新");
    }

    @Override
    public void onRefreshing() {
        titleText.setText("正在刷新...");
    }

    @Override
    public void onFinish(boolean success) {
        titleText.setText(success ? "刷新完成" : "刷新失败");
        if (success) {
            setLastUpdateTime(new Date());
        }
    }
}
