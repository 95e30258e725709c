package com.solrarix.appcore.util;

/**
 * Decoder of the MQTT user name and password (second step). The original decoding is not part of
 * this project: it decodes nothing and throws, so BaseMqService.decrypt keeps the given text.
 */
public class A {
    public static String b(String data, String key) {
        throw new UnsupportedOperationException("A.b: not available");
    }
}
