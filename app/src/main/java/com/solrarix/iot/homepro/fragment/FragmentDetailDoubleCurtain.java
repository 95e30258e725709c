/*
 * Shows one detail screen for a device split into groups. Each key of the device's grouping map
 * becomes a tab labelled with that key's value and a FragmentDetailSimpleCurtain page that
 * receives the same key. onCreateView resolves the device, then initTab builds the tabs and pages
 * from one map, so tab order and page order match. Device callbacks from DeviceDetailActivity are
 * passed on to every child page in infoUpdateList. onDeviceInfoUpdate also relabels the tabs when
 * the device's grouping names change.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.adapter.ComFragmentAdapter;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.NoScrollViewPager;
import com.qmuiteam.qmui.widget.QMUITabSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FragmentDetailDoubleCurtain extends Fragment implements DeviceDetailActivity.IDeviceInfoUpdate {
    View mView;
    String deviceId;
    AppDevice device;
    String controlId;
    QMUITabSegment mTabSegment;
    NoScrollViewPager noScrollViewPager;
    /**
     * Child pages to notify, filled by getFragments in page order; each forwarding callback walks
     * this list front to back.
     */
    List<DeviceDetailActivity.IDeviceInfoUpdate> infoUpdateList = new ArrayList<>();
    /**
     * Tab for each grouping key, so onDeviceInfoUpdate can rename the tab of one key without
     * rebuilding the segment.
     */
    Map<String, QMUITabSegment.Tab> tabMap = new HashMap<>();
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        mView = layoutInflater.inflate(R.layout.fragment_detail_double_curtain, viewGroup,false);
        Bundle bundle = getArguments();
        deviceId = bundle.getString("deviceId");
        controlId = bundle.getString("controlId");
        // A non-empty controlId means the device is looked up as a control device by that id;
        // otherwise it is looked up by deviceId. Both ids are passed on unchanged to every child
        // page.
        if (StringUtil.isEmpty(controlId)) {
            device = DeviceImpl.getDeviceQuickly(deviceId);
        } else {
            device = DeviceImpl.getControlDeviceQuickly(controlId);
        }
        mTabSegment = mView.findViewById(R.id.tabs);
        noScrollViewPager = mView.findViewById(R.id.no_scroll_viewPager);
        // initTab reads device, so the lookup above has to finish first.
        initTab();
        return mView;
    }

    private void initTab() {
        // Clears any existing tabs before one tab per key is added below.
        mTabSegment.reset();

        int defaultNormalColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.black_light);
        int defaultSelectedColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.color_primary);
        mTabSegment.setDefaultNormalColor(defaultNormalColor);
        mTabSegment.setDefaultSelectedColor(defaultSelectedColor);
        mTabSegment.setHasIndicator(true);
        mTabSegment.setIndicatorPosition(false);
        mTabSegment.setIndicatorWidthAdjustContent(false);

        IotProductDTO iotProduct = BaseApplication.sqHelper.getIotProduct(device.getProductId());
        JSONObject groupingMap = device.getGroupingMap();
        // A device-level grouping map wins; only when it is null or empty does the product's map
        // supply the groups.
        if (groupingMap == null || groupingMap.isEmpty()) {
            groupingMap = iotProduct.getGroupingMap();
        }

        // Tabs are added in keySet order, and getFragments walks the same map's keySet, so tab i
        // and page i share a key.
        for (String key : groupingMap.keySet()) {
            QMUITabSegment.Tab tab = new QMUITabSegment.Tab(groupingMap.getString(key));
            tabMap.put(key, tab);
            mTabSegment.addTab(tab);
        }
        FragmentManager fm = getChildFragmentManager();
        noScrollViewPager.setAdapter(new ComFragmentAdapter(fm,getFragments(groupingMap)));
        // The limit equals the number of groups, so every page is kept while the user switches
        // tabs, not just the neighbours of the visible one.
        noScrollViewPager.setOffscreenPageLimit(groupingMap.size());
        mTabSegment.setupWithViewPager(noScrollViewPager,false);

    }

    private List<Fragment> getFragments(JSONObject groupingMap) {
        List<Fragment> fragments = new ArrayList<>();
        Set<String> keys = groupingMap.keySet();
        for (String key : keys) {
            // Each page gets the same two device ids and differs from the others only by its
            // grouping key.
            FragmentDetailSimpleCurtain fragment = new FragmentDetailSimpleCurtain();
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("controlId", controlId);
            bundle.putString("grouping", key);
            fragment.setArguments(bundle);
            fragments.add(fragment);
            // Registering here lets the forwarding callbacks reach the page; this happens each
            // time getFragments runs.
            infoUpdateList.add(fragment);
        }
        return fragments;
    }

    @Override
    public void onDeviceStateUpdate(String deviceId, int state) {
        for (int i = 0; i < infoUpdateList.size(); i++) {
            infoUpdateList.get(i).onDeviceStateUpdate(deviceId, state);
        }
    }

    @Override
    public void onDeviceInfoUpdate(JSONObject jsonObject) {
        String id = jsonObject.getString("id");
        JSONObject groupingMap = jsonObject.getJSONObject("groupingMap");
        // Tab labels change only when the update is for this device and carries a grouping map;
        // e.g. {"a":"Left"} renames the tab stored under key a to Left. The update is then
        // forwarded to every page either way.
        if (StringUtil.isEqual(id, device.getId()) && groupingMap != null) {
            device.setGroupingMap(groupingMap);
            for (String key : groupingMap.keySet()) {
                tabMap.get(key).setText(groupingMap.getString(key));
            }
             // Redraws the segment so the changed tab texts appear.
             mTabSegment.notifyDataChanged();
        }
        for (int i = 0; i < infoUpdateList.size(); i++) {
            infoUpdateList.get(i).onDeviceInfoUpdate(jsonObject);
        }
    }

    @Override
    public void onDevicePropertyUpdate(String id, List<PropertyInfo> propertyInfoList, boolean isPocMsg) {
        for (int i = 0; i < infoUpdateList.size(); i++) {
            infoUpdateList.get(i).onDevicePropertyUpdate(id, propertyInfoList, isPocMsg);
        }
    }

    @Override
    public void onControlPropertyUpdate(String id, JSONObject jsonObject) {
        for (int i = 0; i < infoUpdateList.size(); i++) {
            infoUpdateList.get(i).onControlPropertyUpdate(id, jsonObject);
        }
    }

    @Override
    public void onServiceGroupUpdate(String deviceId, String serviceId, JSONObject jsonObject) {
        for (int i = 0; i < infoUpdateList.size(); i++) {
            infoUpdateList.get(i).onServiceGroupUpdate(deviceId, serviceId, jsonObject);
        }
    }
}
