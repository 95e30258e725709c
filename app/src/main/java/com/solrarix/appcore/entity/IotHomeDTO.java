/*
 * Holds a home's data as a plain serializable record: id, name, the user's type, term of validity,
 * a host/port string and a JSON map of sn codes, with getters, setters and toString only.
 */
package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class IotHomeDTO implements Serializable {
    private static final long serialVersionUID = -8801735630734501473L;

    private String homeId;
    /**
     * userType and termOfValidity are primitive ints, so an unset value reads as 0 rather than
     * null.
     */
    private int userType;
    private int termOfValidity;
    private String homeName;
    private String hostPort;
    /**
     * Stored and returned as the same JSONObject, so changes a caller makes through the getter
     * show up in this DTO.
     */
    private JSONObject snCodeMap;

    public IotHomeDTO() {
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getTermOfValidity() {
        return termOfValidity;
    }

    public void setTermOfValidity(int termOfValidity) {
        this.termOfValidity = termOfValidity;
    }

    public String getHomeName() {
        return homeName;
    }

    public void setHomeName(String homeName) {
        this.homeName = homeName;
    }

    public String getHostPort() {
        return hostPort;
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    public JSONObject getSnCodeMap() {
        return snCodeMap;
    }

    public void setSnCodeMap(JSONObject snCodeMap) {
        this.snCodeMap = snCodeMap;
    }

    @Override
    public String toString() {
        return "IotHomeDTO{" +
                "homeId='" + homeId + '\'' +
                ", userType=" + userType +
                ", termOfValidity=" + termOfValidity +
                ", homeName='" + homeName + '\'' +
                ", hostPort='" + hostPort + '\'' +
                ", snCodeMap=" + snCodeMap +
                '}';
    }
}
