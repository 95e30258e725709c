/*
 * Shows the detail screen for a colour light whose device exposes red, green and blue properties
 * ("0202", "0203", "0204") and optionally white ("0205"). Each channel gets a slider, and the
 * three colour channels also get a radius (HSB) picker; two tabs switch between the slider layout
 * and the picker layout. All colour widgets share the `rgb` field: changing one channel refreshes
 * the other views, and every change is passed to `checkServiceWithCommand`. `createRootView` must
 * run before `initView`, because `initView` reads the views it looks up. `initColorView` must run
 * before the service-group loop, because that loop reads the white row's visibility.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.RangeSliderPropertyBuilder;
import com.solrarix.iot.homepro.builder.RgbRadiusPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.RGB;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumServicePickerView;
import com.solrarix.iot.homepro.view.property.RangeSliderPropertyPickerView;
import com.solrarix.iot.homepro.view.property.RgbRadiusPropertyPickerView;
import com.qmuiteam.qmui.widget.QMUITabSegment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * `mDevice`, `mView` and `propertyPickerViews` are not declared here, so they come from
 * BaseFragmentDetail. Every picker built in this class is appended to `propertyPickerViews` so
 * that later updates can reach all of them.
 */
public class FragmentDetailTFCLight extends BaseFragmentDetail {

    private static final String TAG = FragmentDetailTFCLight.class.getSimpleName();

