/*
 * Serializable warning made of a device id and a WarningBody. getTipMsg picks a message template
 * by the body's type code from a static table, then fills in the name of the device found through
 * DeviceImpl.getDeviceQuickly using this id.
 */
package com.solrarix.appcore.entity.pub;

import com.solrarix.appcore.db.DeviceImpl;
import com.solrarix.appcore.entity.AppDevice;
import com.solrarix.appcore.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 早期报警
 * <p>
 */
public class EarlyWarning implements Serializable {

    private static final long serialVersionUID = -527111849131433438L;
    /**
     * Static, so every instance shares one table, filled once by the static block below.
     */
    private static final HashMap<String, String> tips = new HashMap();

    static {
        tips.put("0309", "%s发生低电量报警事件");
        tips.put("03A3", "%s发生状态报警事件");
        tips.put("03A4", "%s发生状态报警事件");
        tips.put("03A5", "%s发生防撬报警事件");
    }


    private String id;
    private WarningBody body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public WarningBody getBody() {
        return body;
    }

    public void setBody(WarningBody body) {
        this.body = body;
    }

    public String getTipMsg() {
        String type = body.getType();
        // A type code absent from the table yields null here.
        String tmp = tips.get(type);
        if (StringUtil.isEmpty(tmp)) {
            return null;
        }
        // The warning's own id is used as the device id for the lookup.
        AppDevice appDevice = DeviceImpl.getDeviceQuickly(id);

        // Plain replace rather than String.format, so each literal "%s" is swapped; for code
        // "0309" and a device named "Door" the result is "Door发生低电量报警事件". An unknown device gives
        // null.
        return appDevice != null ? tmp.replace("%s", appDevice.getName()) : null;
    }

    @Override
    public String toString() {
        return "EarlyWarning{" +
                "id='" + id + '\'' +
                ", body=" + body +
                '}';
    }
}
