/*
 * Gathers app-wide helpers: reading the app's label, drawing text into bitmaps, random integers,
 * fastjson parsing and weight ordering, clipboard access and hex conversion. The byte constants
 * are type codes for property values stored as raw bytes: getByteLength maps a code to its width,
 * the big-endian helpers build or split integers, and getPropertyValue combines these to turn a
 * value's bytes and type code into display text.
 */
package com.solrarix.appcore.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述:通用工具类
 */


public class CommonUtil {
    /**
     * getPropertyValue compares against the literals 1, 3, 5, 7, 9 and 10, which equal BOOL,
     * UINT8, UINT16, UINT32, STRING and ENUM; code 0x08 is not defined.
     */
    public static final byte BOOL = 0x01;
    public static final byte INT8 = 0x02;
    public static final byte UINT8 = 0x03;
    public static final byte INT16 = 0x04;
    public static final byte UINT16 = 0x05;
    public static final byte INT32 = 0x06;
    public static final byte UINT32 = 0x07;
    public static final byte STRING = 0x09;
    public static final byte ENUM = 0x0a;

    /**
     * Pads to at least two digits: 5 becomes "05", 123 stays "123".
     */
    private static final DecimalFormat df = new DecimalFormat("00");

    /**
     * 获取应用名称
     *
     * @param context 上下文
     * @return 当前应用的名称
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // labelRes is the resource id of the manifest label; any failure, such as a zero id
            // when no label resource exists, is caught and null is returned.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 将文字绘制到图片中央，返回一个图片
     *
     * @param width    图片的宽度
     * @param height   图片的高度
     * @param fontsize 字体大小
     * @param content  文字内容
     * @return
     */
    public static Bitmap createTextImage(int width, int height, int fontsize, String content) {
        // ARGB_4444 keeps an alpha channel, so the area around the text stays transparent.
        Bitmap bmpText = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvasTemp = new Canvas(bmpText);
        Paint p = new Paint();
        p.setColor(Color.GRAY);
        p.setTextSize(fontsize);
        p.setStyle(Style.FILL);
        p.setAntiAlias(true);// 设置画笔的锯齿效果

        p.setTextAlign(Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        float top = fm.top;
        float bottom = fm.bottom;
        // Align.CENTER centres the text on x = width / 2; the baseline height / 2 - (top + bottom)
        // / 2 centres the glyph box vertically, e.g. height 100, top -30, bottom 8 gives 50 + 15 -
        // 4 = 61.
        canvasTemp.drawText(content, width / 2, (int) (height / 2 - top / 2f - bottom / 2f), p);

        return bmpText;
    }

    public static Bitmap createTextImage(int fontsize, String content) {
        Paint p = new Paint();
        p.setTextSize(fontsize);
        Rect bounds = new Rect();
        p.getTextBounds(content, 0, content.length(), bounds);

        // Adds a 10% margin to the measured text, e.g. bounds of 200 x 40 give a 220 x 44 bitmap.
        return createTextImage((int) (bounds.width() * 1.1), (int) (bounds.height() * 1.1), fontsize, content);
    }

    public static int getRandom(int min, int max) {
        // Result lies in [min, max), because Math.random() is below 1 and the cast truncates: min
        // 3, max 5 yields 3 or 4, and min equal to max yields min.
        return (int) (Math.random() * (max - min) + min);
    }

    /**
     * Each array element is read as a JSON object and mapped onto clazz with fastjson, keeping
     * array order.
     */
    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        List<T> taskList = new ArrayList<T>();
        JSONArray array = JSONArray.parseArray(text);
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            T t = JSONObject.toJavaObject(json, clazz);
            taskList.add(t);
        }
        return taskList;
    }

    public static LinkedHashMap<String, Object> orderByWeight(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        // Every value must be a JSONObject or the comparator throws ClassCastException; a missing
        // orderWeight reads as 0.
        List<Map.Entry<String, Object>> infoIds =
                new ArrayList<Map.Entry<String, Object>>(obj.entrySet());
        //排序前
        Collections.sort(infoIds, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> data1, Map.Entry<String, Object> data2) {
                JSONObject property1 = (JSONObject) data1.getValue();
                JSONObject property2 = (JSONObject) data2.getValue();
                int value1 = property1.getIntValue("orderWeight");
                int value2 = property2.getIntValue("orderWeight");
                // Sorts ascending by weight; Collections.sort is stable, so equal weights keep
                // their entrySet order.
                return Integer.compare(value1 - value2, 0);
            }
        });
        //排序后
        LinkedHashMap<String, Object> newMap = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> set : infoIds) {
            newMap.put(set.getKey(), set.getValue());
        }
        return newMap;
    }

    public static String parseValueToStr(String value, int digit) {
        String result;
        try {
            int factoryValue = Integer.parseInt(value);
            if (digit > 0) {
                // Shifts the decimal point left by digit places and rounds half up, e.g. "1234"
                // with digit 2 gives 12.34 and "5" with digit 1 gives "0.5"; non-integer text is
                // logged and yields "0".
                float resultFactoryValue = factoryValue / (float) Math.pow(10, digit);
                BigDecimal b = new BigDecimal(resultFactoryValue);
                float f = b.setScale(digit, BigDecimal.ROUND_HALF_UP).floatValue();
                result = f + "";
            } else {
                result = factoryValue + "";
            }
        } catch (Exception e) {
            LogUtil.e(CommonUtil.class.getSimpleName(), e.toString());
            result = "0";
        }
        return result;
    }

    public static String getPropertyValue(byte[] data, byte typeByte) {
        String reuslt = "";
        // Type 9 (STRING) turns the bytes into text with the platform default charset; every other
        // code is treated as a number.
        if (typeByte == 9) {
            reuslt = new String(data);
        } else {
            long value = 0;
            // Lengths 1, 2 and 4 are read as signed big-endian integers; any other length leaves
            // the value at 0.
            if (data.length == 1) {
                value = data[0];
            } else if (data.length == 2) {
                value = CommonUtil.getShort(data[0], data[1]);
            } else if (data.length == 4) {
                value = CommonUtil.getIntFromBytes(data[0], data[1], data[2], data[3]);
            }
            if (typeByte == 10 || typeByte == 3 || typeByte == 5 || typeByte == 7) {
                // Unsigned types drop the sign extension by masking to the data width, e.g. {0x80,
                // 0x00} as UINT16 becomes 32768 instead of -32768.
                value = value & (data.length == 2 ? 0xffffL : data.length == 4 ? 0xffffffffL : 0xffL);
            }
            if (typeByte == 1 || typeByte == 10 || typeByte == 3) {
                // BOOL, ENUM and UINT8 are zero-padded, so 1 is shown as "01".
                reuslt = df.format(value);
            } else {
                reuslt += value;
            }
        }

        return reuslt;
    }

    public static JSONArray contactArray(JSONArray array, String event) {
        // Appends event to each element's string form, e.g. ["a","b"] with "_x" gives
        // ["a_x","b_x"].
        JSONArray res = new JSONArray(array.size());
        for (int i = 0; i < array.size(); i++) {
            res.add(array.getString(i) + event);
        }
        return res;
    }


    /**
     * 字节数组转换成十六进制的字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Produces two lowercase hex digits per byte, e.g. {0x0A, (byte) 0xF3} gives "0af3"; null
        // or empty input returns null, not "".
        if (src != null && src.length > 0) {
            int digital;
            for (int i = 0; i < src.length; i++) {
                digital = src[i];
                if (digital < 0) {
                    digital += 256;
                }

                if (digital < 16) {
                    stringBuilder.append(0);
                }

                stringBuilder.append(Integer.toHexString(digital));
            }
            return stringBuilder.toString();
        }
        return null;
    }


    /**
     * hex字符串转byte数组
     *
     * @param hexString
     * @return
     */
    public static byte[] toByteArray(String hexString) {
        try {
            // An odd trailing character is dropped, so "abc" gives one byte 0xab; invalid hex or
            // null input is caught and returns null.
            byte[] byteArray = new byte[hexString.length() / 2];

            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
            }
            return byteArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String byteToHexString(byte bt) {
        StringBuilder stringBuilder = new StringBuilder();
        int digital = bt;
        // Masking turns the signed byte into 0-255, so (byte) -1 gives "ff".
        digital &= 0xff;
        if (digital < 16) {
            stringBuilder.append(0);
        }
        stringBuilder.append(Integer.toHexString(digital));
        return stringBuilder.toString();
    }

    /**
     * 获取剪贴板内容
     *
     * @return
     */
    public static String getClipboardContent(Context mContext) {
        String content = "";
        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is read; without a clip or with empty text the result stays "".
        if (cmb != null && cmb.hasPrimaryClip() && cmb.getPrimaryClip().getItemCount() > 0) {
            String clipContent = String.valueOf(cmb.getPrimaryClip().getItemAt(0).getText());
            if (!StringUtil.isEmpty(clipContent)) {
                content = clipContent;
            }
        }
        return content;
    }

    /**
     * 清空剪贴板内容
     *
     * @param mContext
     */
    public static void clearClipboard(Context mContext) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            try {
                // Failures while clearing are logged and swallowed, so callers get no signal.
                clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                clipboard.setText(null);
            } catch (Exception e) {
                LogUtil.e("clearClipboard", e.toString());
            }
        }
    }

    /**
     * STRING and unknown codes return 0, as they have no fixed width.
     */
    public static short getByteLength(byte dataType) {
        if (dataType == BOOL || dataType == INT8 || dataType == UINT8 || dataType == ENUM) {
            return 1;
        } else if (dataType == INT16 || dataType == UINT16) {
            return 2;
        } else if (dataType == INT32 || dataType == UINT32) {
            return 4;
        }
        return 0;
    }

    public static int getIntFromBytes(byte byte1, byte byte2, byte byte3, byte byte4) {
        // Masks each byte before shifting to stop sign extension; {0x12, 0x34, 0x56, 0x78} gives
        // 0x12345678.
        return (byte1 & 0xff) << 24 | (byte2 & 0xff) << 16 | (byte3 & 0xff) << 8 | (byte4 & 0xff);
    }

    public static short getShort(byte byte1, byte byte2) {
        // The cast back to short restores the sign: {0xFF, 0xFE} gives -2.
        return (short) ((byte1 & 0xff) << 8 | (byte2 & 0xff));
    }

    /**
     * Inverse of getIntFromBytes: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] int2Bytes(int i) {
        byte[] arr = new byte[4];
        arr[0] = (byte) (i >>> 24);
        arr[1] = (byte) (i >>> 16);
        arr[2] = (byte) (i >>> 8);
        arr[3] = (byte) i;
        return arr;
    }
}
