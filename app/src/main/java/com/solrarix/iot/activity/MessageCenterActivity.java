/*
 * Shows a message center: a fixed system-message row, then a device-message section built from the
 * latest stored message of each type. onCreate registers a non-exported receiver for the update
 * action and starts a TaskMessageInfo fetch. onResume rebuilds the list with refreshView, and the
 * receiver rebuilds it only while the activity is resumed and the "message" extra equals "update".
 * Pull-to-refresh reruns the fetch and, on success, stores the current time in seconds, which the
 * refresh header shows as the last update time on a later launch. Tapping a row opens
 * MessageListActivity with that row's JSON tag as the "param" extra.
 */
package com.solrarix.iot.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.task.TaskMessageInfo;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.util.Date;
import java.util.List;

public class MessageCenterActivity extends BaseActivity {
    View toolbar, btnBack, btnSetting;
    QMUIGroupListView mGroupListView;
    SmartRefreshLayout mRefreshLayout;
    /**
     * True between onResume and onPause; the receiver ignores updates while it is false.
     */
    boolean isResume;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        setTag("MESSAGE_ACTIVITY");
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        btnSetting = findViewById(R.id.btn_setting);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        mGroupListView = findViewById(R.id.groupListView);
        StatusBarUtil.setPaddingSmart(this, toolbar);
        initListener();
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.userMessage.update.action");
        // Receivers with a higher priority value get an ordered broadcast first.
        intentFilter.setPriority(100);
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs with no callback; the list is drawn by onResume from data already in the database.
        getDefaultMessageInfo(null);
    }

    private void initListener() {
        btnBack.setOnClickListener(view -> back());
        btnSetting.setOnClickListener(view -> startActivity(new Intent(view.getContext(), MessageSettingActivity.class)));
        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getDefaultMessageInfo(success -> {
                    if (success) {
                        // Stored in seconds and multiplied by 1000 again when read back below.
                        SqliteHelper.helper.setDict("update_time", "message", (System.currentTimeMillis() / 1000) + "");
                    }
                    // Ends the refresh animation after a 2000 ms delay, shown as failed when
                    // success is false.
                    mRefreshLayout.finishRefresh(2000, success);
                });
            }
        });
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
        });
        String updateTime = SqliteHelper.helper.getDict("update_time", "message");
        ClassicsHeader classicsHeader = findViewById(R.id.classicsHeader);
        if (updateTime != null) {
            Date date = new Date();
            // The stored value is seconds, so "120" becomes 120000 ms.
            date.setTime(Long.parseLong(updateTime) * 1000);
            classicsHeader.setLastUpdateTime(date);
        }
    }

    /**
     * Loads the latest message of each message type.
     */
    private void getDefaultMessageInfo(TaskMessageInfo.CallBack callBack) {
        JSONObject param = new JSONObject();
        param.put("messageType", -1);
        TaskMessageInfo task = new TaskMessageInfo(BaseApplication.getContext(), "task_get", param);
        task.setCallBack(callBack);
        task.execute();
    }

    /**
     * Rebuilds the message list from the local database.
     */
    private void refreshView() {
        // The list is expected in order: an optional system message (type 0), an optional scene
        // message, then product messages.
        List<MessageInfo> defaultMessageInfo = BaseApplication.sqHelper.getDefaultMessageInfo();
        // A null result returns before removeAllViews, so the rows already shown stay in place.
        if (defaultMessageInfo == null) {
            return;
        }
        boolean showSection = false;
        // Clearing first keeps repeated calls from onResume and the receiver from stacking
        // duplicate sections.
        mGroupListView.removeAllViews();
        int imageSize = QMUIDisplayHelper.dp2px(this, 40);
        // Every row carries its own JSON tag, so this single listener serves all rows.
        View.OnClickListener listener = view -> {
            JSONObject item = (JSONObject) view.getTag();
            Intent intent = new Intent(getBaseContext(), MessageListActivity.class);
            intent.putExtra("param", item);
            startActivity(intent);
        };
        QMUICommonListItemView systemItem = mGroupListView.createItemView(
                ContextCompat.getDrawable(this, R.drawable.msg_system),
                "\u7cfb\u7edf\u6d88\u606f",
                "\u65e0\u6d88\u606f",
                0,
                1
        );
        JSONObject systemMessage = new JSONObject();
        systemMessage.put("messageType", 0);
        systemItem.setTag(systemMessage);
        systemItem.setTipPosition(QMUICommonListItemView.TIP_POSITION_RIGHT);
        systemItem.getDetailTextView().setSingleLine(true);
        systemItem.getDetailTextView().setEllipsize(TextUtils.TruncateAt.END);
        QMUIGroupListView.newSection(this)
                .setLeftIconSize(imageSize, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setUseTitleViewForSectionSpace(false)
                .addItemView(systemItem, listener)
                .addTo(mGroupListView);
        // With no messages only the system row remains, showing its default detail text.
        if (defaultMessageInfo.size() <= 0) {
            return;
        }
        int deviceStart = 0;
        // Only index 0 can be the system message; deviceStart marks where device rows begin. For
        // [system, scene, productA], the system message fills index 0, the scene row is index 1
        // and the loop starts at 2.
        if (defaultMessageInfo.get(0).getMessageType() == 0) {
            String body = defaultMessageInfo.get(0).getBody();
            systemItem.setDetailText(body);
            systemItem.showRedDot(!defaultMessageInfo.get(0).isAlreadyRead());
            deviceStart = 1;
        }

        QMUIGroupListView.Section deviceMessageSection = QMUIGroupListView.newSection(this)
                .setTitle("\u8bbe\u5907\u6d88\u606f")
                .setLeftIconSize(imageSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (defaultMessageInfo.size() > deviceStart) {
            MessageInfo info = defaultMessageInfo.get(deviceStart);
            // A scene message is recognised only directly after the system message.
            if (info.getMessageType() == 1 && "scene".equals(info.getDeviceTarget())) {
                showSection = true;
                QMUICommonListItemView productItem = mGroupListView.createItemView(
                        ContextCompat.getDrawable(this, R.drawable.msg_scene),
                        "\u573a\u666f\u6d88\u606f",
                        info.getBody(),
                        0,
                        1);
                productItem.setTipPosition(QMUICommonListItemView.TIP_POSITION_RIGHT);
                JSONObject temp = new JSONObject();
                temp.put("messageType", 1);
                temp.put("deviceTarget", "scene");
                productItem.setTag(temp);
                productItem.showRedDot(!info.isAlreadyRead());
                productItem.getDetailTextView().setSingleLine(true);
                productItem.getDetailTextView().setEllipsize(TextUtils.TruncateAt.END);
                deviceMessageSection.addItemView(productItem, listener);
                deviceStart += 1;
            }
            for (int i = deviceStart; i < defaultMessageInfo.size(); i++) {
                MessageInfo info0 = defaultMessageInfo.get(i);
                String productId = info0.getProductId();
                IotProductDTO iotProduct = BaseApplication.sqHelper.getIotProduct(productId);
                // Messages whose product is not in the local database produce no row.
                if (iotProduct == null) {
                    continue;
                }
                showSection = true;
                String itemHead = iotProduct.getShowText() + "\u6d88\u606f";
                // No callback is passed, so the row keeps whatever bitmap is returned immediately.
                Bitmap iconBitmap = iotProduct.getIconBitmap(IotProductDTO.ICON_ONLINE, null);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), iconBitmap);
                QMUICommonListItemView productItem = mGroupListView.createItemView(
                        drawable,
                        itemHead,
                        info0.getBody(),
                        0,
                        1);
                JSONObject temp = new JSONObject();
                temp.put("messageType", 1);
                temp.put("deviceTarget", "product");
                temp.put("deviceTargetValue", iotProduct.getId());
                productItem.setTag(temp);
                productItem.setTipPosition(QMUICommonListItemView.TIP_POSITION_RIGHT);
                productItem.showRedDot(!info0.isAlreadyRead());
                productItem.getDetailTextView().setSingleLine(true);
                productItem.getDetailTextView().setEllipsize(TextUtils.TruncateAt.END);
                deviceMessageSection.addItemView(productItem, listener);
            }
        }
        // The device section is attached only when at least one scene or product row was added, so
        // an empty titled section is never shown.
        if (showSection) {
            deviceMessageSection.addTo(mGroupListView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate and clears the field so a second call
        // does nothing.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResume = false;
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions from the rebuild are caught and printed, so they do not propagate out of
            // onReceive.
            try {
                // All three conditions must hold: the matching action, a resumed activity and the
                // "update" extra. Updates that arrive while paused are picked up by the
                // refreshView call in onResume.
                if ("android.userMessage.update.action".equals(intent.getAction()) && isResume && "update".equals(intent.getStringExtra("message"))) {
                    refreshView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
