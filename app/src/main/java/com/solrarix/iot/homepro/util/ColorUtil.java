/*
 * Converts colours between RGB components, "#rrggbb" hex strings, HSB (hue in degrees, saturation
 * and brightness in percent) and packed Android colour ints. The conversions that produce hex or
 * int go through RGB: hsbToHex runs hsbToRgb and then rgbToHex, and hsbToInt passes that string on
 * to Color.parseColor through hexToInt. None of the methods keeps any state.
 */
package com.solrarix.iot.homepro.util;

import android.graphics.Color;

import com.solrarix.appcore.util.StringUtil;
import com.solrarix.iot.homepro.entity.HSB;
import com.solrarix.iot.homepro.entity.RGB;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorUtil {

    public static String rgbToHex(RGB rgb) {
        // Integer.toHexString gives lowercase digits without padding, so 10 becomes "a" and the
        // loop below prefixes a zero; for example, RGB(255,10,0) yields "#ff0a00".
        String[] str = new String[] {Integer.toHexString(rgb.r),
                Integer.toHexString(rgb.g), Integer.toHexString(rgb.b)};
        StringBuilder result = new StringBuilder("#");
        for (int i = 0; i < 3; i++) {
            if (str[i].length() == 1) {
                str[i] = "0" + str[i];
            }
            result.append(str[i]);
        }

        return result.toString();
    }

    public static RGB hexToRgb(String hex) {
        if (StringUtil.isEmpty(hex)) {
            return null;
        }

        String hex1 = hex.toLowerCase();
        // Only the short "#rgb" and long "#rrggbb" lengths are accepted, and the first character
        // is skipped by position rather than checked.
        if (hex1.length() != 4 && hex1.length() != 7) {
            return null;
        }

        if (hex1.length() == 4) {
            StringBuilder strHex = new StringBuilder("#");
            for (int i = 1; i < 4; i++) {
                // The short form doubles each digit, so "#f0a" becomes "#ff00aa" before the pairs
                // are parsed.
                strHex.append(hex1.substring(i, i + 1)).append(hex1.substring(i, i + 1));
            }
            hex1 = strHex.toString();
        }

        List<Integer> list = new ArrayList<>();
        for (int i = 1; i < 7; i = i + 2) {
            // The two-digit pairs at offsets 1, 3 and 5 are parsed as base 16; a pair that is not
            // hex throws NumberFormatException out of this method.
            int decimal = new BigInteger(hex1.substring(i, i + 2), 16).intValue();
            list.add(Math.round(decimal));
        }

        return new RGB(list.get(0), list.get(1), list.get(2));
    }

    /**
     * rgb转hsb
     *
     * @param num rgb颜色
     * @return hsb颜色
     */
    public static HSB rgbToHsb(RGB num) {
        float h;
        float s;
        float v;

        int red = num.r;
        int green = num.g;
        int blue = num.b;

        int[] arr = new int[]{red, green, blue};
        // Only a copy is sorted to find the max and min, so red, green and blue keep their
        // original values for the hue branches.
        Arrays.sort(arr);
        int max = arr[2];
        int min = arr[0];

        v = (float) max / 255;

        if (max == 0) {
            s = 0;
        } else {
            s = (float) (max - min) / max;
        }

        // Hue is measured in 60-degree sectors from the dominant channel; for RGB(255,128,0), max
        // is red and green >= blue, so h = 60*128/255 ≈ 30.1, s = 1 and v = 1, which gives
        // HSB(30.1, 100, 100).
        if (max == min) {
            h = 0;
        } else if (max == red && green >= blue) {
            h = 60 * (green - blue) / (float) (max - min) + 0;
        } else if (max == red && green < blue) {
            // Adding 360 keeps the hue non-negative when red dominates but blue exceeds green.
            h = 60 * (green - blue) / (float) (max - min) + 360;
        } else if (max == green) {
            h = 60 * (blue - red) / (float) (max - min) + 120;
        } else if (max == blue) {
            h = 60 * (red - green) / (float) (max - min) + 240;
        } else {
            h = 0;
        }

        return new HSB(h, s * 100, v * 100);
    }

    /**
     * hsb转rgb
     *
     * @param num hsb颜色
     * @return rgb颜色
     */
    public static RGB hsbToRgb(HSB num) {
        RGB rgb = new RGB(0, 0, 0);

        int h = Math.round(num.h);
        // Saturation and brightness are rescaled from percent to 0..255 before rounding, and hue
        // is rounded to whole degrees.
        int s = Math.round(num.s * 255 / 100);
        int br = Math.round(num.b * 255 / 100);

        if (s == 0) {
            rgb.b = br;
            rgb.g = br;
            rgb.r = br;
        } else {
            int rgbMax = br;
            // The min channel is brightness scaled by (255 - s)/255, and rgbMid is the sloped
            // channel's offset within its sector; for HSB(30,100,100), s = br = 255, rgbMin = 0
            // and rgbMid = round(30*255/60) = 128, so r = 255, g = 128 and b = 0.
            int rgbMin = Math.round((255 - s) * rgbMax / 255f);

            int hh = h % 60;
            int rgbMid = Math.round(hh * (rgbMax - rgbMin) / 60f);

            // A hue of 360 is treated as sector 0; hh is already 0 in that case, since 360 % 60 is
            // 0.
            if (h == 360) {
                h = 0;
            }

            if (h < 60) {
                rgb.r = rgbMax;
                rgb.b = rgbMin;
                rgb.g = rgbMin + rgbMid;
            } else if (h < 120) {
                rgb.g = rgbMax;
                rgb.b = rgbMin;
                rgb.r = rgbMax - rgbMid;
            } else if (h < 180) {
                rgb.g = rgbMax;
                rgb.r = rgbMin;
                rgb.b = rgbMin + rgbMid;
            } else if (h < 240) {
                rgb.b = rgbMax;
                rgb.r = rgbMin;
                rgb.g = rgbMax - rgbMid;
            } else if (h < 300) {
                rgb.b = rgbMax;
                rgb.g = rgbMin;
                rgb.r = rgbMin + rgbMid;
            } else if (h < 360) {
                rgb.r = rgbMax;
                rgb.g = rgbMin;
                rgb.b = rgbMax - rgbMid;
            } else {
                rgb.r = 0;
                rgb.g = 0;
                rgb.b = 0;
            }
        }

        return rgb;
    }

    /**
     * hsb转hex
     *
     * @param hsb hsb颜色
     * @return hex颜色
     */
    public static String hsbToHex(HSB hsb) {
        RGB rgb = hsbToRgb(hsb);
        return rgbToHex(rgb);
    }

    /**
     * hex转换为int，解析失败时返回-1
     *
     * @param hex hex颜色
     * @return 颜色值
     */
    public static int hexToInt(String hex) {
        int cl = -1;
        try {
            // Any exception from Color.parseColor, such as one for a badly formed string, leaves
            // the -1 sentinel as the result.
            cl = Color.parseColor(hex);
        } catch (Exception ignored) {

        }
        return cl;
    }

    /**
     * hsb转换为int
     *
     * @param hsb hsb颜色
     * @return 颜色值
     */
    public static int hsbToInt(HSB hsb) {
        return hexToInt(hsbToHex(hsb));
    }
}
