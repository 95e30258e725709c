/*
 * Drives the app under Robolectric through timer and area tasks the way a user would: each test
 * opens the launcher, logs in when no session is stored, reaches a screen by clicks, then checks
 * both the visible views and the timers or areas held in CloudServer's state. seedTimer plants
 * timers directly in the gateway's timers array and cloudTimer reads them back, so a test can
 * change cloud data behind the app. Tests that need server notices start the app's MQTT service
 * through startMqtt, which keeps the controller in the mqtt field for tearDown to destroy.
 * Asynchronous results are awaited by idling the main looper a bounded number of times.
 */
package com.solrarix.iot.homepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qmuiteam.qmui.widget.QMUITabSegment;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IntervalEventDTO;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.mqtt.MqttRoundTripTest;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.fragment.FragmentAreaList;
import com.solrarix.iot.homepro.fragment.FragmentDeviceMain;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Timer and area jobs, each from the launcher with the stand-ins; their rules. */
@RunWith(RobolectricTestRunner.class)
public class TimerAreaJobsTest {
    /**
     * Gateway serial shared by every test: it is joined to device ids as deviceId|SN, selects the
     * gateway entry in CloudServer's state and is the target of scheduler notices and of the
     * offline status.
     */
    private static final String SN = "GW000001";
    /**
     * Set only by startMqtt; it stays null in tests that never start MQTT, which is why tearDown
     * checks it before destroying.
     */
    private ServiceController<BaseMqService> mqtt;

    @BeforeClass
    public static void standIns() {
        // Runs once for the class, before any test opens the launcher.
        StandIns.start();
    }

    @After
    public void tearDown() {
        if (mqtt != null) {
            mqtt.destroy();
        }
        // Clears the static helper field so the next test does not find this test's database
        // helper already in place.
        SqliteHelper.helper = null;
    }

    @Test
    public void f1DeviceTimersAreListed() throws Exception {
        // Device 0001 is not seeded here, so this expects a timer already present in CloudServer's
        // state for it, shown with its name and its 07:00 time.
        Activity list = timers("0001");
        assertTrue(shows(list, "早上开灯"));
        assertTrue(shows(list, "07:00"));
    }

