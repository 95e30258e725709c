package com.qmuiteam.qmui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Tabs and pager follow each other (device/area tabs, share and member-permission tabs). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QMUITabSegmentTest {

    @Test
    public void tabsAndPagerFollowEachOther() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        QMUITabSegment tabs = new QMUITabSegment(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(tabs);
        root.addView(pager);
        activity.setContentView(root);

        tabs.addTab(new QMUITabSegment.Tab("device"));
        tabs.addTab(new QMUITabSegment.Tab("area"));
        tabs.setupWithViewPager(pager, false);
        List<Integer> selected = new ArrayList<>();
        tabs.addOnTabSelectedListener(new QMUITabSegment.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                selected.add(index);
            }

            @Override
            public void onTabUnselected(int index) {
            }

            @Override
            public void onTabReselected(int index) {
            }

            @Override
            public void onDoubleTap(int index) {
            }
        });

        pager.setCurrentItem(1);
        assertEquals(List.of(1), selected);

        ViewGroup row = (ViewGroup) tabs.getChildAt(0);
        row.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(List.of(1, 0), selected);
    }
}
