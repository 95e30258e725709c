/*
 * Shows the current home's scenes as cards in a pull-to-refresh list and keeps them in step with
 * the app's broadcasts. Scenes are read from the SQLite cache, first on a background task and
 * later on the main thread from the broadcast receiver. The first load creates the adapter and
 * layout manager, and later loads hand a new list to that adapter. A tap runs a scene. A long
 * press remembers the scene in mSceneDTO and opens a bottom menu whose actions read that field to
 * schedule timers, open the web editor or send a delete task.
 */
package com.solrarix.iot.homepro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotSceneDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.mqtt.BaseMqService;
import com.solrarix.appcore.task.TaskMember;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.HttpUtil;
import com.solrarix.appcore.util.ScreenUtils;
import com.solrarix.appcore.util.SignUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.IntervalEventsActivity;
import com.solrarix.iot.homepro.activity.WebViewActivity;
import com.solrarix.iot.homepro.adapter.AbstractCardRecycleViewAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.InputDialog;
import com.solrarix.iot.homepro.view.SceneCardView;
import com.solrarix.iot.homepro.view.TextInputView;
import com.solrarix.spinnerview.bean.SpinnerBean;
import com.solrarix.spinnerview.views.spinner.util.BottomRadioDialogUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * @function 场景列表
 */
public class FragmentSceneList extends Fragment implements SceneCardView.OnItemClickListener {
    private View mView;
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private List<IotSceneDTO> mSceneList;
    private MyBroadcastReceiver broadcastReceiver;
    private AbstractCardRecycleViewAdapter<IotSceneDTO> cardListAdapter;
    private LinearLayoutManager layoutManager;
    ImageView btnAddScene;
    /**
     * The same web page serves both adding and editing; the edit action tells them apart by
     * passing the scene's id and snCode as params.
     */
    private final String SMART_ADD_SCENE_URL = String.format("%s/index5#/addScene", FanyunAppConfig.WEB_SERVICE_URL);

