/*
 * Shows the locally cached smart items as a pull-to-refresh list of cards, and lets an admin open
 * a web page to edit them or send a delete task. onCreateView clears old state, wires the views in
 * initView and registers a receiver. If a user is logged in, it loads the cache on a background
 * executor through AsyncTaskPrepareData, whose main-thread callback builds the adapter. Broadcasts
 * either update one card's status in place or reload the cache through refresh. A long press
 * stores the card's item in mSmartDTO before the edit/delete dialog opens, and that dialog's
 * actions act on the stored item.
 */
package com.solrarix.iot.homepro.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.config.FanyunAppConfig;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.IotSmartDTO;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.TaskSmart;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.ToastUtil;
import com.solrarix.iot.activity.BaseActivity;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.WebViewActivity;
import com.solrarix.iot.homepro.adapter.AbstractCardRecycleViewAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.StatusBarUtil;
import com.solrarix.iot.homepro.view.SmartCardView;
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

public class FragmentSmartList extends Fragment implements SmartCardView.OnItemClickListener {

    private View mView;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;

    /**
     * Built on the first refreshSmartListView call; after that only gets new lists through
     * refresh(list).
     */
    private AbstractCardRecycleViewAdapter<IotSmartDTO> mCardListAdapter;

    /**
     * Also read by the receiver to find the on-screen view of a given adapter position.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * Filled from the SQLite cache, either on an executor thread by AsyncTaskPrepareData or on the
     * main thread by refresh.
     */
    private List<IotSmartDTO> mSmartList;
    /**
     * The item last long-pressed; the edit and delete actions of the bottom dialog use it.
     */
    private IotSmartDTO mSmartDTO;

    /**
     * Opened for items whose mapping is not 2 and for the "sync state" menu entry; SMART_RULE_URL
     * serves mapping 2 and the "rule state" entry.
     */
    private final String SMART_STATE_URL = String.format("%s/index5", FanyunAppConfig.WEB_SERVICE_URL);
    private final String SMART_RULE_URL = String.format("%s/index5#/rule", FanyunAppConfig.WEB_SERVICE_URL);

    // 上次用户管理权限值， -1 表示未初始化，1为管理员
    private int mPreUserType = -1;

