/*
 * Shows a curtain device as one or two cloth images whose horizontal scale reflects a 0–100
 * position, with a button-style enum picker for the motion status and enum service rows below.
 * onCreateView reads the "grouping" argument and the product's fullPower flag before initView
 * picks the property ids, builds the status picker and service rows, and registers a view-less
 * picker that moves the cloth. Status selections, swipes on the cloth and device reports all end
 * in clothMoveTo, which animates scaleX. afterCommand locks every picker for one second after a
 * command, and the disable flag blocks swipes during that time.
 */
package com.solrarix.iot.homepro.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.PropertyEnumItem;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.EnumPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumPropertyPickerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 窗帘类,一个属性表示窗帘移动位置,一个属性表示窗帘当前状态的枚举
 * grouping为2时	位置0402	状态0104
 * 其他grouping	位置0401	状态0103
 */

public class FragmentDetailSimpleCurtain extends BaseFragmentDetail {
    private static final String TAG = "FragmentDetailSimpleCurtain";

    LinearLayout mPropertiesLayout;//属性显示层
    View mStatusView;

    /**
     * Position and status properties; either stays null when the device lacks the chosen id.
     */
    AppProperty progressProperty, statusProperty;//移动位置属性

    ImageView ivLeftCloth;
    ImageView ivRightCloth;

    ObjectAnimator objectAnimator1;
    ObjectAnimator objectAnimator2;

    /**
     * Status picker; swipes and taps on the cloth select its items through changeToPosition.
     */
    EnumPropertyPickerView enumPropertyPickerView;

    /**
     * Used only in full-power mode, where the 0–100 travel is split into two halves with separate
     * scale ranges.
     */
    private static final int HALF_PROGRESS = 50;
    /**
     * Animation time in ms for travel across the whole scale range.
     */
    private static final int MAX_DURATION = 5000;

    /**
     * When true, only the left cloth is shown and moved, and the scale range extends to
     * FULL_MAX_SCALE.
     */
    boolean fullPower = false;//全电
    private static final float INIT_SCALE = 0.5f;
    private static final float HALF_MAX_SCALE = 1.85f;

    private static final float FULL_MAX_SCALE = 3.65f;
    private static final String OPEN = "open";
    private static final String CLOSE = "close";
    private static final String STOP = "stop";

    /**
     * Last value sent while the device has no controlId; a device report equal to it does not move
     * the cloth, and the report clears it.
     */
    String sendValue;
    /**
     * True during the one-second lock after a command; swipes are ignored while set.
     */
    boolean disable;
    /**
     * Touch position recorded on ACTION_DOWN and compared on ACTION_UP.
     */
    float startPageX;
    float startPageY;

    String grouping;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        // A missing grouping becomes an empty string, so it never matches "2" and the
        // "0401"/"0103" ids are used.
        grouping = bundle.getString("grouping");
        if(grouping == null)
            grouping = "";
        // fullPower stays false when the product is not found locally.
        IotProductDTO productDTO = BaseApplication.sqHelper.getIotProduct(mDevice.getProductId());
        if (productDTO != null) {
            fullPower = productDTO.getFullPower();
        }
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        View fragmentSimpleCurtain = inflater.inflate(R.layout.fragment_detail_simple_curtain, container, false);
        mDeviceImageView = fragmentSimpleCurtain.findViewById(R.id.iv_device_image);
        ivLeftCloth = fragmentSimpleCurtain.findViewById(R.id.iv_left_cloth);
        ivRightCloth = fragmentSimpleCurtain.findViewById(R.id.iv_right_cloth);

        mPropertiesLayout = fragmentSimpleCurtain.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = fragmentSimpleCurtain.findViewById(R.id.other_properties_layout);
        //窗帘类设备可以移动,中间显示的是信息
        View powerStateLayout = mPropertiesLayout.findViewById(R.id.no_powerstate_layout);
        mPowerStateView = powerStateLayout.findViewById(R.id.power_state_view);
        tvArea = powerStateLayout.findViewById(R.id.tv_group);
        tvOnlineState = powerStateLayout.findViewById(R.id.tv_online_state);

