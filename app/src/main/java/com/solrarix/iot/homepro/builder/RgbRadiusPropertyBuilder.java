/*
 * Gathers the settings for an RGB colour-radius picker view in a fluent builder and then
 * constructs that view from them. Each setter writes one field of a single PropertyBuildOptions
 * created in the constructor and returns the builder, so the calls chain in any order. build()
 * must come last because it hands that options object to the view's constructor. It returns null
 * rather than throwing if construction fails.
 */
package com.solrarix.iot.homepro.builder;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.CrashManager;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.HSB;
import com.solrarix.iot.homepro.entity.RGB;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.RgbRadiusPropertyPickerView;

import java.util.ArrayList;

//RGB颜色选择(颜色雷达)构造器
public class RgbRadiusPropertyBuilder {
    /**
     * Created once per builder; build() passes this same instance, not a copy, to the view
     * constructor.
     */
    private PropertyBuildOptions propertyBuildOptions;
    public RgbRadiusPropertyBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }
    //设置设备信息
    public RgbRadiusPropertyBuilder setDevice(AppDevice device){
        propertyBuildOptions.device = device;
        return this;
    }
    //设置是否禁用控件
    public RgbRadiusPropertyBuilder setDisabled(boolean disabled){
        propertyBuildOptions.disabled = disabled;
        return this;
    }
    //设置值监听回调
    public RgbRadiusPropertyBuilder setValueChangeCallback(BasePropertyPickerView.IValueChange valueChangeCallback){
        propertyBuildOptions.valueChangeCallback = valueChangeCallback;
        return this;
    }
    //设置进度样式
    public RgbRadiusPropertyBuilder setSliderDrawable(PropertyBuildOptions.SliderDrawable sliderDrawable){
        propertyBuildOptions.sliderDrawable = sliderDrawable;
        return this;
    }
    //设置根布局
    public RgbRadiusPropertyBuilder setRootView(View rootView){
        propertyBuildOptions.rootView = rootView;
        return this;
    }
    //设置圈的颜色
    public RgbRadiusPropertyBuilder setRgb(RGB rgb){
        propertyBuildOptions.rgb = rgb;
        return this;
    }
    //设置圈的亮度
    public RgbRadiusPropertyBuilder setHsb(HSB hsb){
        propertyBuildOptions.hsb = hsb;
        return this;
    }
    //设置红色属性
    public RgbRadiusPropertyBuilder setRedProperty(AppProperty redProperty){
        propertyBuildOptions.redProperty = redProperty;
        return this;
    }
    //设置绿色属性
    public RgbRadiusPropertyBuilder setGreenProperty(AppProperty greenProperty){
        propertyBuildOptions.greenProperty = greenProperty;
        return this;
    }
    //设置蓝色属性
    public RgbRadiusPropertyBuilder setBlueProperty(AppProperty blueProperty){
        propertyBuildOptions.blueProperty = blueProperty;
        return this;
    }
    //设置父滑动控件(解决滑动冲突)
    public RgbRadiusPropertyBuilder setParentScrollview(ScrollView parentScrollview){
        propertyBuildOptions.parentScrollview = parentScrollview;
        return this;
    }
    //构造最终的RGB颜色选择类
    public RgbRadiusPropertyPickerView build(){
        RgbRadiusPropertyPickerView result = null;
        try{
            // The view is given a device list: when only a single device was set, it is wrapped in
            // a new one-element list, and if no device was set the list stays null. The list is
            // only created while it is null, so calling setDevice again before a second build()
            // leaves the earlier device in it.
            if (propertyBuildOptions.devices == null && propertyBuildOptions.device != null){
                propertyBuildOptions.devices = new ArrayList<>();
                propertyBuildOptions.devices.add(propertyBuildOptions.device);
            }
            result = new RgbRadiusPropertyPickerView(propertyBuildOptions);
        }catch (Throwable throwable){
            // Any failure, including an error thrown by the view constructor, is printed and
            // reported to CrashManager with the application context, and the method then returns
            // null, so callers must check the result.
            throwable.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(),throwable);
        }
        return result;

    }
}
