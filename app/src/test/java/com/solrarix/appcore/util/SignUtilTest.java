/*
 * Checks SignUtil's signing of fastjson objects. The sign must not depend on key order, must
 * change with the key passed as second argument, and verifySign must accept only an unchanged
 * message signed with that same key. The one-argument overload and null inputs are covered as
 * well.
 */
package com.solrarix.appcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** Signed JSON messages: the sign covers the content in any key order, and the key. */
public class SignUtilTest {
    private static final String SN = "GW0001";

    private static JSONObject message() {
        JSONObject props = new JSONObject();
        props.put("p2", "20");
        props.put("p1", "on");
        JSONObject msg = new JSONObject();
        msg.put("type", "DEVICE_INFO_UPDATE");
        msg.put("id", "d1");
        msg.put("properties", props);
        return msg;
    }

    @Test
    public void equalContentInAnotherKeyOrderGivesTheSameSign() {
        // new JSONObject(true) keeps insertion order, so this copy really holds its keys, nested
        // ones included, in an order different from message().
        JSONObject props = new JSONObject(true);
        props.put("p1", "on");
        props.put("p2", "20");
        JSONObject other = new JSONObject(true);
        other.put("properties", props);
        other.put("id", "d1");
        other.put("type", "DEVICE_INFO_UPDATE");
        assertEquals(SignUtil.getSign(message(), SN), SignUtil.getSign(other, SN));
        // The one-argument overload must be order-independent too.
        assertEquals(SignUtil.getSign(message()), SignUtil.getSign(other));
    }

    @Test
    public void verifyAcceptsTheSignedMessageAndRejectsChangesAndOtherKeys() {
        JSONObject msg = message();
        msg.put("sign", SignUtil.getSign(msg, SN));
        assertTrue(SignUtil.verifySign(msg, SN));
        // The same signed message fails under another SN.
        assertFalse(SignUtil.verifySign(msg, "GW0002"));

        // Changing a nested value after signing must break verification, so the sign covers nested
        // objects.
        msg.getJSONObject("properties").put("p1", "off");
        assertFalse(SignUtil.verifySign(msg, SN));

        JSONObject unsigned = message();
        // A message with no "sign" field is rejected.
        assertFalse(SignUtil.verifySign(unsigned, SN));
    }

    @Test
    public void nullsAreTolerated() {
        // A null message signs like an empty object, and adding a key still changes the result.
        assertEquals(SignUtil.getSign(new JSONObject()), SignUtil.getSign(null));
        assertNotEquals(SignUtil.getSign(null), SignUtil.getSign(null, SN));
        assertFalse(SignUtil.verifySign(null, SN));
        JSONObject withNull = message();
        withNull.put("extra", null);
        // A key holding null must not change the sign.
        assertEquals(SignUtil.getSign(message(), SN), SignUtil.getSign(withNull, SN));
    }
}
