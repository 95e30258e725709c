package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * Common fields of timers (IntervalEventDTO) and scenes/automations (EventDTO). Stored ids carry
 * the gateway suffix "id|snCode"; realId() gives the part the server knows.
 */
public class ScheduleBean implements Serializable {
    private static final long serialVersionUID = 2190374650617265081L;

    protected String id;
    protected String snCode;
    protected String name;
    protected String source;
    protected String userId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The id without the "|snCode" suffix; null when id is null.
     */
    public String realId() {
        if (id == null) {
            return null;
        }
        int index = id.indexOf('|');
        return index < 0 ? id : id.substring(0, index);
    }
}
