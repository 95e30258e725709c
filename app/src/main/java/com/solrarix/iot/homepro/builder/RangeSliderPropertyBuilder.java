/*
 * Builds a range slider picker. Setters store limits, step, ranging mode, recovery delay and
 * callbacks on one PropertyBuildOptions object. build() supplies default progress and thumb
 * drawables when none were set and wraps a single device into a list when no list was given. It
 * then constructs a RangeSliderPropertyPickerView. Any failure is reported and yields null.
 */
package com.solrarix.iot.homepro.builder;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.CrashManager;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.RangeSliderPropertyPickerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 区间进度条属性拾取器建造者模式
 *
 */
public class RangeSliderPropertyBuilder {

    /**
     * Assigned only in the constructor. Every setter and build() write to this one object, which
     * is then passed to the view.
     */
    private PropertyBuildOptions propertyBuildOptions;


    public RangeSliderPropertyBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }

    /** 设备实体 */
    public RangeSliderPropertyBuilder setDevice(AppDevice device) {
        propertyBuildOptions.device = device;
        return this;
    }

    /** 设备实体 */
    public RangeSliderPropertyBuilder setDevices(List<AppDevice> devices) {
        propertyBuildOptions.devices = devices;
        return this;
    }

    /** 是否禁用 */
    public RangeSliderPropertyBuilder setDisabled(boolean disabled) {
        this.propertyBuildOptions.disabled = disabled;
        return this;
    }

    /** 属性实体 */
    public RangeSliderPropertyBuilder setProperty(AppProperty property) {
        propertyBuildOptions.property = property;
        return this;
    }

    /** 组别 */
    public RangeSliderPropertyBuilder setRootView(View rootView) {
        propertyBuildOptions.rootView = rootView;
        return this;
    }

    /** 区间滑动操作 */
    public RangeSliderPropertyBuilder setRangingAction(boolean rangingAction) {
        this.propertyBuildOptions.rangingAction = rangingAction;
        return this;
    }

    /** 恢复延迟（单位：毫秒） */
    public RangeSliderPropertyBuilder setRecoverDelay(int recoverDelay){
        // The delay is stored as given in milliseconds; the builder does not check for zero or
        // negative values.
        this.propertyBuildOptions.recoverDelay = recoverDelay;
        return this;
    }

    /** 值变化回调 */
    public RangeSliderPropertyBuilder setValueChangeCallback(BasePropertyPickerView.IValueChange valueChangeCallback) {
        propertyBuildOptions.valueChangeCallback = valueChangeCallback;
        return this;
    }

    /** 自定义滑块drawable */
    public RangeSliderPropertyBuilder setSliderDrawable(PropertyBuildOptions.SliderDrawable sliderDrawable) {
        this.propertyBuildOptions.sliderDrawable = sliderDrawable;
        return this;
    }

    /** 最小阈值 */
    public RangeSliderPropertyBuilder setMin(BigDecimal min){
        this.propertyBuildOptions.min = min;
        return this;
    }

    /** 最大阈值 */
    public RangeSliderPropertyBuilder setMax(BigDecimal max){
        this.propertyBuildOptions.max = max;
        return this;
    }

    /** 步进值 */
    public RangeSliderPropertyBuilder setStep(BigDecimal step){
        this.propertyBuildOptions.step = step;
        return this;
    }

    /** 是否显示单位 */
    public RangeSliderPropertyBuilder setShowUnit(boolean showUnit){
        this.propertyBuildOptions.showUnit = showUnit;
        return this;
    }

    public RangeSliderPropertyPickerView build(){
        RangeSliderPropertyPickerView view = null;
        try{
            // Defaults are loaded from the root view's context, not the builder's context.
            // setRootView must therefore come before build() unless setSliderDrawable was called.
            // Otherwise the null root view throws, and build() returns null.
            if (this.propertyBuildOptions.sliderDrawable == null){
                PropertyBuildOptions.SliderDrawable sliderDrawable = new PropertyBuildOptions.SliderDrawable();
                sliderDrawable.progress = ContextCompat.getDrawable(this.propertyBuildOptions.rootView.getContext(), R.drawable.seekbar_shape);
                sliderDrawable.thumb = ContextCompat.getDrawable(this.propertyBuildOptions.rootView.getContext(), R.drawable.selector_thumb_bar);
                // Stored through the setter, so the defaults stay on the options and a later
                // build() does not reload them.
                this.setSliderDrawable(sliderDrawable);
            }
            // Only a null list is filled with the single device; a list from setDevices, even an
            // empty one, is left as it is.
            if (this.propertyBuildOptions.devices == null && this.propertyBuildOptions.device != null){
                this.propertyBuildOptions.devices = new ArrayList<>();
                this.propertyBuildOptions.devices.add(this.propertyBuildOptions.device);
            }
            view = new RangeSliderPropertyPickerView(this.propertyBuildOptions);
        }catch (Throwable e){
            // Every Throwable is printed and reported, so callers get null and must check for it.
            e.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(), e);
        }
        return view;
    }
}
