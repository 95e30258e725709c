package com.solrarix.appcore.entity.pub;

import java.io.Serializable;

/**
 * Body of an early warning: type is the event code ("0309" low battery, "03A3"/"03A4" state
 * alarm, "03A5" tamper).
 */
public class WarningBody implements Serializable {
    private static final long serialVersionUID = 8412736590312748853L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "WarningBody{" +
                "type='" + type + '\'' +
                '}';
    }
}
