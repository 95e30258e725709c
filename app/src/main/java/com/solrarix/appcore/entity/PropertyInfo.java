/*
 * Serializable pair of a property id and its target value, filled either through the setters after
 * the empty constructor or at once through the two-argument one.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * A property id with the value to set (used in scenes, automations and timers).
 */
public class PropertyInfo implements Serializable {
    private static final long serialVersionUID = 7406938230465187522L;

    private String id;
    /**
     * Held as text; nothing here checks it against the property's type or range.
     */
    private String identifierValue;

    public PropertyInfo() {
    }

    /**
     * Stores both arguments as given, nulls included.
     */
    public PropertyInfo(String id, String identifierValue) {
        this.id = id;
        this.identifierValue = identifierValue;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentifierValue() {
        return identifierValue;
    }

    public void setIdentifierValue(String identifierValue) {
        this.identifierValue = identifierValue;
    }

    @Override
    public String toString() {
        return "PropertyInfo{" +
                "id='" + id + '\'' +
                ", identifierValue='" + identifierValue + '\'' +
                '}';
    }
}
