/*
 * Builds a picker whose entries are the services of one product service group. Setters store
 * layout and callback options on a shared PropertyBuildOptions object. build() turns the group's
 * service map into value/text pairs, fills the device list from the single device when needed, and
 * constructs an EnumServicePickerView. A failure at any step is reported, and build() returns
 * null.
 */
package com.solrarix.iot.homepro.builder;

import android.content.Context;
import android.view.View;

import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.util.CrashManager;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumServicePickerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 枚举服务拾取器建造者模式
 *
 */
public class EnumServiceBuilder {

    /**
     * Shared by every setter and passed directly to the view. Pairs derived in build() stay on it
     * and are reused by later builds.
     */
    private final PropertyBuildOptions propertyBuildOptions;


    public EnumServiceBuilder(Context context){
        propertyBuildOptions = new PropertyBuildOptions();
        propertyBuildOptions.context = context;
    }

    /** 设备实体 */
    public EnumServiceBuilder setDevice(AppDevice device) {
        propertyBuildOptions.device = device;
        return this;
    }

    /** 设备实体 */
    public EnumServiceBuilder setDevices(List<AppDevice> devices) {
        propertyBuildOptions.devices = devices;
        return this;
    }

    /** 是否禁用 */
    public EnumServiceBuilder setDisabled(boolean disabled) {
        this.propertyBuildOptions.disabled = disabled;
        return this;
    }

    /** 设置服务组 */
    public EnumServiceBuilder setProductServiceGroup(AppProductServiceGroup serviceGroup){
        this.propertyBuildOptions.serviceGroup = serviceGroup;
        return this;
    }

    /** 组别 */
    public EnumServiceBuilder setRootView(View rootView) {
        propertyBuildOptions.rootView = rootView;
        return this;
    }

    /** 服务变化回调 */
    public EnumServiceBuilder setServiceChangeCallback(BasePropertyPickerView.IServiceChange serviceChangeCallback) {
        propertyBuildOptions.serviceChangeCallback = serviceChangeCallback;
        return this;
    }

    /**
     * 动态网格布局模式
     * @param flex true：启用动态网格布局模式，false：关闭动态网格布局模式。
     */
    public EnumServiceBuilder setFlex(boolean flex){
        this.propertyBuildOptions.flex = flex;
        return this;
    }

    /**
     * 每列最多限制按钮数量
     * @param rowLimit 最多限制按钮数量
     */
    public EnumServiceBuilder setRowLimit(int rowLimit){
        // The limit is stored as given; the builder does not check it for zero or negative values.
        this.propertyBuildOptions.rowLimit = rowLimit;
        return this;
    }

    /**
     * 设置Item的视图尺寸类型
     *
     * @param itemViewSizeType Item的视图尺寸类型
     */
    public EnumServiceBuilder setItemViewSizeType(int itemViewSizeType){
        this.propertyBuildOptions.itemViewSizeType = itemViewSizeType;
        return this;
    }

    public EnumServicePickerView build(){
        EnumServicePickerView view = null;
        try{
            // Pairs are derived only when a service group is set and none exist yet. Without a
            // group, the pairs are left as the options already hold them.
            if (propertyBuildOptions.serviceGroup != null &&
                    propertyBuildOptions.valueTextPairs == null){
                propertyBuildOptions.valueTextPairs = new ArrayList<>();
                LinkedHashMap<String, AppProductService> productServiceLinkedHashMap =
                        propertyBuildOptions.serviceGroup.getProductServices();
                if (productServiceLinkedHashMap != null && productServiceLinkedHashMap.size() > 0){
                    // Entries follow the LinkedHashMap's insertion order. Each map key fills both
                    // the key and the value slot of its pair, and the service name supplies the
                    // text. A null service in the map throws on getName(), and build() then
                    // returns null.
                    for (Map.Entry<String, AppProductService> item : productServiceLinkedHashMap.entrySet()) {
                        AppProductService productService = item.getValue();
                        PropertyBuildOptions.ValueTextPair valueTextPair = new PropertyBuildOptions.ValueTextPair(
                                item.getKey(),
                                item.getKey(),
                                productService.getName()
                        );
                        propertyBuildOptions.valueTextPairs.add(valueTextPair);
                    }
                }
            }
            // A null or empty device list ends up holding the single device. An empty list from
            // setDevices is added to in place, so it must accept additions.
            if (this.propertyBuildOptions.device != null){
                if (this.propertyBuildOptions.devices == null){
                    this.propertyBuildOptions.devices = new ArrayList<>();
                }
                if (this.propertyBuildOptions.devices.isEmpty()){
                    this.propertyBuildOptions.devices.add(this.propertyBuildOptions.device);
                }
            }
            view = new EnumServicePickerView(this.propertyBuildOptions);
        }catch (Throwable e){
            // Any Throwable is printed and reported, so callers receive null rather than an
            // exception.
            e.printStackTrace();
            CrashManager.collectThrowable(BaseApplication.getContext(), e);
        }
        return view;
    }
}
