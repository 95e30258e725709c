/*
 * Stand-in for com.kookong.app.data.RemoteList (infrared-code cloud SDK, not served by any registry):
 * the remote ids of one brand.
 */
package com.kookong.app.data;

import java.util.List;

public class RemoteList {
    public List<Integer> rids;
}
