/*
 * Describes one product-level property: its name, display weight, group, data type, starting
 * address, function code, parse command and the key under which its value is stored. Three sets of
 * constants give the known function codes, the data type strings and a few named value keys.
 * AppProperty switches on the type field against the BOOL, INT, ENUM and FLOAT constants to choose
 * how a raw value is shown, so type must hold one of those strings for any conversion to happen.
 */
package com.solrarix.appcore.entity;

import java.io.Serializable;

/**
 * 设备属性
 */
public class AppProductProperty implements Serializable {

    private static final long serialVersionUID = -2311382067614158287L;

    //属性功能码
    public static final String POWER_STATE = "0101";
    /**
     * Function codes are four-digit strings, and related codes share their first two digits, 01
     * through 04. They are compared as strings, so the leading zeros matter.
     */
    public static final String WATERVALVESTATE = "0102";
    public static final String WORK_STATUS = "0103";
    public static final String WORK_STATUS_2 = "0104";
    public static final String BRIGHTNESS = "0201";
    public static final String RED = "0202";
    public static final String GREEN = "0203";
    public static final String BLUE = "0204";
    public static final String WHITE = "0205";
    public static final String WARM = "0206";
    public static final String COLD = "0207";
    public static final String COLOR_TEMPERATURE = "0208";
    public static final String TEMPERATURE = "0301";
    public static final String CURRENT_TEMPERATURE = "0302";
    public static final String HUMIDITY = "0303";
    public static final String MODE = "0304";
    public static final String WIND_SPEED = "0305";
    public static final String PROGRESS = "0401";
    public static final String PROGRESS_2 = "0402";

    //  dataType 类型
    public static final String BOOLEAN = "BOOL";
    /**
     * These strings are the case labels in AppProperty.parseTextWith. BOOL is also a key in the
     * type table of AppDevicePropertyValues, but INT and FLOAT have no entry there.
     */
    public static final String FLOAT = "FLOAT";
    public static final String ENUM = "ENUM";
    public static final String INTEGER = "INT";

    /**
     * Value keys in camel case, unlike the numeric function codes above.
     */
    public static final String ZIG_ALARM = "alarm";
    public static final String ZIG_TAMPER = "tamper";
    public static final String ZIG_HUMIDITY = "humidity";
    public static final String ZIG_TEMPERATURE = "temperature";
    public static final String ZIG_BAT_PERCENTAGE = "batPercentage";


    //属性名
    private String name;
    //显示权重
    private int orderWeight;
    //属性分组
    private String grouping;
    //类型
    private String type;
    //起始地址
    private String startingAddress;
    //功能码
    private String funcId;
    // 数据解析命令
    private String command;
    //属性值的键
    private String valuesKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderWeight() {
        return orderWeight;
    }

    public void setOrderWeight(int orderWeight) {
        this.orderWeight = orderWeight;
    }

    public String getGrouping() {
        return grouping;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    /**
     * Data type string; if it is null, the switch in AppProperty.parseTextWith throws
     * NullPointerException for any non-empty input.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStartingAddress() {
        return startingAddress;
    }

    public void setStartingAddress(String startingAddress) {
        this.startingAddress = startingAddress;
    }

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getValuesKey() {
        return valuesKey;
    }

    public void setValuesKey(String valuesKey) {
        this.valuesKey = valuesKey;
    }

    @Override
    public String toString() {
        return "AppProductProperty{" +
                "name='" + name + '\'' +
                ", orderWeight=" + orderWeight +
                ", grouping='" + grouping + '\'' +
                ", type='" + type + '\'' +
                ", startingAddress='" + startingAddress + '\'' +
                ", funcId='" + funcId + '\'' +
                ", command='" + command + '\'' +
                ", valuesKey='" + valuesKey + '\'' +
                '}';
    }
}
