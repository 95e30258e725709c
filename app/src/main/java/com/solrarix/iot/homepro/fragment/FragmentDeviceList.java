/*
 * Shows the devices of one area as a grid of cards in a RecyclerView, under a header row that
 * opens a dialog for filtering by product type. DeviceImpl queries fill deviceList, which is the
 * shown and possibly filtered list, and allDeviceList, which is unfiltered and feeds the dialog.
 * refreshDeviceListView builds the adapter, grid and header on its first call and afterwards only
 * hands the new list to the adapter. A broadcast receiver registered in onCreateView redraws
 * single cards through refreshDevice; that method maps list index i to adapter position i + 1
 * because the header is position 0. The area id, the parent-only flag and the product filter live
 * in fields shared by all these paths.
 */
package com.solrarix.iot.homepro.fragment;

import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.DevicePropertyValue;
import com.solrarix.appcore.entity.ServiceGroupValue;
import com.solrarix.appcore.entity.UserInfo;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.ScreenUtils;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.BaseMultiRecycleViewAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.CardHeaderView;
import com.solrarix.iot.homepro.view.DeviceCardView;
import com.solrarix.iot.homepro.view.SelectDeviceProductView;

import java.lang.ref.WeakReference;
import java.util.List;

public class FragmentDeviceList extends Fragment implements CardHeaderView.OnItemClickListener {

    private RecyclerView mRecyclerView;
    /**
     * Created lazily by the first refreshDeviceListView and reused afterwards; later loads only
     * call refresh on it.
     */
    private BaseMultiRecycleViewAdapter<AppDevice> cardListAdapter;
    /**
     * Devices currently shown after the product filter; the item at index i sits at adapter
     * position i + 1.
     */
    private List<AppDevice> deviceList;

    /**
     * Stays null until the first refreshDeviceListView, so scrollToPosition and refreshDevice need
     * the grid to have been built first.
     */
    private GridLayoutManager layoutManager;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Built on the first header click and reused for every later click.
     */
    private Dialog dialog;
    private SelectDeviceProductView dialogContentView;
    private CardHeaderView headView;

    /**
     * Column count set by getCardLayoutParams; it is also the span the header takes.
     */
    private int mRowCount;
    private String mCurrentAreaId;
    /**
     * Product filter; null, empty or "all" means no filter, as checked in initDeviceInfo.
     */
    private String mProductTypeId;

    private boolean mParentOnly;

    private UserInfo userInfo;

    /**
     * The area's devices without the product filter, used as the choice source for the product
     * dialog.
     */
    private List<AppDevice> allDeviceList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        SqliteHelper sqliteHelper = SqliteHelper.getInstance();
        // Read only when still null, so the value survives re-creation of the view.
        if (userInfo == null) {
            userInfo = sqliteHelper.getUserInfo();
        }

        broadcastReceiver = new MyBroadcastReceiver();
        // 动态注册广播
        IntentFilter intentFilter = new IntentFilter("android.product.update.action");
        intentFilter.addAction("android.device.property.update.action");
        intentFilter.addAction("android.device.info.update.action");
        intentFilter.addAction("android.device.state.update.action");
        intentFilter.addAction("android.device.service.update.action");
        intentFilter.addAction("android.control.status.update.action");

