/*
 * Exercises the login screens under Robolectric: privacy consent, SMS code request, code login and
 * registration, login through the messaging app, phone binding, pull-to-refresh with token
 * renewal, two refreshes at once, double-back exit and failure cases. launch() installs a
 * dynamic-proxy IWXAPI on BaseApplication.wxApi that records each sendReq and turns handleIntent
 * extras back into a SendAuth.Resp, then opens the launcher. The helpers drive views directly and
 * poll idle() for a fixed number of rounds while asynchronous work finishes. They read results
 * from Robolectric shadows, the local SqliteHelper and CloudServer state. After each test the
 * helper's caches and the MainActivity statics are reset, so the next test starts logged out.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.click;
import static com.solrarix.iot.homepro.AppStart.idle;
import static com.solrarix.iot.homepro.AppStart.logIn;
import static com.solrarix.iot.homepro.AppStart.open;
import static com.solrarix.iot.homepro.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.iot.homepro.activity.BindPhoneActivity;
import com.solrarix.iot.homepro.activity.LoginActivity;
import com.solrarix.iot.homepro.activity.WebViewActivity;
import com.solrarix.iot.homepro.fragment.FragmentDeviceMain;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.iot.homepro.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Login jobs (consent, SMS code, login, messaging-app login, bind phone, refresh, exit). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Holds every request passed to sendReq, in the order sent; JUnit creates a new instance per
     * test, so the list starts empty each time.
     */
    private final List<Object> sentToMessagingApp = new ArrayList<>();

    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @After
    public void endOfProcess() {
        // What a new process would start without: the helper's static caches and the main screen.
        BaseApplication.sqHelper.clearCache(true);
        SqliteHelper.helper = null;
        // MainActivity.ready and mainActivity are statics, so without this reset the previous
        // test's main screen would carry over.
        MainActivity.ready = false;
        MainActivity.mainActivity = null;
    }

    /** Launcher → MainActivity → the login screen; the messaging app is a stand-in. */
    private Activity launch() throws Exception {
        // The proxy is set on BaseApplication.wxApi before open(launcher), so the screens the
        // launcher starts find it there.
        Intent launcher = AppStart.launcher();
        // The messaging app: records requests and hands results to the handler as its SDK does.
        BaseApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("sendReq")) sentToMessagingApp.add(args[0]);
                    // handleIntent is answered only when the Intent has extras; the response is
                    // rebuilt from that Bundle and handed to the handler passed as the second
                    // argument.
                    if (m.getName().equals("handleIntent") && ((Intent) args[0]).getExtras() != null) {
                        ((IWXAPIEventHandler) args[1]).onResp(new SendAuth.Resp(((Intent) args[0]).getExtras()));
                    }
                    // Boolean methods answer true, and all other methods return null.
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        return open(launcher);
    }

    private static void agree() {
        // Clicks "同意" only while the latest dialog is showing, and does nothing otherwise; a
        // dialog must have been shown at least once before this is called.
        if (ShadowDialog.getLatestDialog().isShowing()) {
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意");
        }
    }

    private static Intent next() {
        Intent next = null;
        // Polls up to 30 rounds, running idle() before each check, so screens started after
        // asynchronous replies are still caught; it returns null when none appears, which
        // wrongSmsCodeShowsServerMessageAndStays relies on.
        for (int i = 0; i < 30 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    private static String requestCode(Activity screen, String phone) {
        ((TextView) screen.findViewById(R.id.et_home_name)).setText(phone);
        screen.findViewById(R.id.tv_verification_code).performClick();
        idle();
        idle();
        // Runs idle() twice, then returns the code CloudServer holds for that phone, or null if no
        // request reached it.
        return CloudServer.lastSmsCode(phone);
    }

    /** Login screen → messaging-app icon → the app answers with an OAuth code → what opens next. */
    private Activity messagingAppLogin(String code) throws Exception {
        Activity login = launch();
        agree();
        login.findViewById(R.id.iv_wx).performClick();
        // Index 0 is the first request recorded by this test instance; its state must be the login
        // state.
        SendAuth.Req req = (SendAuth.Req) sentToMessagingApp.get(0);
        assertEquals(IntentConstants.WX_STATE_LOGIN, req.state);
        // The login screen finishes as soon as the icon is tapped.
        assertTrue(login.isFinishing());
        // The reply carries ERR_OK, the given code and the request's state; toBundle stores it in
        // extras, and the proxy's handleIntent turns it back into a Resp.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = req.state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Activity screen = open(new Intent(login, WXEntryActivity.class).putExtras(extras));
        // WXEntryActivity starts the next screen only after asynchronous work, so it is polled up
        // to 30 rounds; each started Intent replaces screen, and the loop stops at the first
        // screen that is not WXEntryActivity.
        for (int i = 0; i < 30 && screen instanceof WXEntryActivity; i++) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            screen = next == null ? screen : open(next);
        }
        return screen;
    }

    /** Pulls to refresh and waits until the app holds the gateway's data as the cloud has it now. */
    static void refreshFromCloud(Activity main, String sn) {
        // The cloud's updateTime is read first; the local update_time entry for the same sn must
        // match it within 20 idle rounds.
        String cloudTime = CloudServer.state().gateway(sn).getString("updateTime");
        pullToRefresh(main);
        for (int i = 0; i < 20 && !cloudTime.equals(SqliteHelper.getInstance().getDict("update_time", sn)); i++) {
            idle();
        }
        assertEquals(cloudTime, SqliteHelper.getInstance().getDict("update_time", sn));
    }

    /** Drags the device tab down past its header, as a finger would. */
    private static void pullToRefresh(Activity main) {
        Fragment tab = null;
        // The last FragmentDeviceMain in the list wins; if there is none, tab stays null and
        // getView() throws.
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDeviceMain) tab = f;
        }
        View layout = tab.getView().findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // One down at y=20, then a move every 60 px from 60 to 1200 (20 moves, each 60 ms later in
        // event time), then an up at 1200 at t+1300, so the drag runs well past the header.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 60; y <= 1200; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
    }

    static void back(Activity screen) {
        // A full key press, down then up, followed by idle() so the app's response runs before the
        // caller checks.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static TextView linkText(View view) {
        // Searches depth-first in child order and returns the first TextView whose text is
        // Spanned, or null if none is found.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = linkText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void a2PolicyLinkOpensWebViewAndRefusingTwiceExits() throws Exception {
        Activity login = launch();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView message = linkText(dialog);
        ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].onClick(message);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FanyunAppConfig.WEB_SERVICE_URL + "/privacyPolicy", web.getStringExtra("url"));
        assertTrue(open(web) instanceof WebViewActivity);

        // The three buttons are pressed in order; the login screen must finish, the process must
        // be killed, and no privacy agree entry may be stored.
        assertTrue(click(dialog, "不同意"));
        assertTrue(click(dialog, "仍不同意"));
        assertTrue(click(dialog, "退出应用"));
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(BaseApplication.sqHelper.getSysDict("privacy", "agree"));
    }

    @Test
    public void a3SmsCodeRequestShowsToastAndCountdown() throws Exception {
        Activity login = launch();
        // No agree() call here, so the code request must work while the consent dialog is still
        // up.
        assertNotNull(requestCode(login, "13800000000"));
        assertEquals("已发送短信，请留意接收验证码", ShadowToast.getTextOfLatestToast());
        TextView button = login.findViewById(R.id.tv_verification_code);
        // The pattern accepts any count from 110 to 119, for example "119秒后重发", so the countdown
        // may already have ticked.
        assertTrue(button.getText().toString().matches("11\\d秒后重发"));
        assertFalse(button.isClickable());
    }

    @Test
    public void a4RegisterWithSmsCodeOpensMainAndStoresSession() throws Exception {
        Activity login = launch();
        agree();
        // Registration goes through register_tips before the code is entered and login is tapped.
        login.findViewById(R.id.register_tips).performClick();
        ((TextView) login.findViewById(R.id.et_verification_code)).setText(requestCode(login, "13700000001"));
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("13700000001", BaseApplication.sqHelper.getUserInfo().getPhone());
        assertNotNull(BaseApplication.sqHelper.getUserToken());
    }

    @Test
    public void a5MessagingAppLoginOpensBindPhoneThenMain() throws Exception {
        Activity bind = messagingAppLogin("K1");
        assertTrue(bind instanceof BindPhoneActivity);
        // K1 belongs to no linked account, so the bind screen opens carrying the code in its
        // "wxCode" extra.
        assertEquals("K1", bind.getIntent().getStringExtra("wxCode"));

        // The cloud pairs code Kn with the open id wx_Kn, as a6 also checks, so linking wx_K2 to
        // this user sends login with K2 straight to main.
        CloudServer.state().userByPhone("13800000000").put("wxOpenId", "wx_K2");
        assertTrue(messagingAppLogin("K2") instanceof MainActivity);
        assertEquals("13800000000", BaseApplication.sqHelper.getUserInfo().getPhone());
    }

    @Test
    public void a6BindPhoneLinksMessagingAccountAndOpensMain() throws Exception {
        Activity bind = messagingAppLogin("K3");
        ((TextView) bind.findViewById(R.id.et_verification_code)).setText(requestCode(bind, "13900000000"));
        bind.findViewById(R.id.btn_confirm).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        JSONObject user = CloudServer.state().userByPhone("13900000000");
        // Binding links the messaging open id to the phone's cloud user and stores that user's id
        // locally.
        assertEquals("wx_K3", user.getString("wxOpenId"));
        assertEquals(user.getString("id"), BaseApplication.sqHelper.getUserInfo().getId());
    }

    @Test
    public void a7PullToRefreshRenewsHalfLifeTokenAndRepaintsDevices() throws Exception {
        Activity main = logIn(launch(), "13800000000");
        UserToken token = BaseApplication.sqHelper.getUserToken();
        String old = token.getAccessToken();
        // Times are in seconds; for example, with expiresIn 7200 the token now matures 3590 s from
        // now, just under half its life, so a refresh must renew it.
        token.setMaturityTime(System.currentTimeMillis() / 1000 + token.getExpiresIn() / 2 - 10);
        // The first device is copied by a JSON round trip, so changing id, modularId and name
        // leaves the cloud's original untouched.
        JSONObject device = JSON.parseObject(CloudServer.state().gateway("GW000001").getJSONArray("devices").getJSONObject(0).toJSONString());
        device.put("id", "0099");
        device.put("modularId", "00000099");
        device.put("name", "新加的灯");
        CloudServer.state().addDevice("GW000001", device);

        pullToRefresh(main);
        // Up to 20 idle rounds are allowed for the device count heading to read 25 after the added
        // device.
        for (int i = 0; i < 20 && !texts(main.getWindow().getDecorView(), new ArrayList<>()).contains("我的设备(25)"); i++) {
            idle();
        }
        assertNotEquals(old, BaseApplication.sqHelper.getUserToken().getAccessToken());
        // On failure, the message lists every text found on the screen.
        assertTrue(texts(main.getWindow().getDecorView(), new ArrayList<>()).toString(),
                texts(main.getWindow().getDecorView(), new ArrayList<>()).contains("我的设备(25)"));
    }

    @Test
    public void refreshAskedTwiceAtOnceAnswersEachCallerOnce() throws Exception {
        logIn(launch(), "13800000000");
        // the refresh the main screen starts by itself ends first
        String cloudTime = CloudServer.state().gateway("GW000001").getString("updateTime");
        for (int i = 0; i < 20 && !cloudTime.equals(SqliteHelper.getInstance().getDict("update_time", "GW000001")); i++) {
            idle();
        }
        idle();
        // Both refreshData calls are made before any idle(), so the second arrives while the first
        // is still running.
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        BaseApplication.getInstance().refreshData(success -> first.incrementAndGet());
        BaseApplication.getInstance().refreshData(success -> second.incrementAndGet());
        for (int i = 0; i < 20 && (first.get() == 0 || second.get() == 0); i++) {
            idle();
        }
        // One more idle round lets any extra callback arrive before each counter must equal
        // exactly 1.
        idle();
        assertEquals(1, first.get());
        assertEquals(1, second.get());
    }

    @Test
    public void a9DoubleBackExits() throws Exception {
        Activity main = logIn(launch(), "13800000000");
        back(main);
        // The first back only shows the toast, and the second, while that toast applies, finishes
        // the main screen.
        assertEquals("再点击一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongSmsCodeShowsServerMessageAndStays() throws Exception {
        Activity login = launch();
        agree();
        String code = requestCode(login, "13800000000");
        ((TextView) login.findViewById(R.id.et_verification_code)).setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_login).performClick();
        assertNull(next());
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
        assertNull(BaseApplication.sqHelper.getUserToken());
    }

    @Test
    public void noNetworkSmsRequestShowsTipWithoutCountdown() throws Exception {
        Activity login = launch();
        // SERVICE_URL points at port 1 on localhost, so the request cannot connect; the button
        // stays clickable because no countdown starts.
        FanyunAppConfig.SERVICE_URL = "http://localhost:1";
        requestCode(login, "13800000000");
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.tv_verification_code).isClickable());
    }

    @Test
    public void expiredTokenOnRefreshEndsSession() throws Exception {
        Activity main = logIn(launch(), "13800000000");
        // Once the cloud expires the access tokens, a refresh must return to LoginActivity and
        // clear the stored token.
        CloudServer.state().expireAccessTokens();
        pullToRefresh(main);
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertNull(BaseApplication.sqHelper.getUserToken());
    }
}
