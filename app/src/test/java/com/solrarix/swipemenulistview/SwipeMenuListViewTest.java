/*
 * Drives SwipeMenuListView with synthetic touch events. A left swipe opens a row's menu of two 100
 * px buttons, a tap on a button reaches the listener with the row and button index, and a row
 * whose adapter disables swiping stays shut. setUp shows a three-row list in an activity and idles
 * the main looper, so the rows are laid out and the list width is known before any touch. clicked
 * stays null until the listener runs.
 */
package com.solrarix.swipemenulistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwipeMenuListViewTest {
    /**
     * Used both for the row layout and to aim touches at row centres, for example 1.5 × 100 = 150
     * for row 1.
     */
    private static final int ROW_HEIGHT = 100;
    private SwipeMenuListView listView;
    /**
     * Holds the row position and button index from the last menu click, or null if there was none.
     */
    private int[] clicked;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new SwipeMenuListView(activity);
        // Three rows; row 0 may not be swiped.
        listView.setAdapter(new BaseSwipeListAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
                row.setText("row " + position);
                return row;
            }

            @Override
            public boolean getSwipeEnableByPosition(int position) {
                return position != 0;
            }
        });
        // Each row's menu gets two 100 px items, 200 px in total, which is the shift the open test
        // expects.
        listView.setMenuCreator(menu -> {
            for (int i = 0; i < 2; i++) {
                SwipeMenuItem item = new SwipeMenuItem(activity);
                item.setBackground(new ColorDrawable(0xFFFF0000));
                item.setWidth(100);
                item.setTitle("item " + i);
                menu.addMenuItem(item);
            }
        });
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            clicked = new int[]{position, index};
            return true;
        });
        activity.setContentView(listView);
        // Lays out the rows so that getWidth and getChildAt return real values in the tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time, and metaState 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        listView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void swipeLeft(float y) {
        // The gesture starts 20 px from the right edge and moves 250 px left in total, more than
        // the 200 px menu, with a short first move before the long one.
        float x = listView.getWidth() - 20;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x - 50, y);
        touch(MotionEvent.ACTION_MOVE, x - 250, y);
        touch(MotionEvent.ACTION_UP, x - 250, y);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Idles after the tap so click handling posted to the looper runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuItemClickReachesListenerWithPositionAndIndex() {
        float y = ROW_HEIGHT * 1.5f;
        swipeLeft(y);
        // Open: the row content is shifted left by the menu's width.
        assertEquals(-200, ((ViewGroup) listView.getChildAt(1)).getChildAt(0).getLeft());
        // The second button of the open menu sits at the right edge.
        tap(listView.getWidth() - 50, y);
        // The buttons cover width − 200 to width − 100 and width − 100 to width, so x = width − 50
        // lands on index 1 in row 1.
        assertEquals(1, clicked[0]);
        assertEquals(1, clicked[1]);
        // Handled, so the row closed again.
        assertEquals(0, ((ViewGroup) listView.getChildAt(1)).getChildAt(0).getLeft());
    }

    @Test
    public void rowWithSwipeDisabledStaysClosed() {
        swipeLeft(ROW_HEIGHT * 0.5f);
        // y = 50 falls in row 0, whose swipe is disabled, so its content stays at left 0.
        assertEquals(0, ((ViewGroup) listView.getChildAt(0)).getChildAt(0).getLeft());
        tap(listView.getWidth() - 50, ROW_HEIGHT * 0.5f);
        // A tap where the menu would be never reaches the listener.
        assertNull(clicked);
    }
}
