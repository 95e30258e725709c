/*
 * Stand-in for com.kookong.app.data.RcTestRemoteKeyListV3 (infrared-code cloud SDK, not served by any registry):
 * the answer of one history-based test-key step.
 */
package com.kookong.app.data;

import java.util.List;

public class RcTestRemoteKeyListV3 {
    public int defaultRemoteId;
    public List<RcTestRemoteKeyV3> remoteKeyList;
}
