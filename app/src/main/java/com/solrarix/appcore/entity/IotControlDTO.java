/*
 * Holds a control's data as a plain serializable record: identity, area and product, a push flag,
 * linked user device ids, power state, three JSON property maps, sn code and ordering weight. Its
 * only logic is realId, which strips a '|' suffix from the id, and toString. Setters store the
 * given objects as they are, so lists and JSON maps are shared with the caller rather than copied.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

public class IotControlDTO implements Serializable {
    private static final long serialVersionUID = -3970113759361855719L;

    private String id;
    private String name;
    private String modularTypeId;
    private String areaId;
    private String productId;
    private boolean disablePush;
    /**
     * The getter returns this same list, so changes a caller makes to it show up in this DTO.
     */
    private List<String> userDeviceIds;
    private String powerstate;
    /**
     * propertyMap, propertyTrueMap and properties are separate JSON objects. Each is returned as
     * stored, so editing one in place changes this DTO.
     */
    private JSONObject propertyMap;
    private JSONObject propertyTrueMap;
    private JSONObject properties;
    private String snCode;
    /**
     * A boxed Integer, so an unset weight stays null instead of defaulting to 0. Code that
     * compares or unboxes it must handle null.
     */
    private Integer orderWeight;

    public IotControlDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    /**
     * Follows the same rule as IotAreaDTO.realId: "c1|sn9" gives "c1", and an id with no '|' comes
     * back unchanged.
     */
    public String realId() {
        if (id == null) return null;
        String[] split = id.split("\\|");
        return split[0];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModularTypeId() {
        return modularTypeId;
    }

    public void setModularTypeId(String modularTypeId) {
        this.modularTypeId = modularTypeId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getPowerstate() {
        return powerstate;
    }

    public void setPowerstate(String powerstate) {
        this.powerstate = powerstate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isDisablePush() {
        return disablePush;
    }

    public void setDisablePush(boolean disablePush) {
        this.disablePush = disablePush;
    }

    public List<String> getUserDeviceIds() {
        return userDeviceIds;
    }

    public void setUserDeviceIds(List<String> userDeviceIds) {
        this.userDeviceIds = userDeviceIds;
    }

    public JSONObject getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(JSONObject propertyMap) {
        this.propertyMap = propertyMap;
    }

    public JSONObject getPropertyTrueMap() {
        return propertyTrueMap;
    }

    public void setPropertyTrueMap(JSONObject propertyTrueMap) {
        this.propertyTrueMap = propertyTrueMap;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public Integer getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(Integer orderWeight) {
        this.orderWeight = orderWeight;
    }

    @Override
    public String toString() {
        // Prints each JSON map through its own toString, so large property maps make long log
        // lines.
        return "IotControlDTO{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", modularTypeId='" + modularTypeId + '\'' +
                ", areaId='" + areaId + '\'' +
                ", productId='" + productId + '\'' +
                ", disablePush=" + disablePush +
                ", userDeviceIds=" + userDeviceIds +
                ", powerstate='" + powerstate + '\'' +
                ", propertyMap=" + propertyMap +
                ", propertyTrueMap=" + propertyTrueMap +
                ", properties=" + properties +
                ", snCode='" + snCode + '\'' +
                ", orderWeight=" + orderWeight +
                '}';
    }
}