    /**
     * reset does not clear this, so a new view reuses the dialog and only updates its data.
     */
    private BottomRadioDialogUtil bottomRadioDialogUtil;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Handles both actions registered in onCreateView.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An update with a non-empty payload is applied in place. An empty payload or any
            // other action, such as the home-clear action, rereads the whole cache.
            if ("android.smart.update.action".equals(intent.getAction())) {
                String smartInfo = intent.getStringExtra("smartInfo");
                if (!StringUtil.isEmpty(smartInfo)) {
                    try {
                        JSONObject object = JSONObject.parseObject(smartInfo);
                        if ("STATUS".equals(object.getString("type"))) {
                            String id = object.getString("id");
                            // The "status" flag is passed unchanged to updateStatus as the
                            // disabled state.
                            boolean disabled = object.getBooleanValue("status");
                            // Scans the whole list, so every entry with the matching id is
                            // updated, not just the first.
                            for (int i = 0; i < mSmartList.size(); i++) {
                                if (StringUtil.isEqual(mSmartList.get(i).getId(), id)) {
                                    // Returns null for positions that are not laid out, such as
                                    // off-screen cards, and those are skipped.
                                    View view = mLayoutManager.findViewByPosition(i);
                                    if (view != null)
                                        ((SmartCardView) ((LinearLayout) view).getChildAt(0)).updateStatus(disabled);
                                }
                            }
                        } else {
                            // Any non-STATUS type only redraws the current items; the cache is not
                            // reread.
                            mCardListAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    refresh();
                }
            } else {
                refresh();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Drops views, adapter and list from a previous view, so they are rebuilt for this
        // inflation. It also unregisters any earlier receiver before a new one is registered
        // below.
        reset();

        View view = inflater.inflate(R.layout.fragment_smart_list, container, false);

        mView = view;

        mRefreshLayout = mView.findViewById(R.id.refreshLayout);
        mRecyclerView = mView.findViewById(R.id.recycler_view);

        // initView needs mView and mRefreshLayout to be set first.
        initView();

        broadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("android.smart.update.action");
        intentFilter.addAction("android.clearHomeData.action");
        intentFilter.setPriority(0);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(requireActivity(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // With no logged-in user, the list is never loaded and initView has already stopped early.
        if (BaseApplication.sqHelper.getUserInfo() != null) {
            new AsyncTaskPrepareData(this).executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
        }
        return view;

    }

    private void reset() {
        this.mView = null;
        this.mRefreshLayout = null;
        this.mRecyclerView = null;
        this.mCardListAdapter = null;
        this.mLayoutManager = null;
        this.mSmartList = null;
        this.mSmartDTO = null;
        this.mPreUserType = -1;
        if (broadcastReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = null;
    }

    private void initView() {
        ImageView iv_plus = mView.findViewById(R.id.iv_plus);

        Toolbar toolbar = mView.findViewById(R.id.toolbar);

        StatusBarUtil.setPaddingSmart(getContext(), toolbar);

        // A logged-out user gets only the toolbar padding: no refresh handler, dialog or add menu.
        if (BaseApplication.sqHelper.getUserInfo() == null) {
            return;
        }

        mRefreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The application reloads the data and reports success; the header then closes
                // 2000 ms later, showing that result.
                BaseApplication.getInstance().refreshData(success -> mRefreshLayout.finishRefresh(2000, success));
            }
        });

        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
        });

        // 显示最新更新时间
        String date = SqliteHelper.helper.getDict("update_time", "data");
        ClassicsHeader classicsHeader = mView.findViewById(R.id.classicsHeader);
        if (date != null) {
            Date lastUpdateTime = new Date();
            // The stored value is in seconds, so it is scaled to milliseconds; for example, "1000"
            // becomes 1000000 ms. A non-numeric value throws NumberFormatException here.
            lastUpdateTime.setTime(Long.parseLong(date) * 1000);
            classicsHeader.setLastUpdateTime(lastUpdateTime);
        }

        // The dialog is created here so that long presses can open it.
        refreshRadioDialog();

        iv_plus.setOnClickListener(v -> {
            if (getContext() == null) {
                return;
            }
            // The labels are compared again on click to choose the URL, so their order here only
            // sets the display order.
            List<String> list = new ArrayList<>();
            list.add(getResources().getString(R.string.sync_state));
            list.add(getResources().getString(R.string.rule_state));
            @SuppressLint("InflateParams") View layout = LayoutInflater.from(getContext()).inflate(R.layout.menu_popupwindow, null);
            ListView listView = layout.findViewById(R.id.lsvMore);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_list_item,
                    list);
            listView.setAdapter(adapter);
            final PopupWindow popupWindow = new PopupWindow(layout, (int) getResources().getDimension(R.dimen.dp_100), ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            // Focusable plus outside-touchable lets a tap outside the popup close it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.update();

            // With TOP|END gravity, the offsets place the popup 3dp in from the right edge and
            // 35dp down from the top of the window.
            popupWindow.showAtLocation(iv_plus, Gravity.TOP | Gravity.END,
                    (int) getResources().getDimension(R.dimen.dp_3), (int) getResources().getDimension(R.dimen.dp_35));
            listView.setOnItemClickListener((parent, view1, position, id) -> {
                // The user is read again at click time, so a role change after the popup opened is
                // honored.
                UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
                if (userInfo == null || userInfo.home() == null) {
                    return;
                }
                // Only user type 1 may open the pages; others get a toast and the popup stays
                // open.
                if (userInfo.home().getUserType() == 1) {
                    popupWindow.dismiss();

                    Intent intent2 = new Intent(getActivity(), WebViewActivity.class);
                    if (getResources().getString(R.string.sync_state).equals(list.get(position))) {
                        intent2.putExtra("url", SMART_STATE_URL);
                    } else if (getResources().getString(R.string.rule_state).equals(list.get(position))) {
                        intent2.putExtra("url", SMART_RULE_URL);
                    }
                    startActivity(intent2);
                } else {
                    ToastUtil.showShort("请联系管理员添加！");
                }
            });
        });

    }

    /**
     * Rebuilds the edit/delete entries only when the user type differs from the last one seen.
     * Because mPreUserType starts at -1, the first call always builds: -1 then type 1 builds, and
     * a second call with type 1 does nothing.
     */
    private void refreshRadioDialog() {
        UserInfo userInfo = BaseApplication.sqHelper.getUserInfo();
        if (userInfo == null || userInfo.home() == null) {
            return;
        }
        if (mPreUserType != userInfo.home().getUserType()) {
            mPreUserType = userInfo.home().getUserType();
            // The ids "1" (edit) and "2" (delete) drive the switch in the click handler.
            final ArrayList<SpinnerBean> dropList = new ArrayList<>();
            SpinnerBean bean = new SpinnerBean();
            bean.setId("1");
            bean.setParaName("编辑");
            bean.setParaValue("1");

            dropList.add(bean);
            SpinnerBean bean2 = new SpinnerBean();
            bean2.setId("2");
            bean2.setParaName("删除");
            bean2.setParaValue("2");
            dropList.add(bean2);
            if (bottomRadioDialogUtil == null) {
                bottomRadioDialogUtil = new BottomRadioDialogUtil(getContext(), dropList);
                // The listener closes over this call's dropList. Every build uses the same ids, so
                // later setData calls do not change what a position means.
                bottomRadioDialogUtil.setOnSpinnerItemClickListener(position -> {
                    // This checks a fresh copy of the UserInfo, not the one read when the dialog
                    // was built.
                    UserInfo currentUser = BaseApplication.sqHelper.getUserInfo();
                    if (currentUser == null || currentUser.home() == null || currentUser.home().getUserType() != 1) {
                        ToastUtil.showShort("请联系管理员！");
                        return;
                    }
                    switch (dropList.get(position).getId()) {
                        case "1":
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            // Mapping 2 items open the rule page; all other mappings open the
                            // state page.
                            if (mSmartDTO.getMapping() == 2) {
                                intent.putExtra("url", SMART_RULE_URL);
                            } else {
                                intent.putExtra("url", SMART_STATE_URL);
                            }
                            // The HashMap goes into the Intent as a Serializable extra under
                            // "params", carrying the item's id and serial code.
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("id", mSmartDTO.realId());
                            map.put("snCode", mSmartDTO.getSnCode());
                            intent.putExtra("params", map);
                            startActivity(intent);
                            break;
                        case "2":
                            // The cast requires the host activity to be a BaseActivity.
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            baseActivity.showDialog(baseActivity.createDialogBuilder()
                                    .setTitle("删除智能")
                                    .setMessage("\r\n确定删除「" + mSmartDTO.getName() + "」吗？")
                                    .addAction("取消", (dialog, index) -> dialog.dismiss())
                                    .addAction("确定", (dialog, index) -> {
                                        dialog.dismiss();
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("id", mSmartDTO.realId());
                                        jsonObject.put("snCode", mSmartDTO.getSnCode());
                                        // The delete task gets no callback, so this fragment does
                                        // not act on its result directly.
                                        TaskSmart task = new TaskSmart("task_delete", jsonObject, null);

                                        task.executeOnExecutor(ThreadPoolManager.NORMAL_TASK_EXECUTOR);
                                    }));
                            break;
                    }
                });
            } else {
                bottomRadioDialogUtil.setData(dropList);
            }

        }
    }

