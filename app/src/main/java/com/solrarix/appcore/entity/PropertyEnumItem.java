package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * One choice of an enum property: enumKey is the key of the value range, enumValue the value sent
 * to the device, enumText the text shown; lists sort by orderWeight ascending.
 */
public class PropertyEnumItem implements Serializable {
    private static final long serialVersionUID = 3858921736609215734L;

    private String enumKey;
    private String enumValue;
    private String enumText;
    private int orderWeight;

    public String getEnumKey() {
        return enumKey;
    }

    public void setEnumKey(String enumKey) {
        this.enumKey = enumKey;
    }

    public String getEnumValue() {
        return enumValue;
    }

    public void setEnumValue(String enumValue) {
        this.enumValue = enumValue;
    }

    public String getEnumText() {
        return enumText;
    }

    public void setEnumText(String enumText) {
        this.enumText = enumText;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    @Override
    public String toString() {
        return "PropertyEnumItem{" +
                "enumKey='" + enumKey + '\'' +
                ", enumValue='" + enumValue + '\'' +
                ", enumText='" + enumText + '\'' +
                ", orderWeight=" + orderWeight +
                '}';
    }
}
