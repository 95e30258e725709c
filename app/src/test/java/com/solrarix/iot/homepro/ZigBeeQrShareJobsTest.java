/*
 * Drives whole user journeys through the app under Robolectric: a member's ZigBee search and bind,
 * scanning a QR code from a picked image, and an admin sharing devices. Each test logs in through
 * main from InfraredJobsTest. It then follows the activities the app starts by taking their
 * intents from the queue with next or started and building them itself, because Robolectric does
 * not launch them. The static database helper is reset before the class and after every test, so
 * each test's Application opens its own. CloudServer.state() is read back to see what reached the
 * cloud side.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.idle;
import static com.solrarix.iot.homepro.InfraredJobsTest.main;
import static com.solrarix.iot.homepro.InfraredJobsTest.next;
import static com.solrarix.iot.homepro.InfraredJobsTest.plusMenu;
import static com.solrarix.iot.homepro.AppStart.open;
import static com.solrarix.iot.homepro.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.mqtt.MqttRoundTripTest;
import com.solrarix.iot.homepro.activity.AddHomeActivity;
import com.solrarix.iot.homepro.activity.MyCaptureActivity;
import com.solrarix.iot.homepro.activity.QrResultActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.zxinglibrary.encode.CodeCreator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIns;
import standin.cloud.CloudServer;

/** ZigBee search and add, scan (a picked image), QR result, share devices. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZigBeeQrShareJobsTest {
    /**
     * MQTT service controller, set only by the ZigBee test. It stays null elsewhere and is
     * destroyed after each test so the connection does not carry over into the next one.
     */
    private ServiceController<BaseMqService> service;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
        // Cleared before the first test as well, so a helper left by an earlier class in the same
        // JVM is not reused.
        SqliteHelper.helper = null;
    }

    @After
    public void freshDatabaseNextTime() {
        // Guarded because most tests never start the service; it is stopped before the helper is
        // dropped.
        if (service != null) {
            service.destroy();
            service = null;
        }
        SqliteHelper.helper = null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's started intents, up to the first with this activity. */
    private static Intent started(Class<?> type) {
        // Consumes intents from next() in order, so any intents before the match are discarded; it
        // returns null once the queue runs dry. Implicit intents such as a chooser have no
        // component, hence the null check before comparing class names.
        for (Intent i; (i = next()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void memberSearchesZigBeeAndBindsTheFoundDevice() throws Exception {
        Activity main = main("13900000000");
        // Drains every started service and connects the MQTT one, so the device search that
        // follows runs with a live MQTT service.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (BaseMqService.class.getName().equals(i.getComponent().getClassName())) {
                service = MqttRoundTripTest.connected(i);
            }
        }
        Activity zigBee = plusMenu(main, R.id.iv_zigbee);
        ListView list = zigBee.findViewById(R.id.list_view);
        // The search result arrives asynchronously: the looper is idled up to 20 times until the
        // list has a row, then exactly one row is required.
        for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++) idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(zigBee.getWindow().getDecorView(), new ArrayList<>()).contains("产品编号：1204 | 模块型号：0"));
        // The cloud state now lists Z2001 under gateway GW000001, so the bind reached the server
        // and not just the screen.
        assertTrue(CloudServer.state().gateway("GW000001").getJSONArray("devices").toJSONString().contains("\"Z2001\""));
        // a new login fetches the member's devices: the found one stays, with its name and product
        main("13900000000");
        // Local device keys join the device id and the gateway serial with a bar.
        AppDevice found = DeviceImpl.getDeviceQuickly("Z2001|GW000001");
        assertEquals("门磁", found.getName());
        assertEquals("1204", found.getProductId());
    }

    /**
     * Clicks the album button, answers the pick request with a PNG in the cache dir, and builds
     * the QrResultActivity the capture screen starts, or returns null when it starts none. A null
     * code writes a blank 50 × 50 bitmap, which holds no code.
     */
    private static Activity pickImage(Activity capture, String code) throws Exception {
        AppStart.click(capture.getWindow().getDecorView(), capture.getString(R.string.zxing_album));
        idle();
        // The album click starts an activity for result, and its intent is needed to route the
        // answer back.
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        File png = new File(app().getCacheDir(), "qr.png");
        Bitmap image = code == null ? Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                : CodeCreator.createQRCode(code, 400, 400, null);
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        Intent next = started(QrResultActivity.class);
        // The result screen is built from the captured intent so its extras are the ones the
        // capture screen sent.
        return next == null ? null : Robolectric.buildActivity(QrResultActivity.class, next).setup().get();
    }

    @Test
    public void scanAPickedGatewayCodeOffersToBindItToAHome() throws Exception {
        // Permissions are granted up front so the capture screen opens without a permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity capture = plusMenu(main("13800000000"), R.id.iv_gateway);
        // A URL code with info=solrarix, type=info and an sn field is treated as a gateway code.
        String code = "http://192.168.1.20:8080/gw?info=solrarix&type=info&sn=GW000009";
        Activity result = pickImage(capture, code);
        assertEquals("是否将该网关绑定到云组织?", ((TextView) result.findViewById(R.id.tv_tip_info)).getText().toString());
        // For a gateway code the raw-code label is absent; only the binding question is shown.
        assertFalse(texts(result.getWindow().getDecorView(), new ArrayList<>()).contains("二维码信息"));
        result.findViewById(R.id.btn_confirm).performClick();
        Intent addHome = started(AddHomeActivity.class);
        // Confirm passes the scanned text unchanged to AddHomeActivity in the codedContent extra.
        assertEquals(code, addHome.getStringExtra("codedContent"));
    }

    @Test
    public void scanBranches() throws Exception {
        // The types extra lists the code types this capture entry accepts: here addUser and info,
        // but not content.
        Intent intent = new Intent(app(), MyCaptureActivity.class)
                .putStringArrayListExtra("types", new ArrayList<>(Arrays.asList("addUser", "info")));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // an image without a code
        MyCaptureActivity capture = Robolectric.buildActivity(MyCaptureActivity.class, intent).setup().get();
        // A blank image starts no result screen and shows the no-code toast instead.
        assertNull(pickImage(capture, null));
        assertEquals(capture.getString(R.string.zxing_no_code_found), ShadowToast.getTextOfLatestToast());
        // someone else's code without a URL: shown as it is
        Activity result = pickImage(capture, "WIFI:S:home;;");
        assertEquals("WIFI:S:home;;", ((TextView) result.findViewById(R.id.tv_qr_info)).getText().toString());
        // our code of a type this entry does not take, without a URL: invalid
        capture = Robolectric.buildActivity(MyCaptureActivity.class, intent).setup().get();
        assertNull(pickImage(capture, "?info=solrarix&type=content"));
        // Rejected codes show a dialog rather than a result screen, so the dialog's text is
        // searched.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).contains("二维码无效"));
    }

    @Test
    public void adminSharesADeviceAndGetsAShareText() throws Exception {
        MainActivity main = (MainActivity) main("13800000000");
        // Index 3 selects the tab that holds the share item; the item is then found by its view
        // tag.
        main.select(3);
        idle();
        main.getWindow().getDecorView().findViewWithTag("分享设备").performClick();
        Activity share = open(next());
        View confirm = share.findViewById(R.id.tv_confirm);
        // Confirm stays disabled until at least one row is ticked.
        assertFalse(confirm.isEnabled());
        RecyclerView devices = share.findViewById(R.id.recycler_view);
        devices.getChildAt(1).findViewById(R.id.id_checkedTextView).performClick(); // area 客厅
        // Confirm is clicked after the tick, which enables it.
        confirm.performClick();
        idle();
        // Confirm starts a chooser, and the share text sits in the wrapped intent under
        // EXTRA_INTENT.
        Intent chooser = next();
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The share code is the run of word characters after the label; text is also the assertion
        // message, so a failure prints it.
        Matcher code = Pattern.compile("分享码：(\\w+)").matcher(text);
        assertTrue(text, code.find() && text.contains("“我的家”"));
        // the own code is not offered back from the clipboard
        assertFalse(BaseApplication.sqHelper.isShareCodeShow(code.group(1)));
    }

    @Test
    public void memberHasNoShareItem() throws Exception {
        MainActivity main = (MainActivity) main("13900000000");
        main.select(3);
        idle();
        // findViewWithTag returns null because a member's tab never adds the tagged share item.
        assertNull(main.getWindow().getDecorView().findViewWithTag("分享设备"));
    }
}