    /**
     * 重新读取缓存的智能列表并刷新界面
     */
    private void refresh() {
        // Skips the work when the fragment is not attached.
        if (getContext() == null) {
            return;
        }
        // Reads the cache synchronously on the calling thread, unlike the first load, which uses
        // the executor.
        this.mSmartList = BaseApplication.sqHelper.getCacheSmarts();
        refreshSmartListView();
    }

    private void refreshSmartListView() {
        if (getContext() == null) {
            return;
        }

        // The first call creates the adapter and layout manager and attaches them. Later calls
        // pass the new list to the existing adapter.
        if (this.mCardListAdapter == null) {

            mCardListAdapter = new AbstractCardRecycleViewAdapter<IotSmartDTO>(getContext(), mSmartList) {
                @Override
                public View getHolderContentView(IotSmartDTO iotSmartDTO, int position) {

                    // Each holder gets a new card with the fragment as its click listener, so long
                    // presses come back to onItemLongClick.
                    SmartCardView smartCardView = new SmartCardView(FragmentSmartList.this.getContext(), iotSmartDTO);

                    smartCardView.setOnItemClickListener(FragmentSmartList.this);

                    return smartCardView;
                }
            };

            mLayoutManager = new LinearLayoutManager(getContext());

            mRecyclerView.setLayoutManager(mLayoutManager);

            mRecyclerView.setFocusable(false);

            mRecyclerView.setAdapter(mCardListAdapter);
        } else {
            mCardListAdapter.refresh(mSmartList);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // reset also unregisters; the null assignment keeps the receiver from being unregistered
        // twice through this path.
        if (broadcastReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Records the pressed item before the dialog opens, because the dialog's actions read
     * mSmartDTO. If no dialog was built, as for a logged-out user, the press only records the
     * item.
     */
    @Override
    public void onItemLongClick(View view, IotSmartDTO smartDTO) {
        this.mSmartDTO = smartDTO;
        if (bottomRadioDialogUtil != null) {
            // -1 clears any selection left from a previous opening.
            bottomRadioDialogUtil.setSelectedIndexAndText(-1);
            bottomRadioDialogUtil.popupListDialog();
        }
    }

    /**
     * A plain tap does nothing; only a long press offers actions.
     */
    @Override
    public void onItemClick(View view, IotSmartDTO item) {

    }

    /**
     * Loads the cache off the main thread, then builds or refreshes the list on the main thread.
     * The weak reference means a fragment that has gone away is not kept alive by the task.
     */
    private static class AsyncTaskPrepareData extends AsyncTask<Void, Void, Boolean> {

        WeakReference<FragmentSmartList> weakReference;

        // 传入外部类的引用，防止内存泄露
        AsyncTaskPrepareData(FragmentSmartList smartList) {
            weakReference = new WeakReference<>(smartList);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returns true even when the fragment is gone; onPostExecute ignores the result and
            // checks the reference again.
            if (weakReference == null || weakReference.get() == null) {
                return true;
            }
            FragmentSmartList smartList = weakReference.get();
            // Writes the fragment's field from the executor thread; onPostExecute runs after this
            // on the main thread and reads it there.
            smartList.mSmartList = BaseApplication.sqHelper.getCacheSmarts();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (weakReference == null || weakReference.get() == null) {
                return;
            }

            FragmentSmartList smartList = weakReference.get();

            // Runs on the main thread, so the adapter and RecyclerView may be touched here.
            smartList.refreshSmartListView();

        }
    }
}
