package com.solrarix.iot.homepro.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.util.AppUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.activity.MessageCenterActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.AboutActivity;
import com.solrarix.iot.homepro.activity.BindHomeActivity;
import com.solrarix.iot.homepro.activity.MemberListActivity;
import com.solrarix.iot.homepro.activity.ShareDevicesActivity;
import com.solrarix.iot.homepro.activity.SystemSetActivity;
import com.solrarix.iot.homepro.activity.UserSetActivity;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.OnMultiClickListener;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.yanzhenjie.permission.AndPermission;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "My" tab: home name, the device/scene/smart counts and a settings list, kept current by app-wide
 * broadcasts that this fragment listens for.
 */
public class FragmentMe extends Fragment {
    View view;

    private QMUIGroupListView mGroupListView;
    private TextView tvHomeName;
    private TextView tvDeviceNum;
    private TextView tvSceneNum;
    private TextView tvSmartNum;
    private LinearLayout deviceBtn;
    private LinearLayout sceneBtn;
    private LinearLayout smartBtn;
    private RelativeLayout smartLayout;
    private BroadcastReceiver broadcastReceiver;

    private static final String SHARE_HOME = "分享设备";
    private static final String MEMBER = "我的成员";
    private static final String CHECK_UPDATE = "检查更新";
    private static final String ABOUT = "关于我们";
    private static final String FEED_BACK = "用户反馈";
    private static final String SYSTEM_SET = "系统设置";
    private static final String USER_SET = "账户设置";
    private static final String CHANGE_HOME = "选择组织";
    private static final String MESSAGE_CENTER = "消息中心";

    private QMUICommonListItemView feedback;
    /**
     * Set by the feedback SDK callback and read when the list is built and by the receiver. It
     * starts at 0, so no feedback dot shows until the first successful count.
     */
    private int unreadCount;
    private QMUICommonListItemView messageCenter;

