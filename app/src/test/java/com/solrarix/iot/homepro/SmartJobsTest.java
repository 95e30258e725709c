/*
 * Covers the automation tab (tab 2) from login onward: listing, adding through the rule page,
 * editing, the on/off switch, deleting, running by the play icon, and the limits on a member. It
 * reuses start, card, menu, click, next and await from SceneJobsTest. It reads and changes the
 * gateway's smarts array in CloudServer.state() under that object's lock, and it reads local state
 * through SqliteHelper, whose static instance tearDown resets so each login starts anew.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.SceneJobsTest.ADMIN;
import static com.solrarix.iot.homepro.SceneJobsTest.MEMBER;
import static com.solrarix.iot.homepro.SceneJobsTest.SN;
import static com.solrarix.iot.homepro.SceneJobsTest.await;
import static com.solrarix.iot.homepro.SceneJobsTest.card;
import static com.solrarix.iot.homepro.SceneJobsTest.click;
import static com.solrarix.iot.homepro.SceneJobsTest.menu;
import static com.solrarix.iot.homepro.SceneJobsTest.next;
import static com.solrarix.iot.homepro.SceneJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotSmartDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.javascript.AndroidApi;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.iot.homepro.fragment.FragmentSmartList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Automation jobs from the app's start: the automation tab, its cards, switch, play icon, "+" and menu. */
@RunWith(RobolectricTestRunner.class)
public class SmartJobsTest {

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        SqliteHelper.getInstance().clearCache(true);
        SqliteHelper.helper = null;
    }

    /**
     * Callers take the lock on CloudServer.state() around this, as addSmart, held and the tests
     * do.
     */
    private static JSONArray smarts() {
        return CloudServer.state().gateway(SN).getJSONArray("smarts");
    }

    private static void addSmart(String id, String name) {
        synchronized (CloudServer.state()) {
            // Inserted at index 0 before login so the new automation is cached and shown;
            // failedSwitchTurnsBack relies on it being first to remove it by index. The JSON is
            // concatenated, so id and name must need no escaping.
            smarts().add(0, JSONObject.parseObject("{\"id\":\"" + id + "\",\"name\":\"" + name
                    + "\",\"icon\":\"smart/night.png\",\"status\":true,\"mapping\":2,\"orderWeight\":0}"));
        }
    }

    private static boolean held(String id) {
        synchronized (CloudServer.state()) {
            // Looks for the quoted id anywhere in the array's JSON, which tells whether the cloud
            // still holds the automation.
            return smarts().toJSONString().contains("\"" + id + "\"");
        }
    }

    /** The automation's switch as the app's database holds it. */
    private static boolean on(String id) {
        // Local ids have the form cloudId|serial. Matching the prefix id + "|" keeps "R001" from
        // matching "R0011"; an automation that is not cached fails the test.
        for (IotSmartDTO smart : SqliteHelper.getInstance().getCacheSmarts()) {
            if (smart.getId().startsWith(id + "|")) {
                return smart.isStatus();
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void e1ListShowsTheHomeAutomations() throws Exception {
        Activity main = start(ADMIN, 2);
        assertTrue(SqliteHelper.getInstance().getCacheSmarts().size() >= 1);
        List<String> texts = AppStart.texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.contains("天黑开灯"));
        assertTrue(texts.contains("日落后打开客厅灯"));
        assertNotNull(((BitmapDrawable) ((ImageView) card(main, "天黑开灯").findViewById(R.id.iv_icon)).getDrawable()).getBitmap());
    }

    @Test
    public void e2AddOpensTheRulePage() throws Exception {
        Activity main = start(ADMIN, 2);
        // The plus opens a popup whose list is read from the latest popup window; item position 1
        // leads to the rule page.
        SceneJobsTest.fragment(main, FragmentSmartList.class).getView().findViewById(R.id.iv_plus).performClick();
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lsvMore);
        items.performItemClick(null, 1, 1);
        Activity web = AppStart.open(next());
        assertTrue(shadowOf((WebView) web.findViewById(R.id.wv_webview)).getLastLoadedUrl().endsWith("/index5#/rule"));
    }

    @Test
    public void e3EditHandsTheAutomationToItsPage() throws Exception {
        Activity main = start(ADMIN, 2);
        menu(main, "天黑开灯", "编辑");
        Activity web = AppStart.open(next());
        WebView view = web.findViewById(R.id.wv_webview);
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/index5#/rule"));
        JSONObject info = JSONObject.parseObject(((AndroidApi) shadowOf(view).getJavascriptInterface("AndroidApi")).getLoginInfo());
        assertEquals("R001", info.getString("id"));
        assertEquals(SN, info.getString("snCode"));
    }

    @Test
    public void e4SwitchDisablesAndEnables() throws Exception {
        Activity main = start(ADMIN, 2);
        Switch switcher = card(main, "天黑开灯").findViewById(R.id.switcher);
        switcher.performClick();
        // Each click must reach the cloud and come back into the local cache: first off, then on
        // again.
        await(() -> !on("R001"));
        synchronized (CloudServer.state()) {
            assertTrue(smarts().toJSONString().contains("\"status\":false"));
        }
        switcher = card(main, "天黑开灯").findViewById(R.id.switcher);
        switcher.performClick();
        await(() -> on("R001"));
    }

    @Test
    public void e5DeleteRemovesTheAutomation() throws Exception {
        addSmart("R009", "离家关灯");
        Activity main = start(ADMIN, 2);
        menu(main, "离家关灯", "删除");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The removal is checked in the cloud first, then on screen.
        await(() -> !held("R009"));
        await(() -> SceneJobsTest.find(main.getWindow().getDecorView(), "离家关灯") == null);
    }

    @Test
    public void e6PlayExecutesTheAutomationAndKeepsIt() throws Exception {
        Activity main = start(ADMIN, 2);
        card(main, "天黑开灯").findViewById(R.id.iv_play).performClick();
        // The record of the run is fetched from the server through HttpUtil by deviceTarget scene
        // and the automation's id. The await copies each poll's result out so the body can be
        // checked afterwards.
        JSONObject query = new JSONObject();
        query.put("deviceTarget", "scene");
        query.put("deviceTargetValue", "R001");
        List<MessageInfo> executed = new ArrayList<>();
        await(() -> {
            List<MessageInfo> list = HttpUtil.getInstance().getMessageInfo(query);
            executed.clear();
            executed.addAll(list);
            return !list.isEmpty();
        });
        assertEquals("天黑开灯已执行", executed.get(0).getBody());
        // Running leaves the automation in the cloud and its card on screen.
        assertTrue(held("R001"));
        assertTrue(SceneJobsTest.find(main.getWindow().getDecorView(), "天黑开灯") != null);
    }

    @Test
    public void failedSwitchTurnsBack() throws Exception {
        // R008 is cached at login and then removed from the cloud, so the switch's save fails. The
        // test waits for a toast and for the switch to read checked again, its starting state,
        // since addSmart sets status true.
        addSmart("R008", "起床开窗");
        Activity main = start(ADMIN, 2);
        synchronized (CloudServer.state()) {
            smarts().remove(0);
        }
        Switch switcher = card(main, "起床开窗").findViewById(R.id.switcher);
        switcher.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null && switcher.isChecked());
    }

    @Test
    public void memberMayNotEditNorSwitch() throws Exception {
        Activity main = start(MEMBER, 2);
        // A member's switch is not clickable, and the edit item only shows a toast, starting
        // nothing.
        assertFalse(card(main, "天黑开灯").findViewById(R.id.switcher).isClickable());
        menu(main, "天黑开灯", "编辑");
        assertEquals("请联系管理员！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void memberMadeManagerMayEditWithoutReopeningTheList() throws Exception {
        Activity main = start(MEMBER, 2);
        // a user-info refresh stores a new account object, here with the member made manager
        UserInfo user = JSONObject.parseObject(JSONObject.toJSONString(SqliteHelper.getInstance().getUserInfo()), UserInfo.class);
        user.home().setUserType(1);
        SqliteHelper.getInstance().saveUserInfo(user);
        AppStart.idle();
        menu(main, "天黑开灯", "编辑");
        Intent edit = next();
        // If no edit page started, the latest toast becomes the failure message.
        assertNotNull(ShadowToast.getTextOfLatestToast(), edit);
        Activity web = AppStart.open(edit);
        assertTrue(shadowOf((WebView) web.findViewById(R.id.wv_webview)).getLastLoadedUrl().endsWith("/index5#/rule"));
    }
}
