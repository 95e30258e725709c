/*
 * Builds the detail view for an environment panel. Each BOOL property of the device becomes an
 * on/off toggle, and the toggles sit side by side at equal width in mOtherPropertiesLayout.
 * onCreateView takes its root view from the base class, then initView walks the device's
 * properties in order and calls addBoolPropertyView for each BOOL one. mFlag carries the position
 * of the current property from initView to addBoolPropertyView, which uses it to pick a single,
 * left, middle or right layout.
 */
package com.solrarix.iot.homepro.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.TurnOnOffPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 环境面板设备详情
 */
public class FragmentDetailEnvPanel extends BaseFragmentDetail {


    /**
     * 只有一个属性
     */
    private static final int ONLY_ONE = 0;
    /**
     * 属性的开始
     */
    private static final int START = 1;
    /**
     * 属性的中间
     */
    private static final int MIDDLE = 2;
    /**
     * 属性的末尾
     */
    private static final int END = 3;

    /**
     * 属性的显示布局
     */
    View mPropertiesLayout;

    /**
     * 中间按钮布局
     */
    View mCenterBtnView;

    /**
     * Position of the property being added: ONLY_ONE, START, MIDDLE or END. initView sets it
     * before each addBoolPropertyView call.
     */
    int mFlag;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView runs only after the base call has supplied mView.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_detail_switch_panel, container, false);

        mPropertiesLayout = view.findViewById(R.id.properties_layout);

        mOtherPropertiesLayout = view.findViewById(R.id.other_properties_layout);

        mCenterBtnView = view.findViewById(R.id.image_layout);

        View noPowerstate = mPropertiesLayout.findViewById(R.id.no_powerstate_layout);
        // The header uses its no-power-state variant, and the area and online-state texts are
        // looked up inside that variant.
        noPowerstate.setVisibility(View.VISIBLE);

        tvArea = noPowerstate.findViewById(R.id.tv_group);
        tvOnlineState = noPowerstate.findViewById(R.id.tv_online_state);
        return view;
    }

    private void initView() {
        LinkedHashMap<String, AppDeviceProperty> properties = mDevice.getProperties();
        // An offline device gets every toggle disabled.
        boolean disable = !mDevice.online();

        // 判断是否只有一个属性
        mFlag = properties.size() == 1 ? ONLY_ONE : START;
        // index counts every property visited, including ones getProperty returns null for. After
        // each step mFlag becomes END if the next item is the last one, and MIDDLE otherwise. With
        // three properties the flags used are START, MIDDLE, END; with one it is ONLY_ONE.
        int index = 0;
        // Stays false until the first property that exists, BOOL or not, so no divider comes
        // before the first toggle.
        boolean hasDivide = false;
        // 初始化中间的布局
        for (Map.Entry<String, AppDeviceProperty> entry : properties.entrySet()) {
            AppProperty property = mDevice.getProperty(entry.getKey());
            if (property != null) {
                // Only BOOL properties get a view; the others are skipped but still count toward
                // position and turn on the divider.
                if ("BOOL".equals(property.getProductProperty().getType())) {
                    addBoolPropertyView(property, disable, hasDivide);
                }
                hasDivide = true;
            }
            index++;
            mFlag = index == properties.size() - 1 ? END : MIDDLE;
        }
    }

    @Override
    protected void addBoolPropertyView(AppProperty property, boolean disable, boolean hasDivide) {

        // 判断是否需要分割线
        if (hasDivide) {
            // A vertical divider goes into the row before this toggle, separating it from the
            // previous one.
            View.inflate(getContext(), R.layout.divide_vertical, mOtherPropertiesLayout);
        }

        LinearLayout sLayout = new LinearLayout(getContext());
        // Width 0 with weight 1 shares the row equally; e.g. three toggles each take a third.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // 各属性平分宽度
        params.weight = 1;
        sLayout.setLayoutParams(params);

        int propertyId;

        // The layout is chosen by position; any unknown flag falls through to the middle layout.
        switch (mFlag) {

            // 只有一个属性
            case ONLY_ONE:
                propertyId = R.layout.panel_power_around;
                break;

            // 位于左边
            case START:
                propertyId = R.layout.panel_power_left;
                break;

            // 位于右边
            case END:
                propertyId = R.layout.panel_power_right;
                break;

            // 位于中间
            case MIDDLE:
            default:
                propertyId = R.layout.panel_power;
                break;
        }
        LinearLayout.inflate(getContext(), propertyId, sLayout);

        // 用来是否显示开和关
        PropertyBuildOptions.ToggleImage toggleImage = new PropertyBuildOptions.ToggleImage();

        // The on and off indicator bitmaps are decoded on every call, so each toggle gets its own
        // pair.
        Bitmap onIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.power_indicator_on);
        Bitmap offIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.power_indicator_off);

        toggleImage.onImage = onIndicator;
        toggleImage.offImage = offIndicator;

        TurnOnOffPropertyPickerView property_power = new TurnOnOffPropertyBuilder(getContext())
                // 设备信息
                .setDevice(mDevice)
                // 状态是否禁用
                .setDisabled(disable)
                // 属性
                .setProperty(property)
                //添加的布局
                .setRootView(sLayout)
                // 属性图标显示
                .setToggleImage(toggleImage)
                // 透明度
                .setAlpha(0.8f)
                // 数据改变的回调
                .setValueChangeCallback(propertyChangeValue -> {
                })
                .build();

        // When build returns null, no picker is kept in propertyPickerViews, but the row below is
        // still added to the layout.
        if (property_power != null) {
            propertyPickerViews.add(property_power);
        }

        mOtherPropertiesLayout.addView(sLayout);
    }
}
