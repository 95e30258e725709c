/*
 * Lists ZigBee devices found in an MQTT discovery round and lets the user open each one in the
 * device editor. On start, and on each tap of the search button, beginSearch subscribes to the
 * home's device-add topic, publishes a signed discovery request and shows a counting dialog. The
 * registered receiver turns each discovery broadcast into an AppDevice, drops duplicates, and adds
 * the device either at once or after a bind task succeeds. zigbeeDeviceList is shared by the
 * adapter, the receiver and the dialog's cancel handler, and stays null until the first device
 * arrives. Cancelling the counter unsubscribes and, if devices were found, saves them and
 * broadcasts a data refresh.
 */
package com.solrarix.iot.homepro.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.task.TaskBindDevice;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.SignUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.ZigbeeListAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.AddZigBeeCounterView;
import com.solrarix.iot.homepro.view.NoStatusBarDialog;
import com.solrarix.swipemenulistview.SwipeMenuCreator;
import com.solrarix.swipemenulistview.SwipeMenuItem;
import com.solrarix.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class ZigBeeListActivity extends BaseActivity {

    View toolbar;
    View btnBack;
    View btnSearch;

    TextView tvTitle;
    TextView tvDiscover;

    SwipeMenuListView mListView;

    /**
     * Built by the first beginSearch call and reused by later ones; its counter view's cancel
     * handler is what ends a search.
     */
    Dialog dialog;
    ZigbeeListAdapter zigbeeListAdapter;
    /**
     * Null until the first discovery broadcast. Entries added by the receiver carry ids with a
     * "|snCode" suffix.
     */
    List<AppDevice> zigbeeDeviceList;
    BroadcastReceiver broadcastReceiver;
    AddZigBeeCounterView addZigBeeCounterView;
    /**
     * Ids of devices whose bind task is still running, so a repeated discovery message cannot
     * start a second bind for the same device.
     */
    private final List<String> bindingIds = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zigbee_list);
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        btnSearch = findViewById(R.id.btn_search);
        tvTitle = findViewById(R.id.tv_title);
        tvDiscover = findViewById(R.id.tv_discover);
        mListView = findViewById(R.id.list_view);

        initView();
        initListener();

        setShowNetStatusTip(false);
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.mqtt.discover.zigbee.update.action");
        intentFilter.addAction("android.device.info.update.action");
        // Registered as not exported, so broadcasts from other apps cannot reach the receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Posted rather than called directly, so the search and its dialog start after the current
        // lifecycle step has finished instead of inside onCreate.
        new Handler().post(this::beginSearch);
    }

    private void initView(){
        StatusBarUtil.setPaddingSmart(this, toolbar);
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        // With no stored user the session is treated as logged out, and the list and its menu are
        // never set up.
        if (userInfo == null) {
            BaseApplication.sqHelper.sendLogout(HttpUtil.Result.ErrCodeNoToken.getMessage());
            return;
        }

        tvTitle.setText("");
        initZigbeeListView();
    }

    private void initZigbeeListView(){
        // The list is always null here, because the receiver is registered only after initView;
        // data arrives later through reset.
        zigbeeListAdapter = new ZigbeeListAdapter(this, zigbeeDeviceList);
        mListView.setAdapter(zigbeeListAdapter);
        SwipeMenuCreator creator = menu -> {

            int width = (int) getResources().getDimension(R.dimen.dp_70);
            float fontSize = getResources().getDimension(R.dimen.sp_16);
            float scale = getResources().getDisplayMetrics().density;
            // getDimension returns pixels, so dividing by density gives a density-independent
            // size: 32px at density 2.0 becomes 16.
            int fSize = (int) (fontSize / scale);

            SwipeMenuItem item ;
            item = new SwipeMenuItem(getApplicationContext());
            item.setBackground(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.color_primary)));
            item.setWidth(width);
            item.setTitle(getResources().getString(R.string.edit));
            item.setTitleSize(fSize);
            item.setTitleColor(Color.WHITE);
            item.setIcon(R.drawable.ic_edit);
            menu.addMenuItem(item);
        };
        mListView.setMenuCreator(creator);

        // Each row has a single menu item, so index is ignored and any swipe action opens the
        // editor for that row.
        mListView.setOnMenuItemClickListener((position, menu, index) -> {
            edit(position);
            return true;
        });


        // A tap opens the same editor as the swipe action, keyed by the stored device id.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            AppDevice device = zigbeeDeviceList.get(position);
            Intent intent = new Intent(ZigBeeListActivity.this, ModifyDeviceActivity.class);
            intent.putExtra("deviceId", device.getId());
            startActivity(intent);
        });

    }

    private void reset(){
        if (zigbeeDeviceList == null || zigbeeDeviceList.isEmpty()) {
            // The title doubles as the empty-state text when nothing has been found yet.
            tvTitle.setText("暂无数据");
        } else {
            tvTitle.setText("ZigBee设备");
        }
        zigbeeListAdapter.setDataSet(zigbeeDeviceList);
        if (mListView != null) {
            mListView.resetTouchState();
        }
        if (zigbeeListAdapter != null) {
            zigbeeListAdapter.notifyDataSetChanged();
        }
    }

    private void edit(int position){
        if (zigbeeDeviceList != null) {
            AppDevice device = zigbeeDeviceList.get(position);
            Intent intent = new Intent(this, ModifyDeviceActivity.class);
            intent.putExtra("deviceId", device.getId());
            startActivity(intent);
        }
    }


    private void initListener(){
        btnBack.setOnClickListener(view -> back());
        btnSearch.setOnClickListener(view -> beginSearch());
    }

    private void beginSearch(){
        // Runs only while the MQTT service exists and is connected; otherwise the tap does
        // nothing.
        if (BaseMqService.service != null && BaseMqService.service.isConnected()) {
            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
            if (StringUtil.isEmpty(userInfo.getHomeId())) {
                ToastUtil.showShort(getResources().getString(R.string.no_home_tips));
                return;
            }

            String[] subAct = new String[1];
            // The trailing '#' wildcard covers every sub-topic under this home's device-add path.
            // The subscription is made before the request is published, so that replies to the
            // request below are not missed.
            subAct[0] = "sys/fya/iot/system/device/add/" + userInfo.getHomeId() + "/#";
            // A one-element array left at zero, paired with the single topic.
            int[] gas = new int[1];
            BaseMqService.service.subscribe(subAct, gas);

            com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
            jsonObject.put("deviceType", "ACCESS");
            // The signature is computed over the payload before the sign field is added, and the
            // home id is passed in alongside it.
            String sign = SignUtil.getSign(jsonObject, userInfo.getHomeId());
            jsonObject.put("sign", sign);
            //发送
            BaseMqService.service.publish("sys/fya/iot/system/zigbee/home/" + userInfo.getHomeId(),
                    jsonObject.toJSONString());


            // The dialog and counter view are built once, so the cancel handler keeps the topic
            // array captured on this first call.
            if (dialog == null) {
                addZigBeeCounterView = new AddZigBeeCounterView(ZigBeeListActivity.this);
                dialog = new NoStatusBarDialog(ZigBeeListActivity.this, R.style.dialogutil_popwindow_style);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);

                dialog.setContentView(addZigBeeCounterView);
                // Cancelling the counter ends the search. It dismisses the dialog, drops the
                // subscription, then saves any found devices and tells other screens to reload.
                addZigBeeCounterView.setOnCancelListener(() -> {
                    dialog.dismiss();
                    LogUtil.d("ZigbeeListActivity", "搜索完毕");
                    if (BaseMqService.service != null) {
                        BaseMqService.service.unsubscribe(subAct);
                    }
                    if (zigbeeDeviceList != null && !zigbeeDeviceList.isEmpty()) {
                        DeviceImpl.updateZigBeeDevices(zigbeeDeviceList);
                        sendBroadcast(new Intent("android.data.refresh.action"));
                    }
                });
            }
            Window window = dialog.getWindow();
            // Without a window, the dialog is not shown and the counter is not started.
            if (window != null) {
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                // Makes the dialog cover the whole screen.
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
                dialog.show();
                addZigBeeCounterView.beginCount();
            }
        }
    }

    /**
     * Linear scan by id. Because ids already carry the snCode suffix, the same device reported
     * under two different snCodes counts as two distinct entries.
     */
    private boolean isRepeat(AppDevice deviceSets){
        if (zigbeeDeviceList == null || zigbeeDeviceList.isEmpty()) {
            return false;
        }

        for (AppDevice device : zigbeeDeviceList) {
            if (StringUtil.isEqual(device.getId(), deviceSets.getId())) {
                return true;
            }
        }

        return false;
    }



    @Override
    protected void onDestroy() {
        // The topic is unsubscribed here only while a search dialog is still showing. The topic
        // string is rebuilt from the current home id.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
            if (BaseMqService.service != null && userInfo != null) {
                BaseMqService.service.unsubscribe(new String[]{"sys/fya/iot/system/device/add/" + userInfo.getHomeId() + "/#"});
            }
        }
        super.onDestroy();
        // Unregistered after super.onDestroy, and the field is cleared so the receiver is not
        // unregistered twice.
        if (broadcastReceiver != null){
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are ignored unless there is a logged-in user with a current home.
            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
            if (userInfo == null){
                return;
            }
            IotHomeDTO home = userInfo.home();
            if (home == null){
                return;
            }
            if ("android.mqtt.discover.zigbee.update.action".equals(action)){
                byte[] payload = intent.getByteArrayExtra("data");
                String snCode = intent.getStringExtra("snCode");
                if (payload != null && !StringUtil.isEmpty(snCode)){
                    // Decoded with the platform default charset before fastjson maps it onto
                    // AppDevice.
                    String content = new String(payload);
                    try {
                        AppDevice device = JSONObject.parseObject(content, AppDevice.class);
                        if (device != null){
                            if (zigbeeDeviceList == null){
                                zigbeeDeviceList = new ArrayList<>();
                            }

                            // The id is made unique per snCode by appending it. For example, id 12
                            // from snCode AB becomes "12|AB", and this combined id is what
                            // isRepeat, bindingIds and the device-info lookup compare.
                            device.setId(device.getId() + "|" + snCode);
                            device.setSnCode(snCode);

                            // Skips devices that are already listed or still binding, so duplicate
                            // discovery messages neither add a second row nor start another bind.
                            if (!isRepeat(device) && !bindingIds.contains(device.getId())){
                                // User type 1 lists the device directly. Any other type must first
                                // bind it through TaskBindDevice, and the device appears only if
                                // the bind reports true.
                                if (home.getUserType() == 1){
                                    zigbeeDeviceList.add(device);
                                    reset();
                                } else {
                                    // Marked before the task starts, so a discovery message
                                    // arriving while the bind runs is skipped.
                                    bindingIds.add(device.getId());
                                    new TaskBindDevice(device.realId(), device.getSnCode(), new TaskBindDevice.Callback() {
                                        @Override
                                        public void onFinished(Boolean result) {
                                            // Cleared on both finish and cancel. After a failed
                                            // bind, a later discovery of the same device can
                                            // therefore try again, while after a successful one
                                            // isRepeat blocks it.
                                            bindingIds.remove(device.getId());
                                            if (result){
                                                zigbeeDeviceList.add(device);
                                                reset();
                                            }
                                        }
                                        @Override
                                        public void onCancel() {
                                            bindingIds.remove(device.getId());
                                        }
                                    }).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                                }
                            }
                        }
                    } catch (Exception e){
                        // A malformed payload is only logged, and the list is left unchanged.
                        e.printStackTrace();
                    }
                }
            }

            // Checked separately, but the two actions differ, so at most one of the two blocks
            // runs for a given intent.
            if ("android.device.info.update.action".equals(action)){
                String deviceInfo = intent.getStringExtra("deviceInfo");
                if (!StringUtil.isEmpty(deviceInfo)){
                    // Only the id is taken from the broadcast; the full record is reloaded from
                    // the local device store.
                    String id = JSONObject.parseObject(deviceInfo).getString("id");
                    if (zigbeeDeviceList != null){
                        for (int i = 0; i < zigbeeDeviceList.size(); i++){
                            if (StringUtil.isEqual(zigbeeDeviceList.get(i).getId(), id)){
                                AppDevice appDevice = DeviceImpl.getDeviceQuickly(id);
                                if (appDevice != null){
                                    // Replaced in place and followed by a plain adapter refresh,
                                    // so the title is not recomputed. The loop stops at the first
                                    // match, and ids not in the list are ignored.
                                    zigbeeDeviceList.set(i, appDevice);
                                    zigbeeListAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
