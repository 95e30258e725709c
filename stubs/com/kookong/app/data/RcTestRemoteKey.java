/*
 * Stand-in for com.kookong.app.data.RcTestRemoteKey (infrared-code cloud SDK, not served by any registry):
 * one code of a test key and every candidate remote that sends it; sorted by
 * rank (the best candidate position), then by more remotes first.
 */
package com.kookong.app.data;

import java.util.List;

public class RcTestRemoteKey implements Comparable<RcTestRemoteKey> {
    private int remoteKeyId;
    private int formatId;
    private String systemCode;
    private String dataCode;
    private int functionId;
    private String functionName;
    private String displayName;
    private String remoteIds;
    private short type;
    private int frequency;
    private int rank;
    private String pulseData;
    private List<RcRemoteKeyExt> remoteKeyExtList;

    public int getRemoteKeyId() {
        return remoteKeyId;
    }

    public void setRemoteKeyId(int remoteKeyId) {
        this.remoteKeyId = remoteKeyId;
    }

    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getDataCode() {
        return dataCode;
    }

    public void setDataCode(String dataCode) {
        this.dataCode = dataCode;
    }

    public int getFunctionId() {
        return functionId;
    }

    public void setFunctionId(int functionId) {
        this.functionId = functionId;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The remotes sending this code, e.g. "12,34". */
    public String getRemoteIds() {
        return remoteIds;
    }

    public void setRemoteIds(String remoteIds) {
        this.remoteIds = remoteIds;
    }

    public void setType(short type) {
        this.type = type;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getPulseData() {
        return pulseData;
    }

    public void setPulseData(String pulseData) {
        this.pulseData = pulseData;
    }

    public void setRemoteKeyExtList(List<RcRemoteKeyExt> remoteKeyExtList) {
        this.remoteKeyExtList = remoteKeyExtList;
    }

    @Override
    public int compareTo(RcTestRemoteKey o) {
        int r = rank - o.rank;
        return r != 0 ? r : o.remoteIds.split(",").length - remoteIds.split(",").length;
    }
}
