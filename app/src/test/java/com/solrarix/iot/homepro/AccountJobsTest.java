/*
 * Drives account tasks through the app's own screens under Robolectric. Each test follows the
 * started activities from the launcher intent to LoginActivity, logs in as a given phone, opens
 * the Me tab and clicks rows found by their view tag. Helpers type into fields, press buttons,
 * answer dialogs and read SMS codes recorded by CloudServer, polling idle() until the next screen,
 * dialog or code appears. Tests run in name order by character, so l10 runs before l1 and
 * l2BindRefused before l2l3. Server state is shared, so tests that change a phone number put it
 * back.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.click;
import static com.solrarix.iot.homepro.AppStart.idle;
import static com.solrarix.iot.homepro.AppStart.logIn;
import static com.solrarix.iot.homepro.AppStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.iot.homepro.activity.LoginActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.OnMultiClickListener;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.iot.homepro.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Account jobs, each from the launcher through the Me tab, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    /**
     * The manager and member accounts the tests log in as. restorePhone puts these numbers back
     * after a change.
     */
    static final String MANAGER = "13800000000", MEMBER = "13900000000";

    @BeforeClass
    public static void standIns() {
        StandIns.start();
        CloudServer.state().setAppVersion(1, false); // no update dialog in the way
    }

    @After
    public void fresh() {
        // The helper is static, so it is cleared after each test.
        SqliteHelper.helper = null;
    }

    /** Launcher, login (optionally registering), Me tab, the row with this title: the screen it opens. */
    static Activity fromMe(String phone, boolean register, String row) throws Exception {
        return row(me(phone, register), row);
    }

    /**
     * Builds and sets up each started activity in turn, taking the next intent from the shadow
     * application until none is left; the last screen must be LoginActivity. After logIn, the
     * static MainActivity.mainActivity must be set. select(3) then switches it to the Me tab.
     */
    static MainActivity me(String phone, boolean register) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = AppStart.launcher();
        if (BaseApplication.sqHelper.getUserToken() != null) BaseApplication.sqHelper.clearCache(true); // an earlier test's session
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        for (Intent i = launcher; i != null; i = shadowOf(app).getNextStartedActivity()) {
            screens.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
            idle();
        }
        Activity login = screens.get(screens.size() - 1).get();
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        // register_tips switches the login screen to registration before logIn, which l8 uses for
        // a number of its own.
        if (register) login.findViewById(R.id.register_tips).performClick();
        logIn(login, phone);
        for (ActivityController<? extends Activity> c : screens) { // as on a device: finished screens are destroyed
            if (c.get().isFinishing()) c.pause().stop().destroy();
        }
        MainActivity main = MainActivity.mainActivity;
        assertNotNull("logged in", main);
        main.select(3);
        idle();
        return main;
    }

    /** Rows ignore clicks within a second of the last one (on a clock each test starts anew). */
    static void unblock() throws Exception {
        // The last click time lives in a static field of OnMultiClickListener, so it is reset to 0
        // by reflection before every row click.
        java.lang.reflect.Field last = OnMultiClickListener.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    /** Clicks the list row tagged with its title and opens the screen it starts. */
    static Activity row(Activity screen, String tag) throws Exception {
        unblock();
        // findViewWithTag returns the first view in the window whose tag equals the title, so
        // titles act as row keys.
        View row = screen.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, row);
        row.performClick();
        idle();
        // Takes the intent the click queued; if the row started nothing, getNextStartedActivity
        // gives null.
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Collects text depth-first, ending each TextView's text with '|'. A label reading "绑定" yields
     * "绑定|", which lets assertions match the end of a label.
     */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Waits for a shown dialog holding this text; returns its texts. */
    static String waitDialog(String want) {
        // Polls up to 30 idle rounds. A missing or hidden dialog counts as empty text, and after
        // the last round the call fails with AssertionError.
        for (int i = 0; i < 30; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            String t = d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
            if (t.contains(want)) return t;
            idle();
        }
        throw new AssertionError("no dialog with " + want);
    }

    /**
     * Waits for a dialog holding the button's text, then clicks that text; AppStart.click must
     * report success.
     */
    static void dialog(String button) {
        waitDialog(button);
        assertTrue(button, click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
        idle();
    }

    /**
     * Polls up to 50 idle rounds for the code, while the app's request makes its way to
     * CloudServer.
     */
    static String newCode(String phone) {
        for (int i = 0; i < 50; i++) {
            String code = CloudServer.lastSmsCode(phone);
            if (code != null) return code;
            idle();
        }
        throw new AssertionError("no SMS code for " + phone);
    }

    static void set(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** Presses the button and opens the screen the app starts next. */
    static Activity next(Activity a, int id) throws Exception {
        // The click is followed by up to 50 idle rounds, so a successor started only after a
        // server reply is still caught.
        a.findViewById(id).performClick();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("next screen after " + a.getClass().getSimpleName(), next);
        return open(next);
    }

    /**
     * getDeclaredField sees only fields declared by the screen's own class. "result" is the
     * expected answer to the image sum.
     */
    static String captcha(Activity a) throws Exception {
        java.lang.reflect.Field f = a.getClass().getDeclaredField("result");
        f.setAccessible(true);
        return (String) f.get(a);
    }

    /** New-phone screen: new number and the image sum, then the confirm screen with the new phone's code. */
    static Activity newPhone(Activity a, String phone) throws Exception {
        set(a, R.id.et_home_name, phone);
        set(a, R.id.et_verification_code, captcha(a));
        // With the number and sum filled in, the confirm screen opens, and the new phone's SMS
        // code goes in next.
        Activity confirm = next(a, R.id.btn_confirm);
        set(confirm, R.id.et_verification_code, newCode(phone));
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Ten idle rounds let the confirm request and its reply finish before the caller reads the
        // screen.
        for (int i = 0; i < 10; i++) idle();
        return confirm;
    }

    static void restorePhone(String now, String was) {
        // The server record is now found under the new number, and its phone is set back so later
        // tests can log in with the old one.
        CloudServer.state().userByPhone(now).put("phone", was);
    }

    @Test
    public void l1ShowAccount() throws Exception {
        // The phone must appear masked, keeping three leading and two trailing digits: 13800000000
        // shows as "138******00".
        Activity set = fromMe(MANAGER, false, "账户设置");
        String shown = text(set.getWindow().getDecorView());
        assertTrue(shown, shown.contains("未绑定") && shown.contains("138******00") && shown.contains("绑定|"));
    }

    @Test
    public void l2l3BindThenUnbindMessagingApp() throws Exception {
        Activity set = fromMe(MANAGER, false, "账户设置");
        set.getWindow().getDecorView().findViewWithTag("微信账号").performClick(); // asks the SDK
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        resp.state = IntentConstants.WX_STATE_BIND;
        wx.onResp(resp); // what the SDK hands back
        // The bind request goes out only after this dialog button is pressed.
        dialog("绑定");
        for (int i = 0; i < 5; i++) idle();
        // CloudServer is expected to store "wx_" plus the code the SDK returned, so "c1" becomes
        // "wx_c1".
        assertEquals("wx_c1", CloudServer.state().userByPhone(MANAGER).getString("wxOpenId"));
        View row = set.getWindow().getDecorView().findViewWithTag("微信账号");
        assertTrue(text(row), text(row).contains("已绑定") && text(row).contains("解绑"));

        row.performClick();
        dialog("解除绑定");
        for (int i = 0; i < 5; i++) idle();
        // Unbinding leaves an empty open id on the server, and the row turns back to "未绑定".
        assertEquals("", CloudServer.state().userByPhone(MANAGER).getString("wxOpenId"));
        assertTrue(text(row), text(row).contains("未绑定"));
    }

    @Test
    public void l2BindRefusedWhenTheAccountIsTaken() throws Exception {
        CloudServer.state().userByPhone(MEMBER).put("wxOpenId", "wx_taken");
        Activity set = fromMe(MANAGER, false, "账户设置");
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "taken";
        resp.state = IntentConstants.WX_STATE_BIND;
        wx.onResp(resp);
        dialog("绑定");
        waitDialog("绑定失败");
        CloudServer.state().userByPhone(MEMBER).put("wxOpenId", "");
        assertTrue(text(set.getWindow().getDecorView()).contains("未绑定"));
    }

    @Test
    public void l4ChangePhoneWithOldPhoneCode() throws Exception {
        Activity pre = row(fromMe(MANAGER, false, "账户设置"), "手机号");
        pre.findViewById(R.id.btn_send_msg).performClick();
        String code = newCode(MANAGER);
        set(pre, R.id.et_verification_code, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        pre.findViewById(R.id.btn_confirm).performClick(); // a wrong code shows the error and stays
        for (int i = 0; i < 5; i++) idle();
        assertEquals(View.VISIBLE, pre.findViewById(R.id.tv_error_tips).getVisibility());
        // A wrong code must start no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        set(pre, R.id.et_verification_code, code);
        // With the right code the new-phone screen opens. The success text and the stored user
        // phone show the change took effect at once.
        Activity confirm = newPhone(next(pre, R.id.btn_confirm), "13700000004");
        assertEquals("修改成功", ((TextView) confirm.findViewById(R.id.tv_success_tip)).getText().toString());
        assertEquals("13700000004", BaseApplication.sqHelper.getUserInfo().getPhone());
        restorePhone("13700000004", MANAGER);
    }

    @Test
    public void l5ChangePhoneByGatewaySn() throws Exception {
        Activity pre = row(fromMe(MANAGER, false, "账户设置"), "手机号");
        pre.findViewById(R.id.tv_no_verification_code).performClick(); // the link the screen hides
        Activity sn = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        set(sn, R.id.et_sncode, "GW000002");
        sn.findViewById(R.id.btn_confirm).performClick();
        assertEquals(sn.getString(R.string.error_sn_code), ((TextView) sn.findViewById(R.id.tv_error_tips)).getText().toString());
        set(sn, R.id.et_sncode, "GW000001");
        Activity confirm = newPhone(next(sn, R.id.btn_confirm), "13700000005");
        assertEquals("修改成功", ((TextView) confirm.findViewById(R.id.tv_success_tip)).getText().toString());
        restorePhone("13700000005", MANAGER);
    }

    @Test
    public void l6l7ChangePhoneByReviewThenLocalConfirm() throws Exception {
        Activity pre = row(fromMe(MEMBER, false, "账户设置"), "手机号");
        pre.findViewById(R.id.tv_no_verification_code).performClick();
        Activity np = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        set(np, R.id.et_home_name, "13700000006");
        set(np, R.id.et_verification_code, "-1");
        np.findViewById(R.id.btn_confirm).performClick(); // wrong image sum
        assertEquals(np.getString(R.string.error_result_code), ((TextView) np.findViewById(R.id.tv_error_tips)).getText().toString());
        Activity confirm = newPhone(np, "13700000006");
        // For MEMBER the change goes to review: the success text reads "提交成功" while the stored
        // phone stays unchanged.
        assertEquals("提交成功", ((TextView) confirm.findViewById(R.id.tv_success_tip)).getText().toString());
        assertEquals(MEMBER, BaseApplication.sqHelper.getUserInfo().getPhone());

        // the review passed: the push (business type 5) sends this broadcast
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.updatePhone.action"));
        idle();
        // The broadcast opens a local confirm screen where the new number is typed again before it
        // is stored.
        Activity local = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        set(local, R.id.et_home_name, "13700000006");
        local.findViewById(R.id.btn_confirm).performClick();
        for (int i = 0; i < 5; i++) idle();
        assertEquals("13700000006", BaseApplication.sqHelper.getUserInfo().getPhone());
        restorePhone("13700000006", MEMBER);
    }

    @Test
    public void l8DeleteAccount() throws Exception {
        // Registers a number of its own, so the deletion leaves the accounts other tests use
        // alone.
        Activity set = fromMe("13700000008", true, "账户设置");
        Activity check = row(set, "删除账户");
        set(check, R.id.et_home_name, "0008");
        set(check, R.id.et_verification_code, captcha(check));
        Activity confirm = next(check, R.id.btn_confirm);
        set(confirm, R.id.et_verification_code, newCode("13700000008"));
        confirm.findViewById(R.id.btn_confirm).performClick();
        dialog("确定");
        for (int i = 0; i < 5; i++) idle();
        // The account must be gone from the server, the local token cleared and the success view
        // shown.
        assertNull(CloudServer.state().userByPhone("13700000008"));
        assertNull(BaseApplication.sqHelper.getUserToken());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.success_view_layout).getVisibility());
    }

    @Test
    public void l9LogOut() throws Exception {
        Activity set = fromMe(MANAGER, false, "账户设置");
        // Logging out needs the dialog's confirm. Afterwards the token must be gone and
        // LoginActivity must be the next screen started.
        set.getWindow().getDecorView().findViewWithTag("退出登录").performClick();
        dialog("确定");
        for (int i = 0; i < 3; i++) idle();
        assertNull(BaseApplication.sqHelper.getUserToken());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void l10KeyVibration() throws Exception {
        Activity sys = fromMe(MANAGER, false, "系统设置");
        sys.getWindow().getDecorView().findViewWithTag("按键震动").performClick();
        // One click must store the string "false" in the system_set dictionary under "shake".
        assertEquals("false", BaseApplication.sqHelper.getSysDict("system_set", "shake"));
    }
}
