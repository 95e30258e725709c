/*
 * Lists and manages the timed schedules of one device, control device or scene, picked by the
 * source, sourceId and snCode extras of the launching intent. The list is always read from the
 * local database through sqHelper, while TaskIntervalEvent runs the get, delete and other server
 * tasks and reports back by broadcast. The inner receiver reloads or patches intervalEventList
 * when those broadcasts, or cloud scheduler pushes over MQTT, name the same target. Swipe actions
 * open IntervalEventDetailActivity with a deep copy of the row, or start a delete task; rows added
 * locally carry a temporary id until the server list is reloaded.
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
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IntervalEventDTO;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.entity.UserToken;
import com.solrarix.appcore.task.TaskIntervalEvent;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.FileUtil;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.ScreenUtils;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.IntervalEventListAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.TipInfoView;
import com.solrarix.swipemenulistview.SwipeMenuCreator;
import com.solrarix.swipemenulistview.SwipeMenuItem;
import com.solrarix.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class IntervalEventsActivity extends BaseActivity {
    public static final String TAG = "IntervalEventsActivity";

    /**
     * Prefix put in front of a UUID for rows added from a broadcast without a server id; edit()
     * refuses any row whose id contains it.
     */
    private static final String TEMP_TAG = "temp";
    /**
     * Source, sourceId and snCode together name the schedule target; refresh() can change the
     * first two but snCode stays as received.
     */
    private String mSource;
    private String mSourceId;
    private String mSnCode;
    Toolbar toolbar;
    private TextView tvTitle;
    private ImageView ivBtn;
    private SwipeMenuListView mListView;
    private Button mAddBtn;
    private Dialog dialog;
    private TipInfoView tipInfoView;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Shared with the adapter through its constructor and setDataSet, and replaced each time
     * initListData runs.
     */
    List<IntervalEventDTO> intervalEventList;
    IntervalEventListAdapter eventListAdapter;
    /**
     * Deep copy of the row being edited, or null when adding, handed to the detail screen by a
     * static setter.
     */
    IntervalEventDTO mEditIntervalEventDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interval_events);

        // The intent is expected to carry these extras; a missing key reads as null and the
        // lookups below then find nothing.
        Bundle bundle = getIntent().getExtras();
        mSource = bundle.getString("source");
        mSourceId = bundle.getString("sourceId");
        mSnCode = bundle.getString("snCode");

        ivBtn = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        mListView = findViewById(R.id.list_view);
        mAddBtn = findViewById(R.id.btn_add);

        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.interval.event.update.action");
        intentFilter.addAction("android.mqtt.cloud.scheduler.update.action");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; registering before
        // getIntervalEvents means the task's result broadcast cannot arrive before a receiver
        // exists.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // initView first shows whatever the local database already holds, and getIntervalEvents
        // then asks the server for fresh data.
        initView();
        getIntervalEvents();
    }

    private void initView() {
        StatusBarUtil.immersive(this);
        StatusBarUtil.setPaddingSmart(getApplicationContext(), toolbar);
        refreshTargetName();
        initEventListData();
        initListener();
    }

    /**
     * The lookup key joins sourceId and snCode with a bar, e.g. "42" and "AB12" give "42|AB12";
     * DEVICE and ZIGBEE use the device table, CONTROL the control table and SCENE the scene table,
     * and any other source or a failed lookup leaves the title unchanged.
     */
    private void refreshTargetName() {
        if (tvTitle != null) {
            String localId = mSourceId + "|" + mSnCode;
            if ("DEVICE".equals(mSource) || "ZIGBEE".equals(mSource)) {
                AppDevice device = DeviceImpl.getDeviceQuickly(localId);
                if (device != null) {
                    tvTitle.setText(device.getName() + "定时");
                }
            } else if ("CONTROL".equals(mSource)) {
                AppDevice device = DeviceImpl.getControlDeviceQuickly(localId);
                if (device != null) {
                    tvTitle.setText(device.getName() + "定时");
                }
            } else if ("SCENE".equals(mSource)) {
                IotSceneDTO scene = BaseApplication.sqHelper.getSceneQuickly(localId);
                if (scene != null) {
                    tvTitle.setText(scene.getName() + "定时");
                }
            }
        }
    }

    /**
     * Runs on the single-task executor, so it queues behind other tasks there; the answer returns
     * as a task_get broadcast that the receiver turns into a database reload, not as a return
     * value.
     */
    private void getIntervalEvents() {
        IntervalEventDTO eventDTO = new IntervalEventDTO();
        eventDTO.setSource(mSource);
        eventDTO.setSourceId(mSourceId);
        eventDTO.setSnCode(mSnCode);
        TaskIntervalEvent task = new TaskIntervalEvent(getApplicationContext(),
                "task_get", eventDTO);
        task.executeOnExecutor(ThreadPoolManager.SINGLE_TASK_EXECUTOR);
    }

    /**
     * 从本地数据库加载列表数据
     */
    private void initListData() {
        // Clearing also empties the list the adapter holds until setDataSet swaps in the new one;
        // the query filters on source and sourceId only, not snCode.
        if (intervalEventList != null) {
            intervalEventList.clear();
        }
        intervalEventList = BaseApplication.sqHelper.getIntervalEvents(mSource, mSourceId);
    }

    private void initEventListData() {
        //初始化数据
        initListData();
        //设置适配器
        eventListAdapter = new IntervalEventListAdapter(this, intervalEventList);
        eventListAdapter.setSource(mSource);
        mListView.setAdapter(eventListAdapter);
        //SwipeMenu布局创建器
        SwipeMenuCreator creator = menu -> {
            // create "edit" item
            SwipeMenuItem editItem = new SwipeMenuItem(
                    getApplicationContext());
            // set item background
            editItem.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.color_primary)));
            // set item width
            int itemWidth = (int) getResources().getDimension(R.dimen.dp_80);
            // Converts the pixel dimension back to a size by dividing by density, e.g. 32 px at
            // density 2 gives 16, since setTitleSize takes a scaled size rather than pixels.
            int itemSize = (int) (getResources().getDimension(R.dimen.sp_16) / getResources().getDisplayMetrics().density);
            editItem.setWidth(itemWidth);
            // set item title
            editItem.setTitle(getResources().getString(R.string.edit));
            // set item title fontsize
            editItem.setTitleSize(itemSize);
            // set item title font color
            editItem.setTitleColor(Color.WHITE);
            // set item icon
            editItem.setIcon(R.drawable.ic_edit);
            // add to menu
            menu.addMenuItem(editItem);
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getApplicationContext());
            // set item background
            deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.color_deep_red)));
            // set item width
            deleteItem.setWidth(itemWidth);
            // set item title
            deleteItem.setTitle(getResources().getString(R.string.delete));
            // set item title fontsize
            deleteItem.setTitleSize(itemSize);
            // set item title font color
            deleteItem.setTitleColor(Color.WHITE);
            // set a icon
            deleteItem.setIcon(R.drawable.ic_delete);
            // add to menu
            menu.addMenuItem(deleteItem);
        };
        mListView.setMenuCreator(creator);

        //设置edit,delete事件监听
        mListView.setOnMenuItemClickListener((position, menu, index) -> {
            // Index 0 and 1 follow the order the creator added the edit and delete items; any
            // other index does nothing.
            switch (index) {
                case 0:
                    edit(position);
                    break;
                case 1:
                    delete(position);
                    break;
            }
            return true;
        });
        // set SwipeListener
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });
        //设置点击事件监听
        mListView.setOnItemClickListener((parent, v, position, id) -> {
            // Rows with an empty id show no detail, and scene schedules never do.
            IntervalEventDTO eventDTO = intervalEventList.get(position);
            boolean isIntercept = StringUtil.isEmpty(eventDTO.getId());
            if (isIntercept || "SCENE".equals(mSource)) {
                return;
            }
            // The dialog and its view are built on the first click and reused; its width is the
            // screen width less dp_18, centred.
            if (dialog == null || tipInfoView == null) {
                dialog = new Dialog(this, R.style.dialogutil_popwindow_style);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.setOnDismissListener(dialog1 -> {
                });
                tipInfoView = new TipInfoView(this);
                tipInfoView.setTitle(getResources().getString(R.string.interval_detail_title));
                dialog.setContentView(tipInfoView);
                tipInfoView.setOnCancelClickListener(() -> dialog.dismiss());
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                int parentWidth = ScreenUtils.getScreenWidth(this) - getResources().getDimensionPixelSize(R.dimen.dp_18);
                lp.width = parentWidth;
                dialogWindow.setAttributes(lp);
                dialogWindow.setGravity(Gravity.CENTER);
            }
            // Detail text is rebuilt from the row on every click, so it follows later edits to the
            // list.
            String detail = eventListAdapter.getEventStr(eventDTO);
            tipInfoView.setDetailText(detail);
            dialog.show();
        });
    }


    private void initListener() {
        ivBtn.setOnClickListener(v -> back());

        mAddBtn.setOnClickListener(v -> {
            // The five-row cap counts every row, including temporary and empty-id ones.
            if (intervalEventList != null && intervalEventList.size() >= 5) {
                ToastUtil.showShort("最多只能添加5条定时！");
            } else {
                // A null DTO tells the detail screen to add rather than edit.
                mEditIntervalEventDTO = null;
                showEditActivity();
            }
        });
    }

    private void showEditActivity() {
    	Intent intent = new Intent(getApplicationContext(), IntervalEventDetailActivity.class);
        intent.putExtra("sourceId", mSourceId);
        intent.putExtra("source", mSource);
        intent.putExtra("snCode", mSnCode);
		// The DTO travels through a static setter rather than the intent, so it must be set before
		// startActivity.
		IntervalEventDetailActivity.setEditIntervalEventDTO(mEditIntervalEventDTO);
        startActivity(intent);
    }

    /**
     * Switches to another target: the list is emptied and redrawn at once so old rows never show
     * against the new title, then the server fetch starts.
     */
    public void refresh(String source, String sourceId) {
        this.mSource = source;
        this.mSourceId = sourceId;
        eventListAdapter.setSource(source);
        refreshTargetName();
        intervalEventList.clear();
        eventListAdapter.setDataSet(intervalEventList);
        eventListAdapter.notifyDataSetChanged();
        getIntervalEvents();
    }

    /**
     * 编辑操作
     */
    private void edit(int position) {
        IntervalEventDTO eventDTO = intervalEventList.get(position);
        // Temporary rows have no server id yet, so they cannot be edited.
        if (eventDTO.getId() != null && eventDTO.getId().contains(TEMP_TAG)) {
            ToastUtil.showShort(HttpUtil.Result.ErrCodeError);
            return;
        }
        // Rows with an id but no frequency, or frequency DIY, hold a custom cron the editor cannot
        // show.
        if (eventDTO.getId() != null && (StringUtil.isEmpty(eventDTO.getFrequency()) || "DIY".equals(eventDTO.getFrequency()))) {
            ToastUtil.showShort("不支持自定义cron的编辑");
            return;
        }
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        boolean isHomeUser = false;
        // Editing is allowed when the home user type is 1 and the row has no owner, or when the
        // row's userId equals the current user's id; any other case shows the other-user tip.
        if ((userInfo.home().getUserType() == 1 && StringUtil.isEmpty(eventDTO.getUserId())) ||
                StringUtil.isEqual(userInfo.getId(), eventDTO.getUserId())) {
            isHomeUser = true;
        }
        if (!isHomeUser) {
            ToastUtil.showShort(getResources().getString(R.string.schedule_other_user_tip));
            return;
        }

        // The deep copy keeps changes made on the detail screen out of the listed row until an
        // update broadcast replaces it.
        mEditIntervalEventDTO = (IntervalEventDTO) FileUtil.deeplyCopy(eventDTO);
        showEditActivity();
    }

    /**
     * 删除操作
     */
    private void delete(int position) {
        // The row is taken before the dialog opens; it leaves the list only when a task_delete
        // broadcast returns its id.
        IntervalEventDTO eventDTO = intervalEventList.get(position);
        showDialog(createDialogBuilder()
                .setTitle("删除定时")
                .setMessage("\r\n确定删除定时吗？")
                .addAction("取消", (dialog, index) -> {
                    dialog.dismiss();
                })
                .addAction("确定", (dialog, index) -> {
                    dialog.dismiss();
                    TaskIntervalEvent task = new TaskIntervalEvent(IntervalEventsActivity.this,
                            "task_delete", eventDTO);
                    task.execute();
                }));
    }

    /**
     * resetTouchState closes any open swipe menu, and the notify redraws rows after list changes.
     */
    private void reset() {
        if (mListView != null) {
            mListView.resetTouchState();
        }

        if (eventListAdapter != null) {
            eventListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Each return to this screen, such as from the detail screen, collapses open swipe menus.
        reset();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Nulling the receiver stops a second unregister call.
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        mEditIntervalEventDTO = null;
    }

    /**
     * Handles task results for this target and cloud scheduler pushes; both act on
     * intervalEventList on the main thread.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");

            if ("android.interval.event.update.action".equals(action)) {
                String taskType = intent.getStringExtra("taskType");
                String source = intent.getStringExtra("source");
                String sourceId = intent.getStringExtra("sourceId");
                // Task broadcasts for another target are dropped; snCode is not compared here,
                // unlike the MQTT branch below.
                if (!StringUtil.isEqual(mSourceId, sourceId) ||
                        !StringUtil.isEqual(mSource, source)) return;
                if ("update".equals(message)) {
                    // A finished fetch reloads the list from the database and rebinds it to the
                    // adapter.
                    if ("task_get".equals(taskType)) {
                        if (mListView != null) {
                            mListView.resetTouchState();
                        }
                        initListData();
                        eventListAdapter.setDataSet(intervalEventList);
                        reset();
                    } else if ("task_add_or_edit".equals(taskType)) {
                        Bundle bundle = intent.getExtras();
                        try {
                            // The extra comes back as Object and is cast; any failure here is
                            // logged and the list is left as it was.
                            IntervalEventDTO ieDto = (IntervalEventDTO) bundle.get("intervalEventDTO");
                            UserInfo userInfo = SqliteHelper.helper.getUserInfo();
                            if (ieDto != null && userInfo != null) {
                                if (intervalEventList == null) {
                                    intervalEventList = new ArrayList<>();
                                    eventListAdapter.setDataSet(intervalEventList);
                                }
                                // An edited row replaces the row with the same id; if none
                                // matches, nothing is added.
                                if (!StringUtil.isEmpty(ieDto.getId())) {
                                    for (int i = 0; i < intervalEventList.size(); i++) {
                                        if (StringUtil.isEqual(ieDto.getId(), intervalEventList.get(i).getId())) {
                                            intervalEventList.set(i, ieDto);
                                            break;
                                        }
                                    }
                                } else {
                                    //添加时ieDto.id为空，先用临时id，userId取当前用户id
                                    ieDto.setId(TEMP_TAG + StringUtil.getUUID());
                                    ieDto.setUserId(userInfo.getId());
                                    // A trailing row with an empty id stays last, e.g. [A, B, X]
                                    // becomes [A, B, new, X]; otherwise the new row is appended.
                                    IntervalEventDTO otherDto = null;
                                    if (!intervalEventList.isEmpty()) {
                                        otherDto = intervalEventList.get(intervalEventList.size() - 1);
                                    }
                                    if (otherDto != null && StringUtil.isEmpty(otherDto.getId())) {
                                        intervalEventList.add(intervalEventList.size() - 1, ieDto);
                                    } else {
                                        intervalEventList.add(ieDto);
                                    }
                                }
                                eventListAdapter.notifyDataSetChanged();
                                reset();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.i(TAG, e.toString());
                        }
                    } else if ("task_update_status".equals(taskType)) {
                        String id = intent.getStringExtra("id");
                        if (intervalEventList != null) {
                            for (int i = 0; i < intervalEventList.size(); i++) {
                                IntervalEventDTO ieDto = intervalEventList.get(i);
                                if (StringUtil.isEqual(ieDto.getId(), id)) {
                                    // The stop flag is flipped locally rather than read from the
                                    // server, so each broadcast for the same id toggles it again.
                                    ieDto.setStop(!ieDto.isStop());
                                    break;
                                }
                            }
                            reset();
                        }
                    } else if ("task_delete".equals(taskType)) {
                        String id = intent.getStringExtra("id");
                        if (intervalEventList != null) {
                            for (int i = 0; i < intervalEventList.size(); i++) {
                                IntervalEventDTO ieDto = intervalEventList.get(i);
                                if (StringUtil.isEqual(ieDto.getId(), id)) {
                                    // Only the first match is removed; the break stops the loop
                                    // right after the list shrinks.
                                    intervalEventList.remove(i);
                                    break;
                                }
                            }
                            reset();
                        }
                    }
                } else if ("error".equals(message)) {
                    // Failed add, edit or status changes redraw rows; any failed task but a fetch
                    // refetches unless busy is set, so a failed fetch never triggers another
                    // fetch.
                    boolean busy = intent.getBooleanExtra("busy", false);
                    if ("task_add_or_edit".equals(taskType) ||
                            "task_update_status".equals(taskType)) {
                        reset();
                    }
                    if (!"task_get".equals(taskType) && !busy) {
                        getIntervalEvents();
                    }
                }
            } else if ("android.mqtt.cloud.scheduler.update.action".equals(action)) {
                byte[] data = intent.getByteArrayExtra("data");
                String snCode = intent.getStringExtra("snCode");
                if (data != null) {
                    // The payload is decoded with the platform charset; type is only logged, and a
                    // refetch happens only when snCode, sourceId and source all match and a user
                    // token exists.
                    JSONObject object = JSON.parseObject(new String(data));
                    JSONObject dataObject = object.getJSONObject("data");
                    String type = object.getString("type");
                    if (dataObject != null) {
                        LogUtil.d(TAG, "云定时更新：" + type);
                        String sourceId = dataObject.getString("sourceId");
                        String source = dataObject.getString("source");
                        UserToken userToken = SqliteHelper.helper.getUserToken();
                        if (StringUtil.isEqual(mSnCode, snCode) && StringUtil.isEqual(mSourceId, sourceId) && StringUtil.isEqual(mSource, source) && userToken != null) {
                            LogUtil.d(TAG, "收到定时更新消息，开始查询");
                            getIntervalEvents();
                        }
                    }
                }
            }
        }
    }
}
