/*
 * Stand-in for the QMUI 1.x class com.qmuiteam.qmui.widget.QMUITabSegment (QMUI 2.0.1, the only QMUI
 * served, moved it to widget.tab with another API; the rest of QMUI stays the real 2.0.1 library):
 * a row of text tabs with an indicator line under (or over) the selected one. Clicking a tab selects
 * it; after setupWithViewPager the tabs and the pager follow each other. Selecting a tab tells the
 * listeners onTabUnselected (the old one) and onTabSelected; selecting the selected tab again tells
 * onTabReselected, and a second click within the double-tap time tells onDoubleTap.
 */
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class QMUITabSegment extends HorizontalScrollView {
    /** Tabs take their text's width and the row scrolls. */
    private static final int MODE_SCROLLABLE = 0;
    /** Tabs share the whole width equally. */
    private static final int MODE_FIXED = 1;

    private final TabContainer container;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int normalColor = 0xFF666666;
    private int selectedColor = 0xFF3A8AFF;
    private boolean hasIndicator = true;
    private boolean indicatorTop = false;
    private boolean indicatorWidthAdjustContent = true;
    private int mode = MODE_FIXED;
    private int selectedIndex = -1;
    private int lastClickIndex = -1;
    private long lastClickTime;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public QMUITabSegment(Context context) {
        this(context, null);
    }

    public QMUITabSegment(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QMUITabSegment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        container = new TabContainer(context);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Removes every tab and the selection. */
    public void reset() {
        tabs.clear();
        container.removeAllViews();
        selectedIndex = -1;
        lastClickIndex = -1;
    }

    public void setDefaultNormalColor(int color) {
        normalColor = color;
        updateTabViews();
    }

    public void setDefaultSelectedColor(int color) {
        selectedColor = color;
        updateTabViews();
    }

    public void setHasIndicator(boolean hasIndicator) {
        this.hasIndicator = hasIndicator;
        container.invalidate();
    }

    /** true puts the indicator above the tabs, false under them. */
    public void setIndicatorPosition(boolean isIndicatorTop) {
        this.indicatorTop = isIndicatorTop;
        container.invalidate();
    }

    /** true makes the indicator as wide as the tab's text, false as wide as the tab. */
    public void setIndicatorWidthAdjustContent(boolean adjustContent) {
        this.indicatorWidthAdjustContent = adjustContent;
        container.invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setLayoutParams(tabLayoutParams());
        }
    }

    public QMUITabSegment addTab(Tab tab) {
        int index = tabs.size();
        tabs.add(tab);
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        view.setPadding(padding, 0, padding, 0);
        view.setOnClickListener(v -> onTabClick(index));
        container.addView(view, tabLayoutParams());
        updateTabViews();
        return this;
    }

    /** Redraws the tabs after their texts were changed with Tab.setText. */
    public void notifyDataChanged() {
        updateTabViews();
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void selectTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        if (index == selectedIndex) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabReselected(index);
            }
            return;
        }
        int old = selectedIndex;
        selectedIndex = index;
        updateTabViews();
        if (old >= 0) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onTabUnselected(old);
            }
        }
        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onTabSelected(index);
        }
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
        View tabView = container.getChildAt(index);
        if (tabView != null) {
            smoothScrollTo(Math.max(0, tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2), 0);
        }
    }

    /**
     * Makes the tabs and the pager follow each other and selects the pager's current page.
     * With useAdapterTitle the tabs are rebuilt from the adapter's page titles; otherwise the tabs
     * already added stay.
     */
    public void setupWithViewPager(ViewPager viewPager, boolean useAdapterTitle) {
        if (this.viewPager != null && pageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (useAdapterTitle && adapter != null) {
            reset();
            for (int i = 0; i < adapter.getCount(); i++) {
                addTab(new Tab(adapter.getPageTitle(i)));
            }
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != selectedIndex) {
                    selectTab(position);
                }
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        selectTab(viewPager.getCurrentItem());
    }

    private void onTabClick(int index) {
        long now = System.currentTimeMillis();
        boolean doubleTap = index == lastClickIndex && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout();
        lastClickIndex = index;
        lastClickTime = now;
        selectTab(index);
        if (doubleTap) {
            for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
                listener.onDoubleTap(index);
            }
        }
    }

    private LinearLayout.LayoutParams tabLayoutParams() {
        return mode == MODE_FIXED
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void updateTabViews() {
        for (int i = 0; i < container.getChildCount() && i < tabs.size(); i++) {
            TextView view = (TextView) container.getChildAt(i);
            view.setText(tabs.get(i).text);
            view.setTextColor(i == selectedIndex ? selectedColor : normalColor);
            view.setSelected(i == selectedIndex);
        }
        container.invalidate();
    }

    /** The row of tab views; draws the indicator of the selected tab. */
    private class TabContainer extends LinearLayout {
        TabContainer(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (!hasIndicator || selectedIndex < 0 || selectedIndex >= getChildCount()) {
                return;
            }
            TextView tabView = (TextView) getChildAt(selectedIndex);
            int left = tabView.getLeft();
            int right = tabView.getRight();
            if (indicatorWidthAdjustContent) {
                int textWidth = (int) tabView.getPaint().measureText(String.valueOf(tabView.getText()));
                left = tabView.getLeft() + (tabView.getWidth() - textWidth) / 2;
                right = left + textWidth;
            }
            int top = indicatorTop ? 0 : getHeight() - indicatorHeight;
            indicatorPaint.setColor(selectedColor);
            canvas.drawRect(left, top, right, top + indicatorHeight, indicatorPaint);
        }
    }

    public static class Tab {
        private CharSequence text;

        public Tab(CharSequence text) {
            this.text = text;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);

        void onTabUnselected(int index);

        void onTabReselected(int index);

        void onDoubleTap(int index);
    }
}
