/*
 * Hosts the main tabbed screen: a ViewPager of device, scene, smart and "me" fragments, served by
 * MainAdapter and linked to a MyAlphaIndicator tab bar. On creation and on each new intent,
 * processExtraData checks the stored token and user info. Without them it sends the user to login,
 * after a dialog when isForceUpdate is set. With them it prepares config in the background if
 * needed, then checkRefreshData runs the update check and refreshData reloads app data and may
 * prompt to enable notifications. A registered receiver handles user-info updates by inserting the
 * smart tab when the home's user type is 1. The static fields ready and mainActivity are shared
 * state that login, exit and destroy reset.
 */
package com.solrarix.iot.homepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppUtil;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.homepro.activity.BaseUpdateActivity;
import com.solrarix.iot.homepro.fragment.FragmentDeviceMain;
import com.solrarix.iot.homepro.fragment.FragmentMe;
import com.solrarix.iot.homepro.fragment.FragmentSceneList;
import com.solrarix.iot.homepro.fragment.FragmentSmartList;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.receiver.MyMessageReceiver;
import com.solrarix.iot.homepro.view.MyAlphaIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseUpdateActivity {
    private static final String TAG = "MainActivity";
    public static final String TYPE_KEY = "type";
    public static final String TYPE_INIT = "init";
    public static final String TYPE_LOGIN = "login";
    public static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Set true once checkRefreshData reaches refreshData; until then the receiver ignores
     * user-info updates. It is cleared on destroy and on double-back exit.
     */
    public static boolean ready = false;
    /**
     * Points to the live instance from onCreate; set to null whenever the user is sent to login.
     */
    public static MainActivity mainActivity = null;

    public static final String irDeviceId = "1";
    /**
     * Time of the last back press, compared against TIME_EXIT milliseconds for the double-press
     * exit.
     */
    private long mBackPressed;
    private static final int TIME_EXIT = 2000;
    MainAdapter mainAdapter;
    MyAlphaIndicator alphaIndicator;
    ViewPager viewPager;

    private BroadcastReceiver broadcastReceiver;
    String mType;
    boolean checkNetwork;
    FragmentDeviceMain fragmentDeviceMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTag("MAIN_ACTIVITY");
        viewPager = findViewById(R.id.viewPager);
        // The reference must be set before processExtraData, which only prepares data while it is
        // non-null. processExtraData's plain login branch nulls it at once, and the check below
        // then skips building the screen.
        mainActivity = this;
        checkNetwork = true;
        processExtraData();
        if (mainActivity != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mType = extras.getString(TYPE_KEY);
                // When launched from a notification, the extras carry the message as JSON. Parse
                // or handling errors are caught and printed, so the screen still builds.
                String messageInfo = extras.getString("messageInfo");
                if (messageInfo != null) {
                    try {
                        MessageInfo msgInfo = JSONObject.parseObject(messageInfo, MessageInfo.class);
                        MyMessageReceiver.dealWith(this.getBaseContext(), msgInfo, false);
                        MyMessageReceiver.readMessage(this.getBaseContext(), msgInfo,
                                true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            broadcastReceiver = new MyBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter("android.mqttStatus.action");
            intentFilter.addAction("android.userInfo.update.action");
            intentFilter.addAction("android.needCloudLogin.action");
            intentFilter.setPriority(100);
            // Not exported, so only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            IotHomeDTO iotHomeDTO = null;
            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
            if (userInfo != null) {
                // bindService is deferred by 100 ms on this thread's Handler, and only when user
                // info exists.
                new Handler().postDelayed(() -> BaseApplication.getInstance().bindService(), 100);
                iotHomeDTO = userInfo.home();
                // Clipboard content takes precedence: the no-home message is sent only when
                // readClipboardContent returns false and the user has no home id.
                if (BaseApplication.getInstance().readClipboardContent()) {
                    LogUtil.d(TAG, "读取到剪切板信息");
                } else if (StringUtil.isEmpty(userInfo.getHomeId())) {
                    BaseApplication.sqHelper.sendNoHome(HttpUtil.Result.ErrCodeNoHome.getMessage(), 0);
                }
            }
            // Starts with the four-tab indicator and hides the three-tab one, matching the four
            // fragments added below.
            alphaIndicator = findViewById(R.id.alphaIndicator_4);
            alphaIndicator.setVisibility(View.VISIBLE);
            findViewById(R.id.alphaIndicator_3).setVisibility(View.GONE);
            // A limit of 4 with four pages keeps every page alive while another is shown.
            viewPager.setOffscreenPageLimit(4);
            List<Fragment> fragmentList = new ArrayList<>();
            fragmentDeviceMain = new FragmentDeviceMain();
            Bundle bundle = new Bundle();
            bundle.putString("panelType", "fragment");
            fragmentDeviceMain.setArguments(bundle);
            fragmentList.add(fragmentDeviceMain);
            // Order matters: index 2 is the smart page, which addSmartFragment and
            // removeSmartFragment insert and remove.
            fragmentList.add(new FragmentSceneList());
            fragmentList.add(new FragmentSmartList());
            fragmentList.add(new FragmentMe());
            mainAdapter = new MainAdapter(getSupportFragmentManager(), fragmentList);
            viewPager.setAdapter(mainAdapter);
            IotHomeDTO finalIotHomeDTO = iotHomeDTO;
            viewPager.post(() -> {
                if (finalIotHomeDTO != null) {
                    finalIotHomeDTO.getUserType();
                }
            });

            alphaIndicator.setViewPager(viewPager);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent that getIntent returns, so later reads see the new extras.
        setIntent(intent);
        processExtraData();
    }

    private void processExtraData() {
        UserToken userToken = BaseApplication.sqHelper.getUserToken();
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        if (userToken != null && userInfo != null) {
            if (mainActivity != null) {
                // If config is not ready, AsyncTaskPrepareData prepares it off the main thread and
                // then calls checkRefreshData; otherwise that call happens directly.
                if (!BaseApplication.getInstance().isConfigReady()) {
                    new AsyncTaskPrepareData(this).executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
                } else {
                    checkRefreshData();
                }
            }
        } else if (BaseApplication.sqHelper.isForceUpdate()) {
            // Non-cancelable dialog: the only way out is the re-login action.
            showDialog(createDialogBuilder()
                    .setTitle("退出登录")
                    .setMessage("应用数据有重大变化，需要重新登录")
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .addAction("重新登录", (dialog, index) -> {
                        dialog.dismiss();
                        BaseApplication.getInstance().gotoLogin(null);
                        mainActivity = null;
                    }));
        } else {
            BaseApplication.getInstance().gotoLogin(null);
            mainActivity = null;
        }
    }

    /**
     * Static, holding the activity only through a WeakReference. The "prepared" broadcast is sent
     * even if the activity has been collected, but checkRefreshData then is not called.
     */
    private static class AsyncTaskPrepareData extends AsyncTask<Void, Void, Boolean> {
        WeakReference<MainActivity> weakReference;

        AsyncTaskPrepareData(MainActivity mainActivity) {
            weakReference = new WeakReference<>(mainActivity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // doInBackground always returns true, so success carries no failure information.
            BaseApplication.getInstance().prepareConfig();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            Intent intent = new Intent("android.jsonConfig.prepared.action");
            BaseApplication.getContext().sendBroadcast(intent);
            if (weakReference.get() != null) {
                weakReference.get().checkRefreshData();
            }
        }
    }

    private void checkRefreshData() {
        // The update check runs only while hasRequest is false and no other check is in flight.
        // The double-back exit clears hasRequest again. refreshData follows the check whatever its
        // result.
        if (!hasRequest && !isInWait) {
            startCheckUpdate(false, hasNewVersion -> {
                ready = true;
                refreshData();
            });
        } else {
            ready = true;
            refreshData();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resets the indicator now and again 150 ms later.
        if (hasFocus && alphaIndicator != null) {
            alphaIndicator.reset();
            alphaIndicator.postDelayed(() -> alphaIndicator.reset(), 150);
        }
    }

    private void addSmartFragment() {
        // Acts only when three pages remain: it inserts the smart page at index 2 and swaps to the
        // four-tab indicator. Re-attaching, selecting tab 0 and moving to page 0 are posted to the
        // indicator's queue.
        if (mainAdapter.getCount() == 3) {
            mainAdapter.addPage(2, new FragmentSmartList());
            viewPager.setOffscreenPageLimit(4);
            alphaIndicator.clearViewPager();
            alphaIndicator.setVisibility(View.GONE);
            alphaIndicator = findViewById(R.id.alphaIndicator_4);
            alphaIndicator.setVisibility(View.VISIBLE);
            alphaIndicator.post(() -> {
                alphaIndicator.setViewPager(viewPager);
                alphaIndicator.select(0);
                viewPager.setCurrentItem(0, true);
            });
        }
    }

    private void removeSmartFragment() {
        // Mirror of addSmartFragment: acts only with four pages, drops index 2, lowers the limit
        // to 3 and swaps to the three-tab indicator.
        if (mainAdapter.getCount() == 4) {
            mainAdapter.delPage(2);
            viewPager.setOffscreenPageLimit(3);
            alphaIndicator.clearViewPager();
            alphaIndicator.setVisibility(View.GONE);
            alphaIndicator = findViewById(R.id.alphaIndicator_3);
            alphaIndicator.setVisibility(View.VISIBLE);
            alphaIndicator.post(() -> {
                alphaIndicator.setViewPager(viewPager);
                alphaIndicator.select(0);
                viewPager.setCurrentItem(0, true);
            });
        }
    }

    public void refreshData() {
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        // Data is loaded only for a user with a home id while forceUpdate is false; otherwise any
        // loading indicator is just hidden.
        if (userInfo != null && !StringUtil.isEmpty(userInfo.getHomeId())
                && !forceUpdate) {
            if (TYPE_LOGIN.equals(mType)) {
                showLoading();
            }
            BaseApplication.getInstance().refreshData(success -> {
                hideLoading();
                if (success) {
                    String noticeTip = BaseApplication.sqHelper.getSysDict("system_set", "notice_tip");
                    // After a successful refresh, the dialog appears when
                    // AppUtil.isNotificationEnabled reports false and notice_tip is not "false".
                    // The "不再提示" action stores "false", so the dialog is not shown again.
                    if (!AppUtil.isNotificationEnabled(this, "solrarix")
                            && !"false".equals(noticeTip)) {
                        showDialog(createDialogBuilder()
                                .setTitle("打开通知")
                                .setMessage(getResources().getString(R.string.push_closed))
                                .setCanceledOnTouchOutside(false)
                                .addAction("取消", (dialog, index) -> dialog.dismiss())
                                .addAction("不再提示", (dialog, index) -> {
                                    dialog.dismiss();
                                    BaseApplication.sqHelper.setSysDict("system_set", "notice_tip",
                                            "false");
                                })
                                .addAction("去设置", (dialog, index) -> {
                                    dialog.dismiss();
                                    AppUtil.openPush(this);
                                }));
                    }
                }
            });
        } else {
            hideLoading();
        }
    }

    public void refresh() {
        select(0);
        // mType is TYPE_LOGIN only for the synchronous part of refreshData, so showLoading runs,
        // then it is reset to null. The callback does not read mType.
        mType = TYPE_LOGIN;
        refreshData();
        mType = null;
    }

    public void select(int which) {
        alphaIndicator.select(which);
        // Moves the pager without animation, keeping the indicator and page in step.
        viewPager.setCurrentItem(which, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        ready = false;
    }

    public void deviceMainScrollTo(int x, int y) {
        // fragmentDeviceMain is assigned in onCreate only when the screen was built.
        fragmentDeviceMain.scrollTo(x, y);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=1000 shows the toast and stores 1000. A press at t=2500 exits
        // because 1000+2000 > 2500; one at t=3500 would toast again.
        if (mBackPressed + TIME_EXIT > System.currentTimeMillis()) {
            super.onBackPressed();
            moveTaskToBack(false);
            ready = false;
            // Clearing hasRequest lets the next checkRefreshData run the update check again.
            BaseUpdateActivity.hasRequest = false;
        } else {
            ToastUtil.showShort("再点击一次退出程序");
            mBackPressed = System.currentTimeMillis();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CheckPermission.check(this, permissions, grantResults);
    }

    private static class MainAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        public MainAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            // With this behavior, only the currently selected fragment is moved to the resumed
            // state.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;
        }

        /**
         * addPage and delPage change the same list passed to the constructor, then notify the
         * pager.
         */
        public void addPage(int index, Fragment fragment) {
            fragments.add(index, fragment);
            notifyDataSetChanged();
        }

        public void delPage(int index) {
            fragments.remove(index);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            if (object instanceof Fragment) {
                if (fragments.contains(object)) {
                    return fragments.indexOf(object);
                }
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reacts only to user-info updates, after ready is set and while a token exists.
                // Any exception is caught and printed, so a bad update does not crash the
                // receiver.
                if ("android.userInfo.update.action".equals(intent.getAction())
                        && ready && BaseApplication.sqHelper.hasToken()) {
                    UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                    IotHomeDTO updateHome = userInfo != null ? userInfo.home() : null;
                    if (updateHome != null) {
                        if (updateHome.getUserType() == 1) {
                            addSmartFragment();
                        }
                    } else {
                        LogUtil.d(TAG, "用户没有设置默认组织");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
