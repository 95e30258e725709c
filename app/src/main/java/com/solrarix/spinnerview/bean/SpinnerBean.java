package com.solrarix.spinnerview.bean;

import java.util.Map;

/**
 * One option of a spinner list: its id, shown name, value, whether it is selected, an optional
 * detail line, its parent's id for nested lists and a map of extra data (may stay null).
 */
public class SpinnerBean {
    private String id;
    private String paraName;
    private String paraValue;
    private String checkColor;
    private boolean selectedState;
    private String detailText;
    private String parentId;
    private Map<String, Object> dataMap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParaName() {
        return paraName;
    }

    public void setParaName(String paraName) {
        this.paraName = paraName;
    }

    public String getParaValue() {
        return paraValue;
    }

    public void setParaValue(String paraValue) {
        this.paraValue = paraValue;
    }

    public void setCheckColor(String checkColor) {
        this.checkColor = checkColor;
    }

    public boolean isSelectedState() {
        return selectedState;
    }

    public void setSelectedState(boolean selectedState) {
        this.selectedState = selectedState;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
