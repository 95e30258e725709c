/*
 * Holds the display and range settings for one device property value: switch on/off write values
 * and their labels, decimal scale, numeric step and bounds, unit, enum items and a value-to-text
 * map. The static table maps the type string to a byte code through terminalType, so type must be
 * set before that call can give a non-null result. AppProperty.parseTextWith reads these settings
 * to turn a raw value into display text, including the package-visible propertyEnumItems and
 * valueTextMap fields, which it reads directly.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;
import com.solrarix.appcore.entity.pub.FieldToString;
import com.solrarix.appcore.util.CommonUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDevicePropertyValues implements Serializable {

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -2138616607407797327L;

    /**
     * Shared by all instances and filled once in the static block below; the shown code only reads
     * it afterwards. Keys are exact, case-sensitive type strings.
     */
    private static final Map<String, Byte> dataTypeMap = new HashMap<>();

    static {
        // Nine keys are registered here; any other type string has no entry, so terminalType
        // returns null for it.
        dataTypeMap.put("BOOL", CommonUtil.BOOL);
        dataTypeMap.put("INT8", CommonUtil.INT8);
        dataTypeMap.put("UINT8", CommonUtil.UINT8);
        dataTypeMap.put("INT16", CommonUtil.INT16);
        dataTypeMap.put("UINT16", CommonUtil.UINT16);
        dataTypeMap.put("INT32", CommonUtil.INT32);
        dataTypeMap.put("UINT32", CommonUtil.UINT32);
        dataTypeMap.put("STRING", CommonUtil.STRING);
        dataTypeMap.put("ENUM", CommonUtil.ENUM);
    }

    //属性开关类型的属性写入值  true 时 on 的值
    private String stateOn;
    //属性开关类型的属性写入值  false 时 off 的值
    private String stateOff;
    //属性开关类型的属性值为 true 时显示的文字
    private String stateOnText;
    //属性开关类型的属性值为 false 时显示的文字
    private String stateOffText;
    //保留的小数点位数
    private int scale;
    //属性值的数据类型
    private String type;
    //属性类型是数值时的 步长
    @FieldToString
    private BigDecimal step;
    //属性读写类型
    private String readWrite;
    //属性类型是数值时的 最小值
    @FieldToString
    private BigDecimal numberMin;
    //属性类型是数值时的 最大值
    @FieldToString
    private BigDecimal numberMax;
    //这个 property 的单位
    private String unit;
    //这个 property 的枚举值
    List<PropertyEnumItem> propertyEnumItems;
    //这个 property 枚举形式的状态值显示
    JSONObject valueTextMap;

    public String getStateOn() {
        return stateOn;
    }

    public void setStateOn(String stateOn) {
        this.stateOn = stateOn;
    }

    public String getStateOff() {
        return stateOff;
    }

    public void setStateOff(String stateOff) {
        this.stateOff = stateOff;
    }

    public String getStateOnText() {
        return stateOnText;
    }

    public void setStateOnText(String stateOnText) {
        this.stateOnText = stateOnText;
    }

    public String getStateOffText() {
        return stateOffText;
    }

    public void setStateOffText(String stateOffText) {
        this.stateOffText = stateOffText;
    }

    /**
     * Number of decimal places; AppProperty passes it to CommonUtil.parseValueToStr when it
     * formats INT values. It stays 0 when never set.
     */
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getStep() {
        return step;
    }

    public void setStep(BigDecimal step) {
        this.step = step;
    }

    public String getReadWrite() {
        return readWrite;
    }

    public void setReadWrite(String readWrite) {
        this.readWrite = readWrite;
    }

    public BigDecimal getNumberMin() {
        return numberMin;
    }

    public void setNumberMin(BigDecimal numberMin) {
        this.numberMin = numberMin;
    }

    public BigDecimal getNumberMax() {
        return numberMax;
    }

    public void setNumberMax(BigDecimal numberMax) {
        this.numberMax = numberMax;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this object.
     */
    public List<PropertyEnumItem> getPropertyEnumItems() {
        return propertyEnumItems;
    }

    public void setPropertyEnumItems(List<PropertyEnumItem> propertyEnumItems) {
        this.propertyEnumItems = propertyEnumItems;
    }

    public JSONObject getValueTextMap() {
        return valueTextMap;
    }

    public void setValueTextMap(JSONObject valueTextMap) {
        this.valueTextMap = valueTextMap;
    }

    //获取这个 property 在终端项目的数据类型编码
    public Byte terminalType() {
        // Looks up the type string in dataTypeMap. A null type, or any type outside the nine keys
        // such as "FLOAT" or "INT", yields null rather than an exception, so callers must handle a
        // null Byte before unboxing it.
        return dataTypeMap.get(this.type);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes while numbers, the list and the JSON map are
        // printed bare, so an unset string shows as 'null' inside quotes.
        return "AppDevicePropertyValues{" +
                "stateOn='" + stateOn + '\'' +
                ", stateOff='" + stateOff + '\'' +
                ", stateOnText='" + stateOnText + '\'' +
                ", stateOffText='" + stateOffText + '\'' +
                ", scale=" + scale +
                ", type='" + type + '\'' +
                ", step=" + step +
                ", readWrite='" + readWrite + '\'' +
                ", numberMin=" + numberMin +
                ", numberMax=" + numberMax +
                ", unit='" + unit + '\'' +
                ", propertyEnumItems=" + propertyEnumItems +
                ", valueTextMap=" + valueTextMap +
                '}';
    }
}