    private BottomRadioDialogUtil bottomRadioDialogUtil;
    /**
     * -1 is a sentinel so the first refreshRadioDialog call with user info always builds the menu;
     * after that the menu is rebuilt only when the home's user type changes.
     */
    private int mPreUserType = -1;
    /**
     * Set by onItemLongClick and read by every menu action and by modifySceneName, so those must
     * run only after a long press has chosen a scene.
     */
    private IotSceneDTO mSceneDTO;

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A general scene change reloads the whole list from the cache.
            if ("android.scene.update.action".equals(action)) {
                refresh();
            }
            else if ("android.scene.info.update.action".equals(action)) {
                // The payload is JSON carrying at least id and name; a missing or malformed extra
                // ends in the catch, so a bad broadcast is logged and ignored.
                String sceneInfoStr = intent.getStringExtra("sceneInfo");
                try {
                    JSONObject sceneInfo = JSONObject.parseObject(sceneInfoStr);
                    String id = sceneInfo.getString("id");
                    if (mSceneList == null) {
                        return;
                    }
                    // Only the first scene with a matching id is renamed, then the whole adapter
                    // is redrawn.
                    for (IotSceneDTO dto : mSceneList) {
                        if (StringUtil.isEqual(id, dto.getId())) {
                            dto.setName(sceneInfo.getString("name"));
                            cardListAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if ("android.scene.status.update.action".equals(action)) {
                String sceneIds = intent.getStringExtra("sceneIds");
                JSONArray jsonArray = JSONArray.parseArray(sceneIds);
                // Matching scenes are reloaded one by one instead of reloading the list, so
                // unaffected cards keep their views; a null from the cache keeps the old entry in
                // the list.
                for (int i = 0; mSceneList != null && i < mSceneList.size(); i++) {
                    IotSceneDTO dto = mSceneList.get(i);
                    String id = dto.getId();
                    if (jsonArray != null && jsonArray.contains(id)) {
                        dto = BaseApplication.sqHelper.getSceneQuickly(id);
                        if (dto != null) {
                            mSceneList.set(i, dto);
                        }

                        // layoutManager stays null until the first adapter is built, and
                        // findViewByPosition returns null for off-screen rows, which will be bound
                        // later from the updated list.
                        View view = layoutManager != null ? layoutManager.findViewByPosition(i) : null;
                        if (view != null) {
                            // Relies on each row view being a LinearLayout whose first child is
                            // the SceneCardView.
                            LinearLayout linearLayout = (LinearLayout) view;
                            SceneCardView sceneCardView = (SceneCardView) linearLayout.getChildAt(0);
                            sceneCardView.refreshView(dto);
                        }
                    }
                }
            }
            else if ("android.userInfo.update.action".equals(action) ||
                    "android.clearHomeData.action".equals(action) ||
                    "android.jsonConfig.prepared.action".equals(action) ||
                    "android.data.refresh.action".equals(action)) {
                // Any of these four actions reloads the list, but only a user-info change can
                // alter the user type, so only it rebuilds the menu.
                refresh();
                if ("android.userInfo.update.action".equals(action)) {
                    refreshRadioDialog();
                }
            }
            else if ("android.scene.status.info.action".equals(action)) {
                String type = intent.getStringExtra("type");
                if ("ADD".equals(type)) {

                }
                else if ("UPDATE".equals(type)) {

                }
                else if ("DELETE".equals(type)) {
                    String[] sceneIds = intent.getStringArrayExtra("sceneIds");
                    if (sceneIds != null && mSceneList != null) {
                        for (int i = 0; i < sceneIds.length; i++) {
                            mSceneList.remove(sceneIds[i]);
                        }
                    }
                }

                // Whatever type arrives, the list is reloaded from the cache afterwards.
                refresh();
            }
        }
    }

    public FragmentSceneList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_scene_list, container, false);
        broadcastReceiver = new MyBroadcastReceiver();
        // Every action handled in onReceive is listed here.
        IntentFilter intentFilter = new IntentFilter("android.scene.status.update.action");
        intentFilter.addAction("android.data.refresh.action");
        intentFilter.addAction("android.scene.update.action");
        intentFilter.addAction("android.scene.info.update.action");
        intentFilter.addAction("android.userInfo.update.action");
        intentFilter.addAction("android.jsonConfig.prepared.action");
        intentFilter.addAction("android.scene.status.info.action");
        intentFilter.addAction("android.clearHomeData.action");
        intentFilter.setPriority(0);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(requireActivity(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initView();

        // Without a ready config and a logged-in user no load starts here; the list is filled
        // later when a jsonConfig.prepared or userInfo.update broadcast calls refresh().
        if (BaseApplication.getInstance().isConfigReady() &&
                BaseApplication.sqHelper.getUserInfo() != null) {
            new AsyncTaskPrepareData(this).executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
        }

        return mView;
    }

    private void initView() {
        btnAddScene = mView.findViewById(R.id.add_scene);
        mRefreshLayout = mView.findViewById(R.id.refreshLayout);
        mRecyclerView = mView.findViewById(R.id.recycler_view);
        Toolbar toolbar = mView.findViewById(R.id.toolbar);
        StatusBarUtil.setPaddingSmart(getContext(), toolbar);

        // With no user the pull-to-refresh listener, update-time header, menu and add button are
        // all left unset.
        if (BaseApplication.sqHelper.getUserInfo() == null) {
            return;
        }

        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // finishRefresh is given a 2000 ms delay and the success flag reported by
                // refreshData.
                BaseApplication.getInstance()
                        .refreshData(success -> mRefreshLayout.finishRefresh(2000, success));
            }
        });
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {

        });

        // The stored update time is in seconds, hence the multiplication by 1000 into the
        // milliseconds Date expects.
        String filedValue = SqliteHelper.helper.getDict("update_time", "data");
        ClassicsHeader classicsHeader = mView.findViewById(R.id.classicsHeader);
        if (filedValue != null) {
            Date date = new Date();
            date.setTime(Long.parseLong(filedValue) * 1000);
            classicsHeader.setLastUpdateTime(date);
        }

        refreshRadioDialog();

        // Only user type 1 opens the add page; any other type gets a toast asking them to contact
        // the administrator.
        btnAddScene.setOnClickListener(view -> {
            UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
            if (userInfo != null && userInfo.home() != null) {
                if (userInfo.home().getUserType() == 1) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", SMART_ADD_SCENE_URL);
                    startActivity(intent);
                }
                else {
                    ToastUtil.showShort("请联系管理员添加！");
                }
            }
        });
    }

    /**
     * Builds the long-press menu: id 1 (set timer) and id 3 (delete scene) always, id 2 (edit
     * scene) only for user type 1.
     */
    private void refreshRadioDialog() {
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        if (userInfo != null && userInfo.home() != null && mPreUserType != userInfo.home().getUserType()) {
            mPreUserType = userInfo.home().getUserType();
            ArrayList<SpinnerBean> dto = new ArrayList<>();
            SpinnerBean timerEvent = new SpinnerBean();
            timerEvent.setId("1");
            timerEvent.setParaName("设置定时");
            timerEvent.setParaValue("1");
            dto.add(timerEvent);
            if (userInfo.home().getUserType() == 1) {
                SpinnerBean updateScene = new SpinnerBean();
                updateScene.setId("2");
                updateScene.setParaName("编辑场景");
                updateScene.setParaValue("2");
                dto.add(updateScene);
            }
            SpinnerBean deleteScene = new SpinnerBean();
            deleteScene.setId("3");
            deleteScene.setParaName("删除场景");
            deleteScene.setParaValue("3");
            dto.add(deleteScene);
            if (bottomRadioDialogUtil == null) {
                // The dialog is created once and later only given new data, so this listener is
                // attached a single time.
                bottomRadioDialogUtil = new BottomRadioDialogUtil(getContext(), dto);
                // 菜单项点击
                bottomRadioDialogUtil.setOnSpinnerItemClickListener((index) -> {
                    // The action is chosen by the item's id, not its position, because positions
                    // shift when item 2 is left out. For example, for a user type other than 1 the
                    // list is [1, 3], so tapping index 1 yields id "3" and deletes.
                    String id = bottomRadioDialogUtil.getTitleTextList().get(index).getId();
                    switch (id) {
                        // Opens the timer screen for this scene, tagged with source SCENE and the
                        // gateway snCode.
                        case "1": {
                            Intent intervalEventsIntent = new Intent(getContext(), IntervalEventsActivity.class);
                            intervalEventsIntent.putExtra("sourceId", mSceneDTO.realId());
                            intervalEventsIntent.putExtra("source", "SCENE");
                            intervalEventsIntent.putExtra("snCode", mSceneDTO.getSnCode());
                            startActivity(intervalEventsIntent);
                            break;
                        }
                        case "2": {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("url", SMART_ADD_SCENE_URL);

                            HashMap<String, Object> params = new HashMap<>();
                            params.put("id", mSceneDTO.realId());
                            params.put("snCode", mSceneDTO.getSnCode());
                            Log.e("SNCODE", mSceneDTO.getSnCode());
                            intent.putExtra("params", params);

                            startActivity(intent);
                            break;
                        }
                        case "3": {
                            // Casts the host activity to BaseActivity to use its dialog builder,
                            // so this fragment must live in a BaseActivity.
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            baseActivity.showDialog(baseActivity.createDialogBuilder()
                                    .setTitle("删除场景")
                                    .setMessage("\r\n确定删除「" + mSceneDTO.getName() + "」吗？")
                                    .addAction("取消", (dialog, index2) -> dialog.dismiss())
                                    .addAction("确定", (dialog, index2) -> {
                                        dialog.dismiss();

                                        // Builds {"id": userId, "gateway": {snCode: {"sceneIds":
                                        // [realId]}}}, so a scene is deleted through its own
                                        // gateway's entry.
                                        JSONObject gateway = new JSONObject();
                                        JSONObject home = new JSONObject();
                                        gateway.put(mSceneDTO.getSnCode(), home);
                                        JSONArray sceneIds = new JSONArray();
                                        home.put("sceneIds", sceneIds);
                                        sceneIds.add(mSceneDTO.realId());

                                        JSONObject payload = new JSONObject();
                                        payload.put("id", BaseApplication.sqHelper.getUserInfo().getId());
                                        payload.put("gateway", gateway);
                                        // The delete request runs on the normal executor as a
                                        // "task_delete" task with no callback.
                                        TaskMember taskMember = new TaskMember("task_delete", payload, null);
                                        taskMember.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                                    }));
                            break;
                        }
                    }
                });
            }
            else {
                bottomRadioDialogUtil.setData(dto);
            }
        }
    }

    /**
     * Runs on the main thread, since broadcast receivers registered this way are called there.
     */
    private void refresh() {
        mSceneList = BaseApplication.sqHelper.getCacheScenes();
        refreshSceneListView();
    }

    private void refreshSceneListView() {
        // A detached fragment has no context, so the update is skipped and the next refresh
        // rebuilds it.
        if (getContext() == null) {
            return;
        }

        if (cardListAdapter == null) {
            // Each row gets a fresh SceneCardView whose click and long-press events go back to
            // this fragment.
            cardListAdapter = new AbstractCardRecycleViewAdapter<IotSceneDTO>(getContext(), mSceneList) {
                @Override
                public View getHolderContentView(IotSceneDTO iotSceneDTO, int index) {
                    SceneCardView view = new SceneCardView(FragmentSceneList.this.getContext(), iotSceneDTO);
                    view.setOnItemClickListener(FragmentSceneList.this);
                    return view;
                }
            };

            layoutManager = new LinearLayoutManager(getContext());
            // 设置布局管理器
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setFocusable(false);
            mRecyclerView.setAdapter(cardListAdapter);
        }
        else {
            cardListAdapter.refresh(mSceneList);
        }
    }

    /**
     * Opens a centred text dialog prefilled with the scene's name and, on confirm, publishes a
     * rename over MQTT.
     */
    private void modifySceneName() {
        InputDialog dialog = new InputDialog(getActivity(), R.style.dialogutil_popwindow_style);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        TextInputView textInputView = new TextInputView(getActivity());
        textInputView.setTitleText("修改场景名称");
        dialog.setContentView(textInputView);
        textInputView.setOnOkCancelClickListener(new TextInputView.OnOkCancelClickListener() {
            @Override
            public void onConfirm(Map<String, String> input) {
                if (input != null) {
                    String tempInput = input.get("text");
                    // The id, name and type are signed with the gateway snCode before sign is
                    // added, so sign is not part of what it signs.
                    JSONObject replyJSON = new JSONObject();
                    replyJSON.put("id", mSceneDTO.realId());
                    replyJSON.put("name", tempInput);
                    replyJSON.put("type", "UPDATE");

                    replyJSON.put("sign", SignUtil.getSign(replyJSON, mSceneDTO.getSnCode()));
                    // The message goes to a topic built from the user's home id and the gateway
                    // snCode; with no connected MQTT service the user sees the no-network message
                    // and nothing is sent.
                    if (BaseMqService.service != null && BaseMqService.service.isConnected()) {
                        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                        BaseMqService.service.publish("sys/fya/iot/system/scene/up/" + userInfo.getHomeId() + "/" + mSceneDTO.getSnCode(), replyJSON.toJSONString());
                    }
                    else {
                        ToastUtil.showShort(HttpUtil.Result.ErrCodeNoNetwork.getMessage());
                    }
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams localParams = window.getAttributes();
        if (getContext() != null) {
            // The dialog spans the screen width minus the dp_18 dimension.
            localParams.width = ScreenUtils.getScreenWidth(getContext()) - getResources().getDimensionPixelSize(R.dimen.dp_18);
            window.setAttributes(localParams);
            window.setGravity(Gravity.CENTER);
            dialog.show();
            // The default text is set in a post so it runs after the view has been attached and
            // laid out.
            textInputView.post(() -> textInputView.setDefaultText(mSceneDTO.getName()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreateView; the field is cleared so it is not
        // unregistered twice.
        if (broadcastReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onItemClick(View view, IotSceneDTO sceneDTO) {
        // A scene flagged as changed only shows a toast and sends no command.
        if (sceneDTO.isChange()) {
            ToastUtil.showShort(getResources().getString(R.string.scene_change));
            return;
        }
        sceneDTO.sendCommand();
    }

    @Override
    public void onItemLongClick(View view, IotSceneDTO sceneDTO) {
        mSceneDTO = sceneDTO;
        if (bottomRadioDialogUtil != null) {
            // Clears any earlier selection so the menu opens with nothing checked.
            bottomRadioDialogUtil.setSelectedIndexAndText(-1);
            bottomRadioDialogUtil.popupListDialog();
        }
    }

    /**
     * Loads the cached scenes off the main thread, then builds or refreshes the list on the main
     * thread; the weak reference lets a destroyed fragment be collected while the task is pending.
     */
    private static class AsyncTaskPrepareData extends AsyncTask<Void, Void, Boolean> {
        WeakReference<FragmentSceneList> weakReference;
        AsyncTaskPrepareData(FragmentSceneList fragmentSceneList) {
            this.weakReference = new WeakReference<>(fragmentSceneList);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (this.weakReference != null && this.weakReference.get() != null) {
                this.weakReference.get().mSceneList = BaseApplication.sqHelper.getCacheScenes();
            }
            // Always reports success; onPostExecute ignores the value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (this.weakReference != null && this.weakReference.get() != null) {
                this.weakReference.get().refreshSceneListView();
            }
        }
    }
}
