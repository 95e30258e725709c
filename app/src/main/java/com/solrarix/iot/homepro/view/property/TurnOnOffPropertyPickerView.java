/*
 * Drives a two-state on/off control for either a device property, whose on and off strings come
 * from its property values, or a service group, whose power state is the string true or false.
 * When the options supply both turnOnBtn and turnOffBtn, those two buttons are wired; otherwise
 * logic_btn, iv_btn and switcher are looked up, and only the first one present gets a listener. A
 * user action goes through turn with isUser true, which sends a command to every device in devices
 * and may lock the control for the summed delay. Updates from devices go through turn with isUser
 * false, which stores the new state, redraws it and reports it to the configured callback. The
 * shared propertyBuildOptions.disabled flag gates the user paths and is set by the delay lock and
 * by power state changes.
 */
package com.solrarix.iot.homepro.view.property;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.entity.AppProductService;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.GroupOnProperties;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.appcore.util.TouchUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;
import com.solrarix.iot.homepro.entity.PropertyChangeValue;

import java.util.LinkedHashMap;
import java.util.Map;

public class TurnOnOffPropertyPickerView extends BasePropertyPickerView {

    TextView tvPropertyName;

    View turnOnBtn;
    View turnOffBtn;

    View logicBtn;
    ImageView imageBtn;

    Switch switcher;

    String stateOn;
    String stateOff;
    String propertyValue;
    /**
     * True only when the current value equals stateOn exactly, so a null or unknown value reads as
     * off.
     */
    boolean isOn;
    int delayTime = 0;

    /**
     * Held true while a service callback runs, so freshPropertyView ignores updates that arrive
     * during it.
     */
    boolean ignoreChange = false;

    /**
     * Marks that disabled was set by the delay lock rather than by a power state change.
     */
    boolean delayDisabled = false;

    AppProperty productProperty;
    AppProductServiceGroup serviceGroup;
    GroupOnProperties groupOnProperties;

    public TurnOnOffPropertyPickerView(PropertyBuildOptions buildOptions) throws Throwable {
        if (buildOptions == null)
            throw new Throwable("构造 " + TurnOnOffPropertyPickerView.class.getSimpleName() + " 时缺少配置");
        init(buildOptions);
    }

    private void init(PropertyBuildOptions buildOptions) {
        this.propertyBuildOptions = buildOptions;

        View layout = this.propertyBuildOptions.rootView;
        tvPropertyName = (TextView) layout.findViewById(R.id.tv_property_name);

        turnOnBtn = this.propertyBuildOptions.turnOnBtn;
        turnOffBtn = this.propertyBuildOptions.turnOffBtn;

        // Supplied buttons take precedence; the layout controls are looked up only when either one
        // is missing.
        if (turnOnBtn == null || turnOffBtn == null) {
            logicBtn = layout.findViewById(R.id.logic_btn);
            imageBtn = (ImageView) layout.findViewById(R.id.iv_btn);
            switcher = (Switch) layout.findViewById(R.id.switcher);
        }

        initProperty();

        initListener();

        freshView();
    }

