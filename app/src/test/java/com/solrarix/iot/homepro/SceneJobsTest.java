/*
 * Exercises the scene tab from launcher to card: listing the gateway's scenes, running one over
 * MQTT, adding and editing through the WebView page and its AndroidApi bridge, deleting, timers,
 * and the limits on a member. Tests seed or change the scenes and timers arrays of gateway SN in
 * CloudServer.state() inside synchronized blocks, then compare the cloud with what SqliteHelper
 * caches and what the cards show. The static helpers, start, next, card, menu, click, find and
 * await, are shared with SmartJobsTest. Waiting helpers drain the main looper with AppStart.idle a
 * bounded number of times instead of sleeping.
 */
package com.solrarix.iot.homepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.javascript.AndroidApi;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.mqtt.MqttRoundTripTest;
import com.solrarix.iot.homepro.activity.IntervalEventsActivity;
import com.solrarix.iot.homepro.activity.WebViewActivity;
import com.solrarix.iot.homepro.fragment.FragmentSceneList;
import com.solrarix.iot.homepro.view.SceneCardView;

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
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Scene jobs from the app's start: the scene tab, its card, its "+" and its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    /**
     * Serial of the gateway under test; local scene ids join the cloud id to it, as in
     * "S001|GW000001".
     */
    static final String SN = "GW000001";
    /**
     * ADMIN may add and edit scenes; MEMBER is refused, as memberMayNeitherAddNorEdit checks.
     */
    static final String ADMIN = "13800000000";
    static final String MEMBER = "13900000000";
    /**
     * JUnit makes a new instance per test, so this stays null unless the test calls mqtt; tearDown
     * destroys it when set.
     */
    private ServiceController<BaseMqService> mq;

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        if (mq != null) {
            mq.destroy();
        }
        // the helper and its caches are static: the next test's Application starts logged out
        SqliteHelper.getInstance().clearCache(true);
        SqliteHelper.helper = null;
    }

    @Test
    public void d1ListShowsTheGatewayScenes() throws Exception {
        Activity main = start(ADMIN, 1);
        int scenes;
        // Read under the state's lock, the same lock tests take when they change the arrays.
        synchronized (CloudServer.state()) {
            scenes = CloudServer.state().gateway(SN).getJSONArray("scenes").size();
        }
        // Every cloud scene must be cached locally, so the counts must match.
        assertEquals(scenes, SqliteHelper.getInstance().getCacheScenes().size());
        assertTrue(AppStart.texts(main.getWindow().getDecorView(), new ArrayList<>()).contains("回家"));
        // the second card is on the first screen too, with the image the cloud names
        assertNotNull(((BitmapDrawable) ((ImageView) card(main, "离家").findViewById(R.id.scene_bg_iv)).getDrawable()).getBitmap());
    }

    @Test
    public void d2TapRunsTheSceneAtTheGateway() throws Exception {
        Activity main = start(ADMIN, 1);
        mqtt();
        card(main, "回家").performClick();
        // mqtt connects the service started at login before the tap. The run counts as reaching
        // the gateway once the cached scene's status becomes 1.
        await(() -> SqliteHelper.getInstance().getSceneQuickly("S001|" + SN).getStatus() == 1);
    }

    @Test
    public void changedSceneIsNotRun() throws Exception {
        synchronized (CloudServer.state()) {
            // A scene flagged change:true goes first before login so the app caches it, and it is
            // removed from the cloud again before the tap. The tap must show the scene_change
            // toast and leave the cached status at 0.
            CloudServer.state().gateway(SN).getJSONArray("scenes").add(0, JSONObject.parseObject(
                    "{\"id\":\"S008\",\"name\":\"影院\",\"change\":true,\"onIcon\":\"scene/home.png\",\"onImage\":\"\",\"status\":0}"));
        }
        Activity main = start(ADMIN, 1);
        synchronized (CloudServer.state()) {
            CloudServer.state().gateway(SN).getJSONArray("scenes").remove(0);
        }
        mqtt();
        card(main, "影院").performClick();
        AppStart.idle();
        assertEquals(main.getString(R.string.scene_change), ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) SqliteHelper.getInstance().getSceneQuickly("S008|" + SN).getStatus());
    }

    @Test
    public void d3AddOpensThePageWithTheBridge() throws Exception {
        Activity main = start(ADMIN, 1);
        // The add button lives in FragmentSceneList's view, reached through the fragment manager.
        fragment(main, FragmentSceneList.class).getView().findViewById(R.id.add_scene).performClick();
        Activity web = AppStart.open(next());
        assertTrue(web instanceof WebViewActivity);
        WebView view = web.findViewById(R.id.wv_webview);
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/index5#/addScene"));
        AndroidApi api = (AndroidApi) shadowOf(view).getJavascriptInterface("AndroidApi");
        // getLoginInfo, called through jsCallNativeMethod, gives the page the home id and a
        // snCodeMap keyed by gateway serial.
        JSONObject info = JSONObject.parseObject(api.jsCallNativeMethod("getLoginInfo", null));
        assertEquals("H0001", info.getString("homeId"));
        assertTrue(info.getJSONObject("snCodeMap").containsKey(SN));
        // the page puts its save button into the toolbar; pressing it calls the page back
        api.jsCallNativeMethod("initCallback", "{\"funcName\":\"save\",\"btnText\":\"保存\"}");
        AppStart.idle();
        TextView menu = web.findViewById(R.id.tv_menu);
        assertEquals("保存", menu.getText().toString());
        menu.performClick();
        // The callback is loaded as a javascript: URL named by the funcName the page registered.
        assertEquals("javascript:save()", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void d4EditHandsTheSceneToThePage() throws Exception {
        Activity main = start(ADMIN, 1);
        menu(main, "回家", "编辑场景");
        Activity web = AppStart.open(next());
        AndroidApi api = (AndroidApi) shadowOf((WebView) web.findViewById(R.id.wv_webview)).getJavascriptInterface("AndroidApi");
        // For an edit, getLoginInfo carries the scene's cloud id and its gateway serial.
        JSONObject info = JSONObject.parseObject(api.getLoginInfo());
        assertEquals("S001", info.getString("id"));
        assertEquals(SN, info.getString("snCode"));
    }

    @Test
    public void d5DeleteRemovesTheScene() throws Exception {
        synchronized (CloudServer.state()) {
            // S009 is added to the cloud before login so it is cached and shown. After confirming,
            // it must vanish from the local cache, from the cloud array and from the screen.
            CloudServer.state().gateway(SN).getJSONArray("scenes")
                    .add(JSONObject.parseObject("{\"id\":\"S009\",\"name\":\"书房\",\"onIcon\":\"scene/home.png\",\"onImage\":\"\",\"status\":0}"));
        }
        Activity main = start(ADMIN, 1);
        menu(main, "书房", "删除场景");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        await(() -> SqliteHelper.getInstance().getSceneQuickly("S009|" + SN) == null);
        synchronized (CloudServer.state()) {
            assertFalse(CloudServer.state().gateway(SN).getJSONArray("scenes").toJSONString().contains("S009"));
        }
        // the card goes at once, without a refresh
        await(() -> find(main.getWindow().getDecorView(), "书房") == null);
    }

    @Test
    public void d6TimersListTheSceneTimers() throws Exception {
        synchronized (CloudServer.state()) {
            JSONArray timers = CloudServer.state().gateway(SN).getJSONArray("timers");
            // Added only when absent because the cloud state persists across the class's tests and
            // the timer is never removed.
            if (!timers.toJSONString().contains("T009")) {
                timers.add(JSONObject.parseObject("{\"id\":\"T009\",\"name\":\"晚归\",\"source\":\"SCENE\",\"sourceId\":\"S001\","
                        + "\"snCode\":\"" + SN + "\",\"start\":\"18:00\",\"frequency\":\"D\",\"cron\":\"0 0 18 * * ?\",\"stop\":false}"));
            }
        }
        Activity main = start(ADMIN, 1);
        menu(main, "回家", "设置定时");
        Intent intent = next();
        // The timers page receives source SCENE. It must load exactly one event for S001, and its
        // title is the scene name followed by 定时.
        assertEquals("SCENE", intent.getStringExtra("source"));
        Activity timers = AppStart.open(intent);
        assertTrue(timers instanceof IntervalEventsActivity);
        await(() -> SqliteHelper.getInstance().getIntervalEvents("SCENE", "S001").size() == 1);
        AppStart.idle();
        assertEquals("回家定时", ((TextView) timers.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void memberMayNeitherAddNorEdit() throws Exception {
        Activity main = start(MEMBER, 1);
        // A member's add tap only shows a toast and starts nothing, and the long-press menu has no
        // edit item.
        fragment(main, FragmentSceneList.class).getView().findViewById(R.id.add_scene).performClick();
        assertEquals("请联系管理员添加！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        card(main, "回家").performLongClick();
        AppStart.idle();
        assertFalse(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).contains("编辑场景"));
    }

    // ------------------------------------------------------------------------------ helpers

    /** Launcher → login with an SMS code → MainActivity on the given tab. */
    static Activity start(String phone, int tab) throws Exception {
        // Each call goes through the launcher and the SMS-code login afresh; tearDown's reset
        // makes the app start logged out.
        Intent launcher = AppStart.launcher();
        Activity login = AppStart.open(launcher);
        Activity main = AppStart.logIn(login, phone);
        if (main == login) {
            // the code arrived at the stand-in before the app had it: press login once more
            AppStart.idle();
            login.findViewById(R.id.btn_login).performClick();
            main = AppStart.open(next());
        }
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(tab, false);
        AppStart.idle();
        return main;
    }

    private void mqtt() {
        // The MQTT service is the next service started after login; MqttRoundTripTest.connected
        // returns a controller for it, which is kept for tearDown.
        mq = MqttRoundTripTest.connected(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static Intent next() {
        // Polls up to 30 times, draining the looper before each look, so a start queued by slow
        // work is still caught; null after 30 empty polls.
        Intent next = null;
        for (int i = 0; i < 30 && next == null; i++) {
            AppStart.idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    static <T extends Fragment> T fragment(Activity main, Class<T> type) {
        // Returns the first attached fragment of the type. When none is attached, the test fails
        // with the type's simple name.
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The card of the shown list whose title is text. */
    static View card(Activity main, String text) {
        View card = find(main.getWindow().getDecorView(), text);
        // Climbs from the title to the nearest SceneCardView or SmartCardView, so scene and
        // automation cards share this helper.
        while (card != null && !(card instanceof SceneCardView) && !(card instanceof com.solrarix.iot.homepro.view.SmartCardView)) {
            card = (View) card.getParent();
        }
        assertTrue(text, card != null);
        return card;
    }

    /** Long-presses the card and picks the item of its bottom menu. */
    static void menu(Activity main, String card, String item) {
        card(main, card).performLongClick();
        AppStart.idle();
        // The menu is a dialog, so the item is searched for in the latest dialog's window.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        AppStart.idle();
    }

    static void click(View root, String text) {
        View v = find(root, text);
        assertTrue(text, v != null);
        // Climbs to the first ancestor with a click listener; a missing text fails the assertTrue
        // above, with the text as its message.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppStart.idle();
    }

    static View find(View view, String text) {
        // Only shown views match: visible, with all ancestors visible and attached. So hidden
        // titles are skipped, and the TextView itself is returned rather than a clickable row.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void await(BooleanSupplier done) {
        // Checks up to 40 times, draining the looper between checks, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            AppStart.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
