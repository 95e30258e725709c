/*
 * Drives the message centre, push handling and notification settings through the real activities
 * under Robolectric, each test starting at the launcher and logging in with PHONE after StandIns
 * has started once for the class. The navigation helpers chain together: start logs in,
 * messageCentre selects tab 3 and taps the centre row, and settings opens the settings screen from
 * there. Each step picks up the activity it started with started or next, after idle drains queued
 * work. Assertions read both the app's SqliteHelper database and the user record in
 * CloudServer.state(), so the static helper must be reset after every test.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.idle;
import static com.solrarix.iot.homepro.AppStart.logIn;
import static com.solrarix.iot.homepro.AppStart.open;
import static com.solrarix.iot.homepro.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.iot.activity.MessageListActivity;
import com.solrarix.iot.activity.PopupPushActivity;
import com.solrarix.iot.homepro.activity.BindHomeActivity;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.activity.LocalConfirmNewPhoneActivity;
import com.solrarix.iot.homepro.activity.LoginActivity;
import com.solrarix.iot.homepro.activity.WxQrCodeActivity;
import com.solrarix.iot.homepro.receiver.MyMessageReceiver;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Messages and push, each from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
    /**
     * Number the account logs in with; cloudUser looks up the same number in the cloud state, so
     * the two must match.
     */
    static final String PHONE = "13800000000";

    @BeforeClass
    public static void standIns() {
        // Started once for the whole class, not per test, so every test sees what it started and
        // whatever earlier tests left in the cloud state.
        StandIns.start();
    }

    @After
    public void freshDatabaseNextTime() {
        // The helper and its caches are static; the next test's Application starts logged out.
        SqliteHelper.getInstance().clearCache(true);
        // The caches are cleared before the field is nulled because getInstance is the only way
        // back to the old instance; the next getInstance then builds a new helper.
        SqliteHelper.helper = null;
    }

    /**
     * The launcher is opened and logIn is given PHONE; the cast expects logIn to return the
     * MainActivity it landed on.
     */
    static MainActivity start() throws Exception {
        Intent launcher = AppStart.launcher();
        return (MainActivity) logIn(open(launcher), PHONE);
    }

    /**
     * Drains pending work first so a start posted from a callback is recorded, then pops one
     * recorded start intent; each call consumes one, and null means nothing was started.
     */
    static Intent started() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Creates and shows the activity for the next started intent, or returns null when there was
     * none, so a caller expecting a screen fails later on that null.
     */
    static Activity next() throws Exception {
        Intent intent = started();
        return intent == null ? null : open(intent);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The row holding the text: the nearest view around it with a click listener. */
    static View row(View view, String text) {
        // Depth-first search. A TextView whose text has exactly the target's characters
        // (contentEquals, so styled text matches too) is climbed through its parents until one has
        // a click listener.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The climb ends when the parent is no longer a View, as with the window root above
            // the decor view, so it cannot leave the view tree.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        // With no match here, the children are searched in order, and the first hit in depth-first
        // order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no TextView shows the text under a clickable ancestor; tap then fails on
        // performClick.
        return null;
    }

    /**
     * The click is followed by idle so its effects, including any started activity, are in place
     * before the caller looks.
     */
    static void tap(View root, String text) {
        row(root, text).performClick();
        idle();
    }

    /**
     * Reads the item's private mRedDot field by reflection. The dot counts only when it exists, is
     * VISIBLE and is still attached to a parent, so a dot removed from the layout reads false even
     * if it stayed VISIBLE.
     */
    static boolean redDot(View item) {
        ImageView dot = ReflectionHelpers.getField(item, "mRedDot");
        return dot != null && dot.getVisibility() == View.VISIBLE && dot.getParent() != null;
    }

    static Activity messageCentre(MainActivity main) throws Exception {
        // Tab 3 holds the message-centre row; idle lets the tab's views load before the search.
        main.select(3);
        idle();
        tap(root(main), "消息中心");
        // The centre activity, or null if the tap started none.
        return next();
    }

    static Activity settings() throws Exception {
        // Each call logs in afresh, then goes through the message centre to its settings button.
        Activity centre = messageCentre(start());
        centre.findViewById(R.id.btn_setting).performClick();
        return next();
    }

    static JSONObject cloudUser() {
        // This is the live record: tests read it to check what the app saved and put values into
        // it before the app reads them.
        return CloudServer.state().userByPhone(PHONE);
    }

    static List<String> shown(Activity a) {
        // Gathers every text under the activity's window, via AppStart.texts, into a new list.
        return texts(root(a), new ArrayList<>());
    }

    static void push(String action, String key, String json) {
        Intent intent = new Intent(action).putExtra(key, json)
                .putExtra(MessageReceiver.EXTRA_TITLE, "t").putExtra(MessageReceiver.EXTRA_SUMMARY, "s");
        // The intent goes straight to the app's receiver, not through a broadcast. The JSON sits
        // under the given extra key, with fixed title and summary, and idle then runs whatever the
        // receiver queued.
        new MyMessageReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        idle();
    }

    static String message(String id, int type, int business) {
        // Built by concatenation, so id is not escaped and must hold plain characters. The snCode
        // and deviceTargetValue fields yield the deviceId "Z1204|GW000001" the device tests
        // expect, the target value joined to the serial; modified is the current time in seconds.
        return "{\"id\":\"" + id + "\",\"messageType\":" + type + ",\"businessType\":" + business
                + ",\"snCode\":\"GW000001\",\"deviceTarget\":\"device\",\"deviceTargetValue\":\"Z1204\""
                + ",\"title\":\"T\",\"body\":\"B" + id + "\",\"modified\":" + (System.currentTimeMillis() / 1000) + "}";
    }

    static MessageInfo stored(String id) {
        // The filter has only its id set, so the query matches that one message; null when it is
        // gone, which is how deletion is checked.
        MessageInfo filter = new MessageInfo();
        filter.setId(id);
        List<MessageInfo> list = SqliteHelper.getInstance().getMessageInfo(filter);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The preview is the latest message's body, read at the table's column indexes. */
    @Test
    public void h1MessageCentrePreviewsLatestBodies() throws Exception {
        Activity centre = messageCentre(start());
        List<String> texts = shown(centre);
        // The texts are the assertion message, so a failure shows what the centre did display.
        assertTrue(texts.toString(), texts.contains("欢迎使用"));
        assertFalse(texts.contains("系统通知"));
        // The red dot sits on the clickable row found around the title, not on the title text
        // itself.
        assertTrue(redDot(row(root(centre), "系统消息")));
    }

    @Test
    public void h2MessageListReadsOpensDeviceAndDeletes() throws Exception {
        Activity centre = messageCentre(start());
        // without the centre's copy, the product list shows what its own fetch (the product type) brings
        SqliteHelper.getInstance().deleteMessage(Collections.singletonList("M003"));
        // Opening the list marks its messages read in the database; idle lets the list's load
        // finish before that is checked.
        tap(root(centre), "安防消息");
        Activity list = next();
        assertTrue(list instanceof MessageListActivity);
        idle();
        assertTrue(stored("M003").isAlreadyRead());
        tap(root(list), "门已打开");
        // Tapping a row in the list's first mode opens the device, and deviceId is the target
        // value joined to the serial.
        assertEquals("Z1204|GW000001", started().getStringExtra("deviceId"));

        list.findViewById(R.id.btn_finish).performClick();
        idle();
        tap(root(list), "门已打开");
        // After btn_finish, the row tap is followed by btn_delete and a confirmation; confirming
        // must drop the message from the database and from the shown list.
        list.findViewById(R.id.btn_delete).performClick();
        idle();
        // The confirmation is a dialog with its own window, so the search starts at the latest
        // dialog's decor view, not the activity's.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        idle();
        assertEquals(null, stored("M003"));
        assertFalse(shown(list).contains("门已打开"));
    }

    @Test
    public void h3PushIsStoredAndReportedRead() throws Exception {
        start();
        // A plain push (messageType 0, businessType 0) received while logged in is saved and
        // marked read; the extra idle lets any follow-up work started by the receiver finish.
        push(MessageReceiver.ACTION_MESSAGE, MessageReceiver.EXTRA_CONTENT, message("P3", 0, 0));
        idle();
        assertTrue(stored("P3").isAlreadyRead());
    }

    @Test
    public void h4OpenedNotificationOpensTheDevice() throws Exception {
        start();
        // Under ACTION_NOTIFICATION_OPENED the JSON travels as EXTRA_MAP, and messageType 1 makes
        // the receiver start DeviceDetailActivity for the message's device.
        push(MessageReceiver.ACTION_NOTIFICATION_OPENED, MessageReceiver.EXTRA_MAP, message("P4", 1, 0));
        Intent intent = started();
        assertEquals(DeviceDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Z1204|GW000001", intent.getStringExtra("deviceId"));
    }

    @Test
    public void h4VendorChannelOpensDeviceAfterRefresh() throws Exception {
        start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupPushActivity.class)
                .putExtra(MessageReceiver.EXTRA_MAP, message("P5", 1, 0));
        // setup takes the activity through create, start and resume with the message in its
        // intent. The device opens only after a refresh, so the loop polls up to 20 times, with
        // each poll draining the queue.
        Robolectric.buildActivity(PopupPushActivity.class, intent).setup();
        Intent next = null;
        for (int i = 0; i < 20 && next == null; i++) {
            next = started();
        }
        assertEquals("Z1204|GW000001", next.getStringExtra("deviceId"));
    }

    @Test
    public void h5SystemSwitchIsSaved() throws Exception {
        Activity settings = settings();
        // The switches are found by view tag. One click must flip systemPush whatever its starting
        // value, in the cloud record and in the local user info alike.
        CompoundButton system = root(settings).findViewWithTag("system");
        boolean before = cloudUser().getBooleanValue("systemPush");
        system.performClick();
        idle();
        assertEquals(!before, cloudUser().getBooleanValue("systemPush"));
        assertEquals(!before, SqliteHelper.getInstance().getUserInfo().isSystemPush());
    }

    @Test
    public void h6ProductSwitchIsSaved() throws Exception {
        Activity settings = settings();
        tap(root(settings), "安防通知");
        Activity product = next();
        // The product page gets its id as an intent extra, and clicking the first row's switch
        // must leave productPush[productId] true in the cloud record.
        String productId = product.getIntent().getStringExtra("productId");
        View first = ((ViewGroup) product.findViewById(R.id.recycler_view)).getChildAt(0);
        // rows as tall as their content: more than one is laid out on the first screen
        assertTrue(((ViewGroup) product.findViewById(R.id.recycler_view)).getChildCount() > 1);
        ((CompoundButton) first.findViewById(R.id.switcher)).performClick();
        idle();
        // The cloud keeps product switches as a JSON object keyed by product id.
        assertTrue(cloudUser().getJSONObject("productPush").getBooleanValue(productId));
    }

    @Test
    public void h7SceneSwitchIsSaved() throws Exception {
        Activity settings = settings();
        tap(root(settings), "场景通知");
        Activity scenes = next();
        View first = ((ViewGroup) scenes.findViewById(R.id.recycler_view)).getChildAt(0);
        ((CompoundButton) first.findViewById(R.id.switcher)).performClick();
        idle();
        // The first scene row's switch is saved as the user's single sceneStatus flag in the cloud
        // record.
        assertTrue(cloudUser().getBooleanValue("sceneStatus"));
    }

    @Test
    public void h8DisturbTimeIsSaved() throws Exception {
        Activity settings = settings();
        ((CompoundButton) root(settings).findViewWithTag("disturb")).setChecked(true);
        idle();
        // With do-not-disturb turned on through setChecked above, the period row opens the time
        // page, and its start wheel is found by tag.
        tap(root(settings), "免打扰时段");
        Activity disturb = next();
        ViewGroup wheel = root(disturb).findViewWithTag("startTimeWheel");
        NumberPicker hour = firstPicker(wheel);
        // setValueInternal is called with notify true because NumberPicker.setValue does not fire
        // the change listener. Hour 21 must reach the cloud as "21:00", with minutes left at zero.
        ReflectionHelpers.callInstanceMethod(hour, "setValueInternal",
                ClassParameter.from(int.class, 21), ClassParameter.from(boolean.class, true));
        disturb.findViewById(R.id.btn_finish).performClick();
        idle();
        assertEquals("21:00", cloudUser().getString("disturbStart"));
        // Pressing btn_finish both saves the period and closes the page.
        assertTrue(disturb.isFinishing());
    }

    /** The hour wheel of a time picker. */
    static NumberPicker firstPicker(View view) {
        // A time picker's hour wheel is the NumberPicker whose maximum is 23; any other picker
        // returns null so the search moves on to the next child.
        if (view instanceof NumberPicker) {
            return ((NumberPicker) view).getMaxValue() == 23 ? (NumberPicker) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker p = firstPicker(((ViewGroup) view).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Test
    public void h9FollowShowsQrCode() throws Exception {
        // The open id goes into the cloud record before login so the account the app loads already
        // has it. The wxPush switch then shows a dialog whose button leads to the QR-code page.
        cloudUser().put("wxOpenId", "openid-1");
        Activity settings = settings();
        root(settings).findViewWithTag("wxPush").performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去关注");
        Activity qr = next();
        assertTrue(qr instanceof WxQrCodeActivity);
        idle();
        assertNotNull(((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable());
        // After loading, the code is also cached in the local dictionary under system_set /
        // wx_qrcode.
        assertNotNull(SqliteHelper.getInstance().getSysDict("system_set", "wx_qrcode"));
    }

    @Test
    public void h10MeTabShowsUnreadDot() throws Exception {
        // the member, whose only message is the run of an automation
        MainActivity main = (MainActivity) logIn(open(AppStart.launcher()), "13900000000");
        // Tab 2 shows the automation cards; running one with its play icon, through
        // SceneJobsTest.card, produces the member's only message.
        main.select(2);
        idle();
        SceneJobsTest.card(main, "天黑开灯").findViewById(R.id.iv_play).performClick();
        main.select(3);
        idle();
        View item = row(root(main), "消息中心");
        // The dot stays off until the message centre has loaded, and after that the same row item
        // in MainActivity shows it.
        assertFalse(redDot(item));
        Activity centre = messageCentre(main);
        idle();
        assertTrue(redDot(item));
        // the centre lists the run with the scene messages: reading them clears the dot
        tap(root(centre), "场景消息");
        next();
        // Opening the scene-message list is enough to clear the dot on the MainActivity item.
        assertFalse(redDot(item));
    }

    // ---- rules: the business types of a pushed message (MyMessageReceiver.dealSpecialMessageInfo)

    static String business(int type, boolean read) {
        // Appends alreadyRead by replacing the closing brace; message has just one '}', its last
        // character, so exactly one field is added. The id, for example "B1true", makes each type
        // and flag pair distinct.
        return message("B" + type + read, 0, type).replace("}", ",\"alreadyRead\":" + read + "}");
    }

    @Test
    public void logoutPushEndsSessionUnlessAlreadyRead() throws Exception {
        start();
        // Type 1 already read is ignored, so nothing starts and the token stays. Unread, the same
        // type clears the token and starts LoginActivity.
        push(MessageReceiver.ACTION_MESSAGE, MessageReceiver.EXTRA_CONTENT, business(1, true));
        assertNull(started());
        assertNotNull(SqliteHelper.getInstance().getUserToken());
        push(MessageReceiver.ACTION_MESSAGE, MessageReceiver.EXTRA_CONTENT, business(1, false));
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertNull(SqliteHelper.getInstance().getUserToken());
    }

    @Test
    public void homeGonePushTellsWhyAndOpensHomes() throws Exception {
        start();
        // Blanking homeId makes the refresh after the push find no home. The finally puts "H0001"
        // back because the cloud record outlives the test.
        cloudUser().put("homeId", "");
        try {
            push(MessageReceiver.ACTION_MESSAGE, MessageReceiver.EXTRA_CONTENT, business(2, false));
            Intent next = null;
            // The home page starts only after that refresh, hence up to 10 polls.
            for (int i = 0; i < 10 && next == null; i++) {
                next = started();
            }
            assertEquals(BindHomeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("组织被解散", ShadowToast.getTextOfLatestToast());
        } finally {
            cloudUser().put("homeId", "H0001");
        }
    }

    @Test
    public void phoneChangedPushOpensConfirmation() throws Exception {
        start();
        // Type 5 opens the confirmation page with the whole message JSON as the messageInfo extra;
        // its id "B5false" shows it is this message.
        push(MessageReceiver.ACTION_MESSAGE, MessageReceiver.EXTRA_CONTENT, business(5, false));
        Intent next = started();
        assertEquals(LocalConfirmNewPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("messageInfo").contains("B5false"));
    }

    @Test
    public void gatewayPushesSetItsOnlineState() throws Exception {
        start();
        // Type 6 marks the message's gateway GW000001 offline in the local user info, and type 7
        // marks it online again. The order matters, since the second check relies on the first
        // having set it off.
        push(MessageReceiver.ACTION_MESSAGE, MessageReceiver.EXTRA_CONTENT, business(6, false));
        assertFalse(SqliteHelper.getInstance().getUserInfo().isGatewayOnline("GW000001"));
        push(MessageReceiver.ACTION_MESSAGE, MessageReceiver.EXTRA_CONTENT, business(7, false));
        assertTrue(SqliteHelper.getInstance().getUserInfo().isGatewayOnline("GW000001"));
    }

    // ---- rules: the notification settings

    @Test
    public void withoutNotificationPermissionSettingsOnlyTip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Notifications are turned off through the NotificationManager shadow before login. The
        // switch then only shows a dialog asking for them to be enabled, and systemPush in the
        // cloud stays as it was.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Activity settings = settings();
        boolean before = cloudUser().getBooleanValue("systemPush");
        root(settings).findViewWithTag("system").performClick();
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).toString().contains("打开通知"));
        assertEquals(before, cloudUser().getBooleanValue("systemPush"));
    }

    @Test
    public void settingNotSavedWithoutNetworkTurnsBack() throws Exception {
        Activity settings = settings();
        CompoundButton disturb = root(settings).findViewWithTag("disturb");
        boolean before = disturb.isChecked();
        // SERVICE_URL is a static field; pointing it at an address the save cannot reach makes the
        // request fail. The finally restores it so later tests reach the server again.
        String url = FanyunAppConfig.SERVICE_URL;
        FanyunAppConfig.SERVICE_URL = "http://localhost:1";
        try {
            disturb.performClick();
            idle();
        } finally {
            FanyunAppConfig.SERVICE_URL = url;
        }
        // On the failed save the switch must turn back, and the cloud must keep its old value.
        assertEquals(before, disturb.isChecked());
        assertEquals(before, cloudUser().getBooleanValue("disturbStatus"));
    }
}
