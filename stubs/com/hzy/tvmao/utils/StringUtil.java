/*
 * Stand-in for com.hzy.tvmao.utils.StringUtil (infrared-code cloud SDK, not served by any
 * registry): hex text to bytes.
 */
package com.hzy.tvmao.utils;

public class StringUtil {

    /** "0AFF" gives {0x0A, (byte) 0xFF}; two hex digits per byte. */
    public static byte[] hex2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
