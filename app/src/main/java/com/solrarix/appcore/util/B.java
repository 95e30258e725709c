package com.solrarix.appcore.util;

/**
 * Decoder of the MQTT user name and password (first step). The original decoding is not part of
 * this project: it decodes nothing and throws, so BaseMqService.decrypt keeps the given text.
 */
public class B {
    public static String c(String data, String key) {
        throw new UnsupportedOperationException("B.c: not available");
    }
}
