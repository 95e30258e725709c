package com.solrarix.iot.homepro.entity;

/**
 * One item of a wheel picker: an id, the text shown on the wheel, an optional value and a tag.
 */
public class PickerViewBean {
    private String id;

    private String text;

    private String value;

    private Integer tag;

    public PickerViewBean(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public PickerViewBean(String id, String text, String value) {
        this.id = id;
        this.text = text;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    /**
     * The text the wheel shows for this item.
     */
    public String getPickerViewText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
