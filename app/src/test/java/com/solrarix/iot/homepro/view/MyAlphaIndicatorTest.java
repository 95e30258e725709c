/*
 * Checks that MyAlphaIndicator keeps its tabs in step with a ViewPager in both directions, and
 * that it stops following the pager once cleared. setUp gives the pager three plain pages and the
 * indicator three TextView tabs before linking them with setViewPager, so tab i matches page i.
 */
package com.solrarix.iot.homepro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.solrarix.iot.homepro.adapter.ViewPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyAlphaIndicatorTest {
    private ViewPager viewPager;
    private MyAlphaIndicator indicator;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        List<View> pages = new ArrayList<>();
        indicator = new MyAlphaIndicator(context);
        for (int i = 0; i < 3; i++) {
            pages.add(new View(context));
            // One tab per page: the tab index and the page index line up.
            indicator.addView(new TextView(context));
        }
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new ViewPagerAdapter(pages));
        indicator.setViewPager(viewPager);
    }

    @Test
    public void tabFollowsThePager() {
        // Right after linking, tab 0 is selected because the pager starts on page 0.
        assertTrue(indicator.getChildAt(0).isSelected());
        viewPager.setCurrentItem(2, false);
        assertTrue(indicator.getChildAt(2).isSelected());
        assertFalse(indicator.getChildAt(0).isSelected());
        // The selected tab is fully opaque, while unselected tabs are dimmed below 1.
        assertEquals(1f, indicator.getChildAt(2).getAlpha(), 0f);
        assertTrue(indicator.getChildAt(0).getAlpha() < 1f);
    }

    @Test
    public void tabClickMovesThePager() {
        indicator.getChildAt(1).performClick();
        assertEquals(1, viewPager.getCurrentItem());
        assertTrue(indicator.getChildAt(1).isSelected());
    }

    @Test
    public void clearedIndicatorNoLongerFollowsThePager() {
        // After clearing, a page change leaves the old selection untouched.
        indicator.clearViewPager();
        viewPager.setCurrentItem(2, false);
        assertTrue(indicator.getChildAt(0).isSelected());
    }
}
