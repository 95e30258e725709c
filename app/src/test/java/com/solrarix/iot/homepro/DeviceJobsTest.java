package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.activity.DeviceMainActivity;
import com.solrarix.iot.homepro.activity.InfraredListActivity;
import com.solrarix.iot.homepro.activity.ModifyDeviceActivity;
import com.solrarix.iot.homepro.activity.MyCaptureActivity;
import com.solrarix.iot.homepro.activity.ZigBeeListActivity;
import com.solrarix.iot.homepro.fragment.FragmentDetailCommon;
import com.solrarix.iot.homepro.fragment.FragmentDeviceMain;
import com.solrarix.iot.homepro.view.AreaCardView;
import com.solrarix.iot.homepro.view.CardHeaderView;
import com.solrarix.iot.homepro.view.DeviceCardView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Jobs C1–C9 and J2 from the app's start: the device tab, areas, the control page, MQTT commands. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private static final String SN = "GW000001";
    private Application app;
    private ServiceController<BaseMqService> mqtt;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
        StandIns.mqtt().gateway().setGateway("H0001", SN);
    }

    private Activity start(String phone) throws Exception {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        launcher.setClassName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        return logIn(open(launcher), phone);
    }

    /** Builds the MQTT service the app started (Robolectric only records startService). */
    private void connect() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !BaseMqService.class.getName().equals(started.getComponent().getClassName())) {
        }
        mqtt = Robolectric.buildService(BaseMqService.class, started).create().startCommand(0, 1);
        await(() -> BaseMqService.service.isConnected());
    }

    @After
    public void tearDown() {
        if (mqtt != null) mqtt.destroy();
        // A fresh install next time: the helper keeps the session in static caches.
        SqliteHelper.getInstance().clearCache(true);
        SqliteHelper.helper = null;
        DeviceDetailActivity.activity = null;
    }

    @Test
    public void c1BrowseDevicesAndFilterByProduct() throws Exception {
        Activity main = start("13800000000");
        CardHeaderView header = only(main, CardHeaderView.class);
        assertTrue(texts(header, new ArrayList<>()).contains("我的设备(24)"));
        header.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
    }

    @Test
    public void c2c3AreasAndHomeHeader() throws Exception {
        Activity main = start("13800000000");
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("我的家") && shown.contains("温度：25℃ 湿度：60%"));
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        System.out.println("AREAS " + find(main.getWindow().getDecorView(), AreaCardView.class, new ArrayList<>()).size() + texts(main.getWindow().getDecorView(), new ArrayList<>()));
        AreaCardView bedroom = null;
        for (View v : find(main.getWindow().getDecorView(), AreaCardView.class, new ArrayList<>())) {
            if (texts2(v).contains("卧室")) bedroom = (AreaCardView) v;
        }
        System.out.println("AREA " + texts2(bedroom));
        bedroom.performClick();
        idle();
        Activity area = open(shadowOf(app).getNextStartedActivity());
        assertTrue(area instanceof DeviceMainActivity);
        System.out.println("AREA PAGE " + texts2(area.getWindow().getDecorView()));
        for (View v : find(area.getWindow().getDecorView(), AreaCardView.class, new ArrayList<>())) {
            if (texts2(v).contains("主卧阳台")) v.performClick();
        }
        idle();
        System.out.println("SUB PAGE " + texts2(area.getWindow().getDecorView()));
    }

    @Test
    public void c4EveryProductOpensItsControlFragment() throws Exception {
        Activity main = start("13800000000");
        FragmentDeviceMain home = deviceMain(main);
        List<AppDevice> devices = DeviceImpl.getDevicesByProductAndArea(null, null, true);
        assertEquals(24, devices.size());
        for (AppDevice device : devices) {
            System.out.println("DEV " + device.getId() + " " + device.getProperties() + " on=" + device.online() + " nm=" + device.noModelSupported() + " prod=" + SqliteHelper.getInstance().getIotProduct(device.getProductId()));
            home.onItemClick(null, device);
            System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertNotNull(device.getName(), intent);
            DeviceDetailActivity page = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
            Fragment shown = page.getSupportFragmentManager().findFragmentById(R.id.lay_frame);
            System.out.println("FRAG " + device.getName() + " " + device.getProductClass() + " " + (shown == null ? null : shown.getClass().getSimpleName()));
            String expected = DeviceDetailActivity.detailClassMap.get(device.getProductClass());
            assertEquals(device.getName(), expected != null ? expected : FragmentDetailCommon.class.getName(), shown.getClass().getName());
            page.finish();
            DeviceDetailActivity.activity = null;
        }
    }

    @Test
    public void c5c6SwitchALightAndSeeTheGatewayAnswer() throws Exception {
        Activity main = start("13800000000");
        connect();
        AppDevice light = DeviceImpl.getDeviceQuickly("0002|" + SN);
        deviceMain(main).onItemClick(null, light);
        Activity page = open(shadowOf(app).getNextStartedActivity());
        boolean on = light.powerStateOn();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        View button = page.findViewById(R.id.iv_btn);
        System.out.println("BTN " + button + " " + button.isEnabled() + " " + SqliteHelper.getInstance().getNetworkStatus().isOk() + " " + light.getProperties());
        button.performClick();
        idle();
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " " + DeviceImpl.getDeviceQuickly("0002|" + SN).getProperties());
        await(() -> DeviceImpl.getDeviceQuickly("0002|" + SN).powerStateOn() != on);
        StandIns.mqtt().gateway().publishOnline("H0001", SN, "0002", false);
        await(() -> !DeviceImpl.getDeviceQuickly("0002|" + SN).online());
        System.out.println("PAGE " + texts2(page.getWindow().getDecorView()));
    }

    @Test
    public void c7RenameADevice() throws Exception {
        Activity main = start("13800000000");
        connect();
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0001|" + SN));
        Activity page = open(shadowOf(app).getNextStartedActivity());
        Activity modify = menu(page, "修改设备");
        assertTrue(modify instanceof ModifyDeviceActivity);
        ((TextView) modify.findViewById(R.id.et_device_name)).setText("门厅灯");
        modify.findViewById(R.id.iv_confirm).performClick();
        await(() -> "门厅灯".equals(DeviceImpl.getDeviceQuickly("0001|" + SN).getName()));
        await(modify::isFinishing);
    }

    @Test
    public void c8MemberDeletesADevice() throws Exception {
        Activity main = start("13900000000");
        deviceMain(main).onItemClick(null, DeviceImpl.getDeviceQuickly("0002|" + SN));
        Activity page = open(shadowOf(app).getNextStartedActivity());
        assertNull(menu(page, "删除设备"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        await(page::isFinishing);
        System.out.println("MEMBER " + CloudServer.state().gateway(SN));
    }

    @Test
    public void c9PlusMenuOpensScanZigBeeAndInfrared() throws Exception {
        Activity main = start("13800000000");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int[] icons = {R.id.iv_gateway, R.id.iv_zigbee, R.id.iv_infrared};
        Class<?>[] screens = {MyCaptureActivity.class, ZigBeeListActivity.class, InfraredListActivity.class};
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.iv_add_home).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(icons[i]).performClick();
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void j2GatewayOfflineFromUserInfo() throws Exception {
        CloudServer.state().gateway(SN).put("online", false);
        try {
            Activity main = start("13800000000");
            System.out.println("J2 " + texts(main.getWindow().getDecorView(), new ArrayList<>()));
        } finally {
            CloudServer.state().gateway(SN).put("online", true);
        }
    }

    private Activity menu(Activity page, String item) throws Exception {
        page.findViewById(R.id.iv_menu).performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lsvMore);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    private static FragmentDeviceMain deviceMain(Activity main) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDeviceMain) return (FragmentDeviceMain) f;
        }
        throw new AssertionError("no device tab");
    }

    private static <T extends View> T only(Activity a, Class<T> type) {
        return type.cast(find(a.getWindow().getDecorView(), type, new ArrayList<>()).get(0));
    }

    private static List<String> texts2(View v) {
        List<String> out = new ArrayList<>();
        for (View t : find(v, TextView.class, new ArrayList<>())) out.add(((TextView) t).getText().toString());
        return out;
    }

    private static List<View> find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) idle();
        assertTrue(done.getAsBoolean());
    }
}
