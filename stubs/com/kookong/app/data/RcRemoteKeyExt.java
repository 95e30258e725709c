/*
 * Stand-in for com.kookong.app.data.RcRemoteKeyExt (infrared-code cloud SDK, not served by any registry):
 * an extension tag and value of a test key.
 */
package com.kookong.app.data;

public class RcRemoteKeyExt {
    private int tag;
    private String value;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
