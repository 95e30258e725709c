/*
 * Opens every manifest activity whose class name starts with com.solrarix, plus
 * DeviceDetailActivity once for each device CloudServer lists under gateway GW000001. For each one
 * it checks that the content view and every visible fragment, nested child fragments included, is
 * shown with content. All screens get the same intent from extras. Failures are collected rather
 * than thrown, so one run reports every broken screen, and the distinct fragment class names seen
 * across all screens must number 21.
 */
package com.solrarix.iot.homepro;

import static com.solrarix.iot.homepro.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.iot.activity.PopupPushActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.StandIns;
import standin.cloud.CloudServer;

/** Every activity of the manifest and every fragment opens with its views (logged in as the manager). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllScreensTest {
    private static final String SN = "GW000001";

    @BeforeClass
    public static void standIns() {
        StandIns.start();
        // The helper is static, so it is reset before the login in InfraredJobsTest.main.
        SqliteHelper.helper = null;
    }

    /** The extras the app hands to its screens, all at once (each screen reads its own). */
    private static Intent extras(Intent intent) {
        MemberInfo member = new MemberInfo();
        member.setId("8a1b2c3d4e5f60718293a4b5c6d7e8f9");
        member.setPhone("13900000000");
        // The member's gateway map is keyed by SN, giving device list ["0001"] and no scenes.
        member.setGateway(JSONObject.parseObject("{\"" + SN + "\":{\"deviceIds\":[\"0001\"],\"sceneIds\":[]}}"));
        // Device ids take the form "id|SN", here "0001|GW000001", matching how HttpUtil stores
        // fetched devices.
        return intent.putExtra("deviceId", "0001|" + SN).putExtra("productId", "FY_powerLight")
                .putExtra("codedContent", "http://192.168.1.20:8080/gw?info=solrarix&type=info&sn=GW000009")
                .putExtra("sourceId", "0001").putExtra("source", "DEVICE").putExtra("snCode", SN)
                .putExtra("url", "http://localhost/aboutUs").putExtra("memberInfo", member)
                .putExtra("param", JSONObject.parseObject("{\"messageType\":1}"))
                .putExtra("device_type", 2).putExtra("all_remote_id", "2001,2002").putExtra("device_name", "海信")
                .putExtra("isPrePhoneVerified", true).putExtra("newPhone", "13700000000").putExtra("oldCode", "1234")
                .putExtra("wxCode", "wx").putExtra("parentAreaId", "A001|" + SN).putExtra("expanded", true);
    }

    /**
     * isShown needs the view and all its ancestors visible and attached. A ViewGroup must also
     * have at least one child, while a plain view passes without that check.
     */
    private static void assertShown(String what, View view) {
        assertTrue(what, view != null && view.isShown() && (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() > 0));
    }

    /**
     * all grows while it is walked: each fragment's children are appended and visited later,
     * covering the whole tree breadth-first. An index loop is used because a for-each would throw
     * ConcurrentModificationException. Only visible fragments are checked, and the TreeSet keeps
     * each simple name once however many screens show it.
     */
    private static void fragmentsShown(FragmentActivity activity, Set<String> seen) {
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            all.addAll(f.getChildFragmentManager().getFragments());
            if (f.isVisible()) {
                assertShown(f.getClass().getName(), f.getView());
                seen.add(f.getClass().getSimpleName());
            }
        }
    }

    @Test
    public void everyActivityAndFragmentOpensWithItsViews() throws Exception {
        // The main screen's own fragments are the first recorded.
        FragmentActivity main = (FragmentActivity) InfraredJobsTest.main("13800000000");
        Set<String> fragments = new TreeSet<>();
        fragmentsShown(main, fragments);
        List<String> failed = new ArrayList<>();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Kept so they can be saved again when a screen has logged the user out.
        UserToken token = BaseApplication.sqHelper.getUserToken();
        UserInfo user = BaseApplication.sqHelper.getUserInfo();
        for (ActivityInfo info : pm.getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (BaseApplication.sqHelper.getUserInfo() == null) { // the screen before logged out (login screen, no token...)
                BaseApplication.sqHelper.loginUser(token);
                BaseApplication.sqHelper.saveUserInfo(user);
            }
            if (!info.name.startsWith("com.solrarix")) continue; // the permission library's own screen
            try {
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                // setup takes each activity through create, start and resume with its views laid
                // out, so a crash in any of these is caught below.
                Activity a = Robolectric.buildActivity(type, extras(new Intent(main, type))).setup().get();
                idle();
                if (!(a instanceof PopupPushActivity)) { // a trampoline without a layout of its own
                    assertShown(info.name, a.findViewById(android.R.id.content));
                }
                if (a instanceof FragmentActivity) fragmentsShown((FragmentActivity) a, fragments);
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(info.name + ": " + e);
            }
        }
        // One DeviceDetailActivity per device id from the server's gateway record; its fragments
        // join the same set.
        JSONArray devices = CloudServer.state().gateway(SN).getJSONArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            String id = devices.getJSONObject(i).getString("id");
            try {
                Intent intent = new Intent(main, DeviceDetailActivity.class).putExtra("deviceId", id + "|" + SN);
                fragmentsShown(Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get(), fragments);
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add("device " + id + ": " + e);
            }
        }
        // Comparing with an empty list prints every recorded failure in the assertion message.
        assertEquals(new ArrayList<String>(), failed);
        // the four tabs, the area and device lists, and the 15 device pages (BaseFragmentDetail is abstract)
        assertEquals(fragments.toString(), 21, fragments.size());
    }
}
