/*
 * Builds the system settings screen as one grouped list and handles taps on its rows by tag.
 * initView reads the stored vibration flag from the local dictionary through
 * BaseApplication.sqHelper to set a switch, and every later switch change writes the flag back to
 * the same key. The area management row is added only when the stored user's home has user type 1.
 * onClick matches each row's tag against the same constants used as row titles. A receiver
 * registered in onCreate for the bind action shows a toast and is unregistered in onDestroy.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class SystemSetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each label is both the row title and the row's view tag that onClick switches on, so
     * changing one text changes both.
     */
    private static final String SHAKE_ENABLE = "按键震动";
    private static final String LINK_MANAGE = "第三方默认组织";
    private static final String AREA_MANAGE = "区域管理";

    /**
     * Created in onCreate; the null check in onDestroy guards the unregister call.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Kept as a field so a tap anywhere on the vibration row can flip it from onClick.
     */
    Switch mSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_set);
        initView();
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.bindWx.action");
        // Registered as not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView imageView = findViewById(R.id.iv_back);
        //透明状态栏
        StatusBarUtil.immersive(this);
        //适配刘海屏
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        imageView.setOnClickListener(v -> back());
        int dp26 = getResources().getDimensionPixelSize(R.dimen.dp_26);
        // All rows in this section get icons dp_26 wide, with height wrapping the content.
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(this).setLeftIconSize(dp26, ViewGroup.LayoutParams.WRAP_CONTENT);
        QMUIGroupListView groupListView = findViewById(R.id.groupListView);
        QMUICommonListItemView itemWithSwitch = groupListView.createItemView(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_shake), SHAKE_ENABLE, "点击控制按键有震动感", QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM);
        itemWithSwitch.setOrientation(QMUICommonListItemView.VERTICAL);
        String keyShake = BaseApplication.sqHelper.getSysDict("system_set", "shake");
        // A missing or empty value defaults to on, and any stored text other than "true" means
        // off. For example, "false" gives false and "" gives true.
        boolean isShake = StringUtil.isEmpty(keyShake) || "true".equals(keyShake);
        // Inflated with no parent so it can be attached as the row's custom accessory view.
        mSwitch = (Switch) (LayoutInflater.from(this).inflate(R.layout.switcher, null, false));
        mSwitch.setGravity(Gravity.CENTER_VERTICAL);
        mSwitch.setChecked(isShake);
        // Stores the new state as the text "true" or "false", which is the form read back above.
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> BaseApplication.sqHelper.setSysDict("system_set", "shake", isChecked + ""));
        itemWithSwitch.addAccessoryCustomView(mSwitch);
        itemWithSwitch.setTag(SHAKE_ENABLE);
        // Passing this activity as the listener sends taps on this row to onClick.
        section.addItemView(itemWithSwitch, SystemSetActivity.this);

        UserInfo user = BaseApplication.sqHelper.getUserInfo();
        // The null checks keep a missing user or home from causing a failure, and only user type 1
        // gets the area row.
        if(user!=null && user.home()!=null && user.home().getUserType()==1){
            QMUICommonListItemView areaManage = groupListView.createItemView(ContextCompat.getDrawable(SystemSetActivity.this, R.drawable.icon_area_manage), AREA_MANAGE, null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
            areaManage.setTag(AREA_MANAGE);
            section.addItemView(areaManage, SystemSetActivity.this);
        }

        QMUICommonListItemView linkManage = groupListView.createItemView(ContextCompat.getDrawable(SystemSetActivity.this, R.drawable.icon_link), LINK_MANAGE, "天猫精灵、小爱同学等第三方默认组织的设置", QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        linkManage.setOrientation(QMUICommonListItemView.VERTICAL);
        linkManage.setTag(LINK_MANAGE);
        section.addItemView(linkManage, SystemSetActivity.this);
        // Rows show in the order they were added, so the area row, when present, sits between the
        // vibration and link rows.
        section.addTo(groupListView);
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        switch (tag) {
            case SHAKE_ENABLE:
                // A tap on the row itself toggles the switch, and the change listener then saves
                // the new value.
                mSwitch.setChecked(!mSwitch.isChecked());
                break;
            case LINK_MANAGE:
                Intent linkUrlIntent = new Intent(this, WebViewActivity.class);
                // Opens the in-app web view at the web service base URL followed by the
                // default-home path.
                linkUrlIntent.putExtra("url", FanyunAppConfig.WEB_SERVICE_URL+"/app/v1/defaultHome");
                startActivity(linkUrlIntent);
                break;
            case AREA_MANAGE:
                Intent areaIntent = new Intent(this, AreaManageActivity.class);
                startActivity(areaIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Static, so it holds no reference to the activity and can only show a toast.
     */
    private static class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bindWx.action".equals(action)) {
                ToastUtil.showShort("绑定成功");
            }
        }
    }
}
