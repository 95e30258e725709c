/*
 * Drives the infrared remote flow end to end under Robolectric. main() logs in through the
 * launcher, plusMenu() opens a screen from the device tab's add menu, and brands() walks from the
 * infrared list through the 12-cell type grid to the brand screen. Each step clicks a view, lets
 * idle() run pending work, then opens the Intent that Robolectric recorded as started. The two
 * tests pick a brand from the hot grid or from the A–Z list and check the match screen that opens.
 * SqliteHelper.helper is cleared before the class and after each test, so each test gets a new
 * helper.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.idle;
import static com.solrarix.iot.homepro.AppStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.iot.homepro.activity.InfraredAirConditionActivity;
import com.solrarix.iot.homepro.activity.InfraredBrandActivity;
import com.solrarix.iot.homepro.activity.InfraredMatchActivity;
import com.solrarix.iot.homepro.init.BaseApplication;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** "+" menu → infrared → type → brand → match → the remote's keys. */
@RunWith(RobolectricTestRunner.class)
public class InfraredJobsTest {

    @BeforeClass
    public static void standIns() {
        // Runs once for the whole class, before any test method.
        StandIns.start();
        // Drops the static helper so the first test builds its own.
        SqliteHelper.helper = null;
    }

    @After
    public void freshDatabaseNextTime() {
        SqliteHelper.helper = null;
    }

    /** Launcher → login with an SMS code → MainActivity. */
    static Activity main(String phone) throws Exception {
        // work left running by an earlier test may have written a session
        BaseApplication.sqHelper.clearCache(true);
        // open() starts the launcher, and AppStart.logIn carries it through the SMS-code login to
        // the main screen it returns.
        Intent launcher = AppStart.launcher();
        return AppStart.logIn(open(launcher), phone);
    }

    /** Taps the "+" of the device tab and the item with the given id in its menu; returns the screen that opens. */
    static Activity plusMenu(Activity main, int item) throws Exception {
        main.findViewById(R.id.iv_add_home).performClick();
        idle();
        // The add menu is a dialog, so its item is looked up in the latest dialog after idle()
        // lets it show; the id must belong to that dialog, or findViewById returns null and the
        // click throws.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        idle();
        return open(next());
    }

    static Intent next() {
        // Takes a started-activity Intent recorded by Robolectric's shadow application, or null
        // when none is queued, in which case open(next()) has nothing to open.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** "+" → infrared → add → the type at this grid position; returns the brand screen with its brands loaded. */
    private static InfraredBrandActivity brands(int typePosition) throws Exception {
        Activity list = plusMenu(main("13800000000"), R.id.iv_infrared);
        list.findViewById(R.id.btn_add).performClick();
        GridView types = open(next()).findViewById(R.id.grid_view);
        // The type grid must hold exactly 12 entries; positions are 0-based, so position 1 is the
        // second cell and position 4 the fifth.
        assertEquals(12, types.getAdapter().getCount());
        // No view is passed; the position doubles as the item id.
        types.performItemClick(null, typePosition, typePosition);
        return (InfraredBrandActivity) open(next());
    }

    private static String text(Activity a, int id) {
        // The cast assumes the id names a TextView on that screen.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void plusInfraredTypeHotBrandMatchShowsTheKeys() throws Exception {
        InfraredBrandActivity brands = brands(1); // 电视机
        RecyclerView recycler = brands.findViewById(R.id.recycler_view);
        // Row 0 of the brand list is itself a grid of hot brands, which must hold 4 entries.
        AdapterView<?> hot = recycler.getChildAt(0).findViewById(R.id.grid_view);
        assertEquals(4, hot.getAdapter().getCount());
        hot.performItemClick(null, 0, 0); // 海信, remotes 2001-2004
        idle();
        Activity match = open(next());
        assertEquals(InfraredMatchActivity.class, match.getClass());
        assertEquals("海信遥控器匹配", text(match, R.id.tv_title));
        assertEquals("电源", text(match, R.id.infrared_match_tv_key));
        // Answering no to the first key and then yes must end on remote 2003, with a key grid of
        // 13 entries.
        match.findViewById(R.id.infrared_match_btn_no).performClick();
        match.findViewById(R.id.infrared_match_btn_yes).performClick();
        assertEquals("匹配成功：遥控器 2003", text(match, R.id.infrared_match_tv_result));
        assertEquals(13, ((GridView) match.findViewById(R.id.infrared_match_key_grid)).getAdapter().getCount());
    }

    @Test
    public void searchFindsByEnglishNameAndAnAtoZRowOpensTheAirConditionerMatch() throws Exception {
        InfraredBrandActivity brands = brands(4); // 空调: 奥克斯 A, 格力 G, 海尔 H, 美的 M
        ((TextView) brands.findViewById(R.id.et_brand)).setText("midea");
        idle();
        RecyclerView found = brands.findViewById(R.id.search_recycler_view);
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("美的", ((TextView) found.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // Cancel must hide the search and show the main list again, which is checked through the
        // list's parent.
        brands.findViewById(R.id.tv_cancel).performClick();
        idle();
        RecyclerView recycler = brands.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, ((View) recycler.getParent()).getVisibility());
        // rows: hot grid, "A", 奥克斯, "G", 格力, ...
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        Activity match = open(next());
        assertEquals(InfraredAirConditionActivity.class, match.getClass());
        assertTrue(text(match, R.id.tv_title).contains("奥克斯"));
        // An air conditioner opens InfraredAirConditionActivity, whose test panel must already be
        // visible.
        assertEquals(View.VISIBLE, match.findViewById(R.id.infrared_match_test_panel).getVisibility());
    }
}
