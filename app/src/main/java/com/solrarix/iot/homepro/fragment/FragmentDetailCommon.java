/*
 * Shows a generic detail page for any device: a power area, one row per device property chosen by
 * its read/write flag and data type, and the remaining service groups. Devices without on/off
 * support get the no-power layout instead of a switch. Controls are disabled when the device is
 * offline, or when it supports on/off and is off.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 通用设备的详情信息
 */
public class FragmentDetailCommon extends BaseFragmentDetail {
    LinearLayout mPropertiesLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_detail_common_device, container, false);
        mPropertiesLayout = view.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = view.findViewById(R.id.other_properties_layout);
        mCenterBtnView = view.findViewById(R.id.image_layout);
        mDeviceImageView = mCenterBtnView.findViewById(R.id.iv_device_image);
        View powerstateView = mPropertiesLayout.findViewById(R.id.powerstate_layout);
        // Three layouts are possible. Without on/off support, the power row is hidden and
        // no_powerstate_layout takes its place, and this method does not assign mPowerStateView.
        // Otherwise the center or control layout is chosen by control id. Area and online labels
        // are then read from whichever row is in use.
        if (!supportTurnOnOff()) {
            powerstateView.setVisibility(View.GONE);
            powerstateView = mPropertiesLayout.findViewById(R.id.no_powerstate_layout);
            powerstateView.setVisibility(View.VISIBLE);
        } else if (StringUtil.isEmpty(mDevice.getControlId())) {
            mPowerStateView = powerstateView.findViewById(R.id.center_layout);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerstateView.findViewById(R.id.control_center_layout).setVisibility(View.GONE);
        } else {
            mPowerStateView = powerstateView.findViewById(R.id.control_center_layout);
            mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
            mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerstateView.findViewById(R.id.center_layout).setVisibility(View.GONE);
        }
        tvArea = powerstateView.findViewById(R.id.tv_group);// 区域
        tvOnlineState = powerstateView.findViewById(R.id.tv_online_state);// 在线状态
        return view;
    }

    private void initView() {
        // 电源开关
        initPowerStateView();
        // 当前设备电源状态
        boolean powerStateOn = mDevice.powerStateOn();
        boolean disabled = !mDevice.online() || (supportTurnOnOff() && !powerStateOn);
        // 根据电源状态调整设备图片
        resetDeviceImage(powerStateOn);
        // 是否已经渲染过属性
        boolean isRender = false;
        // 找出其他属性
        Iterator<Map.Entry<String, AppDeviceProperty>> iterator = mDevice.getProperties().entrySet().iterator();
        // Walks every entry of the device property map. An entry is skipped when it has no
        // resolved property, when its id is "0101", or when it has no property values.
        while (iterator.hasNext()) {
            Map.Entry<String, AppDeviceProperty> next = iterator.next();
            String pid = next.getKey();
            AppProperty property = mDevice.getProperty(pid);
            if (property == null) {
                continue;
            }
            if ("0101".equals(property.getId())) {
                continue;
            }
            String type = property.getProductProperty().getType();
            AppDevicePropertyValues propertyValues = property.getPropertyValues();
            if (propertyValues == null) {
                continue;
            }
            String readWrite = propertyValues.getReadWrite();
            // A read flag of exactly "R" always gives a read-only row, whatever the type.
            // Otherwise the product type picks the row: BOOL, INT or FLOAT, or ENUM. Any other
            // type adds nothing.
            if (StringUtil.isEqual("R", readWrite)) {
                addReadOnlyPropertyView(property, disabled, isRender);
            } else {
                if ("BOOL".equals(type)) {
                    addBoolPropertyView(property, disabled, isRender);
                } else if ("INT".equals(type) || "FLOAT".equals(type)) {
                    addIntFloatPropertyView(property, disabled, isRender);
                } else if ("ENUM".equals(type)) {
                    addEnumPropertyView(property, disabled, isRender);
                }
            }
            // isRender is false only for the first property that passes the skip checks and true
            // for every later one, even if the first one's type added no row.
            isRender = true;
        }
        // 渲染其他服务
        LinkedHashMap<String, AppProductServiceGroup> groups = mDevice.getProductServiceGroups();
        // Service groups follow, added in the map's insertion order and skipping the group keyed
        // "0101".
        if (groups != null) {
            Iterator<Map.Entry<String, AppProductServiceGroup>> iterator1 = groups.entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, AppProductServiceGroup> next = iterator1.next();
                AppProductServiceGroup group = next.getValue();
                if ("0101".equals(next.getKey())) {// 电源
                    continue;
                }
                addEnumServiceView(group, disabled, true);
            }
        }
    }
}
