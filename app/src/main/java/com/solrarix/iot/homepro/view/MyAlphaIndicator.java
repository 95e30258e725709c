package com.solrarix.iot.homepro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Bottom tab bar bound to a ViewPager. Every child declared in the layout is one tab, in page
 * order. The selected tab is fully opaque and marked selected (so state-list icons and colours
 * switch); the others are faded. While the pager is dragged the two tabs involved cross-fade with
 * the drag. Tapping a tab shows its page.
 */
public class MyAlphaIndicator extends LinearLayout {
    /** Alpha of a tab that is not selected. */
    private static final float NORMAL_ALPHA = 0.5f;

    private ViewPager viewPager;
    private int currentIndex;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (positionOffset <= 0 || position + 1 >= getChildCount()) {
                return;
            }
            // The tab being left fades out as far as the next one fades in.
            getChildAt(position).setAlpha(1f - (1f - NORMAL_ALPHA) * positionOffset);
            getChildAt(position + 1).setAlpha(NORMAL_ALPHA + (1f - NORMAL_ALPHA) * positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                reset();
            }
        }
    };

    public MyAlphaIndicator(Context context) {
        super(context);
    }

    public MyAlphaIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the tabs to the pager: the pager's page selects the tab, a tab tap selects the page.
     * A pager bound before is let go first.
     */
    public void setViewPager(@NonNull ViewPager viewPager) {
        clearViewPager();
        this.viewPager = viewPager;
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(v -> onTabClick(index));
        }
        viewPager.addOnPageChangeListener(pageChangeListener);
        select(viewPager.getCurrentItem());
    }

    /**
     * Lets go of the pager: its page changes no longer move the tabs and tab taps do nothing.
     */
    public void clearViewPager() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager = null;
        }
    }

    /**
     * Shows tab {@code index} as the selected one (the pager is not moved).
     */
    public void select(int index) {
        currentIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            boolean selected = i == index;
            tab.setSelected(selected);
            tab.setAlpha(selected ? 1f : NORMAL_ALPHA);
        }
    }

    /**
     * Applies the selected state again, e.g. after a drag ended half way.
     */
    public void reset() {
        select(currentIndex);
    }

    private void onTabClick(int index) {
        if (viewPager == null || viewPager.getAdapter() == null
                || index >= viewPager.getAdapter().getCount()) {
            return;
        }
        select(index);
        viewPager.setCurrentItem(index, false);
    }
}
