/*
 * Checks the UserInfo rules that depend on the current home: which gateways are visible, how their
 * online state reads and changes, and what happens when the home id matches no home.
 */
package com.solrarix.appcore.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** The current home and its gateways' online state, as stored (JSON) and changed by pushes. */
public class UserInfoTest {

    @Test
    public void currentHomeAndGatewayStateSurviveTheStoredJson() {
        String json = "{\"id\":\"u1\",\"homeId\":\"h2\",\"homeList\":["
                + "{\"homeId\":\"h1\",\"snCodeMap\":{\"GW1\":{\"name\":\"a\"}}},"
                + "{\"homeId\":\"h2\",\"snCodeMap\":{\"GW2\":{\"name\":\"b\",\"online\":false},\"GW3\":{\"name\":\"c\"}}}]}";
        // Parsing, serializing and parsing again checks that the home id and each home's gateway
        // map survive a full JSON round trip, not only a single parse.
        UserInfo info = JSONObject.parseObject(JSONObject.toJSONString(JSONObject.parseObject(json, UserInfo.class)), UserInfo.class);

        assertEquals("h2", info.home().getHomeId());
        // Only the current home's gateways appear, so GW1, which belongs to h1, is missing while
        // h2 is current.
        assertFalse(info.snCodeMap().containsKey("GW1"));
        // GW2 is stored as offline, GW3 has no online flag yet reads as online, and GW1 reads as
        // offline because it is outside the current home.
        assertFalse(info.isGatewayOnline("GW2"));
        assertTrue(info.isGatewayOnline("GW3"));
        assertFalse(info.isGatewayOnline("GW1"));

        info.resetGatewayStatus("GW2", true);
        info.resetGatewayStatus("GW3", false);
        assertTrue(info.isGatewayOnline("GW2"));
        assertFalse(info.isGatewayOnline("GW3"));

        // A home id that matches no entry in homeList makes home() null and leaves the gateway map
        // empty rather than null.
        info.setHomeId("gone");
        assertNull(info.home());
        assertTrue(info.snCodeMap().isEmpty());
    }
}
