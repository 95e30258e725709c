/*
 * Provides an abstract device detail screen. It resolves one device from the fragment arguments,
 * shows that device's area and online state, and builds property and service picker views into a
 * shared list. The add...View methods wrap a picker in a new row, register any non-null picker in
 * propertyPickerViews and append the row to mOtherPropertiesLayout, so later updates reach every
 * picker by walking that list. Picker callbacks go back through checkServiceChange,
 * checkServiceWithCommand and afterCommand to keep related pickers in step. Update callbacks from
 * the hosting activity are filtered by device id, write the new values into mDevice and then
 * refresh the matching pickers.
 */
package com.solrarix.iot.homepro.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppDeviceProperty;
import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.GroupOnProperties;
import com.solrarix.appcore.entity.IotAreaDTO;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.entity.PropertyInfo;
import com.solrarix.appcore.util.LogUtil;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.activity.DeviceDetailActivity;
import com.solrarix.iot.homepro.builder.EnumPropertyBuilder;
import com.solrarix.iot.homepro.builder.EnumServiceBuilder;
import com.solrarix.iot.homepro.builder.NumberBoxPropertyBuilder;
import com.solrarix.iot.homepro.builder.RangeSliderPropertyBuilder;
import com.solrarix.iot.homepro.builder.ReadOnlyPropertyBuilder;
import com.solrarix.iot.homepro.builder.TurnOnOffPropertyBuilder;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.init.BaseApplication;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumPropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumServicePickerView;
import com.solrarix.iot.homepro.view.property.NumberBoxPropertyPickerView;
import com.solrarix.iot.homepro.view.property.RangeSliderPropertyPickerView;
import com.solrarix.iot.homepro.view.property.ReadOnlyPropertyPickerView;
import com.solrarix.iot.homepro.view.property.TurnOnOffPropertyPickerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the layout through createRootView and decide which add...View methods to call.
 * The base class holds the picker registry and handles the activity's device update callbacks.
 */
public abstract class BaseFragmentDetail extends Fragment implements DeviceDetailActivity.IDeviceInfoUpdate {

    /**
     * Root view returned from onCreateView; it is whatever createRootView produced.
     */
    protected View mView;
    /**
     * May stay null in subclasses without a device image; resetDeviceImage checks for that before
     * using it.
     */
    protected ImageView mDeviceImageView;
    /**
     * Must be assigned by createRootView, because onCreateView writes the area name into it right
     * after that call.
     */
    protected TextView tvArea;
    /**
     * Must be assigned by createRootView for the same reason as tvArea; onDeviceStateUpdate also
     * rewrites it when the device goes online or offline.
     */
    protected TextView tvOnlineState;
    /**
     * Read from the "deviceId" argument; used for the lookup only when controlId is empty.
     */
    protected String deviceId;
    /**
     * Read from the "controlId" argument; when non-empty it takes precedence over deviceId in
     * initDevice.
     */
    protected String controlId;
    /**
     * Resolved once in initDevice and then mutated in place by the update callbacks (state, name,
     * area, label and property values).
     */
    protected AppDevice mDevice;
    protected View mPowerStateView;//电源开关的view
    /**
     * Kept so subclasses can reach the main power picker; it is also registered in
     * propertyPickerViews when built.
     */
    protected TurnOnOffPropertyPickerView powerStatePickerView;
    protected LinearLayout mOtherPropertiesLayout; //放置其他属性的view
    /**
     * Registry of every built picker, in creation order; all refresh loops walk this list, so a
     * picker not added here never receives updates.
     */
    protected List<BasePropertyPickerView> propertyPickerViews = new ArrayList<>();
    /**
     * Enum item that stays enabled even when the enum picker is disabled, passed as the single
     * force-enable item in addEnumPropertyView.
     */
    private static final String STOP = "stop";

    /**
     * Root for the second power picker, built only for devices whose sole property is the power
     * property and that have no control id.
     */
    protected View mCenterBtnView;
    /**
     * Separate on/off buttons used only for devices with a control id; they are restyled by
     * resetControlPowerButtons.
     */
    protected View mBtnTurnOn;
    protected View mBtnTurnOff;

    private static final String TAG = "BaseFragmentDetail";

    /**
     * Must inflate the layout and assign the view fields used afterwards (at least tvArea and
     * tvOnlineState) before onCreateView continues.
     */
    protected abstract View createRootView(LayoutInflater inflater, @Nullable ViewGroup container);

