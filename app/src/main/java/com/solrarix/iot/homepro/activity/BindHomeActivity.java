/*
 * Shows the user's organisations from the local database, marks the current default one, and lets
 * the user switch to, rename or delete an organisation, or scan a code to add one. Tapping a row
 * confirms the switch, starts TaskBindHome and shows a loading indicator. A later broadcast
 * handled by MyBroadcastReceiver hides that indicator, rebinds the home, moves the selection and
 * returns to MainActivity. Rename and delete run background tasks whose callbacks update homeList
 * and the adapter. homeList and defaultHomeId are shared by the row, swipe-menu and broadcast
 * handlers, and are reloaded from the database whenever the stored data changes.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotHomeDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskBindHome;
import com.solrarix.appcore.task.TaskCleanHome;
import com.solrarix.appcore.task.TaskUpdateHome;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.CheckPermission;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ScreenUtils;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.MainActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.HomeListAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.InputDialog;
import com.solrarix.iot.homepro.view.TextInputView;
import com.solrarix.swipemenulistview.SwipeMenuCreator;
import com.solrarix.swipemenulistview.SwipeMenuItem;
import com.solrarix.swipemenulistview.SwipeMenuListView;
import com.solrarix.zxinglibrary.bean.ZxingConfig;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BindHomeActivity extends BaseActivity {

    View toolbar;
    View btnBack;
    Button btnAdd;
    TextView tvTitle;
    SwipeMenuListView mListView;

    /**
     * Rows shown by the adapter; reloads replace this reference, so the adapter must be given the
     * new list through setDataSet rather than only being notified.
     */
    List<IotHomeDTO> homeList;
    /**
     * homeId of the user's current default organisation, compared against each row's id to decide
     * whether a tap means a switch and which row the adapter marks as selected.
     */
    String defaultHomeId;

    HomeListAdapter homeListAdapter;
    BroadcastReceiver broadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homelist);
        
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        btnAdd = findViewById(R.id.btn_add);
        tvTitle = findViewById(R.id.tv_title);
        mListView = findViewById(R.id.list_view);

        // Listens for home-change results and user-info updates; the receiver is not exported, so
        // only broadcasts from this app reach it.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.changeHome.update.action");
        filter.addAction("android.userInfo.update.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // If initView returns early because the user record is missing, homeList and
        // homeListAdapter stay null; edit and delete check homeList for that case.
        initView();
        initListener();

        setShowNetStatusTip(false);
    }

    /**
     * 初始化布局
     */
    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        // Without a stored user the session is treated as lost: a logout is sent with the no-token
        // message and the list is never built.
        if(userInfo == null) {
            //用户信息丢失,退回登录
            BaseApplication.sqHelper.sendLogout(HttpUtil.Result.ErrCodeNoToken.getMessage());
            return;
        }
        homeList = BaseApplication.sqHelper.getHomeList();
        defaultHomeId = userInfo.getHomeId();

        // Title switches between an empty-state prompt and the list heading; the same check is
        // repeated after a delete and on a user-info broadcast.
        if(homeList.isEmpty()) {
            tvTitle.setText("暂无组织，请添加");
        }else {
            tvTitle.setText("我的组织");
        }

        initHomeListView();

    }

    /**
     * 设置家庭列表
     */
    private void initHomeListView() {
        homeListAdapter = new HomeListAdapter(this, homeList);
        // Tells the adapter which row is the current default so it can be drawn as selected.
        homeListAdapter.setSelectedId(defaultHomeId);
        mListView.setAdapter(homeListAdapter);

        // Each row gets two swipe items in a fixed order, edit at index 0 and delete at index 1,
        // which the menu click listener relies on.
        SwipeMenuCreator creator = menu -> {
            int width = (int) getResources().getDimension(R.dimen.dp_70);

            // set item title fontsize
            float titleSize = getResources().getDimension(R.dimen.sp_16);
            float density = getResources().getDisplayMetrics().density;
            // getDimension returns pixels, so dividing by density gives a density-independent
            // number again, e.g. 48 px at density 3.0 becomes 16, truncated to int when applied.
            titleSize = titleSize / density;
            SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
            item.setBackground(new ColorDrawable(ContextCompat.getColor(BindHomeActivity.this, R.color.color_primary)));
            item.setWidth(width);
            item.setTitle(getResources().getString(R.string.edit));
            item.setTitleSize((int)titleSize);
            item.setTitleColor(Color.WHITE);
            item.setIcon(R.drawable.ic_edit);
            menu.addMenuItem(item);

            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(BindHomeActivity.this, R.color.color_deep_red)));
            deleteItem.setWidth(width);
            deleteItem.setTitle(getResources().getString(R.string.delete));
            deleteItem.setTitleSize((int)titleSize);
            deleteItem.setTitleColor(Color.WHITE);
            deleteItem.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(deleteItem);

        };
        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener((position, menu, index) -> {
            // Index 0 is the edit item; any other index goes to delete, which covers the only
            // other item the creator adds.
            switch (index){
                case 0:
                    edit(position);
                    break;
                default:
                    delete(position);
                    break;
            }
            return true;
        });

        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
            }
            @Override
            public void onSwipeEnd(int position) {
            }
        });

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            IotHomeDTO homeInfo = homeList.get(position);
            // Tapping the row that is already the default does nothing.
            if(!StringUtil.isEqual(defaultHomeId, homeInfo.getHomeId())) {
                // id为空时不能切换组织
                if(StringUtil.isEmpty(homeInfo.getHomeId())) {
                    return;
                }
                final QMUIDialog.MessageDialogBuilder dialog = createDialogBuilder()
                        .setTitle("选择组织")
                        .setMessage("\r\n确定选择:" + homeInfo.getHomeName() + "吗？")
                        .addAction("取消", (dialog1, which) -> dialog1.dismiss())
                        .addAction("确定", (dialog12, which) -> {
                            dialog12.dismiss();
                            // The loading indicator shown next stays up until the receiver gets
                            // the change-home broadcast and calls hideLoading.
                            new TaskBindHome(getApplicationContext(), homeInfo.getHomeId()).execute();
                            showLoading();
                        });
                showDialog(dialog);
            }
        });
    }

    /**
     * 复位默认列表
     */
    private void reset() {
        // Closes any open swipe menu and redraws the rows; both members are null-checked because
        // initView can stop before creating them.
        if(mListView != null) mListView.resetTouchState();
        if(homeListAdapter != null) homeListAdapter.notifyDataSetChanged();
    }

    /**
     * 编辑
     * @param position
     */
    private void edit(int position) {
        if(homeList != null) {
            IotHomeDTO home = homeList.get(position);
            // Only userType 1 may rename an organisation; every other type gets a toast.
            if (home.getUserType() == 1) {
                InputDialog dialog = new InputDialog(this, R.style.dialogutil_popwindow_style);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                TextInputView view = new TextInputView(this);
                view.setTitleText("修改组织名称");
                dialog.setContentView(view);
                view.setOnOkCancelClickListener(new TextInputView.OnOkCancelClickListener() {

                    @Override
                    public void onConfirm(Map<String, String> map) {
                        if(map != null) {
                            // The dialog's entered text arrives under the "text" key.
                            String homeName = map.get("text");
                            TaskUpdateHome taskUpdateHome = new TaskUpdateHome(home.getHomeId(), homeName, (aBoolean) -> {
                                // The in-memory name is changed only when the update task reports
                                // success, so a failed request leaves the row unchanged.
                                if(aBoolean) {
                                    home.setHomeName(homeName);
                                    homeListAdapter.notifyDataSetChanged();
                                }
                            });
                            taskUpdateHome.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                        }

                        // The dialog closes right away, even when the map is null, without waiting
                        // for the update task.
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });

                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams p = dialogWindow.getAttributes();
                // Dialog width is the screen width minus the dp_18 margin, e.g. a 1080 px screen
                // with a 54 px margin gives 1026 px.
                p.width = ScreenUtils.getScreenWidth(getApplicationContext()) - getResources().getDimensionPixelSize(R.dimen.dp_18);
                dialogWindow.setAttributes(p);
                dialogWindow.setGravity(Gravity.CENTER);
                dialog.show();

                // Posted so the current name is filled in after the dialog has been shown and the
                // input view is attached.
                view.post(() -> view.setDefaultText(home.getHomeName()));
            }else {
                ToastUtil.showShort("您不是该组织的管理员，不能修改组织");
            }
        }
    }

    /**
     * 删除
     * @param position
     */
    private void delete(int position) {
        if(homeList != null) {
            IotHomeDTO home = homeList.get(position);
            boolean cleanFlag = false;
            // Deletion is allowed for userType 1 only when the SN code map is null or empty, and
            // always for userType 2; every other case falls through to the toast.
            if (home.getUserType() == 1 && (home.getSnCodeMap() == null || home.getSnCodeMap().isEmpty())) {
                cleanFlag = true;
            } else if (home.getUserType() == 2) {
                cleanFlag = true;
            }

            if (cleanFlag) {
                final QMUIDialog.MessageDialogBuilder dialog = createDialogBuilder()
                        .setTitle("温馨提示")
                        .setMessage("\r\n删除组织将清除所有相关数据，确定删除「" + home.getHomeName() + "」吗？")
                        .addAction("取消", (dialog1, which) -> dialog1.dismiss())
                        .addAction("确定", (dialog12, which) -> {
                            dialog12.dismiss();
                            TaskCleanHome taskCleanHome = new TaskCleanHome(home.getHomeId(), (aBoolean) -> {
                                if (aBoolean) {
                                    // After a successful clean, the list and the default id are
                                    // reloaded from the database instead of removing the row
                                    // locally, so they reflect whatever the clean left in the
                                    // stored user.
                                    homeList = BaseApplication.sqHelper.getHomeList();
                                    defaultHomeId = BaseApplication.sqHelper.getUserInfo().getHomeId();
                                    if(homeList.isEmpty()) {
                                        tvTitle.setText("暂无组织，请添加");
                                    }else {
                                        tvTitle.setText("我的组织");
                                    }

                                    // The new list goes to the adapter, and reset then closes the
                                    // open swipe menu and redraws.
                                    homeListAdapter.setDataSet(homeList);
                                    reset();
                                }
                            });
                            taskCleanHome.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                        });
                showDialog(dialog);
            } else {
                ToastUtil.showShort("管理员不能删除已绑定网关的组织");
            }
        }
    }

    /**
     * 初始化事件监听
     */
    private void initListener() {
        btnBack.setOnClickListener(view -> back());

        btnAdd.setOnTouchListener(TouchUtil.getTouchScaleListener());
        btnAdd.setOnClickListener(view -> {
            // Scanning needs the camera, so the capture screen opens only after the permission is
            // granted; a denial is passed to CheckPermission.
            AndPermission.with(BindHomeActivity.this).permission("android.permission.CAMERA")
                    .onGranted((permissions) -> {
                        Intent intent = new Intent(BindHomeActivity.this, MyCaptureActivity.class);
                        // 扫码配置
                        ZxingConfig config = new ZxingConfig();
                        // Scanner setup: beep on success, no vibration, barcode decoding off, and
                        // a framed rather than full-screen scan area.
                        config.setPlayBeep(true);
                        config.setShake(false);
                        config.setDecodeBarCode(false);

                        config.setDrawText(getResources().getString(R.string.join_draw_text));
                        config.setFullScreenScan(false);

                        intent.putExtra("zxingConfig", config);
                        // The "info" entry in types is passed to MyCaptureActivity along with the
                        // config.
                        ArrayList<String> types = new ArrayList<>();
                        types.add("info");
                        intent.putExtra("types", types);
                        BindHomeActivity.this.startActivity(intent);
                    }).onDenied((permissions) -> {
                CheckPermission.onDenied(BindHomeActivity.this, permissions);
            }).start();
        });
    }

    @Override
    public void back() {
        // 判断当前是否有已选取组织ID，若有，则退出；否则, 提示选取
        UserInfo userInfo = SqliteHelper.helper.getUserInfo();
        // Leaving is allowed when the user already has a default homeId or has no organisations in
        // the stored list. For example, an empty homeId with two organisations gives false and
        // shows the confirmation dialog.
        boolean flag = userInfo != null && (!StringUtil.isEmpty(userInfo.getHomeId()) || (userInfo.getHomeList() == null || userInfo.getHomeList().isEmpty()));
        // A missing user record also lets the screen close without asking.
        if(flag || userInfo == null) {
            super.back();
        }else {
            final QMUIDialog.MessageDialogBuilder dialog = createDialogBuilder()
                    .setTitle("切换组织")
                    .setMessage("选择一个默认组织才能操作相关设备，请确认是否放弃选择？")
                    .setCanceledOnTouchOutside(true)
                    .addAction("取消", (dialog1, which) -> dialog1.dismiss())
                    .addAction("放弃选择", (dialog14, which) -> {
                        dialog14.dismiss();
                        // Confirming finishes the screen through AppActivityManager, skipped if it
                        // is already finishing.
                        if (!isFinishing()) AppActivityManager.finishActivity(this);
                    });
            showDialog(dialog);

        }
    }

    /**
     * 重设列表选项的View
     * @param bindHomeId 选中的组织ID
     */
    private void resetListItemView(String bindHomeId) {
        // Stores the newly bound id so later taps compare against it, then moves the adapter's
        // selection and redraws.
        defaultHomeId = bindHomeId;
        homeListAdapter.setSelectedId(defaultHomeId);
        reset();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            // Cleared after unregistering so the receiver is not unregistered a second time.
            broadcastReceiver = null;
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.changeHome.update.action".equals(action)) {
                // The loading indicator is hidden for every change-home broadcast; only the
                // "update" message changes the binding.
                hideLoading();
                String message = intent.getStringExtra("message");
                if("update".equals(message)) {
                    String preHomeId = intent.getStringExtra("preHomeId");
                    String homeId = intent.getStringExtra("homeId");
                    // The previous home is unbound before the new one is bound, using the ids
                    // carried in the broadcast.
                    BaseApplication.getInstance().unbindHome(preHomeId);
                    BaseApplication.getInstance().bindHome(homeId);
                    resetListItemView(homeId);
                    // Every activity except MainActivity is finished, and the main screen is
                    // refreshed through its static reference so it shows the new organisation.
                    AppActivityManager.finishActivityExcept(MainActivity.class);
                    MainActivity.mainActivity.refresh();
                }
            }else if("android.userInfo.update.action".equals(action)) {
                UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                // A user-info update reloads both the list and the default id from the database
                // and resets the adapter's data and selection together, so the marked row matches
                // the new list.
                homeList = BaseApplication.sqHelper.getHomeList();
                defaultHomeId = userInfo.getHomeId();

                if(homeList.isEmpty()) {
                    tvTitle.setText("暂无组织，请添加");
                }else {
                    tvTitle.setText("我的组织");
                }

                homeListAdapter.setDataSet(homeList);
                homeListAdapter.setSelectedId(defaultHomeId);
                reset();
            }
        }
    }
}