    private void initProperty() {
        productProperty = propertyBuildOptions.property;
        serviceGroup = propertyBuildOptions.serviceGroup;
        // propertyBuildOptions.device must be set here, since it is read before any null check.
        groupOnProperties = propertyBuildOptions.device.getGroupOnProperties();

        // A property without property values falls through to the service group branch, or keeps
        // its previous state when there is no group.
        if (productProperty != null&&productProperty.getPropertyValues() != null) {
            stateOn = productProperty.getPropertyValues().getStateOn();
            stateOff = productProperty.getPropertyValues().getStateOff();
            propertyValue = productProperty.getDeviceProperty().getValue();
            isOn = stateOn != null && stateOn.equals(propertyValue);
        }
        else if (serviceGroup != null) {
            // Service groups use fixed strings, which match the service ids true and false used by
            // pushAction and turn.
            stateOn = "true";
            stateOff = "false";

            propertyValue = groupOnProperties.getPowerState();
            isOn = stateOn != null && stateOn.equals(propertyValue);
        }

        // With several devices, the delay is their sum; for example, 300 and 500 ms give 800 ms. A
        // single device has no delay when it has no control id and there is no service group.
        if (propertyBuildOptions.devices != null && propertyBuildOptions.devices.size() > 1) {
            delayTime = 0;
            for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                AppDevice device = propertyBuildOptions.devices.get(i);
                delayTime += device.delayTime();
            }
        } else if (propertyBuildOptions.device != null) {
            delayTime = StringUtil.isEmpty(propertyBuildOptions.device.getControlId()) && serviceGroup==null ? 0 : propertyBuildOptions.device.delayTime();
        }
    }

    /**
     * 延时允许
     */
    private void delayEnable(View view) {
        // This runs only when delay is enabled and the view is not already disabled. It sets
        // disabled, then clears it after delayTime ms through the view's message queue. The posted
        // task leaves disabled alone if the power state set it in the meantime.
        if (view != null && propertyBuildOptions.delay && !propertyBuildOptions.disabled) {
            if (delayTime > 0) {
                // 延时阻塞
                propertyBuildOptions.disabled = true;
                delayDisabled = true;

                // Redraws at once so the controls show dimmed for the whole wait.
                freshView();

                view.postDelayed(() -> {
                    // 延时恢复
                    if (delayDisabled) {
                        delayDisabled = false;
                        propertyBuildOptions.disabled = false;
                    }

                    freshView();
                }, delayTime);
            }
        }
    }

    private void initListener() {
        View.OnClickListener onClickListener = view -> {
            // A click acts only when the view is enabled, the control is not disabled and the
            // network status is OK; the target state is the opposite of the current isOn.
            if (view.isEnabled() && !propertyBuildOptions.disabled && SqliteHelper.getInstance().getNetworkStatus().isOk()) {
                turn(!isOn, true);
                delayEnable(view);
            }
        };

        //逻辑按钮
        if (logicBtn != null) {
            logicBtn.setOnClickListener(onClickListener);
            if (propertyBuildOptions.alpha > 0f) {
                logicBtn.setOnTouchListener((view, event) -> {
                    // Dimming on press happens only for an enabled view with network OK, while
                    // release, cancel and hover exit always restore full opacity; returning false
                    // lets the click listener still receive the tap.
                    if (event.getAction() != MotionEvent.ACTION_DOWN || (view.isEnabled() && SqliteHelper.helper.getNetworkStatus().isOk())) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_HOVER_EXIT:
                                view.setAlpha(1f);
                                break;
                            case MotionEvent.ACTION_DOWN:
                                view.setAlpha(propertyBuildOptions.alpha);
                                break;
                        }
                    }
                    return false;
                });
            }
        }
        //图片按钮
        else if (imageBtn != null) {
            imageBtn.setOnClickListener(onClickListener);
            imageBtn.setOnTouchListener(TouchUtil.getTouchScaleWithNetListener());
        }
        //开关
        else if (switcher != null) {
            switcher.setOnCheckedChangeListener((view, isChecked) -> {
                // noCallBack is true while freshView calls setChecked, so changes made by the code
                // do not send commands.
                if (!noCallBack && !propertyBuildOptions.disabled && SqliteHelper.getInstance().getNetworkStatus().isOk()) {
                    turn(isChecked, true);
                    delayEnable(switcher);
                }
            });
        }
        //两边点击按钮
        else {
            if (turnOnBtn != null) {
                turnOnBtn.setOnClickListener(view -> {
                    if (view.isEnabled() && !propertyBuildOptions.disabled && SqliteHelper.getInstance().getNetworkStatus().isOk()) {
                        turn(true, true);
                        delayEnable(turnOnBtn);
                    }
                });

                turnOnBtn.setOnTouchListener(TouchUtil.getTouchScaleWithNetListener());
            }

            if (turnOffBtn != null) {
                turnOffBtn.setOnClickListener(view -> {
                    if (view.isEnabled() && !propertyBuildOptions.disabled && SqliteHelper.getInstance().getNetworkStatus().isOk()) {
                        turn(false, true);
                        delayEnable(turnOffBtn);
                    }
                });

                turnOffBtn.setOnTouchListener(TouchUtil.getTouchScaleWithNetListener());
            }
        }
    }

    public void freshView() {
        // Set before any widget is updated and cleared at the end of both branches, so it covers
        // the setChecked call below.
        noCallBack = true;

        if (tvPropertyName != null && productProperty != null) {
            String name = productProperty.getDeviceProperty().getName();

            //设备自定义别名优先
            if (StringUtil.isEmpty(name))
                tvPropertyName.setText(productProperty.getProductProperty().getName());
            else
                tvPropertyName.setText(name);
        }

        if (imageBtn != null) {
            if (isOn) {
                imageBtn.setImageBitmap(propertyBuildOptions.toggleImage.onImage);
            } else {
                imageBtn.setImageBitmap(propertyBuildOptions.toggleImage.offImage);
            }
        }

        if (logicBtn != null) logicBtn.setEnabled(!propertyBuildOptions.disabled);
        if (switcher != null) {
            switcher.setChecked(isOn);
            switcher.setEnabled(!propertyBuildOptions.disabled);
        }

        // The control also shows as disabled when the property has no property values, even if
        // disabled is false.
        if (!propertyBuildOptions.disabled && (productProperty == null || productProperty.getPropertyValues()!=null)) {
            if (turnOnBtn != null && turnOffBtn != null) {
                turnOnBtn.setAlpha(1f);
                turnOffBtn.setAlpha(1f);

                turnOnBtn.setEnabled(true);
                turnOffBtn.setEnabled(true);
            } else {
                // Single-control layouts dim the whole root view rather than one button.
                propertyBuildOptions.rootView.setAlpha(1f);

                if (imageBtn != null) imageBtn.setEnabled(true);
            }

            noCallBack = false;
        } else {
            if (turnOnBtn != null && turnOffBtn != null) {
                turnOnBtn.setAlpha(.6f);
                turnOffBtn.setAlpha(.6f);

                turnOnBtn.setEnabled(false);
                turnOffBtn.setEnabled(false);
            } else {
                propertyBuildOptions.rootView.setAlpha(.6f);

                if (imageBtn != null) imageBtn.setEnabled(false);
            }

            noCallBack = false;
        }
    }

    /**
     * 开启或关闭
     *
     * @param isOn
     * @param isUser 是否用户触发
     */
    public void turn(boolean isOn, boolean isUser) {
        // User actions are dropped while disabled; updates from devices still apply.
        if (propertyBuildOptions.disabled && isUser) return;

        // A user action does not change isOn or propertyValue here: the stored value is written
        // back unchanged, and the display flips only when a later update calls turn with isUser
        // false.
        if (!isUser) {
            this.isOn = isOn;
            propertyValue = isOn ? stateOn : stateOff;
        }

        if (isUser) {
            pushAction(isOn);
        }

        if (productProperty != null) {
            productProperty.getDeviceProperty().setValue(propertyValue);
        }
        else if (serviceGroup != null) {
            groupOnProperties.setPowerState(propertyValue);
        }


        freshView();

        // Only device-side updates are reported, and valueChangeCallback takes precedence over
        // serviceChangeCallback.
        if (!isUser) {
            if (propertyBuildOptions.valueChangeCallback != null) {
                PropertyChangeValue changeValue = new PropertyChangeValue();
                changeValue.setDeviceId(propertyBuildOptions.device.getId());
                changeValue.setPropertyId(productProperty.getId());
                changeValue.setPropertyValue(propertyValue);

                propertyBuildOptions.valueChangeCallback.onValueChange(changeValue);
            }
            // for service
            else if (propertyBuildOptions.serviceChangeCallback != null && serviceGroup != null) {

                // The new state selects the service keyed true or false in the group's service
                // map.
                String serviceId = isOn ? "true" : "false";

                ignoreChange = true;
                propertyBuildOptions.serviceChangeCallback.onServiceChange(serviceGroup.getProductServices().get(serviceId), serviceId);
                ignoreChange = false;

            }
        }
    }

    public boolean isOn() {
        return isOn;
    }

    /**
     * 触发推送命令
     *
     * @param isOn
     */
    private void pushAction(boolean isOn) {
        if (productProperty != null) {
            String value = isOn ? stateOn : stateOff;

            // Commands go only to the devices list; if it is null, nothing is sent and
            // shakeOnPushAction is not called.
            if (propertyBuildOptions.devices != null) {
                for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                    AppDevice device = propertyBuildOptions.devices.get(i);
                    device.sendPropertyCommand(productProperty.getId(), value);
                }

                shakeOnPushAction();
            }

        } else if (serviceGroup != null) {
            String value = isOn ? "true" : "false";

            if (propertyBuildOptions.devices != null) {
                for (int i = 0; i < propertyBuildOptions.devices.size(); i++) {
                    AppDevice device = propertyBuildOptions.devices.get(i);
                    device.sendServiceCommand(serviceGroup.getId(), value);
                }

                shakeOnPushAction();
            }
        }
    }

    public AppProductServiceGroup getServiceGroup() {
        return serviceGroup;
    }

    public void serviceGroupUpdate(String powerState, JSONObject properties) {
        // Without a device, nothing is stored or redrawn.
        if(propertyBuildOptions.device==null) return;
        if (serviceGroup != null) {
            groupOnProperties.setPowerState(powerState);
            // Properties are replaced only when the update carries a non-empty object.
            if(properties!=null&&!properties.isEmpty())
                groupOnProperties.setProperties(properties);

            LinkedHashMap<String, AppProductService> value = serviceGroup.getProductServices();

            // When the group powers on, the service keyed true is reported through
            // serviceChangeCallback under ignoreChange before the state is applied.
            if (value != null && value.size() > 0 && StringUtil.isEqual("true", powerState)) {
                for (Map.Entry<String, AppProductService> entry : value.entrySet()) {
                    AppProductService addService = entry.getValue();
                    if(StringUtil.isEqual("true", entry.getKey())){
                        ignoreChange = true;
                        propertyBuildOptions.serviceChangeCallback.onServiceChange(addService,entry.getKey());
                        ignoreChange = false;
                        break;
                    }
                }
            }
            // Any power state other than true turns the control off.
            turn(StringUtil.isEqual(powerState, "true"),false);
        }
    }


    @Override
    public void freshPropertyView(String propertyId, String value, boolean manual) {
        if (ignoreChange) return;

        if (propertyBuildOptions.property != null && propertyBuildOptions.property.getId().equals(propertyId)) {
            // Any value other than stateOn counts as off; for example, with stateOn 1 and isOn
            // true, an incoming 0 calls turn(false, false), while a repeated 1 does nothing.
            boolean isOn = StringUtil.isEqual(value, stateOn);
            //如果值有发生改变
            if (this.isOn != isOn) turn(StringUtil.isEqual(value, stateOn), false);
        }
    }

    /**
     * 接收用于处理设备自身电源的广播
     */
    @Override
    public void onPowerStateChange(boolean disabled) {

        // For a property whose id is not 0101, the argument is stored inverted as disabled, and
        // any pending delay lock is dropped so its posted task will not clear disabled. Otherwise
        // the argument is taken as the on state, and the view is redrawn only when that state
        // changes.
        if (productProperty != null && !"0101".equals(productProperty.getId())) {
            propertyBuildOptions.disabled = !disabled;
            delayDisabled = false;
        } else
        {
            if(isOn==disabled)
                return;
            isOn = disabled;
        }

        freshView();
    }

    @Override
    public void refresh() {
        // The caller has just set disabled for the device's online state.
        delayDisabled = false;
        // Reading the options again picks up a new property value, power state and delay.
        initProperty();
        freshView();
    }

}