    /**
     * 初始化设备对象  根据getControlId判断设备是子设备还是普通设备
     */
    protected void initDevice() {
        // A non-empty controlId selects the child-device lookup; otherwise the plain device id is
        // used.
        AppDevice device = null;
        if (StringUtil.isEmpty(this.controlId)) {
            device = DeviceImpl.getDeviceQuickly(this.deviceId);
        } else {
            //这里获取子设备
            device = DeviceImpl.getControlDeviceQuickly(this.controlId);
        }
        // A failed lookup leaves any earlier mDevice untouched instead of clearing it.
        if (device != null) {
            this.mDevice = device;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: ids first, then the device, then the root view, because the area and
        // online lines below need both mDevice and the views set by createRootView.
        super.onCreateView(inflater, container, savedInstanceState);
        // Arguments are read without a null check, so the fragment must be created with a bundle
        // holding these keys.
        Bundle bundle = getArguments();
        this.deviceId = bundle.getString("deviceId");
        this.controlId = bundle.getString("controlId");
        this.initDevice();
        this.mView = createRootView(inflater, container);
        //设备区域
        String noAreas = requireContext().getResources().getString(R.string.no_areas);
        // Area resolution, for example: an area id that is found shows its name; an empty area id
        // shows the no_areas text; an area id that is not found shows a fixed not-found text.
        IotAreaDTO iotAreaDTO = BaseApplication.sqHelper.getAreaQuickly(this.mDevice.getAreaId());
        String areaName = iotAreaDTO != null ? iotAreaDTO.getName() : noAreas;
        if (iotAreaDTO == null) {
            if (!StringUtil.isEmpty(mDevice.getAreaId())) {
                areaName = "未找到";
            }
        }
        tvArea.setText(areaName);
        String strOnline = mDevice.online() ? getContext().getResources().getString(R.string.online) : getContext().getResources().getString(R.string.offline);
        tvOnlineState.setText(strOnline);
        // Online text and colour are chosen together from the same online() check, so the label
        // and its colour always agree.
        int color_id_online = mDevice.online() ? ContextCompat.getColor(BaseApplication.getContext(), R.color.color_primary) : ContextCompat.getColor(BaseApplication.getContext(), R.color.color_grey);
        tvOnlineState.setTextColor(color_id_online);
        return this.mView;
    }

    /**
     * 初始化电源开关
     */
    protected void initPowerStateView() {
        // Exits before any picker is built, so a null device leaves the power views and the image
        // untouched.
        if (mDevice == null) {
            return;
        }
        //开关属性
        AppProperty appProperty = mDevice.getProperty("0101");
        if (appProperty != null) {
            //电源开关
            TurnOnOffPropertyBuilder turnOnOffViewBuilder = new TurnOnOffPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(!mDevice.online())
                    .setProperty(appProperty)
                    .setRootView(mPowerStateView)
                    .setValueChangeCallback(value -> {
                        // Without property values there is no on-state to compare against, so the
                        // change is ignored and no other picker is notified.
                        if (appProperty.getPropertyValues() != null) {
                            String
                                    stateOn =
                                    appProperty.getPropertyValues().getStateOn();
                            // The new value counts as "on" only when it equals the property's
                            // configured on-state string exactly; any other value means off.
                            boolean powerOn = stateOn.equals(value.getPropertyValue());
                            // Every registered picker learns the new power state and also gets the
                            // power value as a service update, so enum service pickers tied to
                            // this property can reselect.
                            for (int i = 0; i < propertyPickerViews.size(); i++) {
                                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                pickerView.onPowerStateChange(powerOn);
                                String propertyId = appProperty.getId();
                                pickerView.freshServiceView(propertyId, value.getPropertyValue());
                            }
                            resetControlPowerButtons(powerOn);
                            resetDeviceImage(powerOn);
                        }
                    });
            // Child devices use the separate on/off buttons, so they are wired into the builder
            // and styled from the stored power state before the picker is built.
            if (!StringUtil.isEmpty(mDevice.getControlId())) {
                turnOnOffViewBuilder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
                resetControlPowerButtons(mDevice.powerStateOn());

            }
            powerStatePickerView = turnOnOffViewBuilder.build();
            if (powerStatePickerView != null) {
                propertyPickerViews.add(powerStatePickerView);
            }
            // The extra centre button only appears when the power property is the device's only
            // property and the device is not a child device.
            if (mDevice.getProperties().size() == 1 && StringUtil.isEmpty(mDevice.getControlId())) {
                TurnOnOffPropertyPickerView centerBtn = new TurnOnOffPropertyBuilder(getContext())
                        .setDevice(mDevice)
                        .setDisabled(!mDevice.online())
                        .setProperty(appProperty)
                        .setRootView(mCenterBtnView)
                        .setValueChangeCallback(value -> {
                            // Same handling as the main power callback, except that the control
                            // buttons are not restyled; only the pickers and the image follow the
                            // new state.
                            if (appProperty.getPropertyValues() != null) {
                                String
                                        stateOn =
                                        appProperty.getPropertyValues().getStateOn();
                                boolean powerOn = stateOn.equals(value.getPropertyValue());
                                for (int i = 0; i < propertyPickerViews.size(); i++) {
                                    BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                    pickerView.onPowerStateChange(powerOn);
                                    String propertyId = appProperty.getId();
                                    pickerView.freshServiceView(propertyId, value.getPropertyValue());
                                }
                                resetDeviceImage(powerOn);
                            }
                        })
                        .build();
                if (centerBtn != null) {
                    propertyPickerViews.add(centerBtn);
                }
            }
        } else {
            // Fallback for devices whose power switch is modelled as a service group rather than a
            // property; if neither exists, no power picker is built.
            AppProductServiceGroup serviceGroup = mDevice.getServiceGroup("0101");
            if (serviceGroup != null) {
                //电源开关
                TurnOnOffPropertyBuilder turnOnOffViewBuilder = new TurnOnOffPropertyBuilder(getContext())
                        .setDevice(mDevice)
                        .setDisabled(!mDevice.online())
                        .setServiceGroup(serviceGroup)
                        .setRootView(mPowerStateView)
                        .setServiceChangeCallback((service, value) -> {
                            // The service is null-checked but the power decision uses only the raw
                            // value: exactly "true" means on.
                            if (service != null) {
                                boolean powerOn = "true".equals(value);
                                if (powerOn) { //打开电源，恢复自定义属性值
                                    // On power-on, each stored property value is replayed through
                                    // checkServiceChange so the pickers show it again; one failing
                                    // entry is logged and the rest still run.
                                    JSONObject properties = mDevice.getGroupOnProperties().getProperties();
                                    for (String propertyId : properties.keySet()) {
                                        try {
                                            checkServiceChange(propertyId, properties.getString(propertyId));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Power state is pushed to all pickers after any replay, so views
                                // refreshed above still receive the final enable or disable.
                                for (int i = 0; i < propertyPickerViews.size(); i++) {
                                    BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                                    pickerView.onPowerStateChange(powerOn);
                                }
                                resetControlPowerButtons(powerOn);
                                resetDeviceImage(powerOn);
                            }
                        });
                // Same child-device wiring as in the property branch.
                if (!StringUtil.isEmpty(mDevice.getControlId())) {
                    turnOnOffViewBuilder.setTurnOnBtn(mBtnTurnOn).setTurnOffBtn(mBtnTurnOff);
                    resetControlPowerButtons(mDevice.powerStateOn());
                }
                powerStatePickerView = turnOnOffViewBuilder.build();
                if (powerStatePickerView != null) {
                    propertyPickerViews.add(powerStatePickerView);
                }
            }
        }
        // Runs in both branches and also when neither power form exists, so the image always
        // reflects the stored power state once the device is non-null.
        resetDeviceImage(mDevice.powerStateOn());
    }

    /**
     * 刷新设备图片
     *
     * @param powerOn
     */
    protected void resetDeviceImage(boolean powerOn) {
        // Needs both the image view and the device; subclasses without an image view simply skip
        // this.
        if (mDeviceImageView != null && mDevice != null) {
            // The default image is used whenever the device is offline or has no on/off support,
            // whatever powerOn says.
            String imageId = IotProductDTO.IMAGE;
            if (mDevice.online() && mDevice.supportTurnOnOff()) {//支持开关设备  且在线
                if (powerOn) {//开
                    imageId = IotProductDTO.IMAGE;
                } else {//关闭
                    imageId = IotProductDTO.IMAGE_CLOSE;
                }
            }
            // image() may return a bitmap at once and may also deliver one later through the
            // callback; both paths set the view, and a null result changes nothing.
            Bitmap bmp = mDevice.image(imageId, entity -> {
                if (entity != null) {
                    mDeviceImageView.setImageBitmap(entity);
                }
            });
            if (bmp != null) {
                mDeviceImageView.setImageBitmap(bmp);
            }
        }
    }

    /**
     * 根据开关状态刷新开关按钮样式
     *
     * @param powerOn 开关true=开 false=关
     */
    protected void resetControlPowerButtons(boolean powerOn) {
        // Only child devices (non-empty control id) with both buttons present are restyled; the
        // active button gets the highlighted background and white text, the other grey text.
        if (mBtnTurnOn != null && mBtnTurnOff != null && !StringUtil.isEmpty(mDevice.getControlId())) {
            if (powerOn) {
                //开
                mBtnTurnOn.setBackground(ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.text_menu_bg_active));
                ((TextView) mBtnTurnOn.findViewById(R.id.tv_turn_on)).setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.white));
                mBtnTurnOff.setBackground(ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.text_menu_bg));
                ((TextView) mBtnTurnOff.findViewById(R.id.tv_turn_off)).setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.gray));
            } else {
                //关
                mBtnTurnOn.setBackground(ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.text_menu_bg));
                ((TextView) mBtnTurnOn.findViewById(R.id.tv_turn_on)).setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.gray));
                mBtnTurnOff.setBackground(ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.text_menu_bg_active));
                ((TextView) mBtnTurnOff.findViewById(R.id.tv_turn_off)).setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.white));
            }
        }
    }

    /**
     * 添加只读属性的view
     *
     * @param appProperty
     */
    protected void addReadOnlyPropertyView(AppProperty appProperty, boolean disabled, boolean needDivide) {
        // Each property row is a fixed-height RelativeLayout built in code, with the divider and
        // the property layout inflated into it.
        RelativeLayout rlView = new RelativeLayout(getContext());
        int height = getResources().getDimensionPixelSize(R.dimen.dp_73);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        rlView.setLayoutParams(layoutParams);
        // The divider is inflated before the content, so it sits under the property layout in the
        // RelativeLayout.
        if (needDivide) {
            View.inflate(getContext(), R.layout.property_divide_line, rlView);
        }
        LinearLayout.inflate(getContext(), R.layout.property_readonly_layout, rlView);
        // The value callback is empty because a read-only row never issues a command.
        ReadOnlyPropertyPickerView pickerView = new ReadOnlyPropertyBuilder(getContext())
                .setDevice(mDevice)
                .setDisabled(disabled)
                .setProperty(appProperty)
                .setRootView(rlView)
                .setValueChangeCallback(value -> {
                })
                .build();
        // The row is added to the layout even when build returns null, but only a built picker
        // joins the refresh registry.
        if (pickerView != null) {
            propertyPickerViews.add(pickerView);
        }
        mOtherPropertiesLayout.addView(rlView);
    }

    /**
     * 添加开关属性的view
     *
     * @param appProperty
     */
    protected void addBoolPropertyView(AppProperty appProperty, boolean disabled, boolean needDivide) {
        RelativeLayout rlView = new RelativeLayout(getContext());
        int height = getResources().getDimensionPixelSize(R.dimen.dp_73);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        rlView.setLayoutParams(layoutParams);
        if (needDivide) {
            View.inflate(getContext(), R.layout.property_divide_line, rlView);
        }
        LinearLayout.inflate(getContext(), R.layout.property_switch_layout, rlView);

        TurnOnOffPropertyPickerView pickerView = new TurnOnOffPropertyBuilder(getContext())
                .setDevice(mDevice)
                .setDisabled(disabled)
                .setProperty(appProperty)
                .setRootView(rlView)
                .setValueChangeCallback(value -> {
                    // A switch change first refreshes enum service pickers tied to this property;
                    // afterCommand(null) does nothing here, since only an AppProperty argument
                    // triggers its clearing step.
                    checkServiceWithCommand(appProperty.getId(), value.getPropertyValue());
                    afterCommand(null);
                })
                .build();
        if (pickerView != null) {
            propertyPickerViews.add(pickerView);
        }
        mOtherPropertiesLayout.addView(rlView);
    }

    /**
     * 添加数值属性的view
     *
     * @param appProperty
     */
    protected void addIntFloatPropertyView(AppProperty appProperty, boolean disabled, boolean needDivide) {
        RelativeLayout rlView = new RelativeLayout(getContext());
        int height = getResources().getDimensionPixelSize(R.dimen.dp_73);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        rlView.setLayoutParams(layoutParams);
        if (needDivide) {
            View.inflate(getContext(), R.layout.property_divide_line, rlView);
        }
        // Missing property values force the row to disabled, and because useRangeSlider stays true
        // such a property gets a disabled slider.
        AppDevicePropertyValues propertyValues = appProperty.getPropertyValues();
        boolean useRangeSlider = true;
        if (propertyValues == null) {
            disabled = true;
        } else {
            BigDecimal max = propertyValues.getNumberMax();
            BigDecimal min = propertyValues.getNumberMin();
            BigDecimal offset = max.subtract(min);
            BigDecimal bdLimit = new BigDecimal(50);
            // Example: a range of 0 to 100 gives an offset of 100, which is above 50, so a slider
            // is used; a range of 0 to 30 gives 30, which is at most 50, so a number box is used.
            if (offset.compareTo(bdLimit) <= 0) {//数据范围不大于50使用 numberbox
                useRangeSlider = false;
            }
        }
        if (useRangeSlider) {
            LinearLayout.inflate(getContext(), R.layout.property_range_slider_layout, rlView);
            RangeSliderPropertyPickerView pickerView = new RangeSliderPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(appProperty)
                    .setRootView(rlView)
                    .setValueChangeCallback(value -> {
                        checkServiceWithCommand(appProperty.getId(), value.getPropertyValue());
                        // The property is passed to afterCommand so that a change to property
                        // "0401" clears the displayed "0103" value in all pickers.
                        afterCommand(appProperty);
                    })
                    .build();
            if (pickerView != null) {
                propertyPickerViews.add(pickerView);
            }
        } else {
            LinearLayout.inflate(getContext(), R.layout.property_numberbox_layout, rlView);
            NumberBoxPropertyPickerView pickerView = new NumberBoxPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setProperty(appProperty)
                    .setRootView(rlView)
                    .setValueChangeCallback(value -> {
                        checkServiceWithCommand(appProperty.getId(), value.getPropertyValue());
                        // Number box changes pass null, so afterCommand skips its clearing step on
                        // this path.
                        afterCommand(null);
                    })
                    .build();
            if (pickerView != null) {
                propertyPickerViews.add(pickerView);
            }
        }
        mOtherPropertiesLayout.addView(rlView);
    }

    /**
     * 添加非联动的枚举属性的view
     *
     * @param appProperty
     */
    protected void addEnumPropertyView(AppProperty appProperty, boolean disabled, boolean needDivide) {
        RelativeLayout rlView = new RelativeLayout(getContext());
        // Unlike the fixed-height rows, enum rows wrap their content because the number of items
        // varies.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlView.setLayoutParams(layoutParams);
        if (needDivide) {
            View.inflate(getContext(), R.layout.property_divide_line, rlView);
        }
        LinearLayout.inflate(getContext(), R.layout.property_enum_layout, rlView);
        // A fresh list per row, so one builder cannot alter the force-enable items of another.
        List<String> forceEnableItems = new ArrayList<>();
        forceEnableItems.add(STOP);
        EnumPropertyPickerView pickerView = new EnumPropertyBuilder(getContext())
                .setDevice(mDevice)
                .setDisabled(disabled)
                .setEnumViewType(PropertyBuildOptions.TEXT_IMAGE_BUTTON)
                .setForceEnableItems(forceEnableItems)
                .setProperty(appProperty)
                .setRootView(rlView)
                .setValueChangeCallback(value -> {
                    // Passing the property to afterCommand lets a "0401" change clear the "0103"
                    // display, the same as for range sliders.
                    checkServiceWithCommand(appProperty.getId(), value.getPropertyValue());
                    afterCommand(appProperty);

                })
                .build();
        if (pickerView != null) {
            propertyPickerViews.add(pickerView);
        }
        mOtherPropertiesLayout.addView(rlView);
    }

    /**
     * 添加枚举服务的view
     *
     * @param productServiceGroup
     */
    protected void addEnumServiceView(AppProductServiceGroup productServiceGroup, boolean disabled, boolean needDivide) {
        // The default overload: not flex, item size type 1.
        addEnumServiceView(productServiceGroup, disabled, needDivide, false, 1);
    }

    protected void addEnumServiceView(AppProductServiceGroup productServiceGroup, boolean disabled, boolean needDivide, boolean oneRow, int viewType) {
        RelativeLayout rlView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlView.setLayoutParams(layoutParams);
        if (needDivide) {
            View.inflate(getContext(), R.layout.property_divide_line, rlView);
        }
        // oneRow is passed to the builder as its flex setting and viewType as its item view size
        // type.
        LinearLayout.inflate(getContext(), R.layout.service_enum_layout, rlView);
        EnumServicePickerView pickerView = null;
        EnumServiceBuilder enumServiceBuilder = new EnumServiceBuilder(getContext())
                .setDevice(mDevice)
                .setDisabled(disabled)
                .setFlex(oneRow)
                .setItemViewSizeType(viewType)
                .setProductServiceGroup(productServiceGroup)
                .setRootView(rlView)
                .setServiceChangeCallback((service, value) -> {
                    // A chosen service carries a JSON map of property id to value; each entry is
                    // applied as if that property had changed, and a failing entry is logged
                    // without stopping the rest.
                    if (service != null) {
                        JSONObject properties = service.getServiceValue();
                        if (properties != null) {
                            for (String propertyId : properties.keySet()) {
                                try {
                                    checkServiceChange(propertyId, properties.getString(propertyId));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Called with null, so selecting a service never triggers the "0401"
                            // clearing step.
                            afterCommand(null);
                        }
                    }
                });
        pickerView = enumServiceBuilder.build();
        // Unlike the property rows, the row is added to the layout only when the picker was built,
        // so a group that yields no picker leaves no empty row.
        if (pickerView != null) {
            propertyPickerViews.add(pickerView);
            mOtherPropertiesLayout.addView(rlView);
        }
    }

    /**
     * 检查服务并更新
     *
     * @param propertyId
     * @param value
     */
    protected void checkServiceWithCommand(String propertyId, String value) {
        // Returns quietly when there is no device, so callbacks that fire after teardown do
        // nothing.
        if (mDevice == null || propertyPickerViews == null) {
            return;
        }
        for (int i = 0; i < propertyPickerViews.size(); i++) {
            BasePropertyPickerView pickerView = propertyPickerViews.get(i);
            // Only enum service pickers react, letting them select the service whose values match
            // the new property value.
            if (pickerView instanceof EnumServicePickerView) {//服务 属性的选择视图
                pickerView.freshServiceView(propertyId, value);
            }
        }
    }

    /**
     * 检查并设置属性的view
     *
     * @param propertyId
     * @param value
     */
    protected void checkServiceChange(String propertyId, String value) {
        // Same early exit as checkServiceWithCommand.
        if (mDevice == null || propertyPickerViews == null) {
            return;
        }

        // The loop only checks that propertyId is one of the device's properties; at most one key
        // matches, and the loop stops after it.
        Map<String, AppDeviceProperty> allPropertys = mDevice.getProperties();
        for (Map.Entry<String, AppDeviceProperty> item : allPropertys.entrySet()) {
            if (!StringUtil.isEqual(item.getKey(), propertyId)) {
                continue;
            }
            for (int i = 0; i < propertyPickerViews.size(); i++) {//改变属性的值  刷新view
                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                // Passing true as the third argument marks the value as final for each picker's
                // freshPropertyView.
                pickerView.freshPropertyView(item.getKey(), value, true);
            }
            break;
        }
        // Runs even when the property is unknown to the device, so service pickers are still told
        // about the value.
        checkServiceWithCommand(propertyId, value);
    }

    /**
     * 是否支持开关的命令
     *
     * @return
     */
    protected boolean supportTurnOnOff() {
        // A null device reports no on/off support instead of failing.
        if (mDevice == null) {
            return false;
        }
        return mDevice.supportTurnOnOff();
    }

    //控制0401属性后，清空各视图中0103属性的显示
    protected void afterCommand(Object action) {
        // Any argument that is not an AppProperty, including null, leaves all pickers as they are.
        if (action instanceof AppProperty) {
            AppProperty temp = (AppProperty) action;
            if ("0401".equals(temp.getId())) {
                if (propertyPickerViews != null) {
                    for (int i = 0; i < propertyPickerViews.size(); i++) {//改变属性的值  刷新view
                        BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                        pickerView.freshPropertyView("0103", "", true);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceStateUpdate(String deviceId, int state) {
        // Events for other devices are ignored; matching uses the device id, not the control id.
        if (mDevice == null || !StringUtil.isEqual(mDevice.getId(), deviceId)) {
            return;
        }
        // The device state is updated before the text, because online() reads it.
        mDevice.setState(state);
        Context context = this.getContext();
        // The context may be null once the fragment is detached, so the label update is skipped
        // then while the pickers are still updated.
        if (tvOnlineState != null && context != null) {
            String strOnline = mDevice.online() ? context.getResources().getString(R.string.online) : context.getResources().getString(R.string.offline);
            tvOnlineState.setText(strOnline);
            int color_id_online = mDevice.online() ? ContextCompat.getColor(BaseApplication.getContext(), R.color.color_primary) : ContextCompat.getColor(BaseApplication.getContext(), R.color.color_grey);
            tvOnlineState.setTextColor(color_id_online);
        }
        if (propertyPickerViews != null) {
            for (int i = 0; i < propertyPickerViews.size(); i++) {
                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                PropertyBuildOptions options = pickerView.getOptions();
                // Only pickers bound to this same device id are touched; their disabled flag
                // follows the new online state and refresh() redraws them.
                if (options != null && options.device != null && StringUtil.isEqual(deviceId, options.device.getId())) {
                    options.disabled = !mDevice.online();
                    pickerView.refresh();
                }
            }
        }
    }

    @Override
    public void onDeviceInfoUpdate(JSONObject messageJson) {
        // The message must carry an id equal to mDevice's id; otherwise nothing changes.
        String deviceId = messageJson.getString("id");
        if (StringUtil.isEmpty(deviceId)) {//设备id不能为空
            return;
        }
        if (mDevice == null || !StringUtil.isEqual(deviceId, mDevice.getId())) {//设备为空或者id不匹配
            return;
        }
        // A null name means the field was absent and leaves the name unchanged; an empty string is
        // still applied.
        String name = messageJson.getString("name");
        //名称改变
        if (name != null) {
            mDevice.setName(name);
        }
        String areaId = messageJson.getString("areaId");
        //改变区域
        if (areaId != null) {
            // Example: an area id "A1" on a device with serial "S9" is stored as "A1|S9"; an empty
            // area id is stored as "" and shows the no_areas text.
            areaId = "".equals(areaId) ? "" : areaId + "|" + mDevice.getSnCode();
            mDevice.setAreaId(areaId);
            // The stored area changes even when detached; only the label update needs a context.
            if (getContext() != null) {
                //设备区域
                String noAreas = getContext().getResources().getString(R.string.no_areas);
                IotAreaDTO iotAreaDTO = BaseApplication.sqHelper.getAreaQuickly(mDevice.getAreaId());
                String areaName = iotAreaDTO != null ? iotAreaDTO.getName() : noAreas;
                tvArea.setText(areaName);
            }
        }
        String labelId = messageJson.getString("labelId");
        //label_id ，标签更改
        if (labelId != null) {
            // Same suffixing as the area id; a label change can change the image, so it is
            // reloaded with the stored power state.
            labelId = !"".equals(labelId) ? labelId + "|" + mDevice.getSnCode() : "";
            mDevice.setLabelId(labelId);
            //更新图片
            resetDeviceImage(mDevice.powerStateOn());
        }
        // nameMap maps property ids to new display names; ids the device does not have are
        // skipped.
        JSONObject propNameObject = messageJson.getJSONObject("nameMap");
        //属性名称改变
        if (propertyPickerViews != null && propNameObject != null) {
            for (String propertyId : propNameObject.keySet()) {
                AppDeviceProperty property = mDevice.getDeviceProperty(propertyId);
                if (property != null) {
                    String propName = propNameObject.getString(propertyId);
                    property.setName(propName);
                    for (int i = 0; i < propertyPickerViews.size(); i++) {
                        BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                        PropertyBuildOptions options = pickerView.getOptions();
                        if (options != null) {
                            // A picker matches when its property's starting address equals the
                            // renamed property id and its device id equals the message's id.
                            boolean propertyMatch = options.property != null && StringUtil.isEqual(options.property.getDeviceProperty().getStartingAddress(), propertyId);
                            if (options.device != null && StringUtil.isEqual(deviceId, options.device.getId()) && propertyMatch) {
                                pickerView.freshPropertyNameView(propName);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDevicePropertyUpdate(String deviceId, List<PropertyInfo> propertyInfos, boolean isFinal) {
        // Empty or missing input is ignored before the device check.
        if (StringUtil.isEmpty(deviceId) || propertyInfos == null || propertyInfos.isEmpty()) {//参数不能为空
            return;
        }
        if (mDevice == null || !StringUtil.isEqual(deviceId, mDevice.getId())) {//设备为空或者id不匹配
            return;
        }
        for (PropertyInfo propInfo : propertyInfos) {
            String propertyId = propInfo.getId();
            String value = propInfo.getIdentifierValue();
            // Property ids not in the device's map are logged and skipped; the others are stored
            // first, so the hook and the pickers see the new value.
            AppDeviceProperty property = mDevice.getProperties().get(propertyId);
            if (property == null) {
                //设备没有该属性，跳过
                LogUtil.e(TAG, "找不到属性：propertyId = " + propertyId + ", 跳过");
                continue;
            }
            property.setValue(value);
            // Subclass hook, called once per known property before the pickers refresh.
            refreshDeviceProperty(deviceId, propertyId, value);
            if (propertyPickerViews == null) {
                continue;
            }
            for (int i = 0; i < propertyPickerViews.size(); i++) {
                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                PropertyBuildOptions options = pickerView.getOptions();
                if (options != null && options.device != null && StringUtil.isEqual(deviceId, options.device.getId())) {
                    // Service pickers get a service refresh and all other pickers a property
                    // refresh carrying the caller's isFinal flag.
                    if (pickerView instanceof EnumServicePickerView) {//服务 属性的选择视图
                        pickerView.freshServiceView(propertyId, value);
                    } else {
                        pickerView.freshPropertyView(propertyId, value, isFinal);
                    }
                }
            }
        }
    }

    @Override
    public void onControlPropertyUpdate(String deviceId, JSONObject propertyJsonObject) {
        if (StringUtil.isEmpty(deviceId) || propertyJsonObject == null || propertyJsonObject.size() == 0) {//参数不能为空
            return;
        }
        // Matched against the control id rather than the device id, so this path only serves child
        // devices.
        if (mDevice == null || !StringUtil.isEqual(deviceId, mDevice.getControlId())) {//设备为空或者id不匹配
            return;
        }
        Set<String> propertyIds = propertyJsonObject.keySet();
        for (String propertyId : propertyIds) {
            AppDeviceProperty property = mDevice.getProperties().get(propertyId);

            if (property == null) {
                //设备没有该属性，跳过
                LogUtil.e(TAG, "找不到属性：propertyId = " + propertyId + ", 跳过");
                continue;
            }

            String value = propertyJsonObject.getString(propertyId);
            property.setValue(value);
            // The hook gets the same string that was just stored on the property.
            refreshDeviceProperty(deviceId, propertyId, propertyJsonObject.getString(propertyId));
            if (propertyPickerViews == null) {
                continue;
            }
            for (int i = 0; i < propertyPickerViews.size(); i++) {
                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                PropertyBuildOptions options = pickerView.getOptions();
                if (options != null && options.device != null && StringUtil.isEqual(deviceId, options.device.getId())) {
                    // Every matching picker gets a non-final property refresh; enum service
                    // pickers additionally get a service refresh.
                    pickerView.freshPropertyView(propertyId, propertyJsonObject.getString(propertyId), false);
                    if (pickerView instanceof EnumServicePickerView) {
                        pickerView.freshServiceView(propertyId, value);
                    }
                }
            }
        }
    }

    @Override
    public void onServiceGroupUpdate(String deviceId, String powerStatus, JSONObject serviceJsonObject) {
        if (StringUtil.isEmpty(deviceId)) {//设备id不能为空
            return;
        }
        if (mDevice == null || !StringUtil.isEqual(mDevice.getId(), deviceId)) {//设备为空或者id不匹配
            return;
        }
        // Without stored group-on properties there is nowhere to keep the state, so the update is
        // dropped.
        GroupOnProperties groupOnProperties = mDevice.getGroupOnProperties();
        if (groupOnProperties == null) {
            return;
        }
        // The power status is stored even when the service map is empty and has to be filled from
        // the product below.
        groupOnProperties.setPowerState(powerStatus);
        // An empty or missing map is replaced by the value of the "true" service in the product's
        // "0101" group; if any lookup step fails it stays null or empty and is stored that way.
        if (serviceJsonObject == null || serviceJsonObject.isEmpty()) {//如果为空，从产品里取一次自定义的状态
            IotProductDTO product = BaseApplication.sqHelper.getIotProduct(mDevice.getProductId());
            if (product != null) {
                AppProductServiceGroup customServiceGroup = product.getProductServiceGroups().get("0101");
                if (customServiceGroup != null) {
                    AppProductService customState = customServiceGroup.getProductServices().get("true");
                    if (customState != null) {
                        serviceJsonObject = customState.getServiceValue();
                    }
                }
            }
        }

        // The stored properties are what the power-on callback in initPowerStateView replays
        // later.
        groupOnProperties.setProperties(serviceJsonObject);
        if (propertyPickerViews != null) {
            for (int i = 0; i < propertyPickerViews.size(); i++) {
                BasePropertyPickerView pickerView = propertyPickerViews.get(i);
                // Only on/off pickers bound to the "0101" service group receive the new status and
                // values.
                if (pickerView instanceof TurnOnOffPropertyPickerView) {
                    TurnOnOffPropertyPickerView temp = (TurnOnOffPropertyPickerView) pickerView;
                    if (temp.getServiceGroup() != null && StringUtil.isEqual(temp.getServiceGroup().getId(), "0101")) {
                        temp.serviceGroupUpdate(powerStatus, serviceJsonObject);
                    }
                }
            }
        }
    }

    /**
     * Empty by default; subclasses override it to react to single property updates from both
     * update callbacks.
     */
    protected void refreshDeviceProperty(String deviceId, String propertyId, String value) {

    }
}
