/*
 * Lays out five fixed-size items with AutoLineFeedLayoutManager in a RecyclerView and checks where
 * each one lands. layOut builds the list, measures it at exactly 300 px wide and at most 1000 px
 * tall, and then lays it out at the measured height so the children get positions. Each test reads
 * those positions back through findViewByPosition. The expected numbers show that setMargin's
 * first argument is the gap between items in a row and its second is the gap between rows.
 */
package com.solrarix.iot.homepro.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoLineFeedLayoutManagerTest {

    /** Five 100 × 40 px items in a 300 px wide list, 10 px between items, 5 px between rows. */
    private RecyclerView layOut(boolean firstItemFitRow) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recyclerView = new RecyclerView(context);
        AutoLineFeedLayoutManager manager = new AutoLineFeedLayoutManager();
        // 10 px between items, so the second item starts at 100 + 10 = 110; 5 px between rows, so
        // the second row starts at 40 + 5 = 45.
        manager.setMargin(10, 5);
        manager.setFirstItemFitRow(firstItemFitRow);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                // Every item is a fixed 100 × 40, which keeps the row arithmetic exact.
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 40));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // AT_MOST lets the manager size the height to its content instead of filling all 1000 px.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Measuring alone places no children, so findViewByPosition needs this layout pass.
        recyclerView.layout(0, 0, 300, recyclerView.getMeasuredHeight());
        return recyclerView;
    }

    @Test
    public void itemsWrapOntoANewRowWhenTheWidthIsUsedUp() {
        RecyclerView recyclerView = layOut(false);
        // 0 + 100 + 10 + 100 = 210; a third item would end at 320 > 300, so two per row.
        int[][] expected = {{0, 0}, {110, 0}, {0, 45}, {110, 45}, {0, 90}};
        // Rows start at 0, 45 and 90, each a 40 px row plus a 5 px gap; three rows give 3 × 40 + 2
        // × 5 = 130, since no gap follows the last row.
        for (int i = 0; i < expected.length; i++) {
            View child = recyclerView.getLayoutManager().findViewByPosition(i);
            assertEquals("left of " + i, expected[i][0], child.getLeft());
            assertEquals("top of " + i, expected[i][1], child.getTop());
        }
        // Under wrap_content the list is as tall as its three rows.
        assertEquals(130, recyclerView.getMeasuredHeight());
    }

    @Test
    public void firstItemFitRowGivesItemZeroARowOfItsOwn() {
        RecyclerView recyclerView = layOut(true);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // With firstItemFitRow, item 0 is stretched to the full 300 px, so items 1 and 2 share the
        // next row at top 45, left 0 and 110.
        assertEquals(300, manager.findViewByPosition(0).getWidth());
        assertEquals(0, manager.findViewByPosition(1).getLeft());
        assertEquals(45, manager.findViewByPosition(1).getTop());
        assertEquals(110, manager.findViewByPosition(2).getLeft());
        assertEquals(45, manager.findViewByPosition(2).getTop());
    }
}
