/*
 * Builds a settings screen of push-notification switches and rows, sends each user toggle to the
 * server through TaskSetUserPush, and walks the user through WeChat binding and account following
 * when WeChat push is turned on. initView reads the stored UserInfo once, creates switches keyed
 * by their tag in swMap, and ends with checkStatus, which shows or hides the per-device rows and
 * enables the quiet-hours row from the switch states. Server replies come back to setUserPush,
 * which reverts a failed switch while ignoreChange is raised so no second request is sent. A
 * broadcast with the action android.bindWx.action leads to the follow check, and an OK result from
 * the QR-code screen leads back to checkWxSwitcher.
 */
package com.solrarix.iot.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSetUserPush;
import com.solrarix.appcore.task.TaskWxFollowStatus;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.WxQrCodeActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 类说明：消息设置
 */
public class MessageSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    View toolbar;
    View btnBack;
    QMUIGroupListView mGroupListView;
    /**
     * Scene and product-type rows whose visibility checkStatus ties to the productAll switch; the
     * master device switch row itself is not in this list.
     */
    List<QMUICommonListItemView> deviceItemViews = new ArrayList<>();
    BroadcastReceiver broadcastReceiver;
    /**
     * Switches keyed by the same string as their tag, so setUserPush can find the switch named by
     * a request's source and checkStatus can read productAll and disturb.
     */
    Map<String, Switch> swMap = new HashMap<>();
    /**
     * While true, onCheckedChanged returns at once; setUserPush raises it around its own
     * setChecked calls.
     */
    boolean ignoreChange;
    QMUICommonListItemView msgDisturbTime;
    Switch wxSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_setting);
        setTag("MESSAGE_ACTIVITY");
        toolbar = this.findViewById(R.id.toolbar);
        btnBack = this.findViewById(R.id.btn_back);
        mGroupListView = (QMUIGroupListView) findViewById(R.id.groupListView);
        initView();
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.bindWx.action");
        // Registered as not exported, so the receiver does not get broadcasts from other apps;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);
        btnBack.setOnClickListener(v -> back());
        UserInfo info = SqliteHelper.getInstance().getUserInfo();
        // With no stored user, no rows or switches are built, swMap stays empty and msgDisturbTime
        // stays null; the null guard in checkStatus covers that case.
        if (info == null) {
            return;
        }
        int switchMinWidth = getResources().getDimensionPixelSize(R.dimen.dp_25);
        QMUICommonListItemView wxItem = mGroupListView.createItemView(null, "微信接收消息", "绑定微信并关注公众号后可在微信中接收消息", QMUICommonListItemView.VERTICAL, QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        wxItem.setOrientation(QMUICommonListItemView.HORIZONTAL);
        wxSwitch = new Switch(this);
        wxSwitch.setSwitchMinWidth(switchMinWidth);
        wxSwitch.setThumbResource(R.drawable.thumb);
        wxSwitch.setTrackResource(R.drawable.track);
        // The WeChat switch mirrors isWxPush directly, unlike the system and device switches
        // below, which show the inverse of their stored flags.
        wxSwitch.setChecked(info.isWxPush());
        wxSwitch.setTag("wxPush");
        wxSwitch.setOnCheckedChangeListener(this);
        swMap.put("wxPush", wxSwitch);
        wxItem.addAccessoryCustomView(wxSwitch);

        QMUIGroupListView.Section wxSection = QMUIGroupListView.newSection(this).setTitle("向微信推送消息")
                .setUseTitleViewForSectionSpace(false)
                .addItemView(wxItem, null);

        wxSection.addTo(mGroupListView);
        // Runs after wxSwitch is set from the stored flag, so a switch stored as on is turned off
        // if the server reports the account is not followed.
        checkWxSwitcher();


        QMUICommonListItemView appSettingItem = mGroupListView.createItemView(null, "系统消息", null, QMUICommonListItemView.VERTICAL, QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        Switch appSwitch = new Switch(this);
        appSwitch.setSwitchMinWidth(switchMinWidth);
        appSwitch.setThumbResource(R.drawable.thumb);
        appSwitch.setTrackResource(R.drawable.track);
        // Inverted: a stored isSystemPush of true shows the switch off, and onCheckedChanged
        // inverts back when sending status.
        appSwitch.setChecked(!info.isSystemPush());
        appSwitch.setTag("system");
        appSwitch.setOnCheckedChangeListener(this);
        swMap.put("system", appSwitch);
        appSettingItem.addAccessoryCustomView(appSwitch);

        QMUIGroupListView.Section appSection = QMUIGroupListView.newSection(this).setTitle("接收系统通知")
                .setUseTitleViewForSectionSpace(false)
                .addItemView(appSettingItem, null);
        appSection.addTo(mGroupListView);

        QMUIGroupListView.Section deviceSection = QMUIGroupListView.newSection(this).setTitle("接收设备通知");

        QMUICommonListItemView allDeviceItem = mGroupListView.createItemView(null, "设备通知", null, QMUICommonListItemView.VERTICAL, QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        Switch allSwitch = new Switch(this);
        allSwitch.setSwitchMinWidth(switchMinWidth);
        allSwitch.setThumbResource(R.drawable.thumb);
        allSwitch.setTrackResource(R.drawable.track);
        // Inverted like the system switch: a stored isDeviceStatus of true shows this switch off.
        allSwitch.setChecked(!info.isDeviceStatus());
        allSwitch.setTag("productAll");
        allSwitch.setOnCheckedChangeListener(this);
        swMap.put("productAll", allSwitch);
        allDeviceItem.addAccessoryCustomView(allSwitch);
        deviceSection.addItemView(allDeviceItem, null);

        List<IotSceneDTO> scenes = BaseApplication.sqHelper.getSortableScenes();
        // The scene row exists only when at least one sortable scene is stored. It opens
        // SceneMessageSettingActivity only if notifications are enabled; otherwise it offers the
        // notification settings.
        if (scenes != null && scenes.size() > 0) {
            QMUICommonListItemView sceneItem = mGroupListView.createItemView(null, "场景通知", null, QMUICommonListItemView.VERTICAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
            sceneItem.setTag("sceneAll");
            deviceSection.addItemView(sceneItem, v -> {
                if (AppUtil.isNotificationEnabled(this, "solrarix")) {
                    Intent intent = new Intent(v.getContext(), SceneMessageSettingActivity.class);
                    startActivity(intent);
                } else {
                    QMUIDialog.MessageDialogBuilder dialog = createDialogBuilder()
                            .setMessage(getResources().getString(R.string.push_closed))
                            .setCanceledOnTouchOutside(true)
                            .addAction("取消", (dialog1, index) -> dialog1.dismiss())
                            .addAction("去设置", (dialog1, index) -> {
                                dialog1.dismiss();
                                AppUtil.openPush(this);
                            });
                    showDialog(dialog);
                }
            });
            deviceItemViews.add(sceneItem);
        }
        // Shared by all product-type rows; each row's tag holds its product type id, which is
        // passed on as the productId extra.
        View.OnClickListener listener = v -> {
            if (AppUtil.isNotificationEnabled(this, "solrarix")) {
                Intent intent = new Intent(v.getContext(), DeviceMessageSettingActivity.class);
                intent.putExtra("productId", (String) v.getTag());
                startActivity(intent);
            } else {
                showTipDialog();
            }
        };
        // Collects the distinct product type ids of the listed devices; devices whose product is
        // not found locally are skipped, and the contains check keeps each id once.
        List<AppDevice> devices = DeviceImpl.getDevicesByProductAndArea(null, null, true);
        List<String> productTypeIds = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            AppDevice device = devices.get(i);
            IotProductDTO iotProduct = BaseApplication.sqHelper.getIotProduct(device.getProductId());
            if (iotProduct != null) {
                String pid = iotProduct.getProductTypeId();
                if (!productTypeIds.contains(pid)) {
                    productTypeIds.add(pid);
                }
            }
        }
        // Rows follow the iteration order of the types map, not the device order, and only types
        // used by some device get a row. Example: devices of types B and A, with types ordered A,
        // B, C, give rows A then B.
        LinkedHashMap<String, IotProductDTO> types = BaseApplication.sqHelper.getProductTypes();
        if (types != null) {
            for (Map.Entry<String, IotProductDTO> entry : types.entrySet()) {
                IotProductDTO ip = entry.getValue();
                if (productTypeIds.contains(ip.getId())) {
                    String show = ip.getShowText() + "通知";
                    QMUICommonListItemView typeItem = mGroupListView.createItemView(null, show, null, QMUICommonListItemView.VERTICAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
                    typeItem.setTag(ip.getId());
                    deviceSection.addItemView(typeItem, listener);
                    deviceItemViews.add(typeItem);
                }
            }
        }
        // The section, master switch included, is attached only if at least one scene or
        // product-type row was created.
        if (deviceItemViews.size() > 0) {
            deviceSection.addTo(mGroupListView);
        }


        QMUICommonListItemView disturbSettingItem = mGroupListView.createItemView(null, "消息免打扰", null, QMUICommonListItemView.VERTICAL, QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        Switch disturbSwitch = new Switch(this);
        disturbSwitch.setSwitchMinWidth(switchMinWidth);
        disturbSwitch.setThumbResource(R.drawable.thumb);
        disturbSwitch.setTrackResource(R.drawable.track);
        disturbSwitch.setChecked(info.isDisturbStatus());
        disturbSwitch.setTag("disturb");
        disturbSwitch.setOnCheckedChangeListener(this);
        swMap.put("disturb", disturbSwitch);
        disturbSettingItem.addAccessoryCustomView(disturbSwitch);

        String timeText;
        // The detail reads start~end only when both ends are set; if either is empty it shows 未设置.
        if (!StringUtil.isEmpty(info.getDisturbStart()) && !StringUtil.isEmpty(info.getDisturbEnd())) {
            timeText = info.getDisturbStart() + "~" + info.getDisturbEnd();
        } else {
            timeText = "未设置";
        }
        msgDisturbTime = mGroupListView.createItemView(null, "免打扰时段", timeText, QMUICommonListItemView.VERTICAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        msgDisturbTime.setTag("disturbTime");

        QMUIGroupListView.Section disturbSection = QMUIGroupListView.newSection(this).setTitle("免打扰");
        disturbSection.addItemView(disturbSettingItem, null);
        disturbSection.addItemView(msgDisturbTime,
                v -> {
                    // checkStatus disables this row while the quiet-hours switch is off, so a tap
                    // then does nothing.
                    if (!v.isEnabled()) {
                        return;
                    }
                    if (AppUtil.isNotificationEnabled(this, "solrarix")) {
                        Intent intentDisturb = new Intent(v.getContext(), MessageDisturbTimeActivity.class);
                        // Launched through launcherDisturbTime so the detail text can be reread
                        // when the time screen returns OK.
                        launcherDisturbTime.launch(intentDisturb);
                    } else {
                        showTipDialog();
                    }
                }
        );
        disturbSection.addTo(mGroupListView);
        // swMap is full at this point, so checkStatus sets the initial row visibility and the
        // quiet-hours row state.
        checkStatus();

        if (!AppUtil.isNotificationEnabled(this, "solrarix")) {
            showTipDialog();
        }
    }

    /**
     * Only a checked switch is queried. If the query succeeds and reports not followed, unchecking
     * fires onCheckedChanged (ignoreChange is false), which sends wxPush with status false. A
     * failed query leaves the switch as it is.
     */
    private void checkWxSwitcher() {
        if (wxSwitch.isChecked()) {
            new TaskWxFollowStatus((isSuccess, isFollow) -> {
                if (isSuccess && !isFollow) {
                    wxSwitch.setChecked(false);
                }
            }).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
        }
    }

    /**
     * Asks before starting WeChat authorization. Cancel unchecks wxSwitch, which goes through
     * onCheckedChanged and sends the off state. The authorize action sends a SendAuth request with
     * the bind scope and state and leaves the switch on.
     */
    private void attemptBindWeiXin() {
        QMUIDialog.MessageDialogBuilder dialog = createDialogBuilder()
                .setTitle("授权绑定微信")
                .setMessage(getResources().getString(R.string.wx_bind_tip))
                .setCanceledOnTouchOutside(true)
                .addAction("取消", (dialog1, index) -> {
                    dialog1.dismiss();
                    wxSwitch.setChecked(false);
                })
                .addAction("授权绑定", (dialog1, index) -> {
                    dialog1.dismiss();
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = IntentConstants.WX_SCOPE_USERINFO;
                    req.state = IntentConstants.WX_STATE_BIND;
                    BaseApplication.wxApi.sendReq(req);
                });
        showDialog(dialog);
    }

    /**
     * Queries the follow status in the background and shows nothing if the query fails or the
     * account already follows. Otherwise cancel turns WeChat push back off, and 去关注 opens
     * WxQrCodeActivity through launcherFollow, whose OK result reruns checkWxSwitcher.
     */
    private void attemptToFollowWx() {
        new TaskWxFollowStatus((isSuccess, isFollow) -> {
            if (isSuccess && !isFollow) {
                QMUIDialog.MessageDialogBuilder dialog = createDialogBuilder()
                        .setTitle("关注公众号")
                        .setMessage(getResources().getString(R.string.wx_push_tip))
                        .setCanceledOnTouchOutside(true)
                        .addAction("取消", (dialog1, index) -> {
                            dialog1.dismiss();
                            wxSwitch.setChecked(false);
                        })
                        .addAction("去关注", (dialog1, index) -> {
                            dialog1.dismiss();
                            Intent intentQRCode = new Intent(MessageSettingActivity.this, WxQrCodeActivity.class);
                            launcherFollow.launch(intentQRCode);
                        });
                showDialog(dialog);
            }
        }).executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
    }


    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the bind action it was registered for, then checks whether the bound
            // account still needs to follow.
            if ("android.bindWx.action".equals(intent.getAction())) {
                ToastUtil.showShort("绑定成功");
                attemptToFollowWx();
            }
        }
    }


    private void showTipDialog() {
        QMUIDialog.MessageDialogBuilder dialog = createDialogBuilder()
                .setTitle("打开通知")
                .setMessage(getResources().getString(R.string.push_closed))
                .setCanceledOnTouchOutside(true)
                .addAction("取消", (dialog1, index) -> dialog1.dismiss())
                .addAction("去设置", (dialog1, index) -> {
                    dialog1.dismiss();
                    AppUtil.openPush(this);
                });
        showDialog(dialog);
    }

    /**
     * Sends the request in the background. data carries source, the switch tag, and status, the
     * server value, which is already inverted for system and productAll.
     */
    private void setUserPush(JSONObject data) {
        new TaskSetUserPush(data, isSuccess -> {
            if (!isSuccess) {
                String source = data.getString("source");
                boolean status = data.getBooleanValue("status");
                Switch sw = swMap.get(source);
                // Recomputes the checked state that produced status, using the inverse of the
                // mapping in onCheckedChanged. Example: source system with status false gives
                // checked = (false == false) = true, so a system switch that is still checked is
                // set back to unchecked.
                boolean checked = status == ("wxPush".equals(source) || "disturb".equals(source));
                // On failure the switch is reverted only while its checked state still equals the
                // checked state that was sent. ignoreChange is raised around setChecked so that this
                // revert does not call onCheckedChanged and send another request.
                if (sw != null && sw.isChecked() == checked) {
                    ignoreChange = true;
                    sw.setChecked(!checked);
                    checkStatus();
                    ignoreChange = false;
                }
            } else {
                // On success only the dependent rows are refreshed; the switch keeps its state.
                ignoreChange = true;
                checkStatus();
                ignoreChange = false;
            }
        }).execute();
    }

    /**
     * Returns early when either switch was never created, which covers the no-user case in
     * initView. Example: with productAll checked every scene and product-type row is shown; with
     * disturb unchecked the quiet-hours row is disabled and dimmed to 0.6 alpha.
     */
    private void checkStatus() {
        Switch disableAllSwitch = swMap.get("productAll");
        Switch disturbSwitch = swMap.get("disturb");
        if (disableAllSwitch == null || disturbSwitch == null) {
            return;
        }
        boolean disableAll = disableAllSwitch.isChecked();
        for (int i = 0; i < deviceItemViews.size(); i++) {
            deviceItemViews.get(i).setVisibility(disableAll ? View.VISIBLE : View.GONE);
        }
        boolean disturb = disturbSwitch.isChecked();
        msgDisturbTime.setEnabled(disturb);
        msgDisturbTime.setAlpha(disturb ? 1f : 0.6f);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChange) {
            return;
        }
        // When notifications are off, the tip dialog is shown and nothing is sent, but the switch
        // keeps its new position.
        if (AppUtil.isNotificationEnabled(this, "solrarix")) {
            String tag = (String) buttonView.getTag();
            JSONObject object = new JSONObject();
            object.put("source", tag);
            // wxPush and disturb send their checked state as is; system and productAll send its
            // inverse. Example: turning the system switch on sends status = (true == false) =
            // false.
            object.put("status", isChecked == ("wxPush".equals(tag) || "disturb".equals(tag)));
            // The request is sent before the bind or follow flow starts, so WeChat push is first
            // stored as on; if the user then cancels, the cancel handlers uncheck the switch,
            // which sends off.
            setUserPush(object);
            if ("wxPush".equals(tag) && isChecked) {
                // An empty stored openId means no WeChat account is bound yet, so binding comes
                // before the follow check.
                if (StringUtil.isEmpty(BaseApplication.sqHelper.getUserInfo().getWxOpenId())) {
                    attemptBindWeiXin();
                } else {
                    attemptToFollowWx();
                }
            }
        } else {
            showTipDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate did not reach the registration.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires. On OK the user record is reread from the database to get
     * the new quiet-hours range; other results leave the text unchanged.
     */
    ActivityResultLauncher<Intent> launcherDisturbTime = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    UserInfo user = SqliteHelper.getInstance().getUserInfo();
                    String timeText;
                    if (!StringUtil.isEmpty(user.getDisturbStart()) && !StringUtil.isEmpty(user.getDisturbEnd())) {
                        timeText = user.getDisturbStart() + "~" + user.getDisturbEnd();
                    } else {
                        timeText = "未设置";
                    }
                    msgDisturbTime.setDetailText(timeText);
                }
            });

    /**
     * Rechecks the follow status after the QR-code screen returns OK; any other result leaves the
     * switch as it is.
     */
    ActivityResultLauncher<Intent> launcherFollow = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    checkWxSwitcher();
                }
            });
}