    /**
     * Private broadcast action. The fragment sends it to itself when the feedback unread count
     * arrives, so the red dot is updated inside onReceive.
     */
    private final String UnreadCountCallback = "UnreadCountCallback";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_me, container, false);
        mGroupListView = view.findViewById(R.id.groupListView);
        tvHomeName = view.findViewById(R.id.tv_home_name);

        deviceBtn = view.findViewById(R.id.device_btn_layout);
        tvDeviceNum = deviceBtn.findViewById(R.id.tv_device_num);
        sceneBtn = view.findViewById(R.id.scene_btn_layout);
        tvSceneNum = sceneBtn.findViewById(R.id.tv_scene_num);
        smartLayout = view.findViewById(R.id.smart_layout);
        smartBtn = smartLayout.findViewById(R.id.smart_btn_layout);
        tvSmartNum = smartBtn.findViewById(R.id.tv_smart_num);

        // Must run after every view field above is looked up, because initView and
        // initGroupListView write to them.
        initView();

        // 注册广播接收者，通过广播接收者，接收需要刷新数据的消息
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.scene.update.action");
        filter.addAction("android.smart.update.action");
        filter.addAction("android.data.refresh.action");
        filter.addAction("android.deviceList.update.action");
        filter.addAction("android.control.update.action");
        filter.addAction("android.userInfo.update.action");
        filter.addAction("android.clearHomeData.action");
        filter.addAction("android.msgArrive.action");
        filter.addAction("android.userMessage.update.action");
        filter.addAction("android.scene.status.info.action");
        filter.addAction(UnreadCountCallback);
        // Registered on the host activity, not the fragment, so unregistering also goes through
        // requireActivity(). The fragment must still be attached when onDestroy runs.
        ContextCompat.registerReceiver(requireActivity(), broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    private void initView() {
        UserInfo userInfoData = BaseApplication.sqHelper.getUserInfo();
        IotHomeDTO homeData = null;
        // A user with no home gets the default title. The smart-count block is only made visible
        // here and never hidden; reInit also hides it.
        if (userInfoData != null) homeData = userInfoData.home();
        if (homeData != null) {
            tvHomeName.setText(homeData.getHomeName());
            smartLayout.setVisibility(View.VISIBLE);
        }else {
            tvHomeName.setText(getResources().getString(R.string.my_home));
        }


        // When not logged in, the method returns before building the list and before attaching
        // click listeners to the three count buttons.
        if (userInfoData == null) {
            //尚未登录
            return;
        }

        // The Handler binds to the calling thread's looper, which is the main thread here. The
        // counts are filled 500 ms later, and until then the text views show their layout values.
        new Handler().postDelayed(() -> {
            String s = DeviceImpl.getDeviceCount(null, null) + "";
            tvDeviceNum.setText(s);
            s = BaseApplication.sqHelper.getSceneCount() + "";
            tvSceneNum.setText(s);
            s = BaseApplication.sqHelper.getSmartCount() + "";
            tvSmartNum.setText(s);
        }, 500);


        initGroupListView();

        deviceBtn.setOnClickListener(onMultiClickListener);
        sceneBtn.setOnClickListener(onMultiClickListener);
        smartBtn.setOnClickListener(onMultiClickListener);
    }

    private void initGroupListView() {
        // Returns without building anything when the fragment is detached. Resources and drawables
        // below need a context.
        if (getContext() == null) return;
        UserInfo user = BaseApplication.sqHelper.getUserInfo();
        List<IotHomeDTO> homeList = BaseApplication.sqHelper.getHomeList();
        int size = getResources().getDimensionPixelSize(R.dimen.dp_26);
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT);


        UserToken ut = SqliteHelper.helper.getUserToken();

        // The message center item exists only when a token is stored. Otherwise messageCenter is
        // never assigned here and refreshMsgCenterRedDot does nothing.
        if (ut != null) {
            //消息中心
            messageCenter = mGroupListView.createItemView(
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_msg),
                    MESSAGE_CENTER,
                    null,
                    QMUICommonListItemView.HORIZONTAL,
                    QMUICommonListItemView.ACCESSORY_TYPE_NONE);
            messageCenter.setAccessoryType(1);
            // Every list item's tag must be one of the label constants. onMultiClick switches on
            // the tag as a String, and a null tag would throw there. The tag reuses the display
            // title, so renaming a title changes the dispatch key.
            messageCenter.setTag(MESSAGE_CENTER);
            messageCenter.setTipPosition(QMUICommonListItemView.TIP_POSITION_RIGHT);
            section.addItemView(messageCenter, onMultiClickListener);
        }


        // The switch-home item appears only when more than one home is stored.
        if (homeList.size() > 1) {
            //切换组织
            QMUICommonListItemView changeHomeItem = mGroupListView.createItemView(
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_home),
                    CHANGE_HOME,
                    null,
                    QMUICommonListItemView.HORIZONTAL,
                    QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
            changeHomeItem.setTag(CHANGE_HOME);
            section.addItemView(changeHomeItem, onMultiClickListener);
        }

        // Share and member items are added only when the current home's user type is 1.
        if (user != null && user.home() != null && user.home().getUserType() == 1) {
            //分享设备
            QMUICommonListItemView commonItem = mGroupListView.createItemView(
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_share),
                    SHARE_HOME,
                    null,
                    QMUICommonListItemView.HORIZONTAL,
                    QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
            commonItem.setTag(SHARE_HOME);
            section.addItemView(commonItem, onMultiClickListener);

            //我的成员
            commonItem = mGroupListView.createItemView(
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_member),
                    MEMBER,
                    null,
                    QMUICommonListItemView.HORIZONTAL,
                    QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
            commonItem.setTag(MEMBER);
            section.addItemView(commonItem, onMultiClickListener);
        }

        // Items become visible only when a section is added to the list view. Each call appends,
        // so rebuilding requires clearing the list first.
        section.addTo(mGroupListView);

        section = QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT);

        //检查更新
        QMUICommonListItemView updateItem = mGroupListView.createItemView(
                ContextCompat.getDrawable(getContext(), R.drawable.icon_update),
                CHECK_UPDATE,
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        updateItem.setDetailText(AppUtil.getVersionName(getContext()));
        updateItem.setTag(CHECK_UPDATE);
        section.addItemView(updateItem, onMultiClickListener);

        //用户反馈
        feedback = mGroupListView.createItemView(
                ContextCompat.getDrawable(getContext(), R.drawable.icon_feedback),
                FEED_BACK,
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        feedback.setTag(FEED_BACK);
        feedback.setTipPosition(QMUICommonListItemView.TIP_POSITION_RIGHT);
        // Uses the last count from the previous callback. The fresh count is requested at the end
        // of this method.
        feedback.showRedDot(unreadCount > 0);
        JSONObject extInfo = new JSONObject();
        try {
            // The extra feedback info is rebuilt with the current time on every list build. User
            // id and phone are added only when a user is stored.
            extInfo.put("loginTime", StringUtil.getFormatTime(new Date(), "yyyy-MM-dd HH:mm"));
            extInfo.put("visitPath", "登陆->我的->反馈");
            if (user != null) {
                FeedbackAPI.setUserNick(user.getPhone());
                extInfo.put("userId", user.getId());
                extInfo.put("phone", user.getPhone());
                FeedbackAPI.setDefaultUserContactInfo(user.getPhone());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FeedbackAPI.setAppExtInfo(extInfo);
        section.addItemView(feedback, onMultiClickListener);

        //系统设置
        QMUICommonListItemView serSetItem = mGroupListView.createItemView(
                ContextCompat.getDrawable(getContext(), R.drawable.icon_sys_setting),
                SYSTEM_SET,
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        serSetItem.setTag(SYSTEM_SET);
        section.addItemView(serSetItem, onMultiClickListener);

        //用户设置
        QMUICommonListItemView userSetItem = mGroupListView.createItemView(
                ContextCompat.getDrawable(getContext(), R.drawable.icon_user_setting),
                USER_SET,
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        userSetItem.setTag(USER_SET);
        section.addItemView(userSetItem, onMultiClickListener);
        section.addTo(mGroupListView);

        //关于我们
        QMUICommonListItemView aboutItem = mGroupListView.createItemView(
                ContextCompat.getDrawable(getContext(), R.drawable.icon_about),
                ABOUT,
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        aboutItem.setTag(ABOUT);
        QMUIGroupListView.newSection(getContext())
                .setTitle("")
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addItemView(aboutItem, onMultiClickListener)
                .addTo(mGroupListView);

        QMUIGroupListView.newSection(getContext())
                .setTitle("")
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addTo(mGroupListView);

        // The callback only stores the count and broadcasts UnreadCountCallback. The dot is then
        // changed in onReceive, which runs on the main thread. If the fragment has detached,
        // nothing is sent.
        FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onSuccess(int count) {
                unreadCount = count;
                if (getContext() != null) {
                    Intent intent = new Intent(UnreadCountCallback);
                    getContext().sendBroadcast(intent);
                }
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    // 重新初始化
    private void reInit() {
        if (getContext() != null) {
            UserInfo userInfoData = BaseApplication.sqHelper.getUserInfo();
            IotHomeDTO homeData = null;
            if (userInfoData != null) homeData = userInfoData.home();
            if (homeData != null) {
                tvHomeName.setText(homeData.getHomeName());
                smartLayout.setVisibility(View.VISIBLE);
            } else {
                tvHomeName.setText(getResources().getString(R.string.my_home));
                smartLayout.setVisibility(View.GONE);
            }
            // Without clearing first, initGroupListView would append a second copy of every
            // section.
            mGroupListView.removeAllViews();
            initGroupListView();
        }
    }

    /**
     * 刷新消息中心是否显示小红点
     */
    private void refreshMsgCenterRedDot() {
        // Null until a list has been built with a stored token.
        if (messageCenter != null) {
            int msgCount = BaseApplication.sqHelper.getUnreadMsgCount();
            messageCenter.showRedDot(msgCount > 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the unread message count each time the tab returns to the foreground.
        refreshMsgCenterRedDot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 取消注册广播接收者
        if (broadcastReceiver != null) {
            requireActivity().unregisterReceiver(broadcastReceiver);
            // Cleared so a second call skips unregistering, which would otherwise throw for a
            // receiver that is no longer registered.
            broadcastReceiver = null;
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 根据广播刷新数量、组织信息和小红点
            String action = intent.getAction();
            // Only read for the user-message action, where the dot is refreshed just when this
            // extra equals "update".
            String msgType = intent.getStringExtra("message");
            if ("android.control.update.action".equals(action) || "android.deviceList.update.action".equals(action)) {
                String s = DeviceImpl.getDeviceCount(null, null) + "";
                tvDeviceNum.setText(s);
            } else if ("android.scene.update.action".equals(action) || "android.scene.status.info.action".equals(action)) {
                String s = BaseApplication.sqHelper.getSceneCount() + "";
                tvSceneNum.setText(s);
            } else if ("android.smart.update.action".equals(action)) {
                String s = BaseApplication.sqHelper.getSmartCount() + "";
                tvSmartNum.setText(s);
            } else if ("android.data.refresh.action".equals(action)
                    || "android.clearHomeData.action".equals(action)) {
                String s = DeviceImpl.getDeviceCount(null, null) + "";
                tvDeviceNum.setText(s);
                s = BaseApplication.sqHelper.getSceneCount() + "";
                tvSceneNum.setText(s);
                s = BaseApplication.sqHelper.getSmartCount() + "";
                tvSmartNum.setText(s);
            } else if ("android.userInfo.update.action".equals(action)) {
                reInit();
            } else if ("android.msgArrive.action".equals(action)
                    || ("android.userMessage.update.action".equals(action) && "update".equals(msgType))) {
                refreshMsgCenterRedDot();
            } else if (UnreadCountCallback.equals(action)) {
                feedback.showRedDot(unreadCount > 0);
            }
        }
    }

    private final OnMultiClickListener onMultiClickListener = new OnMultiClickListener() {
        @Override
        public void onMultiClick(View v) {
            // The three count buttons are dispatched by view id, and all other views by tag.
            switch (v.getId()) {
                // Selects main tabs 2, 1 and 0. These are skipped when no main activity instance
                // is held.
                case R.id.smart_btn_layout:
                    if (MainActivity.mainActivity != null)
                        MainActivity.mainActivity.select(2);
                    break;
                case R.id.scene_btn_layout:
                    if (MainActivity.mainActivity != null)
                        MainActivity.mainActivity.select(1);
                    break;
                case R.id.device_btn_layout:
                    if (MainActivity.mainActivity != null)
                        MainActivity.mainActivity.select(0);
                    break;
                default:
                    String tag = (String) v.getTag();
                    switch (tag) {
                        case SHARE_HOME: {
                            Intent intent = new Intent(v.getContext(), ShareDevicesActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case ABOUT: {
                            Intent intent = new Intent(v.getContext(), AboutActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case MEMBER: {
                            Intent intent = new Intent(v.getContext(), MemberListActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case CHECK_UPDATE: {
                            MainActivity.mainActivity.startCheckUpdate(true, result -> {
                            });
                            break;
                        }
                        case MESSAGE_CENTER: {
                            Intent intent = new Intent(v.getContext(), MessageCenterActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case FEED_BACK: {
                            // The feedback screen opens whether storage permission is granted or
                            // denied. The request only gives the user the prompt.
                            AndPermission.with(requireActivity())
                                    .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    .onGranted(permissions -> FeedbackAPI.openFeedbackActivity())
                                    .onDenied(permissions -> FeedbackAPI.openFeedbackActivity())
                                    .start();
                            break;
                        }
                        case SYSTEM_SET: {
                            Intent intent = new Intent(v.getContext(), SystemSetActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case USER_SET: {
                            Intent intent = new Intent(v.getContext(), UserSetActivity.class);
                            startActivity(intent);
                            break;
                        }
                        case CHANGE_HOME: {
                            Intent intent = new Intent(v.getContext(), BindHomeActivity.class);
                            startActivity(intent);
                            break;
                        }
                    }
            }
        }
    };
}
