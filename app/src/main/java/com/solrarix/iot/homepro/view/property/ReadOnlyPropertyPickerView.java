/*
 * Shows one device property as read-only text, with its name in tv_property_name and its value in
 * tv_value, both found in the options' root view. The value is derived again from the device
 * property on construction, when an update for this property arrives, and on refresh. For BOOL
 * properties the value text is coloured by whether it equals the on state.
 */
package com.solrarix.iot.homepro.view.property;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrarix.appcore.entity.AppDevicePropertyValues;
import com.solrarix.appcore.entity.AppProperty;
import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.R;
import com.solrarix.iot.homepro.configure.PropertyBuildOptions;

public class ReadOnlyPropertyPickerView extends BasePropertyPickerView {

    TextView tvPropertyName;
    TextView tvPropertyValue;

    AppProperty productProperty;
    /**
     * Result of checkPropertyValue for the device's raw value; initProperty leaves it as it was
     * when the device property is missing or its value is empty.
     */
    String value;

    public ReadOnlyPropertyPickerView(PropertyBuildOptions buildOptions) throws Throwable {
        if (buildOptions == null)
            throw new Throwable("构造 ReadOnlyPropertyPickerView 时缺少配置");
        init(buildOptions);
    }

    private void init(PropertyBuildOptions buildOptions) {
        this.propertyBuildOptions = buildOptions;

        View layout = this.propertyBuildOptions.rootView;
        tvPropertyName = (TextView) layout.findViewById(R.id.tv_property_name);
        tvPropertyValue = (TextView) layout.findViewById(R.id.tv_value);

        // initProperty must run first, since freshView reads productProperty and value.
        initProperty();
        freshView();
    }

    private void initProperty() {
        productProperty = propertyBuildOptions.property;
        AppDevicePropertyValues values = productProperty.getPropertyValues();

        if (productProperty.getDeviceProperty() != null && !StringUtil.isEmpty(productProperty.getDeviceProperty().getValue())) {
            value = checkPropertyValue(productProperty.getDeviceProperty().getValue(), productProperty.getProductProperty().getType(),values);
        }
    }

    /**
     * 设置属性页面值颜色
     *
     * @param color
     */
    public void setPropertyValueColor(int color) {
        if (tvPropertyValue != null) tvPropertyValue.setTextColor(color);
    }

    public void freshView() {
        if (tvPropertyName != null) {
            AppDevicePropertyValues values =  productProperty.getPropertyValues();
            String unit = "";
            // For example, name Temperature with unit °C shows as Temperature(°C); with no
            // property values or an empty unit, only the name is shown.
            if (values != null) unit = productProperty.getPropertyValues().getUnit();

            // 设置属性名
            tvPropertyName.setText(productProperty.getProductProperty().getName() + (StringUtil.isEmpty(unit) ? "" : "(" + unit + ")"));
        }

        // 设置属性值
        tvPropertyValue.setText(productProperty.parseTextWith(value));

        AppDevicePropertyValues values = productProperty.getPropertyValues();
        // Only BOOL properties that have property values get coloured; for other types the text
        // colour is left as it is.
        if ("BOOL".equals(productProperty.getProductProperty().getType()) && values != null) {
            if (StringUtil.isEqual(values.getStateOn(), value)) {
                // A configured colour of 0 counts as unset and falls back to black_light, in both
                // the on and off branches.
                if (propertyBuildOptions.boolOnTextColor != 0)
                    setPropertyValueColor(propertyBuildOptions.boolOnTextColor);
                else
                    setPropertyValueColor(ContextCompat.getColor(propertyBuildOptions.context, R.color.black_light));
            } else {
                if (propertyBuildOptions.boolOffTextColor != 0)
                    setPropertyValueColor(propertyBuildOptions.boolOffTextColor);
                else
                    setPropertyValueColor(ContextCompat.getColor(propertyBuildOptions.context, R.color.black_light));
            }
        }
    }

    @Override
    public void freshPropertyView(String propertyId, String value, boolean manual) {
        if (propertyBuildOptions.property != null && propertyBuildOptions.property.getId().equals(propertyId)) {
            // Writes the new raw value into the shared property object before initProperty derives
            // value from it again.
            propertyBuildOptions.property.getDeviceProperty().setValue(value);
            initProperty();
            freshView();
        }
    }

    /**
     * 接收用于处理设备自身电源的广播
     */
    @Override
    public void onPowerStateChange(boolean disabled) {
        // Stores the inverse of the argument; freshView in this class does not read disabled, so
        // the shown text is unchanged.
        propertyBuildOptions.disabled = !disabled;
        freshView();
    }

    /**
     * 设备刷新
     */
    @Override
    public void refresh() {
        initProperty();
        freshView();
    }

}
