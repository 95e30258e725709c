package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * A service group id with the service chosen for it (used in scenes, automations and timers).
 */
public class ServiceGroupInfo implements Serializable {
    private static final long serialVersionUID = -2315879341172653290L;

    private String id;
    private String serviceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "ServiceGroupInfo{" +
                "id='" + id + '\'' +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }
}
