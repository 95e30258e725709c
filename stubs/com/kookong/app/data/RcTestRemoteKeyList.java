/*
 * Stand-in for com.kookong.app.data.RcTestRemoteKeyList (infrared-code cloud SDK, not served by any registry):
 * the answer of one test-key step: the candidates, and either the test
 * keys that split them or the remote to take when none is left.
 */
package com.kookong.app.data;

import java.util.List;

public class RcTestRemoteKeyList {
    private String allRemoteIds;
    private int defaultRemoteId;
    private List<RcTestRemoteKey> remoteKeyList;

    public String getAllRemoteIds() {
        return allRemoteIds;
    }

    public void setAllRemoteIds(String allRemoteIds) {
        this.allRemoteIds = allRemoteIds;
    }

    /** 0 while no default was given. */
    public int getDefaultRemoteId() {
        return defaultRemoteId;
    }

    public void setDefaultRemoteId(int defaultRemoteId) {
        this.defaultRemoteId = defaultRemoteId;
    }

    /** Null when no test key was found. */
    public List<RcTestRemoteKey> getRemoteKeyList() {
        return remoteKeyList;
    }

    public void setRemoteKeyList(List<RcTestRemoteKey> remoteKeyList) {
        this.remoteKeyList = remoteKeyList;
    }
}
