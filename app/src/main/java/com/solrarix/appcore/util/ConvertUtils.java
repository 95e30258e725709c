package com.solrarix.appcore.util;

import java.math.BigDecimal;

/**
 * Value conversions for device properties.
 */
public class ConvertUtils {

    /**
     * Parses a property value (e.g. "128" or "128.0") to int, kept within min and max when they
     * are given. An empty or unreadable value gives min, or 0 without min.
     */
    public static int parseInt(String value, BigDecimal min, BigDecimal max) {
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (Exception e) {
            number = min != null ? min : BigDecimal.ZERO;
        }
        if (min != null && number.compareTo(min) < 0) {
            number = min;
        }
        if (max != null && number.compareTo(max) > 0) {
            number = max;
        }
        return number.intValue();
    }
}
