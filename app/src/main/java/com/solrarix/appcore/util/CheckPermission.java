/*
 * Requests Android runtime permissions and reacts when they are refused. checkPermission finds the
 * first missing permission and then requests the whole set at once under request code 1; the
 * answer arrives later in the activity's result callback, whose arrays can be handed to check.
 * onDenied handles refused permissions reported by the AndPermission library. Both handlers tell
 * apart a permission the system may still prompt for, answered with a toast, from one it will no
 * longer prompt for, answered with a dialog leading to the app's settings page.
 */
package com.solrarix.appcore.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.R;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.List;

public class CheckPermission {

    /**
     * Request code sent with every request made here, whatever permissions are involved.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * 判断权限是否未授予
     */
    public static boolean isPermissionGrant(Activity activity, String permission){
        // Returns true when the permission is not granted, the opposite of what the method name
        // suggests.
        return (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Returns true only when every permission is already granted, which includes an empty array;
     * otherwise it starts one request and returns false at once, before the user answers.
     */
    public static boolean checkPermission(final Activity activity, final String... permissions) {
        boolean refused = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The full array is requested, while the single missing permission is only used
                // for the rationale check.
                getPermission(activity, permission, permissions);
                refused = false;
                break;
            }
        }
        return refused;
    }

    private static void getPermission(final Activity activity, final String permission) {
        getPermission(activity, permission, new String[]{permission});
    }

    /**
     * 获取权限
     *
     * @param permission 需要申请的权限
     */
    private static void getPermission(final Activity activity, final String permission, final String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_EXTERNAL_STORAGE);
        // Checked after the request is issued; it is true when the user refused this permission
        // before without blocking further prompts, so a toast explains the need alongside the
        // system dialog.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)){
            ToastUtil.showShort("请开通相关权限，否则无法正常使用本应用！");
        }
    }

    /**
     * 手动授权回显
     * @param mActivity
     * @param permissions
     * @param grantResults
     */
    public static boolean check (Activity mActivity, String[] permissions, int[] grantResults) {
        // Returns true only when no result is denied; an empty grantResults array, which Android
        // delivers when a request is interrupted, also yields true.
        boolean isShow = true;
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isShow = false;
                // A denied permission with no rationale means the system will not prompt again, so
                // only the settings page can grant it now.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i]);
                if (!shouldShow) {
                    new AlertDialog.Builder(mActivity).setMessage("\r\n获取相关权限失败:" + CommonUtil.getAppName(mActivity) + ",将导致部分功能无法正常使用，需要到设置页面手动授权")
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's own details page in system settings,
                                    // addressed by a package URI.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                                    Uri uri = Uri.fromParts("package",
                                            mActivity.getApplicationContext().getPackageName(), null);
                                    intent.setData(uri);
                                    mActivity.startActivity(intent);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastUtil.showShort("权限获取失败");
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        // Dismissing the dialog without pressing a button shows nothing here,
                        // unlike in onDenied.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).show();
                } else {
                    ToastUtil.showShort("权限获取失败");
                }
                // Only the first denied permission is reported; later results are not examined.
                break;
            }
        }
        return isShow;
    }

    /**
     * 返回状态值，判断权限授予回显
     * @param mActivity
     * @param permissions
     */
    public static void onDenied(Activity mActivity, List<String> permissions) {
        // Stays true only when every refused permission can still be prompted for, in which case a
        // single toast is shown at the end.
        boolean isToast = true;
        // Readable permission names, read with the same index as permissions, so the two lists
        // must line up.
        List<String> list = Permission.transformText(mActivity,permissions);
        for (int i = 0; i < permissions.size(); i++) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions.get(i));
            if (!shouldShow) {
                isToast = false;
                // One dialog is built per permission the system will no longer prompt for, so
                // several may stack on screen.
                AlertDialog dialog = new AlertDialog.Builder(mActivity).setMessage("\r\n" + CommonUtil.getAppName(mActivity) + "获取「" + list.get(i) + "」权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
                        .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The AndPermission library opens the settings screen for this
                                // app.
                                AndPermission.permissionSetting(mActivity).execute();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastUtil.showShort("权限获取失败");
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ToastUtil.showShort("权限获取失败");
                            }
                        }).show();
                // Dialog buttons exist only once show() has run, so their text color is set
                // afterwards.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.color_primary));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.color_primary));
            }
        }
        if (isToast) {
            ToastUtil.showShort("权限获取失败");
        }
    }
}
