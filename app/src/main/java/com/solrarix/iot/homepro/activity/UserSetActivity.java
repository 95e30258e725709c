/*
 * Builds the account settings screen with the home name, WeChat binding, phone number, account
 * deletion and logout, and handles taps on its rows by tag. initView reads the stored user once.
 * The WeChat row's detail text and button label start from whether an open id is stored, and after
 * that the button label alone decides in onClick whether a tap binds or unbinds. Binding sends a
 * WeChat auth request, and the inner receiver switches the row to bound when the bind broadcast
 * arrives. Unbinding runs TaskWeChat after a confirmation and switches the row to unbound when the
 * task reports true. Logout runs TaskLogout with the current token and then calls sendLogout on
 * sqHelper.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskLogout;
import com.solrarix.appcore.task.TaskWeChat;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.IntentConstants;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.qmuiteam.qmui.util.QMUIResHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class UserSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each label is also the row's view tag, which onClick matches against.
     */
    private static final String BIND_WEIXIN = "微信账号";
    private static final String CHANGE_PHONE = "手机号";
    private static final String REMOVE_ACCOUNT = "删除账户";
    private static final String LOGOUT = "退出登录";

    /**
     * Created in onCreate and unregistered in onDestroy if set.
     */
    BroadcastReceiver broadcastReceiver;
    //微信绑定
    QMUICommonListItemView bindWeiXin;
    //微信绑定按钮
    TextView bindRightTv;
    /**
     * Shows the stored home's name, or the my_home string when the user has no home.
     */
    TextView tvHomeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView imageView = findViewById(R.id.iv_back);
        tvHomeName = findViewById(R.id.tv_home_name);
        //透明状态栏
        StatusBarUtil.immersive(this);
        //适配刘海屏
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        imageView.setOnClickListener(v -> back());
        // initView writes to tvHomeName, so the view lookup must come before this call.
        initView();
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.bindWx.action");
        // Registered as not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        UserInfo user = BaseApplication.sqHelper.getUserInfo();
        // With no stored user, nothing is built, so the list stays empty and the home name is
        // never set.
        if (user == null) {
            return;
        }
        if(user.home() != null){
            tvHomeName.setText(user.home().getHomeName());
        }else {
            tvHomeName.setText(getResources().getString(R.string.my_home));
        }

        int dp26 = getResources().getDimensionPixelSize(R.dimen.dp_26);
        QMUIGroupListView groupListView = findViewById(R.id.groupListView);
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(UserSetActivity.this).setLeftIconSize(dp26, ViewGroup.LayoutParams.WRAP_CONTENT);
        //微信
        bindWeiXin = groupListView.createItemView(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_wx), BIND_WEIXIN, null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        bindWeiXin.setOrientation(QMUICommonListItemView.VERTICAL);
        String wxOpenId = user.getWxOpenId();
        // A null or empty open id counts as not bound.
        boolean isBindWeiXin = !StringUtil.isEmpty(wxOpenId);
        bindWeiXin.setDetailText(isBindWeiXin ? "已绑定" : "未绑定");
        // The custom accessory is a gray 15sp text button followed by a chevron, vertically
        // centered in a horizontal row.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        //微信绑定按钮
        bindRightTv = new TextView(this);
        // This label is the state that onClick reads, so it must match the literal compared there.
        bindRightTv.setText(isBindWeiXin ? "解绑" : "绑定");
        bindRightTv.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.gray));
        bindRightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        linearLayout.addView(bindRightTv);
        //微信箭头
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adds a dp_5 gap between the label and the chevron.
        layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.dp_5);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Uses the theme's list chevron drawable, so it matches the built-in chevron accessory on
        // other rows.
        imageView.setImageDrawable(QMUIResHelper.getAttrDrawable(this, R.attr.qmui_common_list_item_chevron));
        imageView.setLayoutParams(layoutParams);
        linearLayout.addView(imageView);
        bindWeiXin.addAccessoryCustomView(linearLayout);//自定义View
        bindWeiXin.setTag(BIND_WEIXIN);
        section.addItemView(bindWeiXin, this);

        //手机
        QMUICommonListItemView changePhone = groupListView.createItemView(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_phone), CHANGE_PHONE, null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        // The phone is shown as StringUtil.mobileEncrypt returns it, not as it is stored.
        String phone = StringUtil.mobileEncrypt(user.getPhone());
        changePhone.setOrientation(QMUICommonListItemView.VERTICAL);
        changePhone.setDetailText(phone);
        LinearLayout linearLayout1 = new LinearLayout(this);
        linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
        //更改手机号按钮
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.modify));
        textView.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.gray));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        linearLayout1.addView(textView);
        //手机号箭头
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.leftMargin = getResources().getDimensionPixelOffset(R.dimen.dp_5);
        ImageView imageView1 = new ImageView(this);
        imageView1.setScaleType(ImageView.ScaleType.CENTER);
        imageView1.setImageDrawable(QMUIResHelper.getAttrDrawable(this, R.attr.qmui_common_list_item_chevron));
        imageView1.setLayoutParams(layoutParams1);
        linearLayout1.addView(imageView1);
        changePhone.addAccessoryCustomView(linearLayout1);//自定义View
        changePhone.setTag(CHANGE_PHONE);
        section.addItemView(changePhone, this);

        //删除账户
        QMUICommonListItemView removeAccount = groupListView.createItemView(ContextCompat.getDrawable(UserSetActivity.this, R.drawable.icon_delete), REMOVE_ACCOUNT, null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        removeAccount.setTag(REMOVE_ACCOUNT);
        section.addItemView(removeAccount, UserSetActivity.this);
        // Adding the section here closes the first group. Logout then goes in a second section
        // with an empty title, so it is set apart from the rows above.
        section.addTo(groupListView);

        QMUICommonListItemView logout = groupListView.createItemView(ContextCompat.getDrawable(UserSetActivity.this, R.drawable.icon_logout), LOGOUT, null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);
        logout.setTag(LOGOUT);
        QMUIGroupListView.newSection(UserSetActivity.this).setTitle("").setLeftIconSize(dp26, ViewGroup.LayoutParams.WRAP_CONTENT).addItemView(logout, UserSetActivity.this).addTo(groupListView);
    }

    private void attemptBindWeiXin() {
        // Needs a stored token. Without one, sendLogout is called on the shared SqliteHelper
        // instead of starting the binding.
        if (BaseApplication.sqHelper.getUserToken() != null) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = IntentConstants.WX_SCOPE_USERINFO;
            req.state = IntentConstants.WX_STATE_BIND;
            // The result does not come back here. The row changes only when the bind broadcast is
            // handled by MyBroadcastReceiver.
            BaseApplication.wxApi.sendReq(req);
        } else {
            SqliteHelper.getInstance().sendLogout("");
        }
    }

    private void attemptUnBindWeiXin() {
        // Confirmation dialog. Tapping outside closes it, the same as the cancel action.
        QMUIDialog.MessageDialogBuilder builder = createDialogBuilder();
        builder.setTitle("解除与微信的绑定？")
                .setMessage("解除绑定后您将无法使用该微信帐号登录青禾APP。")
                .setCanceledOnTouchOutside(true)
                .addAction("取消", (dialog, index) -> dialog.dismiss())
                .addAction("解除绑定", (dialog, index) -> {
                    dialog.dismiss();
                    // The unbind runs on the NORMAL_TASK_EXECUTOR pool, and the dialog is
                    // dismissed before it starts.
                    TaskWeChat taskWeChat = new TaskWeChat(new TaskWeChat.Callback() {
                        @Override
                        public void onFinished(Boolean result) {
                            // The UI changes only on a true result, so any other outcome leaves
                            // the row showing as bound. On true, both labels return to unbound, so
                            // the next tap binds again.
                            if (result) {
                                bindWeiXin.setDetailText("未绑定");
                                bindRightTv.setText("绑定");
                                ToastUtil.showShort("解绑成功！");
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    // Runs on the NORMAL_TASK_EXECUTOR pool.
                    taskWeChat.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                });
        showDialog(builder);
    }

    private void attemptChangePhone() {
        // Without a token, this method does nothing.
        if (BaseApplication.sqHelper.getUserToken() != null) {
            Intent intent = new Intent(this, VerificationPrePhoneActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Every row built in initView is given a String tag, so the cast holds for this screen's
        // rows.
        String tag = (String) v.getTag();
        switch (tag) {
            case BIND_WEIXIN:
                // Decides from the button label, which follows the bind broadcast and successful
                // unbind results after the screen is built.
                if ("绑定".equals(bindRightTv.getText().toString())) {
                    attemptBindWeiXin();
                } else {
                    attemptUnBindWeiXin();
                }
                break;
            case CHANGE_PHONE:
                attemptChangePhone();
                break;
            case REMOVE_ACCOUNT:
                // Account deletion goes through a verification screen first.
                Intent intent = new Intent(this, VerificationCleanUserActivity.class);
                startActivity(intent);
                break;
            case LOGOUT:
                QMUIDialog.MessageDialogBuilder builder = createDialogBuilder();
                builder.setTitle("退出登录")
                        .setMessage(getResources().getString(R.string.logout_tip))
                        .setCanceledOnTouchOutside(true)
                        .addAction("取消", (dialog, index) -> dialog.dismiss())
                        .addAction("确定", (dialog, index) -> {
                            dialog.dismiss();
                            // The token is read and handed to TaskLogout before sendLogout is
                            // called.
                            new TaskLogout(BaseApplication.sqHelper.getUserToken()).execute();
                            BaseApplication.sqHelper.sendLogout("");
                        });
                showDialog(builder);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * A non-static inner class, so it can update bindWeiXin and bindRightTv on this activity. It
     * sets both to the bound labels and shows a toast.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bindWx.action".equals(action)) {
                bindWeiXin.setDetailText("已绑定");
                bindRightTv.setText("解绑");
                ToastUtil.showShort("绑定成功");
            }
        }
    }
}
