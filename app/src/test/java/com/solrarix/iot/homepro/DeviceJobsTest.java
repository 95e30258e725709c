package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.*;
import static com.solrarix.iot.homepro.LoginJobsTest.back;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.mqtt.MqttRoundTripTest;
import com.solrarix.appcore.util.SignUtil;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.activity.DeviceMainActivity;
import com.solrarix.iot.homepro.activity.InfraredListActivity;
import com.solrarix.iot.homepro.activity.MyCaptureActivity;
import com.solrarix.iot.homepro.activity.ZigBeeListActivity;
import com.solrarix.iot.homepro.fragment.FragmentDetailCommon;
import com.solrarix.iot.homepro.fragment.FragmentDeviceMain;
import com.solrarix.iot.homepro.view.CardHeaderView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Device jobs from the app's start: the device tab, areas, the control page, MQTT commands. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Gateway serial shared by all device ids: each stored id is "<device>|" + SN, e.g.
     * "0002|GW000001" for the light.
     */
    private static final String SN = "GW000001";
    private Application app;
    /**
     * Set only by connect, so tests that never call connect leave it null and tearDown skips the
     * destroy.
     */
    private ServiceController<BaseMqService> mqtt;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
        StandIns.mqtt().gateway().setGateway("H0001", SN);
    }

    /**
     * Returns whatever screen the login leads to, or the login screen itself when no activity
     * starts within AppStart.logIn's wait; c7 calls it a second time to log in again within one
     * test.
     */
    private Activity start(String phone) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh install: the helper keeps a session in static caches another test class may leave.
        SqliteHelper.getInstance().clearCache(true);
        // The launcher intent is resolved from the manifest each time, so the start follows the
        // same screens a real launch does.
        Intent launcher = AppStart.launcher();
        return logIn(open(launcher), phone);
    }

    /** Builds the MQTT service the app started (Robolectric only records startService). */
    private void connect() {
        // Robolectric keeps every startService call in a queue: the empty loop discards the others
        // until the MQTT service's intent comes up, and leaves started null if none does.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !BaseMqService.class.getName().equals(started.getComponent().getClassName())) {
        }
        // The returned controller is kept so tearDown can destroy the service it built.
        mqtt = MqttRoundTripTest.connected(started);
    }

    @After
    public void tearDown() {
        // Destroyed first, while the helper whose session it used still exists.
        if (mqtt != null) mqtt.destroy();
        // Clearing the caches alone is not enough: the helper is also nulled so the next test's
        // Application builds its own.
        SqliteHelper.getInstance().clearCache(true);
        SqliteHelper.helper = null;
        // c4 and c5 reset the same static between pages; here it is reset so a page of this test
        // is not seen by the next one.
        DeviceDetailActivity.activity = null;
    }

    @Test
    public void c1BrowseDevicesAndFilterByProduct() throws Exception {
        Activity main = start("13800000000");
        CardHeaderView header = only(main, CardHeaderView.class);
        // The header counts every device of the seeded home: 24, the same count c4 reads from the
        // database.
        assertTrue(allTexts(header).contains("我的设备(24)"));
        header.performClick();
        idle();
        // Tapping the header opens a product picker dialog; picking 窗帘 narrows the header to that
        // product's 4 devices.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(click(dialog.getWindow().getDecorView(), "窗帘"));
        idle();
        // The message shows the header's texts when the filter did not apply.
        assertTrue(allTexts(header).toString(), allTexts(header).contains("窗帘(4)"));
    }

    @Test
    public void c2AreasAndSubAreas() throws Exception {
        Activity main = start("13800000000");
        // Clicking an area on the device tab starts a DeviceMainActivity for it rather than
        // changing the tab in place.
        deviceMain(main).onItemClick(null, SqliteHelper.getInstance().getAreaQuickly("A002|" + SN));
        Activity area = open(shadowOf(app).getNextStartedActivity());
        assertTrue(area instanceof DeviceMainActivity);
        assertEquals("卧室", ((TextView) area.findViewById(R.id.toolbar_title)).getText().toString());
        // A sub-area clicked on an area page stays in that page: its fragment is replaced, so no
        // new activity is opened and only idle is needed.
        deviceMain(area).onItemClick(null, SqliteHelper.getInstance().getAreaQuickly("A003|" + SN));
        idle();
        // The title joins the parent area and the sub-area with a dash, e.g. 卧室 and 主卧阳台 give
        // 卧室-主卧阳台.
        assertEquals("卧室-主卧阳台", ((TextView) deviceMain(area).getView().findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void backKeyOnAnAreaPageStepsUpThenClosesItWithoutLeavingTheApp() throws Exception {
        Activity main = start("13800000000");
        deviceMain(main).onItemClick(null, SqliteHelper.getInstance().getAreaQuickly("A002|" + SN));
        Activity area = open(shadowOf(app).getNextStartedActivity());
        deviceMain(area).onItemClick(null, SqliteHelper.getInstance().getAreaQuickly("A003|" + SN));
        idle();
        // The first back pops the sub-area fragment and returns the title to the parent area, with
        // the page still open.
        back(area);
        assertEquals("卧室", ((TextView) deviceMain(area).getView().findViewById(R.id.toolbar_title)).getText().toString());
        assertFalse(area.isFinishing());
        back(area);
        // The second back finishes the area page, and the task is not moved to the background, so
        // the device tab behind it stays.
        assertTrue(area.isFinishing());
        assertFalse(shadowOf(area).isTaskMovedToBack());
    }

    @Test
    public void c3HomeHeaderShowsNameAndClimate() throws Exception {
        Activity main = start("13800000000");
        assertEquals("我的家", ((TextView) main.findViewById(R.id.toolbar_title_homeInfo)).getText().toString());
        // Both values come from the seeded home that the login loads.
        assertEquals("温度：25℃ 湿度：60%", ((TextView) main.findViewById(R.id.tv_home_env_info)).getText().toString());
    }

    @Test
    public void c4EveryProductOpensItsControlFragment() throws Exception {
        Activity main = start("13800000000");
        FragmentDeviceMain home = deviceMain(main);
        // Reads straight from the database, so the loop covers every stored device, not only those
        // on screen.
        List<AppDevice> devices = DeviceImpl.getDevicesByProductAndArea(null, null, true);
        assertEquals(24, devices.size());
        for (AppDevice device : devices) {
            home.onItemClick(null, device);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertNotNull(device.getName(), intent);
            // Built directly instead of through open, so the page's own follow-up activities are
            // not followed and each device gets exactly one page.
            DeviceDetailActivity page = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
            Fragment shown = page.getSupportFragmentManager().findFragmentById(R.id.lay_frame);
            // Products missing from detailClassMap fall back to the common detail fragment.
            String expected = DeviceDetailActivity.detailClassMap.get(device.getProductClass());
            assertEquals(device.getName(), expected != null ? expected : FragmentDetailCommon.class.getName(), shown.getClass().getName());
            // Cleared before the next device's page is built, as tearDown does after the test.
            DeviceDetailActivity.activity = null;
        }
    }

    @Test
    public void c5c6SwitchALightThenItGoesOffline() throws Exception {
        Activity main = start("13800000000");
        connect();
        AppDevice light = DeviceImpl.getDeviceQuickly("0002|" + SN);
        deviceMain(main).onItemClick(null, light);
        Activity page = open(shadowOf(app).getNextStartedActivity());
        // The seeded light starts on, so the first tap in the loop turns it off.
        assertTrue(shownOn(page));
        // tapped off and on, then off and on by the command another phone sends: the gateway's state frames
        for (int i = 0; i < 4; i++) {
            // i runs 0..3, so on is false, true, false, true: the first two changes come from the
            // page's button, the last two from a command sent outside the page.
            boolean on = i % 2 == 1;
            if (i < 2) page.findViewById(R.id.iv_btn).performClick();
            else light.sendPropertyCommand("0101", on ? "01" : "00");
            // the page's button, and the device the card draws its icon from
            await(() -> shownOn(page) == on && DeviceImpl.getDeviceQuickly("0002|" + SN).powerStateOn() == on);
        }
        StandIns.mqtt().gateway().publishOnline("H0001", SN, "0002", false);
        await(() -> texts(page.getWindow().getDecorView(), new ArrayList<>()).contains("离线"));
    }

    @Test
    public void c6EarlyWarningNamesTheDevice() throws Exception {
        start("13800000000");
        connect();
        JSONObject warning = JSONObject.parseObject("{\"id\":\"Z1204\",\"body\":{\"type\":\"0309\"}}");
        // The signature is added after id and body are set, so it covers both; it is computed with
        // the gateway serial, as the app's check expects.
        warning.put("sign", SignUtil.getSign(warning, SN));
        // Published on the app's own connection, on the topic the gateway would use for a warning.
        BaseMqService.service.publish("sys/fya/iot/from/H0001/" + SN + "/earlyWarning", warning.toJSONString());
        // String.valueOf keeps the check from failing on a null toast before one has been shown.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("门磁"));
    }

    @Test
    public void c7RenameADevice() throws Exception {
        Activity main = start("13800000000");
        connect();
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0001|" + SN));
        // menu returns the activity the chosen item opens; here the edit screen of light 0001.
        Activity modify = menu(open(shadowOf(app).getNextStartedActivity()), "修改设备");
        ((TextView) modify.findViewById(R.id.et_device_name)).setText("门厅灯");
        // and the area: 卧室 (it has a sub-area, so the picker has two columns)
        modify.findViewById(R.id.et_area).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The area picker has two columns when the chosen area has a sub-area; the first one is
        // the top-level area.
        NumberPicker areas = (NumberPicker) find(picker, NumberPicker.class, new ArrayList<>()).get(0);
        // Turns the wheel to the index of 卧室 in its displayed values.
        TimerAreaJobsTest.turn(areas, java.util.Arrays.asList(areas.getDisplayedValues()).indexOf("卧室"));
        assertTrue(click(picker, "确定"));
        modify.findViewById(R.id.iv_confirm).performClick();
        // The name is saved only after the app's request succeeds, hence the wait rather than a
        // direct check.
        await(() -> "门厅灯".equals(DeviceImpl.getDeviceQuickly("0001|" + SN).getName()));
        assertEquals("A002|" + SN, DeviceImpl.getDeviceQuickly("0001|" + SN).getAreaId());
        // The edit screen closes itself once the change is stored.
        await(modify::isFinishing);
        // a ZigBee key's name, which a pull to refresh fetches again from the cloud
        DeviceDetailActivity.activity = null;
        // The static detail page is cleared before opening the ZigBee key device, whose edit
        // screen names each key.
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("Z1313|" + SN));
        Activity keys = menu(open(shadowOf(app).getNextStartedActivity()), "修改设备");
        ((TextView) keys.findViewById(R.id.et_key_name)).setText("床头灯");
        keys.findViewById(R.id.iv_confirm).performClick();
        await(() -> "床头灯".equals(DeviceImpl.getDeviceQuickly("Z1313|" + SN).getDeviceProperty("1").getName()));
        LoginJobsTest.refreshFromCloud(main, SN);
        assertEquals("床头灯", DeviceImpl.getDeviceQuickly("Z1313|" + SN).getDeviceProperty("1").getName());
        // a new login fetches the devices from the cloud: the new names stay
        start("13800000000");
        // The device list arrives after the login screen has closed, so it is awaited.
        await(() -> DeviceImpl.getDeviceQuickly("0001|" + SN) != null);
        assertEquals("门厅灯", DeviceImpl.getDeviceQuickly("0001|" + SN).getName());
        assertEquals("A002|" + SN, DeviceImpl.getDeviceQuickly("0001|" + SN).getAreaId());
        assertEquals("床头灯", DeviceImpl.getDeviceQuickly("Z1313|" + SN).getDeviceProperty("1").getName());
    }

    @Test
    public void c8MemberDeletesADevice() throws Exception {
        // The member account sees only 3 of the home's devices, which the header shows once they
        // are loaded.
        Activity main = start("13900000000");
        await(() -> texts(main.getWindow().getDecorView(), new ArrayList<>()).contains("我的设备(3)"));
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0002|" + SN));
        Activity page = open(shadowOf(app).getNextStartedActivity());
        // Deleting opens no activity, so menu returns null and a confirm dialog is left showing.
        assertNull(menu(page, "删除设备"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        await(page::isFinishing);
        assertNull(DeviceImpl.getDeviceQuickly("0002|" + SN));
        // the device tab drops its card at once
        await(() -> texts(main.getWindow().getDecorView(), new ArrayList<>()).contains("我的设备(2)"));
    }

    @Test
    public void c9PlusMenuOpensScanZigBeeAndInfrared() throws Exception {
        Activity main = start("13800000000");
        // Granted first so the scan entry opens its camera screen instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int[] icons = {R.id.iv_gateway, R.id.iv_zigbee, R.id.iv_infrared};
        Class<?>[] screens = {MyCaptureActivity.class, ZigBeeListActivity.class, InfraredListActivity.class};
        // Each pass opens the plus menu again, since choosing an entry closes it; icons[i] must
        // start screens[i].
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.iv_add_home).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(icons[i]).performClick();
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Comparing class names, with null when nothing started, keeps the failure message
            // readable.
            assertEquals(screens[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void j2GatewayOfflineInTheUserInfoTurnsItsDevicesOffline() throws Exception {
        // Set before the login so the user info the app fetches reports the gateway offline.
        CloudServer.state().gateway(SN).put("online", false);
        try {
            Activity main = start("13800000000");
            List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
            assertTrue(shown.toString(), shown.contains("离线") && !shown.contains("在线"));
            deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0001|" + SN));
            assertNull("an offline card does not open", shadowOf(app).getNextStartedActivity());
        } finally {
            CloudServer.state().gateway(SN).put("online", true);
        }
    }

    @Test
    public void groupTurnsOnThroughItsControlFrame() throws Exception {
        Activity main = start("13800000000");
        connect();
        // Groups are read from the control table, not from the devices.
        deviceMain(main).onItemClick(null, DeviceImpl.getControlDeviceQuickly("C001|" + SN));
        Activity page = open(shadowOf(app).getNextStartedActivity());
        page.findViewById(R.id.btn_turn_on).performClick();
        // The gateway answers on .../control with the group's property map, not a device frame.
        await(() -> "01".equals(SqliteHelper.getInstance().getControlQuickly("C001|" + SN).getPropertyMap().getString("0101")));
    }

    @Test
    public void emptyNameIsNotSent() throws Exception {
        Activity main = start("13800000000");
        connect();
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0003|" + SN));
        // Opens the edit screen of device 0003 through the overflow menu.
        Activity modify = menu(open(shadowOf(app).getNextStartedActivity()), "修改设备");
        ((TextView) modify.findViewById(R.id.et_device_name)).setText("");
        modify.findViewById(R.id.iv_confirm).performClick();
        idle();
        // The empty name is refused on the screen with this toast, and the screen stays open.
        assertEquals("设备名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
    }

    @Test
    public void c5CurtainAirConModeTemperatureAndZigBeeKeyComeBack() throws Exception {
        Activity main = start("13800000000");
        connect();
        // device, what the user taps, the property, the value the gateway reports back
        String[][] cases = {{"0012", "关闭", "0103", "02"}, {"0007", "制热", "0304", "01"}, {"Z1313", "开关1", "1", "1"}};
        for (String[] c : cases) {
            deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly(c[0] + "|" + SN));
            Activity page = open(shadowOf(app).getNextStartedActivity());
            // tap climbs from the text to the nearest clickable view, since the text itself often
            // has no click listener.
            assertTrue(c[1], tap(page.getWindow().getDecorView(), c[1]));
            await(() -> c[3].equals(DeviceImpl.getDeviceQuickly(c[0] + "|" + SN).getDevicePropertyById(c[2]).getValue()));
            // Cleared before the next row's page is opened.
            DeviceDetailActivity.activity = null;
        }
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0007|" + SN));
        Activity ac = open(shadowOf(app).getNextStartedActivity());
        // One step up on the air conditioner must be reported back by the gateway as set
        // temperature 27.
        ac.findViewById(R.id.btnIncrease).performClick();
        await(() -> "27".equals(DeviceImpl.getDeviceQuickly("0007|" + SN).getDevicePropertyById("0301").getValue()));
        // the mode set by the command another phone sends: the gateway's state frame shows on the open page
        DeviceImpl.getDeviceQuickly("0007|" + SN).sendPropertyCommand("0304", "03");
        await(() -> "除湿".contentEquals(((TextView) ac.findViewById(R.id.tv_mode)).getText()));
    }

    @Test
    public void whiteSliderOfAFourColourLightSendsItsValueInThePropertysRange() throws Exception {
        Activity main = start("13800000000");
        connect();
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0006|" + SN));
        Activity page = open(shadowOf(app).getNextStartedActivity());
        // the slider runs 0..255, the white property 0..100: dragged to the end it sends 100
        SeekBar bar = page.findViewById(R.id.property_white).findViewById(R.id.seek_bar);
        // The listener is called by hand in the order a drag produces, as setProgress alone does
        // not send anything.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(255);
        // The third argument true marks the change as made by the user.
        drag.onProgressChanged(bar, 255, true);
        drag.onStopTrackingTouch(bar);
        // A full slider of 255 maps onto the white property's top value, 100.
        await(() -> "100".equals(DeviceImpl.getDeviceQuickly("0006|" + SN).getDevicePropertyById("0205").getValue()));
    }

    @Test
    public void setTemperatureBoxIgnoresANonNumberAndMinusStopsAtTheMinimum() throws Exception {
        Activity main = start("13800000000");
        connect();
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0007|" + SN));
        Activity ac = open(shadowOf(app).getNextStartedActivity());
        TextView amount = ac.findViewById(R.id.etAmount);
        TextView shown = ac.findViewById(R.id.tv_temperature);
        String before = shown.getText().toString();
        String set = DeviceImpl.getDeviceQuickly("0007|" + SN).getDevicePropertyById("0301").getValue();
        // A lone dot is not a number, so neither the shown temperature nor the stored setting may
        // change.
        amount.setText(".");
        idle();
        assertEquals(before, shown.getText().toString());
        assertEquals(set, DeviceImpl.getDeviceQuickly("0007|" + SN).getDevicePropertyById("0301").getValue());
        // 16.5 typed (the range is 16..30, step 1), then minus: 16, not 15
        amount.setText("16.5");
        ac.findViewById(R.id.btnDecrease).performClick();
        assertEquals("16", amount.getText().toString());
        await(() -> "16".equals(DeviceImpl.getDeviceQuickly("0007|" + SN).getDevicePropertyById("0301").getValue()));
    }

    @Test
    public void controlPageOfADeviceNoLongerStoredCloses() throws Exception {
        start("13800000000");
        // e.g. a notification left behind by a deleted device
        Intent stale = new Intent(app, DeviceDetailActivity.class).putExtra("deviceId", "9999|" + SN);
        DeviceDetailActivity page = Robolectric.buildActivity(DeviceDetailActivity.class, stale).setup().get();
        // The page finishes itself during setup instead of showing an empty control page.
        assertTrue(page.isFinishing());
    }

    /** Whether the page's power button shows its on picture. */
    private static boolean shownOn(Activity page) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) page.findViewById(R.id.iv_btn)).getDrawable();
        // Compares pixels with the on picture decoded from resources, so any other picture, such
        // as the off one, counts as off.
        return shown.getBitmap().sameAs(BitmapFactory.decodeResource(page.getResources(), R.drawable.powerstate_on));
    }

    /** Taps the text the way a finger does: the nearest view around it that takes clicks. */
    private static boolean tap(View root, String text) {
        // Matches are taken in depth-first order; when a matching text has no clickable ancestor
        // the search moves on to the next match.
        for (View v : find(root, TextView.class, new ArrayList<>())) {
            if (!text.contentEquals(((TextView) v).getText())) continue;
            // Stops at the root, whose parent is not a View.
            for (View up = v; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
                if (up.hasOnClickListeners()) return up.performClick();
            }
        }
        return false;
    }

    private Activity menu(Activity page, String item) throws Exception {
        page.findViewById(R.id.iv_menu).performClick();
        // The overflow list lives in the latest popup window, not in the page's own view tree.
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lsvMore);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row whose item equals the text, not only the first.
            if (item.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Null when the item starts no activity, as deleting does in c8.
        return next == null ? null : open(next);
    }

    /** The device tab, or the area page DeviceMainActivity added last. */
    private static FragmentDeviceMain deviceMain(Activity main) {
        FragmentDeviceMain last = null;
        // An area page may hold several device fragments; the last one added is the one on top,
        // e.g. the sub-area in c2.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDeviceMain) last = (FragmentDeviceMain) f;
        }
        // Null when the activity holds no device fragment.
        return last;
    }

    private static <T extends View> T only(Activity a, Class<T> type) {
        // Fails with an index error when no view of that type is present.
        return type.cast(find(a.getWindow().getDecorView(), type, new ArrayList<>()).get(0));
    }

    private static List<String> allTexts(View v) {
        List<String> out = new ArrayList<>();
        // Unlike AppStart.texts this includes hidden and empty texts, so the header's texts are
        // read whatever their visibility.
        for (View t : find(v, TextView.class, new ArrayList<>())) out.add(((TextView) t).getText().toString());
        return out;
    }

    private static List<View> find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        // Depth-first, parents before children, so results follow the view tree order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static void await(BooleanSupplier done) {
        // Up to 20 rounds of AppStart.idle; the final check runs the condition once more so the
        // assertion reports its last value.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) idle();
        assertTrue(done.getAsBoolean());
    }
}