        mStatusView = mPropertiesLayout.findViewById(R.id.property_status);
        return fragmentSimpleCurtain;
    }

    private void initView() {
        // Only the online state disables the controls.
        boolean disablePowerState = false;
        if (!mDevice.online()) {
            disablePowerState = true;
        }

        if("2".equals(grouping)) {
            progressProperty = mDevice.getProperty("0402");//移动位置
            statusProperty = mDevice.getProperty("0104");//状态
        }else {
            progressProperty = mDevice.getProperty("0401");//移动位置
            statusProperty = mDevice.getProperty("0103");//状态
        }
        // Passes "stop" as a force-enabled item. The callback sends the command first, then starts
        // or stops the cloth animation, then calls afterCommand with a non-null value, so the
        // picker position is not reset.
        if (statusProperty != null) {
            List<String> forceEnableItems = new ArrayList<>();
            forceEnableItems.add(STOP);
            //枚举属性默认创建按钮类型样式
            enumPropertyPickerView = new EnumPropertyBuilder(getContext())
                    .setDevice(mDevice).setDisabled(disablePowerState).setEnumViewType(PropertyBuildOptions.DIY_BUTTON)
                    .setProperty(statusProperty).setForceEnableItems(forceEnableItems).setRootView(mStatusView).setValueChangeCallback(cv -> {
                        checkServiceWithCommand(statusProperty.getId(), cv.getPropertyValue());
                        onEnumChange(cv.getPropertyValue());
                        //先写成功，再通知成功
                        afterCommand(true);
                    }).build();
            if (enumPropertyPickerView != null)
                propertyPickerViews.add(enumPropertyPickerView);
        }


        // Service group "0101" is skipped, and only groups whose grouping equals this screen's
        // grouping are added. A screen opened with "2" shows only groups tagged "2".
        LinkedHashMap<String, AppProductServiceGroup> serviceGroupMap = mDevice.getProductServiceGroups();

        if (serviceGroupMap != null) {
            for (Map.Entry<String, AppProductServiceGroup> entry : serviceGroupMap.entrySet()) {
                AppProductServiceGroup serviceGroup = entry.getValue();
                //0101的服务不显示,把枚举类型的状态独立显示
                if ("0101".equals(entry.getKey()))
                    continue;
                if(StringUtil.isEqual(grouping, serviceGroup.getGrouping()))
                    addEnumServiceView(serviceGroup, disablePowerState, true, true, 2);
            }
        }
        //窗帘显示
        initCurtainCloth();
        // The cloth picker joins propertyPickerViews, so it receives the same refresh calls and
        // lock calls as the real pickers.
        if (progressProperty != null) {
            ProgressPropertyClothPickerView propertyClothPickerView = new ProgressPropertyClothPickerView();
            propertyPickerViews.add(propertyClothPickerView);
        }

    }

    /**
     * 初始化窗帘动画
     */
    private void initCurtainCloth() {
        if ("2".equals(grouping)) {
            ivLeftCloth.setImageResource(R.drawable.curtain_left_light_cloth);
            ivRightCloth.setImageResource(R.drawable.curtain_right_light_cloth);
        }
        if (fullPower)//全电布帘只有左边
            ivRightCloth.setVisibility(View.GONE);

        // Posted so it runs after layout, when the right cloth's width is known for its pivot.
        // With a controlId the position comes from the status instead of the progress value: the
        // open key gives 0, the close key gives 100, and anything else gives 50.
        ivLeftCloth.post(() -> {
            String progressStr;
            if (progressProperty != null) {
                progressStr = progressProperty.getDeviceProperty().getValue();
            } else {
                progressStr = "0";
            }
            if (!StringUtil.isEmpty(controlId)) {//有controlId时,按状态属性显示窗帘位置
                String propertyValue = statusProperty.getDeviceProperty().getValue();
                if (StringUtil.isEqual(propertyValue, getKeyOfValue(OPEN))) {//开启
                    progressStr = "0";
                } else if (StringUtil.isEqual(propertyValue, getKeyOfValue(CLOSE))) {//关闭
                    progressStr = "100";
                } else {
                    progressStr = "50";
                }
            }

            // Left pivot at the left edge and right pivot at the right edge make the two cloths
            // grow toward each other as scaleX rises.
            ivLeftCloth.setPivotX(0f);
            ivLeftCloth.setPivotY(0);
            float scaleX = getScaleTo(getProgress(progressStr));
            ivLeftCloth.setScaleX(scaleX);
            if (!fullPower) {
                ivRightCloth.setPivotX(ivRightCloth.getWidth());
                ivRightCloth.setPivotY(0);
                ivRightCloth.setScaleX(scaleX);
            }
        });

        // Every event is consumed so that ACTION_UP or ACTION_CANCEL reaches touchEnd; moves are
        // ignored and only the start and end points count.
        View.OnTouchListener myOnTouchListener = (view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按下
                    return touchStart(view, event);
                case MotionEvent.ACTION_MOVE://移动
                    return true;
                case MotionEvent.ACTION_CANCEL://取消
                case MotionEvent.ACTION_UP://抬起
                    touchEnd(view, event);
                    return true;
            }
            return true;
        };

        ivLeftCloth.setOnTouchListener(myOnTouchListener);
        if(!fullPower)
            ivRightCloth.setOnTouchListener(myOnTouchListener);

    }


    /**
     * 获取窗帘开启进度百分比
     *
     * @param str
     */
    private int getProgress(String str) {
        // Empty or unparsable text yields 0.
        int progress = 0;
        try {
            progress = StringUtil.isEmpty(str) ? 0 : Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }



    /**
     * 根据进度获取窗帘当前放大的比例
     *
     * @param progress
     * @return
     */
    private float getScaleTo(int progress) {
        // Inverts the position so that p = 100 - progress. Normal mode returns p/100 × 1.35 + 0.5,
        // so progress 0 gives 1.85 and progress 100 gives 0.5. In full-power mode, p up to 50 maps
        // onto 0.5–1.85 (p/50 × 1.35 + 0.5), and p above 50 maps onto 1.85–3.65 ((p-50)/50 × 1.8 +
        // 1.85). Example: progress 75 gives p 25 and a scale of 1.175.
        progress = 100 - progress;
        int maxProgress = fullPower ? HALF_PROGRESS : 100;
        float scaleLen = fullPower && progress > HALF_PROGRESS ? progress - HALF_PROGRESS : progress;
        float percent = scaleLen / maxProgress;

        float initScale = fullPower && progress > HALF_PROGRESS ? HALF_MAX_SCALE : INIT_SCALE;
        float maxScale = getMaxScaleTo(progress);
        return percent * (maxScale - initScale) + initScale;

    }

    /**
     * Receives the already inverted p from getScaleTo, so 100 - progress restores the original
     * position. Full power returns 1.85 for p up to 50 and 3.65 above; normal mode always returns
     * 1.85.
     */
    private float getMaxScaleTo(int progress) {
        if (fullPower && (100 - progress) >= HALF_PROGRESS) {
            return HALF_MAX_SCALE;
        } else {
            return fullPower ? FULL_MAX_SCALE : HALF_MAX_SCALE;
        }
    }

    /**
     * 把布帘移动到指定位置的动画
     *
     * @param progress
     */
    private void clothMoveTo(int progress) {
        float scaleX = getScaleTo(progress);
        float maxScale = fullPower ? FULL_MAX_SCALE : HALF_MAX_SCALE;
        // Duration scales with the scale distance still to travel. Example in normal mode: moving
        // from 0.5 to 1.85 covers the whole 1.35 range and takes 5000 ms, while half that distance
        // takes 2500 ms. Without a controlId it is always 1000 ms.
        int duration = (int) (Math.abs(ivLeftCloth.getScaleX() - scaleX) / (maxScale - INIT_SCALE) * MAX_DURATION);
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            duration = 1000;
        }

        // Stops any running animation so two animators do not drive the same view.
        cancelAnimator();

        if(fullPower) {
            objectAnimator1 = ObjectAnimator.ofFloat(ivLeftCloth, "scaleX", scaleX);
            objectAnimator1.setDuration(duration);
            objectAnimator1.start();
        }else {
            objectAnimator1 = ObjectAnimator.ofFloat(ivLeftCloth, "scaleX", scaleX);
            objectAnimator1.setDuration(duration);
            objectAnimator1.start();

            objectAnimator2= ObjectAnimator.ofFloat(ivRightCloth, "scaleX", scaleX);
            objectAnimator2.setDuration(duration);
            objectAnimator2.start();
        }
    }

    /**
     * Stopping leaves the cloth at its current scale; finished animators are left in place, and
     * only running ones are cancelled and cleared.
     */
    private void cancelAnimator() {
        if (objectAnimator1 != null && objectAnimator1.isRunning()) {
            objectAnimator1.cancel();
            objectAnimator1 = null;
        }

        if (objectAnimator2 != null && objectAnimator2.isRunning()) {
            objectAnimator2.cancel();
            objectAnimator2 = null;
        }
    }

    /**
     * 枚举值改变,对应开启停止关闭
     *
     * @param value
     */
    private void onEnumChange(String value) {
        //没有controlId时不处理
        if (StringUtil.isEmpty(mDevice.getControlId()))
            return;
        // Looks up the enum item whose key equals the selected value and acts on its value word.
        // "open" moves to 0, "close" to 100, and "stop" halts mid-way. Only the first match
        // counts, and other words do nothing.
        AppDevicePropertyValues propertyValues = statusProperty.getPropertyValues();
        if (propertyValues != null) {
            List<PropertyEnumItem> enumItemList = propertyValues.getPropertyEnumItems();
            if (enumItemList != null) {
                for (int i = 0; i < enumItemList.size(); i++) {
                    PropertyEnumItem item = enumItemList.get(i);
                    if (StringUtil.isEqual(item.getEnumKey(), value)) {
                        switch (item.getEnumValue()) {
                            case OPEN:
                                clothMoveTo(0);
                                break;
                            case CLOSE:
                                clothMoveTo(100);
                                break;
                            case STOP:
                                cancelAnimator();
                                break;
                        }
                        break;
                    }
                }
            }
        }
    }

    private boolean touchStart(View view, MotionEvent event) {
        startPageX = event.getX();

        startPageY = event.getY();

        return true;
    }

    /**
     * Selecting through the status picker, rather than moving the cloth directly, keeps the picker
     * and the cloth in step.
     */
    private void changeToPosition(int position) {
        if (enumPropertyPickerView != null)
            enumPropertyPickerView.changeToPosition(position);
    }

    /**
     * 获取value对应的position
     *
     * @param value
     * @return
     */
    private int getPositionOfValue(String value) {
        //从属性点表示中匹配
        List<PropertyEnumItem> enumItemList = statusProperty.getPropertyValues().getPropertyEnumItems();
        if (enumItemList != null) {
            for (int i = 0; i < enumItemList.size(); i++) {
                PropertyEnumItem item = enumItemList.get(i);
                if (StringUtil.isEqual(value, item.getEnumValue())) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the device-side key for a value word such as "open", or null when none matches.
     */
    private String getKeyOfValue(String value) {
        //从属性点表示中匹配
        List<PropertyEnumItem> enumItemList = statusProperty.getPropertyValues().getPropertyEnumItems();
        if (enumItemList != null) {
            for (int i = 0; i < enumItemList.size(); i++) {
                PropertyEnumItem item = enumItemList.get(i);
                if (StringUtil.isEqual(value, item.getEnumValue())) {
                    return item.getEnumKey();
                }
            }
        }
        return null;
    }

    private void touchEnd(View view, MotionEvent event) {
        //判断是点击还是滑动
        float movePageX = event.getX();
        // Only horizontal movement counts. A distance beyond dp_15 is a swipe: right on the left
        // cloth selects close and on the right cloth selects open, with left swipes the reverse. A
        // shorter movement is a tap, which selects stop only while the left-cloth animator is
        // running.
        float distanceX = movePageX - startPageX;
        int sensor = getResources().getDimensionPixelSize(R.dimen.dp_15);
        if (Math.abs(distanceX) > sensor) {//如果是滑动
            if (!disable) {//不在命令后的禁用期间
                if (distanceX > 0) {//右滑
                    if(view.getId() ==  R.id.iv_left_cloth)
                        changeToPosition(getPositionOfValue(CLOSE));
                    else
                        changeToPosition(getPositionOfValue(OPEN));
                } else {//左滑
                    if(view.getId() == R.id.iv_left_cloth)
                        changeToPosition(getPositionOfValue(OPEN));
                    else
                        changeToPosition(getPositionOfValue(CLOSE));
                }
            }
        } else {//是点击,如果布帘正在移动,停下布帘移动
            if (objectAnimator1 != null && objectAnimator1.isRunning()) {
                changeToPosition(getPositionOfValue(STOP));
            }
        }
    }

    /**
     * 命令后禁用所有属性控件1秒
     *
     * @param async 为null时重置枚举控件位置
     */
    @Override
    protected void afterCommand(Object async) {
        // A null argument resets the picker position; the status callback passes true, so it skips
        // the reset. Each picker is then told the power is off, and after 1000 ms a Handler on the
        // current thread's looper re-enables them and clears disable.
        if (async == null) {//重置表盘
            if (enumPropertyPickerView != null)
                enumPropertyPickerView.resetPosition();
        }
        disable = true;
        for (int i = 0; i < propertyPickerViews.size(); i++) {
            propertyPickerViews.get(i).onPowerStateChange(false);
        }

        new Handler().postDelayed(() -> {
            for (int i = 0; i < propertyPickerViews.size(); i++) {
                propertyPickerViews.get(i).onPowerStateChange(true);
            }
            disable = false;
        }, 1000l);
    }

    /**
     * 服务改变事件回调
     *
     * @param serviceId
     * @param value
     */
    @Override
    protected void checkServiceChange(String serviceId, String value) {
        //没有controlId时记录下发的值
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            // Without a controlId the sent value is remembered, so the matching report from the
            // device does not move the cloth again.
            sendValue = value;
        }
        // Finds the property whose id equals serviceId and pushes the value to every picker with
        // animation requested, then stops at the first match. Without a controlId the cloth picker
        // is skipped here and moves only on a device report.
        for (Map.Entry<String, AppDeviceProperty> map : mDevice.getProperties().entrySet()) {
            if (StringUtil.isEqual(serviceId, map.getKey())) {
                for (int i = 0; i < propertyPickerViews.size(); i++) {
                    BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                    if (pickerView instanceof ProgressPropertyClothPickerView && StringUtil.isEmpty(mDevice.getControlId())) {
                        continue;
                    }
                    pickerView.freshPropertyView(map.getKey(), value, true);
                }
                break;
            }
        }
    }

    /**
     * 设备端产生数据更新回调
     *
     * @param deviceId
     * @param list           更新的属性列表
     * @param isControlPoint
     */
    @Override
    public void onDevicePropertyUpdate(String deviceId, List<PropertyInfo> list, boolean isControlPoint) {
        // Reports for other devices and unknown property ids are ignored. Each picker bound to
        // this device is refreshed, and only the cloth picker gets controlAnim true, so only it
        // may animate.
        if (mDevice != null && StringUtil.isEqual(deviceId, mDevice.getId())) {
            if (list != null && !list.isEmpty()) {
                for (PropertyInfo propertyInfo : list) {
                    String propertyId = propertyInfo.getId();
                    String value = propertyInfo.getIdentifierValue();
                    if (mDevice.getProperty(propertyId) == null) {//不是这个设备的属性
                        LogUtil.e(TAG, "找不到属性：propertyId=" + propertyId + "，跳过");
                        continue;
                    }
                    for (int i = 0; i < propertyPickerViews.size(); i++) {
                        BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                        PropertyBuildOptions buildOptions = pickerView.getOptions();
                        if (buildOptions != null && buildOptions.device != null && StringUtil.isEqual(deviceId, buildOptions.device.getId())) {
                            pickerView.freshPropertyView(propertyId, value, pickerView instanceof ProgressPropertyClothPickerView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Control-point updates are not handled on this screen.
     */
    @Override
    public void onControlPropertyUpdate(String s, JSONObject jsonObject) {

    }


    /**
     * View-less picker whose options carry the position property and the device, so device checks
     * in onDevicePropertyUpdate match it like any real picker.
     */
    private class ProgressPropertyClothPickerView extends BasePropertyPickerView {
        public ProgressPropertyClothPickerView() {
            propertyBuildOptions = new PropertyBuildOptions();
            propertyBuildOptions.property = progressProperty;
            propertyBuildOptions.device = mDevice;
        }

        /**
         * @param serviceId   属性id
         * @param value       属性值
         * @param controlAnim 是否移动布帘
         */
        @Override
        public void freshPropertyView(String serviceId, String value, boolean controlAnim) {
            // The value is always stored on the device property. The cloth moves only when
            // animation is requested and the value differs from sendValue, and sendValue is
            // cleared otherwise. Example: after sending "30", a report of "30" is stored without
            // moving, while a report of "60" moves the cloth to 60.
            if (propertyBuildOptions.property != null && StringUtil.isEqual(propertyBuildOptions.property.getId(), serviceId)) {
                propertyBuildOptions.property.getDeviceProperty().setValue(value);
                if (!controlAnim || StringUtil.isEqual(sendValue, value)) {
                    sendValue = "";
                    return;
                }
                clothMoveTo(getProgress(value));
            }
        }

        /**
         * Empty, so the one-second lock in afterCommand has no effect on the cloth.
         */
        @Override
        public void onPowerStateChange(boolean b) {

        }

    }

}
