/*
 * Android helpers that detect whether the device shows a software navigation bar, hide the soft
 * keyboard for an activity or for a given input field, and compare the build manufacturer against
 * a fixed string.
 */
package com.solrarix.iot.homepro.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;

public class DeviceUtil {

    /**
     * 此方法用来判断当前应用的手机或设备是否存在导航栏。有些设备拥有返回键或者菜单键也是存在导航栏的。
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {

        boolean hasNavigationBar = false;
        try {
            Resources rs = context.getResources();
            // Detection starts from the framework's config_showNavigationBar resource; an id of 0
            // means it was not found, and the default false stays.
            int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id);
            }
            // The hidden SystemProperties class is reached by reflection. A "qemu.hw.mainkeys"
            // value of "1" forces false and "0" forces true, while anything else keeps the
            // resource result; any reflection failure also keeps that result.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception ignored) {
        }
        return hasNavigationBar;
    }

    /**
     * 关闭键盘
     *
     * @param activity 当前界面
     */
    public static void closeKeyboard(Activity activity) {
        // 虚拟键盘隐藏
        InputMethodManager im = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            // The decor view's window token hides the keyboard for whichever view holds focus in
            // the activity window.
            im.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 关闭键盘
     *
     * @param context  上下文
     * @param editText 输入框
     */
    public static void closeKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide call is skipped when the input method is not active.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * 华为机型
     */
    public static boolean isHuawei() {
        // The comparison is exact and case-sensitive against Build.MANUFACTURER.
        return "HUAWEI".equals(Build.MANUFACTURER);
    }
}
