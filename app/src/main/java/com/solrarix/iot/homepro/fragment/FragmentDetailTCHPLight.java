/*
 * Builds the detail screen for a light whose color (property 0208) and brightness (0201) are set
 * together through one radius picker, plus an enum service view for each service group except
 * 0101. createRootView inflates the layout, chooses the power-state block and stores the picker
 * root. onCreateView then runs initView, which builds the picker before adding the service views.
 * The picker exists only when both properties exist and the product record is found. Its change
 * callback pushes the new pair into the enum service pickers in the inherited propertyPickerViews
 * list.
 */
package com.solrarix.iot.homepro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.db.SqliteHelper;
import com.solrarix.appcore.entity.AppProductServiceGroup;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.entity.IotProductDTO;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.builder.CbRadiusPropertyBuilder;
import com.solrarix.iot.homepro.entity.CBV;
import com.solrarix.iot.homepro.view.property.BasePropertyPickerView;
import com.solrarix.iot.homepro.view.property.CbRadiusPropertyPickerView;
import com.solrarix.iot.homepro.view.property.EnumServicePickerView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FragmentDetailTCHPLight extends BaseFragmentDetail {

    LinearLayout mPropertiesLayout;
    CbRadiusPropertyPickerView cbRadiusPropertyPickerView;
    View mCbView;
    /**
     * Kept as fields so the change callback reads their ids at the time it fires.
     */
    AppProperty colorProperty;
    AppProperty brightnessProperty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return mView;
    }

    @Override
    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        int layoutId = R.layout.fragment_detail_tchp_light;
        View view = inflater.inflate(layoutId, container, false);

        mDeviceImageView = (ImageView) view.findViewById(R.id.iv_device_image);

        mPropertiesLayout = (LinearLayout) view.findViewById(R.id.properties_layout);
        mOtherPropertiesLayout = (LinearLayout) view.findViewById(R.id.other_properties_layout);

        View powerStateLayout = mPropertiesLayout.findViewById(R.id.powerstate_layout);

        // An empty control id shows center_layout. Otherwise control_center_layout is shown with
        // its on and off buttons bound, so those buttons stay unset in the first case.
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
        tvArea = (TextView) powerStateLayout.findViewById(R.id.tv_group);
        tvOnlineState = (TextView) powerStateLayout.findViewById(R.id.tv_online_state);

        // Root view handed to the radius picker builder in initCbView.
        mCbView=mPropertiesLayout.findViewById(R.id.cb_view_layout);
        return view;
    }

    private void initView() {

        initPowerStateView();
        initCbView();

        // True when the device is offline, or when it supports on/off and is off.
        boolean disabled = !mDevice.online() || (supportTurnOnOff() && !mDevice.powerStateOn());
        LinkedHashMap<String, AppProductServiceGroup> productServiceGroups = mDevice.getProductServiceGroups();
        if (productServiceGroups != null) {
            Set<Map.Entry<String, AppProductServiceGroup>> servicevalues = productServiceGroups.entrySet();
            for (Map.Entry<String, AppProductServiceGroup> lhm : servicevalues) {
                AppProductServiceGroup productServiceGroup = lhm.getValue();
                // Group 0101 gets no enum view; the others follow the map's insertion order.
                if ("0101".equals(lhm.getKey())) {
                    continue;
                }
                addEnumServiceView(productServiceGroup, disabled, true);
            }
        }
    }

    private void initCbView() {
        JSONObject powerOnCommandValue = mDevice.findPowerOnCommandValue();
        boolean powerStateOn = mDevice.powerStateOn();
        boolean disabled = !mDevice.online() || (supportTurnOnOff() && !powerStateOn);
        this.colorProperty = mDevice.getProperty("0208");
        this.brightnessProperty = mDevice.getProperty("0201");
        // Without a stored product record for this product id, no picker is built, though the two
        // property fields keep the values just read.
        IotProductDTO iotProductDTO = SqliteHelper.getInstance().getIotProduct(mDevice.getProductId());
        if(iotProductDTO==null){
            return;
        }
        if (brightnessProperty != null&&colorProperty!=null) {
            // setLeftHigh is true only for one specific product id and false for every other
            // product.
            cbRadiusPropertyPickerView=new
                    CbRadiusPropertyBuilder(getContext())
                    .setDevice(mDevice)
                    .setDisabled(disabled)
                    .setBrightnessProperty(brightnessProperty)
                    .setColorProperty(this.colorProperty)
                    .setRootView(mCbView)
                    .setLeftHigh("FY_TYPE_lighttwoColorHalfPowerlh".equals(iotProductDTO.getId()))
                    .setValueChangeCallback(value -> {
                        // Casts the callback data to CBV, then gives each enum service picker the
                        // new brightness and color, turned into strings by concatenation.
                        CBV cbv= (CBV) value.getData();
                        for (int i = 0; i < propertyPickerViews.size(); i++) {
                            BasePropertyPickerView basePropertyPickerView = propertyPickerViews.get(i);
                            // Pickers that are not enum service views are left untouched.
                            if(!(basePropertyPickerView instanceof EnumServicePickerView)){
                                continue;
                            }
                            basePropertyPickerView.freshServiceView(this.brightnessProperty.getId(),
                                    cbv.brightnessValue+"");
                            basePropertyPickerView.freshServiceView(this.colorProperty.getId(),
                                    cbv.colorValue+"");
                        }
                    })
                    .build();

            // Registered only when the builder returned a picker.
            if(cbRadiusPropertyPickerView!=null){
                // While the device is off, the stored power-on pair replaces the shown values only
                // if both color and brightness are non-empty. If either is missing, neither is
                // applied.
                if(powerOnCommandValue!=null&&!powerStateOn){
                    String tmpColorValue = powerOnCommandValue.getString(this.colorProperty.getId());
                    String tmpBrightnessValue = powerOnCommandValue.getString(this.brightnessProperty.getId());
                    if(!StringUtil.isEmpty(tmpColorValue)&&!StringUtil.isEmpty(tmpBrightnessValue)){
                        cbRadiusPropertyPickerView.refreshWithCbv(tmpColorValue,tmpBrightnessValue);
                    }
                }
                propertyPickerViews.add(cbRadiusPropertyPickerView);
            }
        }
    }
}
