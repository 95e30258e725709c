package com.solrarix.appcore.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.solrarix.appcore.config.FanyunAppConfig;

import java.util.TreeMap;

/**
 * Signatures of JSON messages: upper-case MD5 of "k1=v1&k2=v2&...&key=KEY" over the fields
 * sorted by key, leaving out "sign" and null values. Objects and arrays in values are written as
 * JSON with their keys sorted, so equal content gives an equal sign in any key order. The key is
 * the gateway's sn code (or the home id); the unkeyed form uses FanyunAppConfig.SIGN_SECRET.
 */
public class SignUtil {
    public static final String SIGN = "sign";

    public static String getSign(JSONObject json) {
        return getSign(json, FanyunAppConfig.SIGN_SECRET);
    }

    public static String getSign(JSONObject json, String key) {
        StringBuilder content = new StringBuilder();
        if (json != null) {
            for (java.util.Map.Entry<String, Object> entry : new TreeMap<>(json).entrySet()) {
                if (SIGN.equals(entry.getKey()) || entry.getValue() == null) {
                    continue;
                }
                content.append(entry.getKey()).append('=').append(valueText(entry.getValue())).append('&');
            }
        }
        content.append("key=").append(key == null ? "" : key);
        return MD5Util.generateMd5ForString(content.toString()).toUpperCase();
    }

    /**
     * True when the message's "sign" equals the sign of its other fields with this key.
     */
    public static boolean verifySign(JSONObject json, String key) {
        if (json == null) {
            return false;
        }
        String sign = json.getString(SIGN);
        return sign != null && sign.equalsIgnoreCase(getSign(json, key));
    }

    private static String valueText(Object value) {
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.SortField);
    }
}
