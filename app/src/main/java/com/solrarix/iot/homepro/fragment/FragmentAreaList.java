/*
 * Lists the child areas of a parent area, or all areas when no parent is set, grouped by gateway,
 * with a sticky bar naming the gateway of the top row. initAreaInfo loads the areas and the
 * parent's devices, refreshAreaListView counts devices, and initHeaderArea turns those counts into
 * gateway headers and a "本区域" entry. The first load reads data on a background executor and builds
 * views on the main thread. Later reloads through reArea or initAreaList run on the caller's
 * thread. The adapter, layout manager and scroll listener are created on the first build and
 * reused afterwards.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.task.ThreadPoolManager;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.adapter.AreaRecycleViewAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.listener.StickyOnScrollListener;
import com.solrarix.iot.homepro.view.AreaCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FragmentAreaList extends Fragment {
    /**
     * All view fields stay null until onCreateView has run.
     */
    private RecyclerView mRecyclerView;
    // 悬浮条
    private LinearLayout mStickyCardHeader;
    // 标题 textView
    private TextView titleTextView;

    //区域列表数据
    List<IotAreaDTO> areaList;
    //区域父ID
    private String mParentAreaId;

    //所有设备列表数据
    List<AppDevice> allDeviceList;
    //权限数据
    JSONObject snCodeMap;
    //列表适配器
    private AreaRecycleViewAdapter cardListAdapter;
    private LinearLayoutManager layoutManager;
    StickyOnScrollListener<AreaRecycleViewAdapter.MyTvHolder> stickyOnScrollListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_area_list, container, false);

        mRecyclerView = contentView.findViewById(R.id.recycler_view);

        mStickyCardHeader = contentView.findViewById(R.id.card_header);
        mStickyCardHeader.findViewById(R.id.arrow_right).setVisibility(View.GONE);
        titleTextView = mStickyCardHeader.findViewById(R.id.tv_content);

        // When the configuration is not ready, nothing is loaded here, and the list stays empty
        // until reArea or initAreaList is called.
        if (BaseApplication.getInstance().isConfigReady()) {
            AsyncTaskPrepareData asyncTaskPrepareData = new AsyncTaskPrepareData(FragmentAreaList.this);
            asyncTaskPrepareData.executeOnExecutor(ThreadPoolManager.FULL_TASK_EXECUTOR);
        }

        return contentView;
    }

    /**
     * Works only after the first refreshAreaListView, because layoutManager is created there.
     */
    public void scrollToPosition(int position, int offset) {
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    public void setParentAreaId(String parentAreaId) {
        mParentAreaId = parentAreaId;
    }

    /**
     * Clearing the AreaCardView devices map first makes cards rebuild their device data. The
     * reload then runs on the calling thread, database reads included.
     */
    public void reArea(boolean needReArea) {
        if (needReArea) {
            AreaCardView.clearDevicesMap();
        }
        initAreaList(mParentAreaId);
    }

    /**
     * After this call areaList is never null. An unknown parent id or a parent without children
     * leaves it empty, and refreshAreaListView then skips all counting.
     */
    private void initAreaInfo(String parentAreaId) {
        mParentAreaId = parentAreaId;

        if(!StringUtil.isEmpty(mParentAreaId)){
            IotAreaDTO areaDTO = BaseApplication.sqHelper.getAreaQuickly(mParentAreaId);
            if(areaDTO != null)
                areaList = areaDTO.getChildren();
            else areaList = null;
        } else{
            areaList = BaseApplication.sqHelper.getAreas();
        }

        // Only devices for the current parent area are loaded. Their area ids feed the parent and
        // "others" counts in refreshAreaListView.
        allDeviceList = DeviceImpl.getDevicesByProductAndArea(null,
                mParentAreaId, true);

        if (areaList == null) {
            areaList = new ArrayList<>();
        }
    }

    public void initAreaList(String parentAreaId) {
        initAreaInfo(parentAreaId);

        refreshAreaListView();
    }

    /**
     * Builds the count map that initHeaderArea needs. mParentAreaId gets 0, and each permitted
     * gateway gets "others|sn" set to 0 and sn set to its device count. Devices are then tallied.
     * For example, with parent "a|SN1", two devices in it and one device without an area on SN1,
     * the map becomes {"a|SN1":2, "others|SN1":1, "SN1":count}.
     */
    private void refreshAreaListView(){
        //区域设备数据
        Map<String, Integer> areaIdCount_map = new HashMap<>();
        if(areaList.size() > 0){
            JSONObject userSnCodeMap = BaseApplication.sqHelper.getUserInfo().snCodeMap();
            //父区域
            if (!StringUtil.isEmpty(mParentAreaId)) {
                areaIdCount_map.put(mParentAreaId, 0);
            }

            for (String snCode : userSnCodeMap.keySet()) {
                areaIdCount_map.put("others|" + snCode, 0);
                areaIdCount_map.put(snCode, DeviceImpl.getDeviceCount(snCode, null));
            }

            for (int i = 0; i < allDeviceList.size(); i++) {
                AppDevice deviceInfo = allDeviceList.get(i);
                String auId = deviceInfo.getAreaId();
                // A device sitting directly in the parent area counts only toward the parent, not
                // toward the "others" group.
                if (!StringUtil.isEmpty(mParentAreaId) && StringUtil.isEqual(mParentAreaId, auId)) {
                    Integer id_count = areaIdCount_map.get(mParentAreaId);
                    if (id_count != null) {
                        areaIdCount_map.put(mParentAreaId, (id_count + 1));
                    }
                    continue;
                }
                if (StringUtil.isEmpty(auId)) {
                    final String key = "others|" + deviceInfo.getSnCode();
                    Integer id_count = areaIdCount_map.get(key);
                    // A null check limits counting to gateways the user holds in snCodeMap, since
                    // only those were seeded above.
                    if (id_count != null) {
                        areaIdCount_map.put(key, id_count + 1);
                    }
                }
            }
        }

        //适配器
        if (cardListAdapter == null) {
            List<IotAreaDTO> listWithHeaders = initHeaderArea(areaIdCount_map);
            cardListAdapter = new AreaRecycleViewAdapter(BaseApplication.getContext(), listWithHeaders) {
                @Override
                public void refreshCardView(View contentView, IotAreaDTO itemData, int position) {
                    AreaCardView areaCardView = (AreaCardView)contentView;
                    areaCardView.refreshView(itemData);
                }

                @Override
                public View getHolderContentView(IotAreaDTO itemData, int position) {
                    AreaCardView areaCardView = new AreaCardView(BaseApplication.getContext(), itemData);

                    // This cast needs the fragment to be hosted by a FragmentDeviceMain. Any other
                    // parent throws ClassCastException.
                    areaCardView.setOnItemClickListener((FragmentDeviceMain) getParentFragment());
                    return areaCardView;
                }
            };

            layoutManager = new LinearLayoutManager(BaseApplication.getContext());
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setFocusable(false);
            mRecyclerView.setAdapter(cardListAdapter);

            //添加滚动监听器，实现吸附效果
            stickyOnScrollListener = new StickyOnScrollListener<AreaRecycleViewAdapter.MyTvHolder>(mStickyCardHeader
                    , cardListAdapter, layoutManager) {
                @Override
                protected void updateSuspensionBar(int position) {
                    final IotAreaDTO item = cardListAdapter.getItem(position);

                    if (item != null) {
                        mStickyCardHeader.setVisibility(View.VISIBLE);

                        // The adapter list only holds items whose snCode had an entry in snCodeMap
                        // when initHeaderArea ran. The header rows built there use the same
                        // snCode.
                        JSONObject jsonObject = snCodeMap.getJSONObject(item.getSnCode());
                        String suffix = jsonObject.getString("name");
                        String gatewayName = "网关 | " + (StringUtil.isEmpty(suffix) ? "我的网关" : suffix);
                        boolean isOnline = SqliteHelper.getInstance().getUserInfo().isGatewayOnline(item.getSnCode());
                        titleTextView.setText(gatewayName + (isOnline ? "" : "（离线）"));
                    }
                    else mStickyCardHeader.setVisibility(View.GONE);
                }
            };

            mRecyclerView.addOnScrollListener(stickyOnScrollListener);
        } else{
            // On later refreshes the adapter is reused. The sticky bar is updated by hand because
            // the data under the top row may have changed without any scrolling.
            List<IotAreaDTO> listWithHeaders = initHeaderArea(areaIdCount_map);
            cardListAdapter.refresh(listWithHeaders);

            stickyOnScrollListener.updateSuspensionBar();
        }
    }

    /**
     * A null map returns null. A LinkedList copy lets the "本区域" entry be put at the front without
     * changing areaList.
     */
    private List<IotAreaDTO> initHeaderArea(Map<String, Integer> areaIdCount_map){
        if (areaIdCount_map == null) {
            return null;
        }

        List<IotAreaDTO> newAreaList = new LinkedList<>(areaList);

        if(areaIdCount_map.size() > 0){
            Integer id_count = areaIdCount_map.get(mParentAreaId);
            // The synthetic parent entry appears only when at least one device sits directly in
            // the parent. Its snCode is the last "|" part of the id, so "x|y|SN1" gives "SN1".
            if (!StringUtil.isEmpty(mParentAreaId) && id_count != null && id_count.compareTo(0) > 0) {
                IotAreaDTO areaDTO = new IotAreaDTO();
                areaDTO.setId(mParentAreaId);
                areaDTO.setParentOnly(true);
                areaDTO.setName("本区域");
                String[] arr = mParentAreaId.split("\\|");
                areaDTO.setSnCode(arr[arr.length-1]);
                newAreaList.add(0, areaDTO);
            }
        }

        // This field is refreshed here, so the sticky bar reads the same permission data that
        // filtered this list.
        snCodeMap = BaseApplication.sqHelper.getUserInfo().snCodeMap();
        List<IotAreaDTO> listWithHeaders = new ArrayList<>();
        String snCode_pre = null;
        for (IotAreaDTO itemData : newAreaList) {
            String snCode = itemData.getSnCode();

            //是否有权限
            JSONObject userObject = snCodeMap.getJSONObject(snCode);
            // Areas on gateways the user has no permission for are dropped, and no header is made
            // for them.
            if(userObject == null)
                continue;
            String suffix = userObject.getString("name");
            String gatewayName = "网关 | " + (StringUtil.isEmpty(suffix) ? "我的网关" : suffix);

            //header
            if (!StringUtil.isEqual(snCode_pre, snCode)) {
                snCode_pre = snCode;

                Integer s_id_count = areaIdCount_map.get(snCode);
                // A gateway whose device count is zero or missing gets no header row, but its
                // areas are still listed.
                if (s_id_count != null && s_id_count > 0) {
                    IotAreaDTO areaDTO = new IotAreaDTO();
                    areaDTO.setId(snCode);
                    areaDTO.setName(gatewayName);
                    areaDTO.setSnCode(snCode);
                    listWithHeaders.add(areaDTO);
                }
            }

            String id = itemData.getId();
            Integer id_count = areaIdCount_map.get(id);
            // An "others" area is hidden only when its counted unassigned devices are exactly
            // zero. Ids with no count are kept.
            if (id.contains("others") && id_count != null && id_count == 0) {
                continue;
            }
            listWithHeaders.add(itemData);
        }

        return listWithHeaders;
    }

    /**
     * Calls made before onCreateView are ignored, because the header view does not exist yet.
     */
    public void setStickyBarBackgroundColor(@ColorInt int color) {
        if (mStickyCardHeader != null) {
            mStickyCardHeader.setBackgroundColor(color);
        }
    }

    /**
     * A weak reference lets a destroyed fragment be collected while the task runs. When it is
     * gone, neither step does anything.
     */
    private static class AsyncTaskPrepareData extends AsyncTask<Void, Void, Boolean> {
        WeakReference<FragmentAreaList> weakReference;

        AsyncTaskPrepareData(FragmentAreaList fragmentAreaList){
            weakReference = new WeakReference<>(fragmentAreaList);
        }

        @Override
        protected Boolean doInBackground(Void... fragments) {
            if(weakReference != null && weakReference.get() != null){
                FragmentAreaList areaList = weakReference.get();
                areaList.initAreaInfo(areaList.mParentAreaId);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(weakReference != null && weakReference.get() != null){
                FragmentAreaList areaList = weakReference.get();
                // The areaList and allDeviceList filled in the background are read here. This
                // relies on doInBackground having finished before onPostExecute, which AsyncTask
                // ensures.
                areaList.refreshAreaListView();
            }
        }
    }
}
