/*
 * Computes MD5 digests as 32 lower-case hex characters through StringUtil.bytesToHex. Strings are
 * hashed as UTF-8, and a file is opened and passed to the stream form, which reads in 8192-byte
 * chunks and closes the stream.
 */
package com.solrarix.appcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class MD5Util {

    public static String generateMd5ForString(String str) {
        MessageDigest digest = md5();
        return StringUtil.bytesToHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Digests the stream to its end and closes it.
     */
    public static String generateMd5ForInputStream(InputStream in) throws IOException {
        MessageDigest digest = md5();
        // Closes in even when read throws, so the caller gives up the stream.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Only the read count is digested, since the last chunk may not fill the buffer.
                digest.update(buffer, 0, read);
            }
        }
        return StringUtil.bytesToHex(digest.digest());
    }

    public static String generateMd5ForFile(File file) throws IOException {
        return generateMd5ForInputStream(new FileInputStream(file));
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
