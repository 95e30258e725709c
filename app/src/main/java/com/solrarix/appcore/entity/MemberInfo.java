package com.solrarix.appcore.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A member of the current home. gateway is {snCode: {deviceIds:[], controlIds:[], sceneIds:[]}},
 * the ids the member may use on each gateway.
 */
public class MemberInfo implements Serializable {
    private static final long serialVersionUID = -1528440912270388713L;

    private String id;
    private String phone;
    private JSONObject gateway;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public JSONObject getGateway() {
        return gateway;
    }

    public void setGateway(JSONObject gateway) {
        this.gateway = gateway;
    }

    @Override
    public String toString() {
        return "MemberInfo{" +
                "id='" + id + '\'' +
                ", phone='" + phone + '\'' +
                ", gateway=" + gateway +
                '}';
    }
}
