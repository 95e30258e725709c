/*
 * Shows the members of the current user's organization in a swipeable list. Each row can be swiped
 * to delete that member after confirmation, and tapping a row opens a detail screen if the member
 * has gateways. On creation it loads members asynchronously through a TaskMember query, whose
 * callback stores the list in memberList and calls reset(). The delete callback and a broadcast
 * receiver also edit memberList in place and then call reset(). reset() refreshes the title, hands
 * the list to the adapter and redraws, so each change to memberList here is followed by it. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.solrarix.iot.homepro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.MemberInfo;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskMember;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.MemberListAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.swipemenulistview.SwipeMenuCreator;
import com.solrarix.swipemenulistview.SwipeMenuItem;
import com.solrarix.swipemenulistview.SwipeMenuListView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.List;

public class MemberListActivity extends BaseActivity {

    View toolbar;
    View btnBack;
    TextView tvTitle;
    SwipeMenuListView mListView;

    /**
     * Holds the members shown and starts null. The query callback replaces it wholesale, the
     * delete callback and the broadcast receiver edit it in place, and the row click handler
     * indexes it directly by list position.
     */
    List<MemberInfo> memberList;
    MemberListAdapter memberListAdapter;
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);
        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        mListView = findViewById(R.id.list_view);

        initView();
        initListener();
        setShowNetStatusTip(false);

        // Registered as not exported, so other apps cannot deliver this action. The action string
        // must match the one the sender uses.
        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.del.member.action");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Replaces the member whose id matches the one parsed from the JSON extra with the parsed
     * object, keeping its position. If no id matches, the list is unchanged but reset() still
     * runs, and with memberList null nothing happens. Parse errors inside the try are caught and
     * printed.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.del.member.action".equals(action)) {
                String info = intent.getStringExtra("memberInfo");
                if (!StringUtil.isEmpty(info)) {
                    try {
                        MemberInfo memberInfo = JSONObject.parseObject(info,MemberInfo.class);
                        if (memberList != null) {
                            for (int i = 0; i < memberList.size(); i++) {
                                if (StringUtil.isEqual(memberList.get(i).getId(), memberInfo.getId())) {
                                    memberList.set(i, memberInfo);
                                    break;
                                }
                            }
                            reset();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);
        // Without a stored user, the activity sends a logout with the no-token message and returns
        // before building the list or querying members.
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        if (userInfo == null) {
            BaseApplication.sqHelper.sendLogout(HttpUtil.Result.ErrCodeNoToken.getMessage());
            return;
        }
        tvTitle.setText("");
        // The adapter is created here while memberList is still null; the query result reaches it
        // later through reset().
        initMemberListView();

        //获取组织成员
        TaskMember task = new TaskMember("task_get", null, new TaskMember.Callback() {
            @Override
            public void onDeleteFinish(boolean success) {

            }

            @Override
            public void onQueryFinish(boolean success, List<MemberInfo> list) {
                memberList = list;
                reset();
            }
        });
        task.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
    }

    private void initMemberListView() {
        memberListAdapter = new MemberListAdapter(this, memberList);
        mListView.setAdapter(memberListAdapter);
        // Builds one red delete item per row. The title size is read in pixels and divided by
        // density; for example, a 16sp resource at density 3 and default font scale reads as 48 px
        // and gives 16.
        SwipeMenuCreator creator = menu -> {
            int width = (int) getResources().getDimension(R.dimen.dp_70);
            float titleSizePx = getResources().getDimension(R.dimen.sp_16);
            float titleSizeSp = titleSizePx / getResources().getDisplayMetrics().density;

            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.color_deep_red)));
            deleteItem.setWidth(width);
            deleteItem.setTitle(getResources().getString(R.string.delete));
            deleteItem.setTitleSize((int) titleSizeSp);
            deleteItem.setTitleColor(Color.WHITE);
            deleteItem.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(deleteItem);
        };
        mListView.setMenuCreator(creator);
        // The menu holds only the delete item, so index is not checked and any item click deletes
        // the row at position.
        mListView.setOnMenuItemClickListener((position, menu, index) -> {
            delete(position);
            return true;
        });

        //为ListView设置点击事件
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            MemberInfo memberInfo = memberList.get(position);
            int size = 0;
            if (memberInfo.getGateway() != null) {
                size = memberInfo.getGateway().size();
            }
            if (size > 0) {
                Intent intent = new Intent(this, MemberDetailActivity.class);
                intent.putExtra("memberInfo", memberInfo);
                startActivity(intent);
            } else {
                ToastUtil.showShort("该用户无网关");
            }
        });
    }

    /**
     * The title reflects whether the list is null or empty. The adapter then gets the current list
     * reference, swipe touch state is reset and the list redraws.
     */
    final void reset() {
        if (memberList == null || memberList.isEmpty()) {
            tvTitle.setText("暂无组织成员");
        } else {
            tvTitle.setText("组织成员");
        }
        memberListAdapter.setDataSet(memberList);
        if (mListView != null) {
            mListView.resetTouchState();
        }
        if (memberListAdapter != null) {
            memberListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * index is the swiped row position. Nothing is removed until the user confirms. The id is
     * captured now, so the later removal looks the entry up by id rather than trusting the old
     * position.
     */
    private void delete(int index) {
        if (memberList != null) {
            final MemberInfo memberInfo = memberList.get(index);
            final String id = memberInfo.getId();
            QMUIDialog.MessageDialogBuilder messageDialogBuilder = createDialogBuilder()
                    .setTitle("温馨提示")
                    .setMessage("\r\n删除成员将把该用户所有权限从当前组织中移除，确定删除「" + memberInfo.getPhone() + "」吗？")
                    .addAction("取消", (dialog, index1) -> dialog.dismiss())
                    .addAction("确定", (dialog, index12) -> {
                        dialog.dismiss();
                        // The delete request carries only the member id.
                        JSONObject requestParam = new JSONObject();
                        requestParam.put("id", id);
                        TaskMember task = new TaskMember("task_delete", requestParam, new TaskMember.Callback() {
                            @Override
                            public void onDeleteFinish(boolean success) {
                                // On success the first entry with that id is removed and the views
                                // refreshed. On failure the list and views stay as they were.
                                if (success) {
                                    if (memberList != null) {
                                        for (int i = 0; i < memberList.size(); i++) {
                                            if (StringUtil.isEqual(memberList.get(i).getId(), id)) {
                                                memberList.remove(i);
                                                break;
                                            }
                                        }

                                    }
                                    reset();
                                }
                            }

                            @Override
                            public void onQueryFinish(boolean success, List<MemberInfo> list) {

                            }
                        });
                        task.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                    });
            showDialog(messageDialogBuilder);
        }
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> back());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate and clears the field, so a second call does
        // nothing.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }
}
