/*
 * Builds an enum picker view from a property's enum items. Setters store options on one shared
 * PropertyBuildOptions object. build() derives value/text pairs from the property, flagging the
 * positions listed in ignoreIndexes. For the image button view type it also derives a parallel
 * list of normal and selected icons, looked up by resource name. It then makes sure the device
 * list holds the single device and constructs the EnumPropertyPickerView; any failure is reported
 * and yields null.
 */
package com.solrarix.iot.homepro.builder;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.PropertyEnumItem;
import com.solrarix.appcore.util.CrashManager;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.util.ResourceUtil;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumPropertyPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 枚举属性拾取器建造者模式
 *
 */
public class EnumPropertyBuilder {

    /**
     * Shared by all setters and passed as is to the view. Lists derived in build() stay on it, so
     * later builds reuse them rather than rebuilding them.
     */
    private final PropertyBuildOptions propertyBuildOptions;


    public EnumPropertyBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }

    /** 设备实体 */
    public EnumPropertyBuilder setDevice(AppDevice device) {
        propertyBuildOptions.device = device;
        return this;
    }

    /** 设备实体 */
    public EnumPropertyBuilder setDevices(List<AppDevice> devices) {
        propertyBuildOptions.devices = devices;
        return this;
    }

    /** 是否禁用 */
    public EnumPropertyBuilder setDisabled(boolean disabled) {
        this.propertyBuildOptions.disabled = disabled;
        return this;
    }

    /** 属性实体 */
    public EnumPropertyBuilder setProperty(AppProperty property) {
        propertyBuildOptions.property = property;
        return this;
    }

    /**
     * 设置属性实体
     *
     * @param property 属性实体
     * @param ignoreIndexes 忽略的下标数组
     */
    public EnumPropertyBuilder setProperty(AppProperty property, List<Integer> ignoreIndexes) {
        // ignoreIndexes holds positions in the property's enum item list, not enum values, and it
        // is applied only when build() first derives the pairs.
        propertyBuildOptions.property = property;
        propertyBuildOptions.ignoreIndexes = ignoreIndexes;
        return this;
    }

    /** 需要可操作的属性值 */
    public EnumPropertyBuilder setForceEnableItems(List<String> forceEnableItems) {
        propertyBuildOptions.forceEnableItems = forceEnableItems;
        return this;
    }

    /** 菜单项外边距(指包含外边距的菜单的总宽度) */
    public EnumPropertyBuilder setItemMarginHer(int itemMarginHer) {
        propertyBuildOptions.itemMarginHer = itemMarginHer;
        return this;
    }

    /** 组别 */
    public EnumPropertyBuilder setRootView(View rootView) {
        propertyBuildOptions.rootView = rootView;
        return this;
    }
    /** 值变化回调 */
    public EnumPropertyBuilder setValueChangeCallback(BasePropertyPickerView.IValueChange valueChangeCallback) {
        propertyBuildOptions.valueChangeCallback = valueChangeCallback;
        return this;
    }

    /**
     * 设置Enum类型的视图类型（可以选择的是：1、下拉框，2、图片选择框）
     * @param enumViewType 视图类型
     */
    public EnumPropertyBuilder setEnumViewType(int enumViewType) {
        propertyBuildOptions.enumViewType = enumViewType;
        return this;
    }

    public EnumPropertyPickerView build(){
        EnumPropertyPickerView view = null;
        try{
            if (propertyBuildOptions.property != null &&
                    propertyBuildOptions.property.getPropertyValues() != null){
                // Pairs are derived only when absent, so calling setProperty after a build does
                // not refresh them on this builder.
                if (propertyBuildOptions.valueTextPairs == null){
                    propertyBuildOptions.valueTextPairs = new ArrayList<>();
                    List<PropertyEnumItem> propertyEnumItems = propertyBuildOptions.property.getPropertyValues()
                            .getPropertyEnumItems();
                    if (propertyEnumItems != null && propertyEnumItems.size() > 0){
                        for (int i = 0; i < propertyEnumItems.size(); i++) {
                            PropertyEnumItem propertyEnumItem = propertyEnumItems.get(i);
                            PropertyBuildOptions.ValueTextPair valueTextPair = new PropertyBuildOptions.ValueTextPair(
                                    propertyEnumItem.getEnumKey(),
                                    propertyEnumItem.getEnumValue(),
                                    propertyEnumItem.getEnumText()
                            );
                            // Ignored items are still added, with the flag set, so each pair keeps
                            // the index of its enum item. For three items and ignoreIndexes [1],
                            // all three pairs are added and only the middle one is flagged.
                            if (propertyBuildOptions.ignoreIndexes != null &&
                                    propertyBuildOptions.ignoreIndexes.contains(i)){
                                valueTextPair.ignore = true;
                            }
                            propertyBuildOptions.valueTextPairs.add(valueTextPair);
                        }
                    }
                }
                // 2：图片选择框，需要加载每个枚举值的图标
                if (this.propertyBuildOptions.enumViewType == PropertyBuildOptions.TEXT_IMAGE_BUTTON &&
                        propertyBuildOptions.menuImages == null){
                    propertyBuildOptions.menuImages = new ArrayList<>();
                    List<PropertyEnumItem> propertyEnumItems = propertyBuildOptions.property.getPropertyValues()
                            .getPropertyEnumItems();
                    if (propertyEnumItems != null && propertyEnumItems.size() > 0){
                        for (int i = 0; i < propertyEnumItems.size(); i++) {
                            PropertyBuildOptions.ImagePair imagePair = new PropertyBuildOptions.ImagePair();
                            // The lower-cased enum value forms the resource names, so "Auto" gives
                            // enum_icon_auto and enum_icon_auto_active. A null enum value throws
                            // here, and build() then returns null.
                            String  enumValue = propertyEnumItems.get(i).getEnumValue().toLowerCase();
                            //默认icon图片
                            int resourceId = ResourceUtil.getResourceByName(propertyBuildOptions.context, "enum_icon_" + enumValue);
                            // An id of 0 is treated as no such resource, so that image stays unset
                            // on the pair instead of failing the build.
                            if (resourceId != 0){
                                imagePair.normalImage = BitmapFactory.decodeResource(propertyBuildOptions.context.getResources(), resourceId);
                            }
                            //选中时的icon
                            resourceId = ResourceUtil.getResourceByName(propertyBuildOptions.context,
                                    "enum_icon_" + enumValue + "_active");
                            if (resourceId != 0){
                                imagePair.selectedImage = BitmapFactory.decodeResource(propertyBuildOptions.context.getResources(), resourceId);
                            }
                            propertyBuildOptions.menuImages.add(imagePair);
                        }
                    }
                }
            }
            // A device list that is null or empty ends up holding the single device. An empty list
            // given to setDevices is added to in place, so it must accept additions, or the add
            // throws and build() returns null.
            if (this.propertyBuildOptions.device != null){
                if (this.propertyBuildOptions.devices == null){
                    this.propertyBuildOptions.devices = new ArrayList<>();
                }
                if (this.propertyBuildOptions.devices.isEmpty()){
                    this.propertyBuildOptions.devices.add(this.propertyBuildOptions.device);
                }
            }
            view = new EnumPropertyPickerView(this.propertyBuildOptions);
        }catch (Throwable e){
            // Every Throwable is printed and reported through the application context, and callers
            // receive null and must check for it.
            e.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(), e);
        }
        return view;
    }
}
