/*
 * Implements the RC4 stream cipher: initState runs the key schedule that shuffles a 256-byte
 * permutation, and crypt draws a keystream from it and XORs it into the input, so the same call
 * both encrypts and decrypts. encrypt and decrypt pass the key through M.a first and move between
 * UTF-8 text and lowercase hex, so text encrypted by one is recovered by the other with the same
 * key.
 */
package com.solrarix.appcore.util;

import java.io.UnsupportedEncodingException;

/**
 * RC4加密算法
 * 
 */
public class Rc4Util {
    public static String encrypt(String pwd, String key) throws UnsupportedEncodingException{
        if (pwd == null || key == null) {
            return null;
        }
        return bytesToHex(encryptBytes(pwd, M.a(key), "utf-8"));
    }

    /**
     * Uses the key exactly as given, without M.a, so its output does not match encrypt for the
     * same key; a null or empty charset means the platform default.
     */
    public static byte[] encryptBytes(String data, String key, String charSetName) throws UnsupportedEncodingException{
        if (data == null || key == null) {
            return null;
        }
        if (charSetName == null || charSetName.isEmpty()) {
            return crypt(data.getBytes(), key);
        }
        return crypt(data.getBytes(charSetName), key);
    }

    public static String decrypt(String pwd, String key) throws UnsupportedEncodingException {
        if (pwd == null || key == null) {
            return null;
        }
        return new String(crypt(Rc4Util.hexToByte(pwd), M.a(key)), "utf-8");
    }

    /**
     * A fresh state per call means each call starts the keystream from its beginning.
     */
    private static byte[] crypt(byte[] input, String key) {
        byte[] s = initState(key);
        byte[] output = new byte[input.length];
        int i = 0, j = 0, t, k;
        for (k = 0; k < input.length; k++) {
            i++;
            i &= 0xFF;
            // Addition binds tighter than &, so this is (j + s[i]) mod 256.
            j = j + (s[i] & 0xFF) & 0xFF;
            byte temp = s[i];// 交换s[i]与s[j]
            s[i] = s[j];
            s[j] = temp;
            t = ((s[i] & 0xFF) + (s[j] & 0xFF)) & 0xFF;
            // XOR with the keystream byte; applying crypt twice with the same key returns the
            // input.
            output[k] = (byte) (input[k] ^ s[t]);
        }
        return output;
    }

    private static byte[] initState(String keyStream) {
        // Key bytes use the platform default charset, so non-ASCII keys depend on the device.
        byte[] key = keyStream.getBytes();
        final byte[] s = new byte[256];
        for (int i = 0; i < 256; i++) {
            s[i] = (byte) i;// 初始化状态矩阵 S0 …[255]
        }

        // An empty key yields null instead of a state table.
        if (key.length == 0) {
            return null;
        }

        for (int i = 0, j = 0, n = 0; i < 256; i++) {
            // Key schedule: n = (n + s[i] + key[i mod keylen]) mod 256, then s[i] and s[n] swap.
            n = (n + (s[i] & 0xFF) + (key[j] & 0xFF)) & 0xFF;// 用种子密码s[i]= s[i]+k[i (mod keylen)]
            byte temp = s[i];// 并交换s[i]中与s[n]
            s[i] = s[n];
            s[n] = temp;
            j++; // j=i (mod keylen)
            j %= key.length;
        }
        return s;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder md5str = new StringBuilder();
        //把数组每一字节换成16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append(0);
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    public static byte[] hexToByte(String hex) {
        String str;
        byte[] ans;
        int lenOfhex = hex.length();
        // Odd-length input is left-padded with "0": "abc" becomes "0abc", giving {0x0a, 0xbc};
        // invalid characters throw NumberFormatException.
        if (lenOfhex % 2 == 1) {
            lenOfhex++;
            ans = new byte[lenOfhex / 2];
            str = "0" + hex;
        } else {
            ans = new byte[lenOfhex / 2];
            str = hex;
        }

        int i = 0, j = 0;
        while (i < lenOfhex) {
            ans[j++] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
            i += 2;
        }
        return ans;
    }
}
