package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * The logged-in user, stored as JSON in table sys_user_info. home(), snCodeMap(),
 * isGatewayOnline() and resetGatewayStatus() are not bean accessors, so fastjson leaves them out.
 * <p>
 * A gateway's entry in snCodeMap is {name, updateTime, online}; a gateway counts as online unless
 * its entry says "online": false.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = -3061518712840397021L;

    private String id;
    private String homeId;
    private List<IotHomeDTO> homeList;
    private String gatewaySnCode;
    private String phone;
    private String wxOpenId;
    /**
     * true = pushes also go to the messaging app.
     */
    private boolean wxPush;
    /**
     * true = system pushes are switched off.
     */
    private boolean systemPush;
    /**
     * true = device pushes are switched off.
     */
    private boolean deviceStatus;
    /**
     * true = scene pushes are switched off.
     */
    private boolean sceneStatus;
    private boolean disturbStatus;
    /**
     * "HH:mm".
     */
    private String disturbStart;
    private String disturbEnd;
    /**
     * productId to true when that product's pushes are switched off.
     */
    private JSONObject productPush;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public List<IotHomeDTO> getHomeList() {
        return homeList;
    }

    public void setHomeList(List<IotHomeDTO> homeList) {
        this.homeList = homeList;
    }

    public String getGatewaySnCode() {
        return gatewaySnCode;
    }

    public void setGatewaySnCode(String gatewaySnCode) {
        this.gatewaySnCode = gatewaySnCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }

    public boolean isWxPush() {
        return wxPush;
    }

    public void setWxPush(boolean wxPush) {
        this.wxPush = wxPush;
    }

    public boolean isSystemPush() {
        return systemPush;
    }

    public void setSystemPush(boolean systemPush) {
        this.systemPush = systemPush;
    }

    public boolean isDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(boolean deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public boolean isSceneStatus() {
        return sceneStatus;
    }

    public void setSceneStatus(boolean sceneStatus) {
        this.sceneStatus = sceneStatus;
    }

    public boolean isDisturbStatus() {
        return disturbStatus;
    }

    public void setDisturbStatus(boolean disturbStatus) {
        this.disturbStatus = disturbStatus;
    }

    public String getDisturbStart() {
        return disturbStart;
    }

    public void setDisturbStart(String disturbStart) {
        this.disturbStart = disturbStart;
    }

    public String getDisturbEnd() {
        return disturbEnd;
    }

    public void setDisturbEnd(String disturbEnd) {
        this.disturbEnd = disturbEnd;
    }

    public JSONObject getProductPush() {
        return productPush;
    }

    public void setProductPush(JSONObject productPush) {
        this.productPush = productPush;
    }

    /**
     * The current home (the one in homeList whose id is homeId), or null.
     */
    public IotHomeDTO home() {
        if (homeId == null || homeList == null) {
            return null;
        }
        for (IotHomeDTO home : homeList) {
            if (home != null && homeId.equals(home.getHomeId())) {
                return home;
            }
        }
        return null;
    }

    /**
     * The gateways of the current home keyed by sn code; empty when there is no home.
     */
    public JSONObject snCodeMap() {
        IotHomeDTO home = home();
        if (home == null || home.getSnCodeMap() == null) {
            return new JSONObject();
        }
        return home.getSnCodeMap();
    }

    public boolean isGatewayOnline(String snCode) {
        JSONObject gateway = snCodeMap().getJSONObject(snCode);
        return gateway != null && !Boolean.FALSE.equals(gateway.getBoolean("online"));
    }

    /**
     * Changes the online flag of a gateway of the current home in this object only.
     */
    public void resetGatewayStatus(String snCode, boolean online) {
        JSONObject gateway = snCodeMap().getJSONObject(snCode);
        if (gateway != null) {
            gateway.put("online", online);
        }
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "id='" + id + '\'' +
                ", homeId='" + homeId + '\'' +
                ", homeList=" + homeList +
                ", gatewaySnCode='" + gatewaySnCode + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
