/*
 * Carries an event or automation on top of ScheduleBean: an interval id, a target, the control and
 * device entries as EventDeviceBean lists, and a list of scene ids. getDeviceIds and getControlIds
 * flatten the two entry lists into their ids. The lists start empty, so their getters return an
 * empty list rather than null until a setter replaces them.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 事件和自动化实体
 */
public class EventDTO extends ScheduleBean implements Serializable {

    private static final long serialVersionUID = -3970113759361858719L;

    private String intervalId;
    private String target;
    private List<EventDeviceBean> controlList = new ArrayList<>();
    private List<EventDeviceBean> deviceList = new ArrayList<>();
    private List<String> sceneList = new ArrayList<>();

    public String getIntervalId() {
        return intervalId;
    }

    public void setIntervalId(String intervalId) {
        this.intervalId = intervalId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public List<EventDeviceBean> getControlList() {
        return controlList;
    }

    public void setControlList(List<EventDeviceBean> controlList) {
        this.controlList = controlList;
    }

    public List<EventDeviceBean> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<EventDeviceBean> deviceList) {
        this.deviceList = deviceList;
    }

    public List<String> getSceneList() {
        return sceneList;
    }

    public void setSceneList(List<String> sceneList) {
        this.sceneList = sceneList;
    }

    /**
     * Builds a new list on each call, keeping list order and any null or repeated ids as they are;
     * a null deviceList gives an empty result. Example: entries with ids "d1" and "d2" give ["d1",
     * "d2"]. getControlIds works the same way over controlList.
     */
    public List<String> getDeviceIds() {
        List<String> idArrays = new ArrayList<>();
        if (this.deviceList != null) {
            for (int i = 0; i < this.deviceList.size(); i++) {
                idArrays.add(this.deviceList.get(i).getId());
            }
        }
        return idArrays;
    }

    public List<String> getControlIds() {
        List<String> idArrays = new ArrayList<>();
        if (this.controlList != null) {
            for (int i = 0; i < this.controlList.size(); i++) {
                idArrays.add(this.controlList.get(i).getId());
            }
        }
        return idArrays;
    }

    @Override
    public String toString() {
        // Prints only this class's fields; ScheduleBean's fields are left out because
        // super.toString is not called.
        return "EventDTO{" +
                "intervalId='" + intervalId + '\'' +
                ", target='" + target + '\'' +
                ", controlList=" + controlList +
                ", deviceList=" + deviceList +
                ", sceneList=" + sceneList +
                '}';
    }
}
