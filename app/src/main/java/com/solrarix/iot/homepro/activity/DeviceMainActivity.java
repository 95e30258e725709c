/*
 * Hosts one device-list fragment for an area. It builds the fragment from the intent's area id,
 * parent-only flag and expanded flag, and swaps it for a new one when changeTo picks another area.
 * Back presses go to the fragment while one exists. A receiver registered in onCreate and removed
 * in onDestroy listens for the app's update broadcast and closes the screen when the logged-in
 * user is deleted or forbidden.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.fragment.FragmentDeviceMain;
import com.solrarix.iot.homepro.init.BaseApplication;

public class DeviceMainActivity extends BaseActivity {
    private FragmentDeviceMain fragmentDeviceMain;

    private String mParentAreaId;
    private boolean mExpanded;
    private boolean mParentOnly;

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_main);
        // Without extras the area id stays null and both flags stay false, so expanded is false
        // here rather than the default true used when extras exist.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mParentAreaId = bundle.getString("parentAreaId");
            mParentOnly = bundle.getBoolean("parentOnly", false);
            mExpanded = bundle.getBoolean("expanded", true);
        }

        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.mqtt.update.action");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // After recreation the fragment manager has already restored the fragment, and reusing it
        // keeps initView from adding a second one into lay_frame.
        if (savedInstanceState != null) {
            fragmentDeviceMain = (FragmentDeviceMain) getSupportFragmentManager().findFragmentById(R.id.lay_frame);
        }
        initView();
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the activity stays
        // alive.
        moveTaskToBack(false);
    }

    private void initView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A new fragment is built only when none exists; its arguments pass the area id under the
        // key parentGroupId and mark it as hosted by an activity.
        if (fragmentDeviceMain == null) {
            fragmentDeviceMain = new FragmentDeviceMain();
            Bundle bundle = new Bundle();
            bundle.putString("parentGroupId", mParentAreaId);
            bundle.putString("panelType", "activity");
            bundle.putBoolean("parentOnly", mParentOnly);
            fragmentDeviceMain.setArguments(bundle);
            transaction.add(R.id.lay_frame, fragmentDeviceMain);
        }
        // Also runs for a restored fragment, so the expanded state from the intent or from
        // changeTo is applied each time.
        fragmentDeviceMain.setExpanded(mExpanded);
        transaction.show(fragmentDeviceMain);
        transaction.commit();
    }

    public void changeTo(IotAreaDTO iotAreaDTO, boolean parentOnly) {
        mParentAreaId = iotAreaDTO.getId();
        mParentOnly = parentOnly;
        if (fragmentDeviceMain != null) {
            // Keeps the current expanded state so the replacement fragment opens the same way; for
            // example, a collapsed list stays collapsed after switching area.
            mExpanded = fragmentDeviceMain.getExtended();
            // Removing the fragment and nulling the field makes initView take its create branch,
            // building a fresh fragment with the new area id and parentOnly.
            getSupportFragmentManager().beginTransaction().remove(fragmentDeviceMain).commit();
            fragmentDeviceMain = null;
        }
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (fragmentDeviceMain != null) {
                fragmentDeviceMain.back();
                return true;
            }
        }
        // With a fragment, back is its own: it steps up one area or closes this screen. Only
        // without one does super run.
        return super.onKeyDown(keyCode, event);
    }


    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.mqtt.update.action".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                byte[] data = intent.getByteArrayExtra("data");
                // Only these two types are handled, and their data is read as JSON text carrying a
                // userId.
                if ("USER_INFO_DELETE".equals(type) || "USER_INFO_FORBIDDEN".equals(type)) {
                    JSONObject jsonObject = JSON.parseObject(new String(data));
                    // 销毁页面
                    if (BaseApplication.sqHelper.getUserInfo().getId().equals(jsonObject.getString("userId")) && !isFinishing()) {
                        AppActivityManager.finishActivity(DeviceMainActivity.this);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver set up in onCreate so it no longer holds this activity after
        // destruction.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results on to CheckPermission after the base handling.
        CheckPermission.check(this, permissions, grantResults);
    }
}
