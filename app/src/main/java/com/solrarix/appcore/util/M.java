package com.solrarix.appcore.util;

/**
 * Key transform of Rc4Util. The original is not part of this project: it decodes nothing and
 * throws.
 */
public class M {
    public static String a(String key) {
        throw new UnsupportedOperationException("M.a: not available");
    }
}
