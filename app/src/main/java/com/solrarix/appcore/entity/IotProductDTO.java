/*
 * Extends the label with a product's catalogue data: class and type-id strings, an optional alias,
 * grouping JSON, an ordering weight, light flags, and ordered maps of properties, service groups,
 * child products and model properties. getShowText prefers the alias over the inherited name. The
 * two source lookups are overridden so that a zigBee product reports source 0 for every key. This
 * changes the branch taken by IotLabel's getImageBitmap and getIconBitmap, since those call the
 * lookups virtually.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 产品信息
 */
public class IotProductDTO extends IotLabel implements Serializable {

    private static final long serialVersionUID = -8801735630734501473L;

    // 电器类别常量
    public static final String LIGHT = "light";
    /**
     * Category values are plain case-sensitive strings, so matching them needs equals rather than
     * ==.
     */
    public static final String AIR_CONDITION = "aircondition";
    public static final String AIR_OR_FLOOR_HEATING_AIRCONDITION = "airOrFloorHeatingAircondition";
    public static final String MULTI_AIRCONDITION = "multiAircondition";
    public static final String CURTAIN = "curtain";
    public static final String SIMPLE_STATUS_CURTAIN = "simpleStatusCurtain";
    public static final String DOUBLE_STATUS_CURTAIN = "doubleStatusCurtain";
    public static final String DOUBLE_PROGRESS_CURTAIN = "doubleStatusProportionCurtain";
    public static final String SIMPLE_PROGRESS_CURTAIN = "simpleStatusProportionCurtain";
    public static final String FRESH_AIR = "freshAir";
    public static final String SENSOR = "sensor";
    public static final String FAN = "fan";
    public static final String BRIGHTNESS_LIGHT = "brightnessLight";
    public static final String POWER_LIGHT = "powerLight";
    public static final String TWO_COLOR_HALF_POWER_LIGHT = "twoColorHalfPowerLight";
    public static final String TWO_COLOR_FULL_POWER_LIGHT = "twoColorFullPowerLight";
    public static final String THREE_COLOR_LIGHT = "threeColorLight";
    public static final String FOUR_COLOR_LIGHT = "fourColorLight";
    public static final String MODE_FAN = "modeFan";

    //产品类型ID
    public static final String SECURITY_1204 = "1204";
    /**
     * Type ids are numeric text kept as String, the same type as productTypeId.
     */
    public static final String SECURITY_1205 = "1205";
    public static final String SECURITY_1206 = "1206";
    public static final String SECURITY_1207 = "1207";
    public static final String ENV_1302 = "1302";
    public static final String ENV_1313 = "1313";
    public static final String ENV_1319 = "1319";
    public static final String ENV_1307 = "1307";
    public static final String SECURITY_1304 = "1304";

    //自定义常量
    public static final String TEMPERATURE_HUMIDITY_SENSOR_ID = "FY_TYPE_temperatureHumiditySensor";

    /**
     * 产品分类
     */
    private String productClass;

    /**
     * 产品类型id
     */
    private String productTypeId;

    /**
     * 产品分组属性
     */
    private JSONObject groupingMap;

    /**
     * 产品别名
     */
    private String alias;

    /**
     * 是否是zigBee产品
     */
    private boolean zigBee;

    /**
     * 产品设备排序
     */
    private Integer orderWeight;

    /**
     * 是否全功率
     */
    private Boolean fullPower;

    /**
     * 是否是亮度灯
     */
    private Boolean brightness;

    /**
     * 设备所有属性
     */
    private LinkedHashMap<String, AppProductProperty> productProperties;

    /**
     * 属性组
     */
    private LinkedHashMap<String, AppProductServiceGroup> productServiceGroups;

    /**
     * 设备包含的子设备
     */
    private LinkedHashMap<String, IotProductDTO> productChildren;

    /**
     * 模型属性
     */
    private LinkedHashMap<String, List<String>> modelProperties;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getProductClass() {
        return productClass;
    }

    public void setProductClass(String productClass) {
        this.productClass = productClass;
    }

    public String getProductTypeId() {
        return productTypeId;
    }

    public void setProductTypeId(String productTypeId) {
        this.productTypeId = productTypeId;
    }