        intentFilter.setPriority(0);
        // The receiver is registered on the activity as not exported, so it only receives
        // broadcasts from this app; onDestroy unregisters it. Priority 0 only affects ordered
        // broadcasts.
        ContextCompat.registerReceiver(requireActivity(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // When config is not ready nothing is built here, and the grid first appears once
        // initDeviceListBy runs with a changed area or force.
        if (BaseApplication.getInstance().isConfigReady()) {
            // The query runs on the pool and the view is built on the main thread; the task holds
            // the fragment only weakly.
            AsyncTaskPrepareData insertTask = new FragmentDeviceList.AsyncTaskPrepareData(FragmentDeviceList.this);
            insertTask.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
        }

        return view;
    }

    /**
     * 只显示父区域下的设备，包括其子区域
     */
    public void setParentOnly(boolean parentOnly) {
        // Only stores the flag; nothing reloads until reDeviceList or initDeviceListBy runs.
        mParentOnly = parentOnly;
    }

    public void setCurrentGroupId(String currentGroupId) {
        // Storing the id here means a later initDeviceListBy with the same id sees no change and
        // reloads only when force is true.
        this.mCurrentAreaId = currentGroupId;
    }

    public void scrollToPosition(int recyclePosition, int dy) {
        // Positions count the header as 0, and dy is the pixel offset from the top.
        layoutManager.scrollToPositionWithOffset(recyclePosition, dy);
    }

    public void reDeviceList(boolean force) {
        // Passes the stored area, so the area never counts as changed; with force false this call
        // does nothing.
        initDeviceListBy(mCurrentAreaId, force, mParentOnly);
    }

    public void initDeviceListBy(String currentGroupId, boolean force, boolean parentOnly) {
        if (getContext() == null) {
            return;
        }

        // The filter is cleared on every call, even when no reload follows.
        mProductTypeId = null;
        mParentOnly = parentOnly;

        // 判断 currentGroupId 是否发生变化
        boolean changed = false;

        if (!StringUtil.isEqual(mCurrentAreaId, currentGroupId)) {
            // 更新当前区域id
            mCurrentAreaId = currentGroupId;

            if (mParentOnly) {
                // Loads every product of the area (null product); initDeviceInfo at the next step
                // also assigns allDeviceList, because the filter was just cleared.
                allDeviceList = DeviceImpl.getDevicesByProductAndParentArea(null, mCurrentAreaId, true);
            } else {
                allDeviceList = DeviceImpl.getDevicesByProductAndArea(null, mCurrentAreaId, true);
            }

            changed = true;
        }

        // 区域变化或强制刷新时重新加载列表
        if (changed || force) {
            initDeviceInfo();
            int rows = refreshDeviceListView();
            // On the first build, headView exists only after refreshDeviceListView has created it.
            if (headView != null) {
                headView.setContentText(BaseApplication.sqHelper.getShowProductName(mProductTypeId) + "(" + rows + ")");
            }
        }
    }

    /**
     * Runs both on the main thread and inside AsyncTaskPrepareData's background step, and writes
     * both list fields.
     */
    private void initDeviceInfo() {
        if (mParentOnly) {
            deviceList = DeviceImpl.getDevicesByProductAndParentArea(mProductTypeId, mCurrentAreaId, true);
        } else {
            deviceList = DeviceImpl.getDevicesByProductAndArea(mProductTypeId, mCurrentAreaId, true);
        }
        // With no filter the shown list is also the full list, so the dialog offers every product
        // of the area.
        if ("all".equals(mProductTypeId) || StringUtil.isEmpty(mProductTypeId)) {
            allDeviceList = deviceList;
        }
    }

    /**
     * Returns the shown device count, or 0 when deviceList is null.
     */
    private int refreshDeviceListView() {
        if (cardListAdapter == null) {
            cardListAdapter = new BaseMultiRecycleViewAdapter<AppDevice>(BaseApplication.getContext(), deviceList) {
                @Override
                public void refreshCardView(View cardView, AppDevice device, int position) {
                    ((DeviceCardView) cardView).refreshView(device);
                }

                @Override
                public View getHolderContentView(AppDevice data, int position) {
                    DeviceCardView deviceCardView = new DeviceCardView(BaseApplication.getContext(), data);
                    // Card clicks go to the parent fragment, so this fragment must be nested in a
                    // FragmentDeviceMain.
                    deviceCardView.setOnItemClickListener(((FragmentDeviceMain) getParentFragment()));
                    return deviceCardView;
                }
            };

            // Must run before the GridLayoutManager is built, because it sets mRowCount.
            ViewGroup.LayoutParams layoutParams = getCardLayoutParams();
            layoutManager = new GridLayoutManager(getContext(), mRowCount);

            // 添加标题项
            headView = new CardHeaderView(getContext());
            headView.rotateDown();
            headView.setContentText(BaseApplication.sqHelper.getShowProductName(mProductTypeId) + "(" + deviceList.size() + ")");
            headView.setOnItemClickListener(this);
            cardListAdapter.setHeadView(headView);

            // 配置标题项占满整行
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position == 0) {
                        return mRowCount;
                    }
                    return 1;
                }
            });

            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setFocusable(false);
            cardListAdapter.setCardLayoutParams(layoutParams);
            mRecyclerView.setAdapter(cardListAdapter);
        } else {
            // Later loads only swap the data; the grid, header and column count are kept.
            cardListAdapter.refresh(deviceList);
        }


        return deviceList != null ? deviceList.size() : 0;
    }

    public void notifyDataSetChange() {
        if (cardListAdapter != null) {
            cardListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View v, Object data) {
        // Setup runs once; later clicks only reposition and show the dialog.
        if (dialog == null) {
            dialogContentView = new SelectDeviceProductView(getContext());

            Context context = getContext();
            if (context != null) {
                dialog = new Dialog(context, R.style.dialogutil_popwindow_style);
            }

            if (dialog == null) {
                // Without a context no dialog can be built, so the click is ignored.
                return;
            }

            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            // Runs for confirm, cancel, back and outside touch. It takes getResValue() as the new
            // filter and reloads only when that differs from mProductTypeId at dismiss time.
            dialog.setOnDismissListener(dialogInterface -> {
                String oldProductTypeId = mProductTypeId;
                String newProductTypeId = dialogContentView.getResValue();
                mProductTypeId = newProductTypeId;
                if (!StringUtil.isEqual(oldProductTypeId, newProductTypeId)) {
                    initDeviceInfo();
                    int rows = refreshDeviceListView();
                    headView.setContentText(BaseApplication.sqHelper.getShowProductName(mProductTypeId) + "(" + rows + ")");
                }
            });
            dialog.setContentView(dialogContentView);
            dialogContentView.setOnOkCancelClickListener(new SelectDeviceProductView.OnOkCancelClickListener() {
                @Override
                public void onConfirm(String selectText) {
                    // Stored before dismiss, so the dismiss listener compares against this value.
                    mProductTypeId = selectText;
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
        }

        // Posted so the header has been laid out and its size and screen location are valid.
        v.post(() -> {
            //根据源view来定义位置
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams wl = window.getAttributes();
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                wl.x = 0;
                // With gravity TOP, y counts from the top; for a header at y=300 with height 100,
                // the dialog top is 300 - 40 = 260, covering 40% of the header.
                wl.y = location[1] - (int) (v.getHeight() * 0.4f);
                wl.width = v.getWidth();
                //生效
                window.setAttributes(wl);
                window.setGravity(Gravity.TOP);
                dialog.show();

                // Filled after show from the unfiltered list and marked with the current filter.
                dialogContentView.refreshByDevices(allDeviceList, mProductTypeId);
            }


        });
    }

    @Override
    public void onItemLongClick(View v, Object data) {

    }

    /**
     * For example, with a screen of 1080, a figure width of 0, a margin of 5 and a minimum of 360:
     * the available width is 1070, 1070/360 is 2.97, which rounds to 3 columns, each (1070 - 10)/3
     * = 353 wide and 235 high. Because rounding can go up, cards may be narrower than the minimum.
     */
    private ViewGroup.LayoutParams getCardLayoutParams() {
        float figureWidth = getResources().getDimension(R.dimen.dp_0);
        float figureHorizontalMargin = getResources().getDimension(R.dimen.dp_2_5);
        float availableArea = ScreenUtils.getScreenWidth(BaseApplication.getContext()) - figureWidth - 2 * figureHorizontalMargin;
        float minWidth = getResources().getDimension(R.dimen.dp_180);
        mRowCount = Math.round(availableArea / minWidth);
        float itemWidth = (availableArea - figureHorizontalMargin * (mRowCount - 1)) / mRowCount;
        float itemHeight = 0.667f * itemWidth;
        return new ViewGroup.LayoutParams((int) itemWidth, (int) itemHeight);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled after unregistering so a second onDestroy does not unregister again.
        if (broadcastReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * An inner class, so onReceive reads and changes the fragment's lists and adapter directly.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("android.device.property.update.action".equals(intentAction)) {
                // 更新数据点
                String propertyValuesStr = intent.getStringExtra("propertyValues");
                if (StringUtil.isEmpty(propertyValuesStr)) {
                    return;
                }
                // Every entry triggers its own refreshDevice, so repeated device ids redraw that
                // card again.
                List<DevicePropertyValue> list = JSONArray.parseArray(propertyValuesStr, DevicePropertyValue.class);

                for (int i = 0; i < list.size(); i++) {
                    DevicePropertyValue devicePropertyValue = list.get(i);
                    refreshDevice(devicePropertyValue.getDeviceId());
                }

            } else if ("android.device.info.update.action".equals(intentAction)) {
                // 刷新设备部分视图
                String deviceInfo = intent.getStringExtra("deviceInfo");
                if (StringUtil.isEmpty(deviceInfo)) {
                    return;
                }
                JSONObject jsonObject = JSONObject.parseObject(deviceInfo);
                String deviceId = jsonObject.getString("id");

                // 查找是否存在当前显示列表中
                AppDevice device = DeviceImpl.getDeviceQuickly(deviceId);
                if (device != null) {

                    // An empty area id shows everything; an id containing "others" matches devices
                    // without an area; otherwise the ids must be equal. A device outside these
                    // cases triggers a forced full reload, since it may have moved into or out of
                    // the list.
                    boolean inGroup = false;
                    if (StringUtil.isEmpty(mCurrentAreaId)
                            || ((mCurrentAreaId.contains("others") && StringUtil.isEmpty(device.getAreaId())))
                            || StringUtil.isEqual(mCurrentAreaId, device.getAreaId())
                    ) {
                        inGroup = true;
                    }
                    if (inGroup) {
                        refreshDevice(deviceId);
                    } else {
                        reDeviceList(true);
                    }
                }

            } else if ("android.device.state.update.action".equals(intentAction)) {
                String deviceId = intent.getStringExtra("deviceId");
                if (StringUtil.isEmpty(deviceId)) {
                    return;
                }
                refreshDevice(deviceId);
            } else if ("android.device.service.update.action".equals(intentAction)) {
                // 更新控制指令
                String serviceGroupInfo = intent.getStringExtra("serviceGroupValues");
                if (StringUtil.isEmpty(serviceGroupInfo)) {
                    return;
                }
                List<ServiceGroupValue> list = JSONArray.parseArray(serviceGroupInfo, ServiceGroupValue.class);
                for (int i = 0; i < list.size(); i++) {
                    ServiceGroupValue serviceGroupValue = list.get(i);
                    refreshDevice(serviceGroupValue.getDeviceId());
                }
            } else if ("android.control.status.update.action".equals(intentAction)) {
                // 更新控制指令
                String controlInfo = intent.getStringExtra("controlInfo");
                if (StringUtil.isEmpty(controlInfo)) {
                    return;
                }
                JSONObject jsonObject = JSONObject.parseObject(controlInfo);
                // The control id is looked up as a device id, and refreshDevice falls back to
                // getControlDeviceQuickly for it.
                String controlId = jsonObject.getString("id");
                refreshDevice(controlId);
            } else if ("android.product.update.action".equals(intentAction)) {
                // Rebinds the existing cards without querying the device lists again.
                if (cardListAdapter != null) {
                    cardListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates only the first entry with a matching id. If neither the device nor the control
     * lookup finds it, the list is left unchanged. For example, index 2 maps to adapter position
     * 3.
     */
    private void refreshDevice(String deviceId) {
        // Before the first build there is nothing to update.
        if (deviceList == null || layoutManager == null) {
            return;
        }

        for (int i = 0; i < deviceList.size(); i++) {
            AppDevice appDevice = deviceList.get(i);
            if (!appDevice.getId().equals(deviceId)) {
                continue;
            }
            AppDevice newDevice = DeviceImpl.getDeviceQuickly(deviceId);
            if (newDevice == null) {
                newDevice = DeviceImpl.getControlDeviceQuickly(deviceId);
            }
            if (newDevice != null) {
                deviceList.set(i, newDevice);
                // 列表第 0 项为标题，设备位置需加 1
                View view = layoutManager.findViewByPosition(i + 1);
                if (view != null) {
                    // Assumes the item root is a LinearLayout whose first child is the card.
                    DeviceCardView deviceCardView = (DeviceCardView) ((LinearLayout) view).getChildAt(0);
                    deviceCardView.refreshView(newDevice);
                } else {
                    // An off-screen card is rebound by the adapter when it scrolls into view.
                    cardListAdapter.notifyItemChanged(i + 1);
                }
            }
            break;
        }
    }

    /**
     * doInBackground loads the lists off the main thread, and onPostExecute builds or refreshes
     * the grid on it; both steps are skipped if the fragment has been collected. The Boolean
     * result is always true.
     */
    private static class AsyncTaskPrepareData extends AsyncTask<Void, Void, Boolean> {

        WeakReference<FragmentDeviceList> weakReference;

        AsyncTaskPrepareData(FragmentDeviceList fragmentDeviceList) {
            weakReference = new WeakReference<>(fragmentDeviceList);
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().initDeviceInfo();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().refreshDeviceListView();
            }
        }
    }
}
