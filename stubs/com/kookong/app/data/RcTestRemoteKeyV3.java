/*
 * Stand-in for com.kookong.app.data.RcTestRemoteKeyV3 (infrared-code cloud SDK, not served by any registry):
 * one code of a test key of the history-based step; sorted like
 * RcTestRemoteKey.
 */
package com.kookong.app.data;

public class RcTestRemoteKeyV3 implements Comparable<RcTestRemoteKeyV3> {
    public int functionId;
    public String functionName;
    public String displayName;
    public String pulseData;
    public String remoteIds;
    public int frequency;
    public int rank;

    @Override
    public int compareTo(RcTestRemoteKeyV3 o) {
        int r = rank - o.rank;
        return r != 0 ? r : o.remoteIds.split(",").length - remoteIds.split(",").length;
    }
}