    /**
     * Returns the held fastjson JSONObject itself, so changes made through it change this product.
     */
    public JSONObject getGroupingMap() {
        return groupingMap;
    }

    public void setGroupingMap(JSONObject groupingMap) {
        this.groupingMap = groupingMap;
    }

    public Integer getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(Integer orderWeight) {
        this.orderWeight = orderWeight;
    }

    /**
     * Boolean rather than boolean, so null means the value was never set; zigBee, by contrast,
     * defaults to false.
     */
    public Boolean getFullPower() {
        return fullPower;
    }

    public void setFullPower(Boolean fullPower) {
        this.fullPower = fullPower;
    }

    public Boolean getBrightness() {
        return brightness;
    }

    public void setBrightness(Boolean brightness) {
        this.brightness = brightness;
    }

    /**
     * The LinkedHashMap keeps insertion order, so iteration follows the order in which entries
     * were put.
     */
    public LinkedHashMap<String, AppProductProperty> getProductProperties() {
        return productProperties;
    }

    public void setProductProperties(LinkedHashMap<String, AppProductProperty> productProperties) {
        this.productProperties = productProperties;
    }

    public LinkedHashMap<String, AppProductServiceGroup> getProductServiceGroups() {
        return productServiceGroups;
    }

    public void setProductServiceGroups(LinkedHashMap<String, AppProductServiceGroup> productServiceGroups) {
        this.productServiceGroups = productServiceGroups;
    }

    /**
     * Children are full IotProductDTO objects, so products can nest to any depth. The map is
     * returned as held, not copied.
     */
    public LinkedHashMap<String, IotProductDTO> getProductChildren() {
        return productChildren;
    }

    public void setProductChildren(LinkedHashMap<String, IotProductDTO> productChildren) {
        this.productChildren = productChildren;
    }

    public boolean isZigBee() {
        return zigBee;
    }

    public void setZigBee(boolean zigBee) {
        this.zigBee = zigBee;
    }

    public LinkedHashMap<String, List<String>> getModelProperties() {
        return modelProperties;
    }

    public void setModelProperties(LinkedHashMap<String, List<String>> modelProperties) {
        this.modelProperties = modelProperties;
    }


    public String getShowText() {
        // Falls back to the inherited name when StringUtil.isEmpty reports the alias empty. For
        // example, alias null and name "Lamp" gives "Lamp", and the result is null if both are
        // unset.
        String infoStr = getAlias();
        if (StringUtil.isEmpty(infoStr)) {
            infoStr = getName();
        }
        return infoStr;
    }

    @Override
    public int getIconSource(String iconTag) {
        // A zigBee product skips the stored fields and reports 0, so IotLabel.getBitmap compares 0
        // against ImageDTO's source constants.
        if (isZigBee()) {
            return 0;
        }
        // Otherwise the key mapping matches IotLabel: online, close, and offline for anything
        // else, with the chosen Integer unboxed.
        return ICON_ONLINE.equals(iconTag) ? onLineIconSource : (ICON_CLOSE.equals(iconTag) ? closeIconSource : offLineIconSource);
    }

    @Override
    public int getImageSource(String imageTag) {
        // Same zigBee short-circuit as the icon lookup, applied to the image fields.
        if (isZigBee()) {
            return 0;
        }
        return IMAGE.equals(imageTag) ? imageSource : (IMAGE_CLOSE.equals(imageTag) ? closeImageSource : smallImageSource);
    }

    @Override
    public String toString() {
        // Lists only fields declared in this class; the inherited id, name and image fields are
        // left out.
        return "IotProductDTO{" +
                "productClass='" + productClass + '\'' +
                ", productTypeId='" + productTypeId + '\'' +
                ", groupingMap=" + groupingMap +
                ", alias='" + alias + '\'' +
                ", zigBee=" + zigBee +
                ", orderWeight=" + orderWeight +
                ", fullPower=" + fullPower +
                ", brightness=" + brightness +
                ", productProperties=" + productProperties +
                ", productServiceGroups=" + productServiceGroups +
                ", productChildren=" + productChildren +
                ", modelProperties=" + modelProperties +
                '}';
    }
}