    @Test
    public void f2AddWeeklyGroupTimerWithThePickersThenEditOne() throws Exception {
        // T902 is seeded first so the later 编辑 tap in the list lands on this timer, which still
        // carries 旧名字.
        seedTimer("T902", "C001", "旧名字");
        Activity list = timers("C001");
        // MQTT is started after the list is open, because the cloud's scheduler notice is what
        // later brings the new timer's id back to the list.
        startMqtt();
        list.findViewById(R.id.btn_add).performClick();
        Activity detail = AppStart.open(next());
        ((TextView) detail.findViewById(R.id.event_name)).setText("周末开灯");
        detail.findViewById(R.id.interval_layout).performClick();
        tap(dialog(), "每周");
        // Picking 周一 and 周三 is expected to give 2,4 in the day-of-week field, as in Quartz cron
        // where 1 is Sunday; the && chain stops at the first tap that finds nothing clickable.
        assertTrue(tap(dialog(), "周一") && tap(dialog(), "周三") && tap(dialog(), "确定"));
        ViewGroup wheels = detail.findViewById(R.id.execute_time_layout);
        // pickers lists wheels in depth-first layout order; the fourth and fifth are taken as hour
        // and minute, so 8 and 5 give the 0 5 8 at the start of the expected cron.
        turn(pickers(wheels).get(3), 8);
        turn(pickers(wheels).get(4), 5);
        detail.findViewById(R.id.select_property_layout).performClick();
        // A 属性 choice may come before the value wheels; when that tap lands, the looper is idled
        // so the next dialog is built.
        if (tap(dialog(), "属性")) {
            AppStart.idle();
        }
        // Every wheel in the latest dialog whose displayed values contain 开 is turned to that
        // entry; wheels without it keep their value.
        for (NumberPicker p : pickers(dialog().getWindow().getDecorView())) {
            int on = Arrays.asList(p.getDisplayedValues()).indexOf("开");
            if (on >= 0) {
                turn(p, on);
            }
        }
        tap(dialog(), "确定");
        detail.findViewById(R.id.iv_confirm).performClick();
        // Waits until the timer has both reached the cloud and appeared in the list, then checks
        // the cron and the W frequency the app sent.
        await(() -> cloudTimer("周末开灯") != null && shows(list, "周末开灯"));
        assertEquals("0 5 8 ? * 2,4", cloudTimer("周末开灯").getString("cron"));
        assertEquals("W", cloudTimer("周末开灯").getString("frequency"));
        // Saving closes the detail screen.
        assertTrue(detail.isFinishing());
        // the cloud's scheduler notice makes the list fetch again: the new timer gets its cloud id
        await(() -> {
            // Looks in the local table under source CONTROL and id C001 for a row whose id equals
            // the id the cloud assigned.
            for (IntervalEventDTO t : SqliteHelper.getInstance().getIntervalEvents("CONTROL", "C001")) {
                if (t.getId().equals(cloudTimer("周末开灯").getString("id"))) return true;
            }
            return false;
        });

        // The first 编辑 found in the list belongs to the seeded T902, which is why the edit screen
        // shows 旧名字.
        tap(list.findViewById(R.id.list_view), "编辑");
        Activity edit = AppStart.open(next());
        TextView name = edit.findViewById(R.id.event_name);
        assertEquals("旧名字", name.getText().toString());
        name.setText("新名字");
        edit.findViewById(R.id.iv_confirm).performClick();
        await(() -> cloudTimer("新名字") != null && shows(list, "新名字"));
        // Editing must keep the cloud id T902 instead of creating a second timer.
        assertEquals("T902", cloudTimer("新名字").getString("id"));

        // the just-added timer switches and deletes
        View added = listed(list.findViewById(R.id.list_view), "周末开灯");
        // Clicking the row's switcher must set stop on the cloud timer.
        added.findViewById(R.id.switcher).performClick();
        await(() -> cloudTimer("周末开灯").getBooleanValue("stop"));
        tap(listed(list.findViewById(R.id.list_view), "周末开灯"), "删除");
        tap(dialog(), "确定");
        await(() -> cloudTimer("周末开灯") == null && !shows(list, "周末开灯"));
        // Besides the row and the cloud entry disappearing, the latest toast must not be 定时不存在.
        assertNotEquals("定时不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void f3SwitchStopsTimer() throws Exception {
        // The returned object is the one held in the cloud's timers array, so the await below sees
        // the stop flag the cloud writes into it.
        JSONObject timer = seedTimer("T903", "0004", "九点开灯");
        Activity list = timers("0004");
        Switch on = list.findViewById(R.id.switcher);
        // The seeded timer has stop false, so its switch starts checked.
        assertTrue(on.isChecked());
        on.performClick();
        await(() -> timer.getBooleanValue("stop"));
        assertFalse(on.isChecked());
    }

    @Test
    public void f4DeleteTimerAfterConfirm() throws Exception {
        seedTimer("T904", "0005", "九点关灯");
        Activity list = timers("0005");
        assertTrue(shows(list, "九点关灯"));
        // Deleting asks for confirmation first; only after 确定 must the timer leave both the cloud
        // and the list.
        tap(list.findViewById(R.id.list_view), "删除");
        tap(dialog(), "确定");
        await(() -> cloudTimer("九点关灯") == null && !shows(list, "九点关灯"));
    }

    @Test
    public void f5TimerChangedElsewhereArrivesOverMqtt() throws Exception {
        // The list is opened before the timer exists, so only a later notice can bring it in.
        Activity list = timers("0006");
        startMqtt();
        assertFalse(shows(list, "云端定时"));
        seedTimer("T905", "0006", "云端定时");
        // Seeding alone changes nothing on screen; the ADD notice for home H0001, gateway SN and
        // DEVICE 0006 is what makes the list fetch again.
        StandIns.mqtt().gateway().publishScheduler("H0001", SN, "ADD", "DEVICE", "0006");
        await(() -> shows(list, "云端定时"));
    }

    @Test
    public void g1AreasAddSubAreaRenameDelete() throws Exception {
        Activity areas = areaScreen();
        ViewGroup rows = areas.findViewById(R.id.recycler_view);
        // The gateway's row carries its own add button, so the first area is created directly
        // under the gateway.
        row(rows, "网关 | 客厅网关").findViewById(R.id.btn_add).performClick();
        enter("书房");
        await(() -> row(rows, "书房") != null);
        // Adding from the 书房 row makes 书柜 a sub-area of it.
        row(rows, "书房").findViewById(R.id.btn_add).performClick();
        enter("书柜");
        await(() -> row(rows, "书柜") != null);
        // Renaming through tv_edit must replace 书柜 by 书架 rather than add a row.
        row(rows, "书柜").findViewById(R.id.tv_edit).performClick();
        enter("书架");
        await(() -> row(rows, "书架") != null && row(rows, "书柜") == null);

        // a new login fetches the areas from the cloud: the added areas and the rename stay
        ViewGroup again = newLogin().findViewById(R.id.recycler_view);
        assertNotNull(row(again, "书房"));
        assertNotNull(row(again, "书架"));
        // The sub-area is deleted before its parent; each delete waits for its row to vanish.
        row(again, "书架").findViewById(R.id.tv_delete).performClick();
        tap(dialog(), "确定");
        await(() -> row(again, "书架") == null);
        row(again, "书房").findViewById(R.id.tv_delete).performClick();
        tap(dialog(), "确定");
        await(() -> row(again, "书房") == null);
        // and so do the deletions
        ViewGroup last = newLogin().findViewById(R.id.recycler_view);
        assertNull(row(last, "书房"));

        // a deleted area's devices stand under 未分区 on the area tab, after a pull to refresh too
        row(last, "主卧阳台").findViewById(R.id.tv_delete).performClick();
        tap(dialog(), "确定");
        await(() -> row(last, "主卧阳台") == null);
        // home() opens the launcher again; with the session still stored it returns MainActivity
        // directly.
        MainActivity main = home();
        ((QMUITabSegment) main.findViewById(R.id.alphaIndicator)).selectTab(1);
        LoginJobsTest.refreshFromCloud(main, SN);
        AppStart.idle();
        // The sub-title of the 未分区 card must read 3个设备 after the refresh.
        assertEquals("3个设备", areaCard(main, "未分区"));
    }

    @Test
    public void emptyAreaNameIsRefused() throws Exception {
        Activity areas = areaScreen();
        ViewGroup rows = areas.findViewById(R.id.recycler_view);
        // The area count is taken first, so a refused input can be shown to change nothing in the
        // database.
        int before = SqliteHelper.getInstance().getAreas().size();
        row(rows, "网关 | 客厅网关").findViewById(R.id.btn_add).performClick();
        enter("");
        assertEquals("请先输入文本", ShadowToast.getTextOfLatestToast());
        // The input dialog stays open after the refusal, so the user can type again.
        assertTrue(dialog().isShowing());
        assertEquals(before, SqliteHelper.getInstance().getAreas().size());
    }

    @Test
    public void offlineGatewayRefusesAreaChanges() throws Exception {
        Activity areas = areaScreen();
        // The gateway is marked offline after the screen is open, so the check must happen at the
        // moment of the click.
        SqliteHelper.getInstance().getUserInfo().resetGatewayStatus(SN, false);
        row(areas.findViewById(R.id.recycler_view), "客厅").findViewById(R.id.tv_edit).performClick();
        assertEquals("所属网关已离线，不可操作", ShadowToast.getTextOfLatestToast());
        // Either no dialog was ever shown, or the latest one is an earlier dialog that is no
        // longer showing.
        assertTrue(dialog() == null || !dialog().isShowing());
    }

    @Test
    public void customCronTimerIsNotEditable() throws Exception {
        // put works on the object already in the cloud's array, so the stored timer becomes DIY
        // before the list loads.
        seedTimer("T906", "0007", "自定义").put("frequency", "DIY");
        Activity list = timers("0007");
        tap(list.findViewById(R.id.list_view), "编辑");
        assertEquals("不支持自定义cron的编辑", ShadowToast.getTextOfLatestToast());
        // No activity may start: the edit screen stays closed.
        assertNull(next());
    }

    @Test
    public void cronRulesForOnceDailyWeekly() {
        // ONCE puts day and month into the cron (4 and 3 for 2027-03-04) and leaves out the year,
        // which is why the reverse call is given 2027 separately.
        assertEquals("0 5 8 4 3 ?", StringUtil.getCron("2027-03-04 08:05", "ONCE", null));
        assertEquals("2027-03-04 08:05", StringUtil.getFormatDateStrFrom(2027, "0 5 8 4 3 ?"));
        // D fills day and month with * so the time repeats every day.
        assertEquals("0 5 8 * * ?", StringUtil.getCron("08:05", "D", null));
        // W takes the days from the list: 21:30 on days 2 and 4 gives 0 30 21 ? * 2,4.
        assertEquals("0 30 21 ? * 2,4", StringUtil.getCron("21:30", "W", Arrays.asList("2", "4")));
        // A DIY frequency yields an empty cron string.
        assertEquals("", StringUtil.getCron("21:30", "DIY", null));
    }

    // ---------------------------------------------------------------- the user's way in

    /** Launcher, SMS login, then a long press on the device (or group: C...) card opens its timers. */
    private static Activity timers(String deviceId) throws Exception {
        // The long press goes straight to the fragment handler with a null view; ids beginning
        // with C are looked up as control devices, others as devices, both under the key
        // deviceId|SN.
        MainActivity main = home();
        String id = deviceId + "|" + SN;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDeviceMain) {
                ((FragmentDeviceMain) f).onItemLongClick(null, deviceId.startsWith("C")
                        ? DeviceImpl.getControlDeviceQuickly(id) : DeviceImpl.getDeviceQuickly(id));
            }
        }
        // The long press only leaves a started intent, which AppStart.open turns into the timer
        // screen.
        return AppStart.open(next());
    }

    /** Me tab, system settings, area management; MQTT up as the app starts it. */
    private Activity areaScreen() throws Exception {
        MainActivity main = home();
        // MQTT is started before navigating, taking the service intent the app queued at launch.
        startMqtt();
        tap(main.getWindow().getDecorView(), "我的");
        // Idling after 我的 lets the tab switch finish before 系统设置 is searched for.
        AppStart.idle();
        tap(main.getWindow().getDecorView(), "系统设置");
        Activity settings = AppStart.open(next());
        tap(settings.getWindow().getDecorView(), "区域管理");
        return AppStart.open(next());
    }

    /** A new login on this install: the session and the home's data go, the app fetches them again. */
    private Activity newLogin() throws Exception {
        // clearCache(true) drops the stored session and home data; the old MQTT service is
        // destroyed so areaScreen can take the one the new launch starts.
        SqliteHelper.getInstance().clearCache(true);
        mqtt.destroy();
        return areaScreen();
    }

    private static MainActivity home() throws Exception {
        Intent launcher = AppStart.launcher();
        Activity first = AppStart.open(launcher);
        // The session of an earlier test may still be stored: then the app opens MainActivity.
        return (MainActivity) (first instanceof MainActivity ? first : AppStart.logIn(first, "13800000000"));
    }

    private void startMqtt() {
        Intent started;
        // Drains the started-service queue: intents for other services are consumed and skipped,
        // and the first BaseMqService intent is connected and kept.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BaseMqService.class.getName().equals(started.getComponent().getClassName())) {
                mqtt = MqttRoundTripTest.connected(started);
                return;
            }
        }
        throw new AssertionError("the app started no MQTT service");
    }

    private static Intent next() {
        // Each call removes the intent it returns, so null means no activity was started since the
        // last call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // ---------------------------------------------------------------- stand-in state

    private static JSONObject seedTimer(String id, String deviceId, String name) {
        // Defaults: a daily timer at 09:00 (0 0 9 * * ?), not stopped, with one property; id,
        // source, sourceId and name are set per call.
        JSONObject t = JSONObject.parseObject("{\"frequency\":\"D\",\"cron\":\"0 0 9 * * ?\","
                + "\"stop\":false,\"year\":0,\"properties\":{\"0101\":\"1\"}}");
        t.put("id", id);
        // Same C prefix rule as timers(): CONTROL for groups, DEVICE otherwise.
        t.put("source", deviceId.startsWith("C") ? "CONTROL" : "DEVICE");
        t.put("sourceId", deviceId);
        t.put("name", name);
        // The object itself is appended and returned, so later changes by the test or by the cloud
        // show on both sides.
        CloudServer.state().gateway(SN).getJSONArray("timers").add(t);
        return t;
    }

    private static JSONObject cloudTimer(String name) {
        JSONArray timers = CloudServer.state().gateway(SN).getJSONArray("timers");
        // Returns the first timer with that name, or null when none has it, so a deleted timer
        // reads as null.
        for (int i = 0; i < timers.size(); i++) {
            if (name.equals(timers.getJSONObject(i).getString("name"))) {
                return timers.getJSONObject(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- screen helpers

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean tap(Dialog dialog, String text) {
        // Idling first lets a just-requested dialog finish its layout; idling after runs what the
        // click posted.
        AppStart.idle();
        boolean done = tap(dialog.getWindow().getDecorView(), text);
        AppStart.idle();
        return done;
    }

    /** Clicks the view showing text, or the nearest clickable view holding it. */
    private static boolean tap(View root, String text) {
        // When the text is absent view is null and the loop never runs, giving false; otherwise
        // the view and then each ancestor is checked until one has a click listener.
        TextView view = find(root, text);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                return v.performClick();
            }
        }
        return false;
    }

    private static TextView find(View view, String text) {
        // contentEquals compares the whole displayed text, so a partial match is not found here,
        // unlike shows and listed.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order: the first matching view wins when a text appears twice.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The sub-title of the card named name on the device tab's area page, if it shows. */
    private static String areaCard(MainActivity main, String name) {
        // Looks only inside FragmentDeviceMain tabs, then in their child pages of type
        // FragmentAreaList; null when no such page shows the name.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (!(tab instanceof FragmentDeviceMain)) {
                continue;
            }
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                TextView title = page instanceof FragmentAreaList ? find(page.getView(), name) : null;
                if (title != null) {
                    // The title's direct parent is taken as the card holding tv_sub_title.
                    View card = (View) title.getParent();
                    return ((TextView) card.findViewById(R.id.tv_sub_title)).getText().toString();
                }
            }
        }
        return null;
    }

    /** The row of the recycler view that shows text. */
    private static View row(ViewGroup rows, String text) {
        // Walks up from the matching text to the view whose parent is the recycler view itself,
        // which is the row; null when no view shows the text.
        for (View v = find(rows, text); v != null; v = (View) v.getParent()) {
            if (v.getParent() == rows) {
                return v;
            }
        }
        return null;
    }

    /** The row of the list whose texts tell of part. */
    private static View listed(ViewGroup rows, String part) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Collects every text under a child row and matches part as a substring of their
            // joined list, returning the first row that fits.
            if (AppStart.texts(rows.getChildAt(i), new ArrayList<>()).toString().contains(part)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Types into the input dialog and presses OK. */
    private static void enter(String text) {
        // Works on the latest dialog, so the input dialog must be the most recent one opened.
        Dialog input = dialog();
        ((TextView) input.findViewById(R.id.edit_text)).setText(text);
        input.findViewById(R.id.tv_ok).performClick();
        AppStart.idle();
    }

    private static boolean shows(Activity activity, String part) {
        // Substring match over every text in the window, so a part such as a time matches inside a
        // longer label.
        for (String text : AppStart.texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static ArrayList<NumberPicker> pickers(View view) {
        // Depth-first collection in layout order; the indexes the tests use rely on this order.
        ArrayList<NumberPicker> out = new ArrayList<>();
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(pickers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Turns a wheel as a finger does: the picker reports the change. */
    static void turn(NumberPicker wheel, int value) {
        // NumberPicker.setValue does not notify its listener, so the listener the app set is
        // called by hand with the old and new value.
        int old = wheel.getValue();
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    private static void await(BooleanSupplier done) {
        // At most 20 idle rounds, stopping early once the condition holds; the final assert checks
        // it once more and fails with no message.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            AppStart.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