    /**
     * These picker views are null when the matching device property is missing. The red, green and
     * blue slider callbacks only touch the radius picker after checking it is not null.
     */
    RgbRadiusPropertyPickerView rgbRadiusPropertyPickerView;
    RangeSliderPropertyPickerView redRangeSliderPropertyPickerView;
    RangeSliderPropertyPickerView greenRangeSliderPropertyPickerView;
    RangeSliderPropertyPickerView blueRangeSliderPropertyPickerView;
    RangeSliderPropertyPickerView whiteRangeSliderPropertyPickerView;
    /**
     * These are kept as fields because `checkServiceChange` and the radius picker callback compare
     * incoming ids against them after `initColorView` has returned.
     */
    AppProperty redProperty;
    AppProperty greenProperty;
    AppProperty blueProperty;
    View rgbSliderLayout;
    View hsbViewLayout;
    View mRedView;
    View mGreenView;
    View mBlueView;
    View mWhiteView;
    QMUITabSegment mTabSegment;
    ScrollView mScrollView;
    /**
     * Holds the current colour as 0–255 channels. It is written by the three sliders, the radius
     * picker, the power-on preset and `checkServiceChange`, and read whenever the HSB view is
     * refreshed.
     */
    RGB rgb;
    LinearLayout mPropertiesLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // `initView` uses the views assigned in `createRootView`, so it can only run once the
        // superclass call has built the root view.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without attaching it to the container, so the caller decides
        // where the returned view goes.
        View rootView = inflater.inflate(R.layout.fragment_detail_tfc_light, container, false);
        mDeviceImageView = rootView.findViewById(R.id.iv_device_image);
        mPropertiesLayout = rootView.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = rootView.findViewById(R.id.other_properties_layout);
        View powerStateLayout = mPropertiesLayout.findViewById(R.id.powerstate_layout);
        // A device without a control id uses the plain centre layout. Otherwise the layout with
        // separate on and off buttons is used, and only in that case are `mBtnTurnOn` and
        // `mBtnTurnOff` assigned. The layout not chosen is hidden.
        if (StringUtil.isEmpty(mDevice.getControlId())) {
            mPowerStateView = powerStateLayout.findViewById(R.id.center_layout);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerStateLayout.findViewById(R.id.control_center_layout).setVisibility(View.GONE);
        } else {
            mPowerStateView = powerStateLayout.findViewById(R.id.control_center_layout);
            mBtnTurnOn = mPowerStateView.findViewById(R.id.btn_turn_on);
            mBtnTurnOff = mPowerStateView.findViewById(R.id.btn_turn_off);
            mPowerStateView.setVisibility(View.VISIBLE);
            powerStateLayout.findViewById(R.id.center_layout).setVisibility(View.GONE);
        }
        tvArea = powerStateLayout.findViewById(R.id.tv_group);
        tvOnlineState = powerStateLayout.findViewById(R.id.tv_online_state);
        mScrollView = mPropertiesLayout.findViewById(R.id.scrollView);
        mTabSegment = mPropertiesLayout.findViewById(R.id.tabs);
        // The slider rows and the HSB layout are the two panes that `select` toggles. The four
        // property rows are the root views handed to the slider builders.
        rgbSliderLayout = mPropertiesLayout.findViewById(R.id.rgb_slider_layout);
        hsbViewLayout = mPropertiesLayout.findViewById(R.id.hsb_layout);
        mRedView = mPropertiesLayout.findViewById(R.id.property_red);
        mGreenView = mPropertiesLayout.findViewById(R.id.property_green);
        mBlueView = mPropertiesLayout.findViewById(R.id.property_blue);
        mWhiteView = mPropertiesLayout.findViewById(R.id.property_white);
        return rootView;
    }

    /**
     * Runs the tab setup, power view and colour views first. It then adds one enum service view
     * for each remaining service group.
     */
    private void initView() {
        initTab();
        initPowerStateView();
        initColorView();
        // Selecting tab 0 after the listener from `initTab` is registered puts the screen in its
        // starting state, with the RGB sliders visible.
        mTabSegment.selectTab(0);
        // Controls are disabled when the device is offline, or when it supports on/off and is
        // currently off.
        boolean disabled = (!mDevice.online()) || (supportTurnOnOff() && !mDevice.powerStateOn());
        LinkedHashMap<String, AppProductServiceGroup> propertyServices = mDevice.getProductServiceGroups();
        if (propertyServices != null) {
            // Only the first added group can receive false, and only when `initColorView` hid the
            // white row; every later group receives true.
            boolean hasView = mWhiteView.getVisibility() == View.VISIBLE;
            for (Map.Entry<String, AppProductServiceGroup> entry : propertyServices.entrySet()) {
                AppProductServiceGroup serviceGroup = entry.getValue();
                // The group keyed "0101" is not rendered as an enum service view.
                if ("0101".equals(entry.getKey())) continue;
                addEnumServiceView(serviceGroup, disabled, hasView);
                if (!hasView) hasView = true;
            }
        }
    }

    /**
     * =================== 初始化Tab ===================start
     */
    private void initTab() {
        // Clears any existing tabs so that the two added below are the only ones. Index 0 is the
        // slider pane and index 1 is the HSB pane, matching `select`.
        mTabSegment.reset();
        int normalColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.black_light);
        int selectedColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.color_primary);
        mTabSegment.setDefaultNormalColor(normalColor);
        mTabSegment.setDefaultSelectedColor(selectedColor);
        mTabSegment.setHasIndicator(true);
        mTabSegment.setIndicatorPosition(false);
        mTabSegment.setIndicatorWidthAdjustContent(false);

        mTabSegment.addTab(new QMUITabSegment.Tab(getString(R.string.rgb_select_color)));
        mTabSegment.addTab(new QMUITabSegment.Tab(getString(R.string.hsb_select_color)));

        mTabSegment.addOnTabSelectedListener(new QMUITabSegment.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index) {
                select(index);
            }

            @Override
            public void onTabUnselected(int index) {

            }

            @Override
            public void onTabReselected(int index) {

            }

            @Override
            public void onDoubleTap(int index) {

            }
        });
    }

    /**
     * Switches between the two panes and uses INVISIBLE rather than GONE, so the hidden pane keeps
     * its space. When the HSB pane is shown, it is redrawn from `rgb` so it reflects any slider
     * moves made while it was hidden.
     */
    private void select(int index) {
        if (index == 0) {
            rgbSliderLayout.setVisibility(View.VISIBLE);
            hsbViewLayout.setVisibility(View.INVISIBLE);
        } else {
            rgbSliderLayout.setVisibility(View.INVISIBLE);
            hsbViewLayout.setVisibility(View.VISIBLE);
            if (rgbRadiusPropertyPickerView != null && rgb != null) {
                rgbRadiusPropertyPickerView.refreshWithRgb(rgb);
            }
        }
    }

    /**
     * =================== 初始化Tab ===================end
     */

    private void initColorView() {
        // Starts at black unless a colour is already held, so the channel assignments below always
        // have an object to write into.
        if (rgb == null) {
            rgb = new RGB(0, 0, 0);
        }
        JSONObject powerOnValue = mDevice.findPowerOnCommandValue();
        boolean powerOn = mDevice.powerStateOn();
        boolean disabled = (!mDevice.online()) || (supportTurnOnOff() && !powerOn);
        // The red, green and blue blocks follow the same pattern. Each builds a 0–255 slider with
        // step 1, syncs `rgb` and the HSB picker on change, and, when the device is off but has a
        // stored power-on command, shows that stored value instead.
        redProperty = mDevice.getProperty("0202");
        if (redProperty != null) {
            PropertyBuildOptions.SliderDrawable sliderDrawable = new PropertyBuildOptions.SliderDrawable();
            sliderDrawable.progress = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.seekbar_shape_red);
            sliderDrawable.thumb = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.selector_thumb_red);
            redRangeSliderPropertyPickerView = new RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice).setDisabled(disabled).setMin(BigDecimal.ZERO).setMax(new BigDecimal(255)).setStep(BigDecimal.ONE).setProperty(redProperty)
                    .setRootView(mRedView).setSliderDrawable(sliderDrawable).setValueChangeCallback(data -> {
                        // The slider value is stored in the channel as is; the HSB picker is
                        // refreshed from the whole `rgb` before the change is sent on.
                        rgb.r = Integer.parseInt((String) data.getData());
                        if (rgbRadiusPropertyPickerView != null) {
                            rgbRadiusPropertyPickerView.refreshWithRgb(rgb);
                        }
                        checkServiceWithCommand(redProperty.getId(), (String) data.getData());
                    }).build();
            if (redRangeSliderPropertyPickerView != null) {
                // Only applied when the device is off. The stored power-on value goes to the
                // slider, and the channel is converted from the property range into 0–255; a value
                // that does not parse counts as 0.
                if (powerOnValue != null && !powerOn) {
                    String value = powerOnValue.getString(redProperty.getId());
                    if (!StringUtil.isEmpty(value)) {
                        redRangeSliderPropertyPickerView.setPropertyValue(value);
                        int number;
                        try {
                            number = Integer.parseInt(value);
                        } catch (Exception exception) {
                            LogUtil.w(TAG, exception.toString());
                            number = 0;
                        }
                        // For example, with a property range 0–100 and a stored value 50,
                        // `parseToColorValue` gives round(50/100 × 255) = round(127.5) = 128.
                        rgb.r = parseToColorValue(redProperty.getPropertyValues().getNumberMin().intValue(), redProperty.getPropertyValues().getNumberMax().intValue(), number);
                    }
                }
                propertyPickerViews.add(redRangeSliderPropertyPickerView);
            }
        }
        // The green block follows the same steps as red, for property "0203".
        greenProperty = mDevice.getProperty("0203");
        if (greenProperty != null) {
            PropertyBuildOptions.SliderDrawable sliderDrawable = new PropertyBuildOptions.SliderDrawable();
            sliderDrawable.progress = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.seekbar_shape_green);
            sliderDrawable.thumb = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.selector_thumb_green);
            greenRangeSliderPropertyPickerView = new RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice).setDisabled(disabled).setMin(BigDecimal.ZERO).setMax(new BigDecimal(255)).setStep(BigDecimal.ONE).setProperty(greenProperty)
                    .setRootView(mGreenView).setSliderDrawable(sliderDrawable).setValueChangeCallback(data -> {
                        rgb.g = Integer.parseInt((String) data.getData());
                        if (rgbRadiusPropertyPickerView != null) {
                            rgbRadiusPropertyPickerView.refreshWithRgb(rgb);
                        }
                        checkServiceWithCommand(greenProperty.getId(), (String) data.getData());
                    }).build();
            if (greenRangeSliderPropertyPickerView != null) {
                if (powerOnValue != null && !powerOn) {
                    String value = powerOnValue.getString(greenProperty.getId());
                    if (!StringUtil.isEmpty(value)) {
                        greenRangeSliderPropertyPickerView.setPropertyValue(value);
                        int number;
                        try {
                            number = Integer.parseInt(value);
                        } catch (Exception exception) {
                            LogUtil.w(TAG, exception.toString());
                            number = 0;
                        }
                        rgb.g = parseToColorValue(greenProperty.getPropertyValues().getNumberMin().intValue(), greenProperty.getPropertyValues().getNumberMax().intValue(), number);
                    }
                }
                propertyPickerViews.add(greenRangeSliderPropertyPickerView);
            }
        }
        // The blue block follows the same steps, for property "0204". Here `number` starts at 0,
        // so a parse failure leaves it 0 without reassignment.
        blueProperty = mDevice.getProperty("0204");
        if (blueProperty != null) {
            PropertyBuildOptions.SliderDrawable sliderDrawable = new PropertyBuildOptions.SliderDrawable();
            sliderDrawable.progress = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.seekbar_shape_blue);
            sliderDrawable.thumb = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.selector_thumb_blue);
            blueRangeSliderPropertyPickerView = new RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice).setDisabled(disabled).setMin(BigDecimal.ZERO).setMax(new BigDecimal(255)).setStep(BigDecimal.ONE).setProperty(blueProperty)
                    .setRootView(mBlueView).setSliderDrawable(sliderDrawable).setValueChangeCallback(data -> {
                        rgb.b = Integer.parseInt((String) data.getData());
                        if (rgbRadiusPropertyPickerView != null) {
                            rgbRadiusPropertyPickerView.refreshWithRgb(rgb);
                        }
                        checkServiceWithCommand(blueProperty.getId(), (String) data.getData());
                    }).build();
            if (blueRangeSliderPropertyPickerView != null) {
                if (powerOnValue != null && !powerOn) {
                    String value = powerOnValue.getString(blueProperty.getId());
                    if (!StringUtil.isEmpty(value)) {
                        blueRangeSliderPropertyPickerView.setPropertyValue(value);
                        int number = 0;
                        try {
                            number = Integer.parseInt(value);
                        } catch (Exception exception) {
                            LogUtil.w(TAG, exception.toString());
                        }
                        rgb.b = parseToColorValue(blueProperty.getPropertyValues().getNumberMin().intValue(), blueProperty.getPropertyValues().getNumberMax().intValue(), number);
                    }
                }
                propertyPickerViews.add(blueRangeSliderPropertyPickerView);
            }
        }
        // White is optional. Its row is shown or hidden here, and `initView` reads that visibility
        // afterwards.
        AppProperty whiteProperty = mDevice.getProperty("0205");
        if (whiteProperty != null) {
            mWhiteView.setVisibility(View.VISIBLE);
            PropertyBuildOptions.SliderDrawable sliderDrawable = new PropertyBuildOptions.SliderDrawable();
            sliderDrawable.progress = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.seekbar_shape_white);
            sliderDrawable.thumb = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.selector_thumb_white);
            whiteRangeSliderPropertyPickerView = new RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice).setDisabled(disabled).setMin(BigDecimal.ZERO).setMax(new BigDecimal(255)).setStep(BigDecimal.ONE).setProperty(whiteProperty)
                    .setRootView(mWhiteView).setSliderDrawable(sliderDrawable).setValueChangeCallback(data -> {
                        // White does not take part in `rgb`. It only forwards the slider's
                        // property value to `checkServiceWithCommand`.
                        checkServiceWithCommand(whiteProperty.getId(), data.getPropertyValue());
                    }).build();
            if (whiteRangeSliderPropertyPickerView != null) {
                if (powerOnValue != null && !powerOn) {
                    String value = powerOnValue.getString(whiteProperty.getId());
                    if (!StringUtil.isEmpty(value)) {
                        whiteRangeSliderPropertyPickerView.setPropertyValue(value);
                    }
                }
                propertyPickerViews.add(whiteRangeSliderPropertyPickerView);
            }
        } else {
            mWhiteView.setVisibility(View.GONE);
        }
        // The HSB picker is built only when all three colour properties exist.
        if (redProperty != null && greenProperty != null && blueProperty != null) {
            rgbRadiusPropertyPickerView = new RgbRadiusPropertyBuilder(getContext())
                    .setDevice(mDevice).setDisabled(disabled).setRedProperty(redProperty).setGreenProperty(greenProperty).setBlueProperty(blueProperty)
                    .setRootView(hsbViewLayout).setValueChangeCallback(value -> {
                        // A colour chosen on the picker replaces `rgb` and is pushed into the
                        // three sliders as 0–255 strings.
                        rgb = (RGB) value.getData();
                        redRangeSliderPropertyPickerView.setValue("" + rgb.r);
                        greenRangeSliderPropertyPickerView.setValue("" + rgb.g);
                        blueRangeSliderPropertyPickerView.setValue("" + rgb.b);
                        // Enum service views receive each channel converted back into its property
                        // range. For example, 128 with range 0–100 becomes 0 + round(128/255 ×
                        // 100) = 50.
                        for (int i = 0; i < propertyPickerViews.size(); i++) {
                            BasePropertyPickerView basePropertyPickerView = propertyPickerViews.get(i);
                            if (basePropertyPickerView instanceof EnumServicePickerView) {
                                basePropertyPickerView.freshServiceView(redProperty.getId(), "" + parseToPropertyValue(redProperty.getPropertyValues().getNumberMin().intValue(), redProperty.getPropertyValues().getNumberMax().intValue(), rgb.r));
                                basePropertyPickerView.freshServiceView(greenProperty.getId(), "" + parseToPropertyValue(greenProperty.getPropertyValues().getNumberMin().intValue(), greenProperty.getPropertyValues().getNumberMax().intValue(), rgb.g));
                                basePropertyPickerView.freshServiceView(blueProperty.getId(), "" + parseToPropertyValue(blueProperty.getPropertyValues().getNumberMin().intValue(), blueProperty.getPropertyValues().getNumberMax().intValue(), rgb.b));
                            }
                        }
                    }).build();
            if (rgbRadiusPropertyPickerView != null) {
                if (powerOnValue != null && !powerOn) {
                    rgbRadiusPropertyPickerView.refreshWithRgb(rgb);
                } else {
                    // When no power-on preset applies, the picker's own colour becomes the shared
                    // `rgb`. With a preset, `rgb` already holds the preset and is drawn into the
                    // picker instead.
                    rgb = rgbRadiusPropertyPickerView.getRgbValue();
                }
                propertyPickerViews.add(rgbRadiusPropertyPickerView);
            }
        }
    }

    @Override
    protected void checkServiceChange(String id, String value) {
        // Nothing is done until both the device and the picker list exist.
        if (mDevice == null || propertyPickerViews == null) return;
        for (Map.Entry<String, AppDeviceProperty> entry : mDevice.getProperties().entrySet()) {
            //找到对应的服务改变重新赋值
            if (StringUtil.isEqual(entry.getKey(), id)) {
                if (StringUtil.isEqual(redProperty.getId(), id)) {
                    // An empty value resets the channel to 0. The value is stored without range
                    // conversion, matching what the sliders write.
                    rgb.r = !StringUtil.isEmpty(value) ? Integer.parseInt(value) : 0;
                }
                if (StringUtil.isEqual(greenProperty.getId(), id)) {
                    rgb.g = !StringUtil.isEmpty(value) ? Integer.parseInt(value) : 0;
                }
                if (StringUtil.isEqual(blueProperty.getId(), id)) {
                    rgb.b = !StringUtil.isEmpty(value) ? Integer.parseInt(value) : 0;
                }
                for (int i = 0; i < propertyPickerViews.size(); i++) {
                    // Every picker receives the change, and each one decides whether the id is its
                    // own.
                    propertyPickerViews.get(i).freshPropertyView(id, value, true);
                }
                break;
            }
        }
        // Runs whether or not a matching device property was found above.
        checkServiceWithCommand(id, value);
    }

    /**
     * Maps a 0–255 channel into min..max. With min 10, max 20 and colour 255, the result is 10 +
     * round(1 × 10) = 20.
     */
    private int parseToPropertyValue(int min, int max, int colorValue) {
        return min + Math.round(colorValue / 255.0F * (max - min));
    }

    /**
     * This is the inverse of `parseToPropertyValue`. With min 10, max 20 and property value 15,
     * the result is round(0.5 × 255) = round(127.5) = 128.
     */
    private int parseToColorValue(int min, int max, int propertyValue) {
        return Math.round((propertyValue - min) * 1.0F / (max - min) * 255.0F);
    }
}
