/*
 * Converts between Base64 text and Android bitmaps or files using android.util.Base64. The bitmap
 * decoders catch every exception and return null instead. decoderBase64File lets decode and I/O
 * errors reach the caller, and bitmapToString goes the other way by encoding a bitmap as PNG.
 */
package com.solrarix.appcore.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class Base64Util {

    /**
     * 将base64转换成bitmap图片
     *
     * @param string 图片的base64编码
     * @return 返回一个bitmap位图格式的bitmap
     */
    public static Bitmap textToBitmap(String string) {
        Bitmap bitmap = null;
        try {
            // 将字符串转换成Bitmap类型
            byte[] bitmapArray;
            // Keeps only the text between the first and second comma, as in a data URI such as
            // "data:image/png;base64,AAAA"; input with no comma throws
            // ArrayIndexOutOfBoundsException, which is caught, so null is returned.
            bitmapArray = Base64.decode(string.split(",")[1], Base64.DEFAULT);
            // decodeByteArray returns null when the decoded bytes are not an image format it can
            // read.
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return bitmap;
    }

    /**
     * base64字符串转化成图片
     *
     * @param imgStr      base64字符串
     * @param imgFilePath 文件存在地址
     */
    public static void decoderBase64File(String imgStr, String imgFilePath) throws Exception {
        byte[] b = Base64.decode(imgStr, Base64.DEFAULT);

        // Creates or overwrites the file at imgFilePath with the raw decoded bytes; nothing checks
        // that they form an image.
        FileOutputStream write = new FileOutputStream(imgFilePath);
        write.write(b);
        write.close();
        return;
    }

    /**
     * String转为Bitmap
     *
     * @param encodedString
     * @return
     */

    public static Bitmap stringToBitmap(String encodedString) {
        Bitmap bitmap = null;
        try {
            // 将字符串转换成Bitmap类型
            byte[] bitmapArray;
            // Unlike textToBitmap, the whole string is decoded, so any data URI prefix must
            // already be removed.
            bitmapArray = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * 将Bitmap转换成String
     *
     * @param bitmap
     * @return
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT output also
        // contains line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
