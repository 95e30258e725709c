package com.solrarix.iot.homepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.Result;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.mqtt.MqttRoundTripTest;
import com.solrarix.iot.homepro.activity.MyCaptureActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.cloud.CloudServer;

/**
 * Homes and members, from the app's start against the stand-ins. The tests run in name
 * order on one cloud stand-in: the first three work on the seeded member, then a scanned gateway
 * adds a second home that the next two use; the last tests take the seed again.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeJobsTest {
    /**
     * The seeded administrator's phone, whose home holds the 24 devices t5 waits for.
     */
    private static final String MANAGER = "13800000000";
    /**
     * The seeded member's phone; t1 expects it in the administrator's member list.
     */
    private static final String MEMBER = "13900000000";
    /**
     * Set only by startMqtt, which only t5 calls.
     */
    private ServiceController<BaseMqService> mqtt;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        if (mqtt != null) mqtt.destroy();
        // The session lives in static caches too: the next test logs in afresh.
        SqliteHelper.getInstance().clearCache(true);
        // Dropped so the next Application creates its own helper.
        SqliteHelper.helper = null;
    }

    @Test
    public void t1_b5_adminListsTheMembers() throws Exception {
        Activity list = meItem(logIn(MANAGER), "我的成员");
        // The page title shows before the member rows load, so the phone number is only checked
        // afterwards.
        await(() -> texts(list).contains("组织成员"));
        assertTrue(texts(list).toString(), texts(list).contains(MEMBER));
    }

    @Test
    public void t2_b7_adminRevokesAMembersDevice() throws Exception {
        Activity list = meItem(logIn(MANAGER), "我的成员");
        await(() -> texts(list).contains(MEMBER));
        ListView rows = list.findViewById(R.id.list_view);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The member's detail screen, opened from the first row.
        Activity detail = next();
        String before = tabText(detail);
        // Taps the row of the device with id 0001, looked up by its stored name.
        tap(detail.getWindow().getDecorView(), deviceName("0001"));
        detail.findViewById(R.id.tv_confirm).performClick();
        tapDialog("确定");
        // Waits until the tab no longer starts its count at 1, meaning the revoked device has left
        // the selection.
        await(() -> !tabText(detail).contains("(1/"));
        // count reads the total after the slash, so a text such as "x(1/3)" gives 3 and must drop
        // by exactly one.
        assertEquals(count(before) - 1, count(tabText(detail)));
        // The list behind hears of it (android.del.member.action).
        await(() -> texts(list).toString().contains("1个设备"));
    }

    @Test
    public void t3_b6_adminRemovesTheMember() throws Exception {
        Activity list = meItem(logIn(MANAGER), "我的成员");
        await(() -> texts(list).contains(MEMBER));
        // Row 0, leftmost button of its swipe menu: the remove action for the member.
        swipeAndTap(list.findViewById(R.id.list_view), 0, 0);
        tapDialog("确定");
        await(() -> texts(list).contains("暂无组织成员"));
    }

    @Test
    public void t4_b4_scannedGatewayMakesANewHome() throws Exception {
        Activity main = logIn(MANAGER);
        main.findViewById(R.id.home_name_layout).performClick();
        Activity homes = next();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        homes.findViewById(R.id.btn_add).performClick();
        AppStart.idle();
        // Idles until the scanner screen starts; the camera was granted just before.
        MyCaptureActivity scanner = (MyCaptureActivity) next();
        // The decoded code is fed straight to handleResult, so no camera frame is needed; raw
        // bytes, points and format are left null.
        scanner.handleResult(new Result("http://192.168.1.20:8080?info=solrarix&type=info&sn=GW000009", null, null, null));
        Activity result = next();
        result.findViewById(R.id.btn_confirm).performClick();
        Activity add = next();
        ((Switch) add.findViewById(R.id.switcher)).setChecked(true);
        // Rule: an empty name is refused on the screen, nothing is sent.
        add.findViewById(R.id.btn_confirm).performClick();
        // The error line becomes visible and nothing is sent, so no activity starts.
        assertEquals(View.VISIBLE, add.findViewById(R.id.tv_error_tips).getVisibility());
        ((TextView) add.findViewById(R.id.et_home_name)).setText("新家");
        add.findViewById(R.id.btn_confirm).performClick();
        // The add screen closes itself only after the cloud accepts the new home.
        await(add::isFinishing);
        // Read from the local home list, which the app refreshes after adding.
        assertTrue(homeNames().contains("新家"));
    }

    @Test
    public void t5_b1_switchTheDefaultHome() throws Exception {
        Activity main = logIn(MANAGER);
        // Built before the switch so the reconnect to the new home can be checked.
        startMqtt();
        // Needs the home 新家 that t4 added; fails when t4 did not run first.
        String target = home("新家").getHomeId();
        switchTo(main, "新家");
        await(() -> target.equals(SqliteHelper.getInstance().getUserInfo().getHomeId()));
        await(() -> BaseMqService.service.isConnected());
        // After the switch the service subscribes to topics of the new home, which carry its id.
        assertTrue(BaseMqService.service.getTopics(SqliteHelper.getInstance().getUserInfo()).toString().contains(target));
        // and back: the first home's devices are fetched again
        switchTo(main, "我的家");
        // Switching back reloads the first home's 24 devices.
        await(() -> texts(main).contains("我的设备(24)"));
    }

    @Test
    public void t6_b2_adminRenamesAHome() throws Exception {
        Activity homes = meItem(logIn(MANAGER), "选择组织");
        ListView rows = homes.findViewById(R.id.list_view);
        int row = homeNames().indexOf("新家");
        // Swipe menu button 0 of the 新家 row opens the rename dialog.
        swipeAndTap(rows, row, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.edit_text);
        // Rule: an empty name is refused in the dialog.
        name.setText("");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("请先输入文本", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        name.setText("新家二号");
        dialog.findViewById(R.id.tv_ok).performClick();
        await(() -> texts(homes).contains("新家二号"));
        // Rule: an administrator cannot delete a home with gateways.
        swipeAndTap(rows, homeNames().indexOf("我的家"), 1);
        assertEquals("管理员不能删除已绑定网关的组织", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void t7_rule_memberHasNoAdminRights() throws Exception {
        // An earlier test removed the seeded member: the cloud stand-in starts again from its seed.
        int port = URI.create(FanyunAppConfig.SERVICE_URL).getPort();
        CloudServer.start(port).stop();
        CloudServer.start(port);
        Activity main = logIn(MEMBER);
        AppStart.click(main.getWindow().getDecorView(), "我的");
        AppStart.idle();
        // The member's Me tab has no member management row.
        assertFalse(texts(main).contains("我的成员"));
        main.findViewById(R.id.home_name_layout).performClick();
        Activity homes = next();
        // The member tries the rename button of the first home and gets the not-an-administrator
        // toast instead of a dialog.
        swipeAndTap(homes.findViewById(R.id.list_view), 0, 0);
        assertEquals("您不是该组织的管理员，不能修改组织", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void t8_b3_memberLeavesTheHome() throws Exception {
        Activity main = logIn(MEMBER);
        // Waits until the home's devices are on the device tab, so their removal below can be
        // seen.
        await(() -> texts(main).contains("客厅开关灯"));
        main.findViewById(R.id.home_name_layout).performClick();
        Activity homes = next();
        // Button 1 of the only home's row is leave, for a member.
        swipeAndTap(homes.findViewById(R.id.list_view), 0, 1);
        tapDialog("确定");
        await(() -> texts(homes).contains("暂无组织，请添加"));
        // The local home list is emptied too, not only the screen.
        assertTrue(SqliteHelper.getInstance().getHomeList().isEmpty());
        // the device tab no longer shows the home's devices
        await(() -> !texts(main).contains("客厅开关灯"));
    }

    @Test
    public void t9_b8_defaultHomeForVoicePlatforms() throws Exception {
        Activity set = meItem(logIn(MANAGER), "系统设置");
        tap(set.getWindow().getDecorView(), "第三方默认组织");
        // The row starts a web page activity, which carries the page address in its url extra.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FanyunAppConfig.WEB_SERVICE_URL + "/app/v1/defaultHome", web.getStringExtra("url"));
        Activity page = AppStart.open(web);
        // The page's WebView must load exactly that address.
        assertEquals(web.getStringExtra("url"), shadowOf((android.webkit.WebView) find(page.getWindow().getDecorView(),
                android.webkit.WebView.class)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- how a user gets there

    private static Activity logIn(String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts MainActivity explicitly instead of the launcher; it passes on to the login
        // screen, which AppStart.logIn fills in.
        Activity screen = AppStart.logIn(AppStart.open(new Intent(app, MainActivity.class)), phone);
        // Fails the test when the login did not reach the main screen.
        assertEquals(MainActivity.class, screen.getClass());
        return screen;
    }

    /** The Me tab, then one of its rows. */
    private static Activity meItem(Activity main, String item) throws Exception {
        AppStart.click(main.getWindow().getDecorView(), "我的");
        AppStart.idle();
        Thread.sleep(1100); // the rows ignore a second click within a second
        tap(main.getWindow().getDecorView(), item);
        return next();
    }

    /** The home list from the Me tab: taps the home and confirms the switch. */
    private static void switchTo(Activity main, String home) throws Exception {
        // Rows are chosen by the index of the home in the local list, so the list must show homes
        // in that order and all on screen, as getChildAt only reaches laid-out rows.
        ListView rows = meItem(main, "选择组织").findViewById(R.id.list_view);
        int row = homeNames().indexOf(home);
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Confirms the dialog the switch asks for.
        tapDialog("确定");
    }

    private static Activity next() throws Exception {
        Intent intent = null;
        // Up to 20 rounds of idle while the app's requests complete before a screen starts.
        for (int i = 0; i < 20 && intent == null; i++) {
            AppStart.idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // When no activity started, intent stays null and AppStart.open returns null.
        return AppStart.open(intent);
    }

    private void startMqtt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Same drain as in DeviceJobsTest: other queued services are discarded until the MQTT
        // service's intent comes up.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !BaseMqService.class.getName().equals(started.getComponent().getClassName())) {
        }
        mqtt = MqttRoundTripTest.connected(started);
    }

    /** Taps the nearest clickable view holding the text. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climbs to the first ancestor with a click listener, since row texts usually have
            // none of their own.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first; the first match with a clickable ancestor wins.
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void tapDialog(String text) {
        // Fails the test when the dialog has no clickable view holding that text, then idles so
        // the answer can arrive.
        assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        AppStart.idle();
    }

    /** Swipes a row open and taps menu item index (counted from the left) of its menu. */
    private static void swipeAndTap(ListView list, int row, int index) {
        View child = list.getChildAt(row);
        // Every touch goes to the vertical centre of the row.
        float y = child.getTop() + child.getHeight() / 2f;
        // Starts 5 px inside the right edge and drags left: first 60 px, then to half the width.
        float x = list.getWidth() - 5;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
        touch(list, MotionEvent.ACTION_MOVE, x - list.getWidth() / 2f, y);
        touch(list, MotionEvent.ACTION_UP, x - list.getWidth() / 2f, y);
        // The row's second child holds its menu buttons; their count sets where each one sits.
        int items = ((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getChildCount();
        float w = list.getResources().getDimension(R.dimen.dp_70);
        // Each button is dp_70 wide and flush right, so index i's centre is width - (items - i -
        // 0.5) * w; with width 480, two buttons and w 70, index 0 is at 375 and index 1 at 445.
        float tx = list.getWidth() - (items - index - 0.5f) * w;
        touch(list, MotionEvent.ACTION_DOWN, tx, y);
        touch(list, MotionEvent.ACTION_UP, tx, y);
        AppStart.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, since the list is done with it.
        event.recycle();
    }

    private static List<String> texts(Activity activity) {
        // Only texts shown inside the window, so off-screen pages do not count.
        return AppStart.texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static View find(View view, Class<?> type) {
        // Returns the first match in depth-first order, or null.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String tabText(Activity detail) {
        // The first text under the tab strip, i.e. the first tab's label.
        return ((TextView) find(detail.findViewById(R.id.tabs), TextView.class)).getText().toString();
    }

    private static int count(String tab) {
        // The greedy .* keeps the digits after the last slash up to a closing parenthesis, so
        // "x(1/3)" gives 3; text without that shape makes parseInt fail.
        return Integer.parseInt(tab.replaceAll(".*/(\\d+)\\).*", "$1"));
    }

    private static String deviceName(String id) {
        // Ids carry the seeded gateway's serial after a bar.
        return com.solrarix.appcore.db.DeviceImpl.getDeviceQuickly(id + "|GW000001").getName();
    }

    private static List<String> homeNames() {
        List<String> names = new ArrayList<>();
        // In the helper's order, which the home list rows are assumed to follow.
        for (IotHomeDTO home : SqliteHelper.getInstance().getHomeList()) names.add(home.getHomeName());
        return names;
    }

    private static IotHomeDTO home(String name) {
        // Fails when no home has that name, as its index is then -1.
        return SqliteHelper.getInstance().getHomeList().get(homeNames().indexOf(name));
    }

    private static void await(BooleanSupplier condition) {
        // Up to 30 rounds of AppStart.idle, more than DeviceJobsTest's 20; the final assert runs
        // the condition once more.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            AppStart.idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
