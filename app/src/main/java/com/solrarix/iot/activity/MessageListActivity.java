/*
 * Lists stored messages matching a filter passed in the launching Intent, grouped by day, and lets
 * the user delete them; unread ones are marked read. The cached rows from SqliteHelper are shown
 * first while a "task_get" TaskMessageInfo fetches updates. Each task reports back through a local
 * broadcast carrying taskType and message extras, and MyBroadcastReceiver then reloads or trims
 * originMessageInfoList, rebuilds messageInfoList and refreshes the adapter. messageInfoList is
 * the display list: the raw messages with date header items (item type 1) and a footer item (item
 * type 3) inserted. The finish button toggles an edit mode in which selected ids can be deleted
 * through "task_delete".
 */
package com.solrarix.iot.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.pub.MessageInfo;
import com.solrarix.appcore.task.TaskMessageInfo;
import com.solrarix.appcore.util.AppActivityManager;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.adapter.MultiMessageRvAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MessageListActivity extends BaseActivity {

    private static final String TAG = MessageListActivity.class.getSimpleName();
    View toolbar;
    View btnBack, btnFinish, btnDelete;
    TextView tvDelete;
    UserInfo userInfo;
    SmartRefreshLayout mRefreshLayout;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * This is the filter parsed from the "param" extra and reused for every fetch and cache query.
     * initOriginMessageInfoList and the receiver call param.toJSONString(), so the screen relies
     * on being launched with this extra.
     */
    JSONObject param;
    /**
     * Raw messages from the cache, without header or footer entries.
     */
    List<MessageInfo> originMessageInfoList;
    List<MessageInfo> messageInfoList;
    MultiMessageRvAdapter multiMessageRvAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        setTag("MESSAGE_ACTIVITY");

        toolbar = findViewById(R.id.toolbar);
        btnBack = findViewById(R.id.btn_back);
        btnFinish = findViewById(R.id.btn_finish);
        btnDelete = findViewById(R.id.btn_delete);
        tvDelete = btnDelete.findViewById(R.id.tv_delete);
        mRefreshLayout = findViewById(R.id.refreshLayout);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra is serialised and parsed again, which turns whatever object was stored
            // there into a JSONObject.
            param = JSONObject.parseObject(JSONObject.toJSONString(extras.get("param")));
        }
        userInfo = BaseApplication.sqHelper.getUserInfo();

        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onHeaderPulling(RefreshHeader header, float percent, int offset, int headerHeight, int maxDragHeight) {
            }

            @Override
            public void onHeaderReleasing(RefreshHeader header, float percent, int offset, int headerHeight, int maxDragHeight) {

            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh starts a task_get; the receiver ends the refresh animation when
                // the result broadcast arrives.
                getMessageInfoList();
            }

        });

        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
        });

        recyclerView = findViewById(R.id.recycler_view);
        // The receiver is registered before initView, so it is already in place when the task_get
        // started there reports back.
        broadcastReceiver = new MessageListActivity.MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.userMessage.update.action");
        intentFilter.setPriority(100);
        // Because the receiver is not exported, only broadcasts from this app reach it.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        initView();
    }

    private void initView() {
        StatusBarUtil.setPaddingSmart(this, toolbar);
        btnBack.setOnClickListener(view -> {
            if (!isFinishing()) {
                AppActivityManager.finishActivity(this);
            }
        });

        btnFinish.setOnClickListener(view -> {
            if (multiMessageRvAdapter != null) {
                // Edit mode toggles only when the display list has entries, which happens whenever
                // at least one message exists.
                if (messageInfoList != null && messageInfoList.size() > 0) {
                    setEdit(!multiMessageRvAdapter.isEdit());
                    multiMessageRvAdapter.notifyDataSetChanged();
                }
            }
        });

        // Delete starts disabled and is re-enabled by onMultItemSelect once an id is selected.
        setDeleteEnable(false);
        btnDelete.setOnClickListener(view -> {
            if (!view.isEnabled()) return;
            showDialog(createDialogBuilder().setTitle("删除消息")
                    .setMessage(getResources().getString(R.string.del_msg_tip))
                    .setCanceledOnTouchOutside(true)
                    .addAction("取消", (dialog, index) -> dialog.dismiss())
                    .addAction("确定", (dialog, index) -> {
                        dialog.dismiss();

                        // These are the ids the adapter reports as selected. The list is trimmed
                        // only when the task_delete result broadcast returns them, not here.
                        ArrayList messageIds = multiMessageRvAdapter.getNormalSelectedIds();
                        LogUtil.i(TAG, "选中：" + messageIds.toString());
                        JSONObject param = new JSONObject();
                        param.put("ids", messageIds);
                        TaskMessageInfo task = new TaskMessageInfo(BaseApplication.getContext(), "task_delete", param);
                        task.execute();
                    }));
        });

        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onHeaderPulling(RefreshHeader header, float percent, int offset, int headerHeight, int maxDragHeight) {
            }

            @Override
            public void onHeaderReleasing(RefreshHeader header, float percent, int offset, int headerHeight, int maxDragHeight) {

            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getMessageInfoList();
            }

        });
        initMessageListView();
    }

    /**
     * The adapter is switched first, and the toolbar then follows its state: the delete button is
     * visible only in edit mode, and the label reads finish or edit.
     */
    private void setEdit(boolean edit) {
        multiMessageRvAdapter.setEdit(edit);
        TextView tvBtn = btnFinish.findViewById(R.id.tv_btn);
        if (multiMessageRvAdapter.isEdit()) {
            btnDelete.setVisibility(View.VISIBLE);
            tvBtn.setText(getResources().getString(R.string.finish));
            tvBtn.setTextColor(ContextCompat.getColor(this, R.color.color_primary));
        } else {
            btnDelete.setVisibility(View.GONE);
            tvBtn.setText(getResources().getString(R.string.edit));
            tvBtn.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    private void setDeleteEnable(boolean enabled) {
        btnDelete.setEnabled(enabled);
        if (enabled) {
            tvDelete.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else {
            tvDelete.setTextColor(ContextCompat.getColor(this, R.color.gray));
        }
    }

    /**
     * Only type-1 messages whose target is not "scene" open a detail screen. The lookup key joins
     * the target value and the serial code with '|'; if no device matches, the tap does nothing.
     */
    private void dealSpecialMessageInfo(MessageInfo messageInfo) {
        //处理所有信息，不用考虑是否已读
        if (messageInfo.getMessageType() == 1 && !"scene".equals(messageInfo.getDeviceTarget())) {
            Intent intent = new Intent(MessageListActivity.this, DeviceDetailActivity.class);
            // A "control" target is checked against control devices and passed as controlId; any
            // other target is checked against devices and passed as deviceId.
            if ("control".equals(messageInfo.getDeviceTarget())) {
                if (DeviceImpl.getControlDeviceQuickly(messageInfo.getDeviceTargetValue() + "|" + messageInfo.getSnCode()) != null) {
                    intent.putExtra("controlId", messageInfo.getDeviceTargetValue() + "|" + messageInfo.getSnCode());
                    startActivity(intent);
                }
            } else {
                String id = messageInfo.getDeviceTargetValue() + "|" + messageInfo.getSnCode();
                if (DeviceImpl.getDeviceQuickly(id) != null) {
                    intent.putExtra("deviceId", id);
                    startActivity(intent);
                }
            }
        }
    }

    private void initMessageListView() {
        // Passing true reloads the cache and starts a fetch. The adapter is created on the first
        // call and only refreshed after that.
        initMessageInfoList(true);
        if (multiMessageRvAdapter == null) {
            multiMessageRvAdapter = new MultiMessageRvAdapter(BaseApplication.getContext(), messageInfoList);
            layoutManager = new LinearLayoutManager(BaseApplication.getContext(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setFocusable(false);
            recyclerView.setAdapter(multiMessageRvAdapter);
            multiMessageRvAdapter.setOnItemClickListener(new MultiMessageRvAdapter.OnMultItemClickListener() {
                @Override
                public void onMultItemClick(int position) {
                    // The position indexes the display list, which includes header and footer
                    // entries, not originMessageInfoList.
                    MessageInfo messageInfo = messageInfoList.get(position);
                    dealSpecialMessageInfo(messageInfo);
                }

                @Override
                public void onMultItemSelect(ArrayList<Boolean> isSelected) {
                    List messageIds = multiMessageRvAdapter.getNormalSelectedIds();
                    // Delete is enabled only while at least one id is selected.
                    setDeleteEnable(messageIds != null && messageIds.size() > 0);
                }
            });
        } else {
            multiMessageRvAdapter.refresh(messageInfoList);
        }

        //进入页面，将未读消息标记为已读
        readMessages();
    }

    /**
     * Only real message rows (item type 2) with content type 0 that are still unread are
     * collected, and a task_read is sent only when there is at least one.
     */
    private void readMessages() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < messageInfoList.size(); i++) {
            MessageInfo messageInfo = messageInfoList.get(i);
            if (messageInfo.getItemType() == 2 && messageInfo.getContentType() == 0 && !messageInfo.isAlreadyRead()) {
                ids.add(messageInfo.getId());
            }
        }
        if (ids.size() > 0) {
            JSONObject param = new JSONObject();
            param.put("ids", ids);
            TaskMessageInfo task = new TaskMessageInfo(BaseApplication.getContext(), "task_read", param);
            task.execute();
        }
    }

    /**
     * Passing true reloads from the database and starts a fetch. Passing false rebuilds from the
     * current originMessageInfoList, which the receiver uses after changing that list itself.
     */
    private void initMessageInfoList(boolean updateOirgin) {
        if (updateOirgin) {
            initOriginMessageInfoList();
        }
        messageInfoList = null;
        // A new list is built on each call and handed to the adapter through refresh; the previous
        // list object is not modified.
        messageInfoList = new ArrayList<>();
        if (originMessageInfoList == null) {
            return;
        }
        String lastModifiedTime = "";
        for (int i = 0; i < originMessageInfoList.size(); i++) {
            MessageInfo messageInfo = originMessageInfoList.get(i);
            Calendar calendar = Calendar.getInstance();
            // The modified time is in seconds. The 1000L factor makes the multiplication use long
            // arithmetic, so it cannot overflow int.
            Date cDate = new Date(messageInfo.getModified() * 1000L);
            calendar.setTime(cDate);
            // The day key joins year, 0-based month and day with "-" separators; for example, 2024,
            // 2, 5 gives "2024-2-5". A header is added only when the key differs from the previous
            // entry, so a day forms a single group only if the source list is ordered by time.
            String modifiedTime = "" + calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
            // 日期变化时插入日期分组项
            if (!StringUtil.isEqual(lastModifiedTime, modifiedTime)) {
                // The header gets a random id and the created time of the first message of that
                // day.
                MessageInfo timeInfo = new MessageInfo();
                timeInfo.setId(UUID.randomUUID().toString());
                timeInfo.setCreated(messageInfo.getCreated());
                timeInfo.setItemType(1);
                messageInfoList.add(timeInfo);
                lastModifiedTime = modifiedTime;
            }
            messageInfoList.add(messageInfo);
        }

        // The footer is added only when there is at least one message, so an empty source gives an
        // empty display list.
        if (originMessageInfoList.size() > 0) {
            MessageInfo footerInfo = new MessageInfo();
            footerInfo.setId(UUID.randomUUID().toString());
            footerInfo.setItemType(3);
            // The footer's created time is in seconds, matching the message timestamps.
            footerInfo.setCreated(System.currentTimeMillis() / 1000);
            messageInfoList.add(footerInfo);
        }
    }

    private void getMessageInfoList() {
        TaskMessageInfo task = new TaskMessageInfo(BaseApplication.getContext(), "task_get", param);
        task.execute();
    }

    private void initOriginMessageInfoList() {
        // The filter JSON is mapped onto a MessageInfo, which serves as the query for the cache.
        originMessageInfoList = SqliteHelper.helper.getMessageInfo(JSONObject.parseObject(param.toJSONString(), MessageInfo.class));
        // The cached rows are shown right away, and this fetch updates them when its broadcast
        // arrives.
        getMessageInfoList();
    }

    private BroadcastReceiver broadcastReceiver;

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("android.userMessage.update.action".equals(action)) {
                    String message = intent.getStringExtra("message");
                    String taskType = intent.getStringExtra("taskType");
                    // A task counts as successful only when the message extra is exactly "update".
                    boolean success = "update".equals(message);
                    if ("task_get".equals(taskType)) {
                        // For task_get, the loading indicator is hidden and the refresh is ended
                        // whether or not the task succeeded; finishRefresh gets a 2000 ms delay
                        // and the success flag.
                        hideLoading();
                        mRefreshLayout.finishRefresh(2000, success);
                    }
                    if (success) {
                        if ("task_get".equals(taskType) || "task_read".equals(taskType)) {
                            // Both fetch and read results reload from the cache. Passing false
                            // avoids starting another fetch.
                            originMessageInfoList = SqliteHelper.helper.getMessageInfo(JSONObject.parseObject(param.toJSONString(), MessageInfo.class));
                            initMessageInfoList(false);
                            multiMessageRvAdapter.refresh(messageInfoList);
                            if ("task_get".equals(taskType)) {
                                // Read marking follows only a task_get, so the result of a
                                // task_read never starts another read.
                                readMessages();
                            }
                        } else if ("task_delete".equals(taskType)) {
                            Bundle extras = intent.getExtras();
                            if (extras != null) {
                                // The deleted ids come from the broadcast's own "param" extra
                                // rather than from the adapter's current selection.
                                JSONObject param = JSONObject.parseObject(JSONObject.toJSONString(extras.get("param")));
                                JSONArray idArray = param.getJSONArray("ids");

                                //将删除的消息，清除出列表
                                for (int i = originMessageInfoList.size() - 1; i >= 0; i--) {
                                    if (idArray.contains(originMessageInfoList.get(i).getId())) {
                                        originMessageInfoList.remove(i);
                                    }
                                }

                                // Edit mode is left before the rebuild, so the list is redrawn in
                                // normal mode.
                                setEdit(false);
                                initMessageInfoList(false);
                                multiMessageRvAdapter.refresh(messageInfoList);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during handling is printed and not rethrown.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            // The field is cleared after unregistering, so a repeated call does not unregister
            // twice.
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

}
