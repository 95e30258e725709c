/*
 * Reads a text file from the app's assets as UTF-8 and turns its JSON into a list of SpinnerBean
 * items for the spinner views. parseJsonArray gets the text from getStringFromAssert. That method
 * returns an empty string when the asset cannot be read, so a missing or unreadable file makes
 * parseJsonArray return null instead of a list. Malformed JSON or a missing required key throws to
 * the caller.
 */
package com.solrarix.spinnerview.views.spinner.util;

import android.content.Context;

import com.solrarix.spinnerview.bean.SpinnerBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能:测试所用数据处理
 *
 */
public class BeanUtil {
    /**
     * The top-level JSON object must hold an array under this key, otherwise getJSONArray throws.
     */
    public static final String LISTROOTNODE = "spinnerList";
    public static final String KEY_LISTITEM_NAME = "paraName";//选项列表项的名
    public static final String KEY_LISTITEM_VALUE = "paraValue";//选项列表项的值
    public static final String KEY_LISTITEM_CHECKCOLOR = "checkColor";//选项列表项的选中颜色

    /**
     * 获取数据源list
     *
     * @param context             上下文
     * @param strAssertPathString 配置文件路径
     */
    public static ArrayList<SpinnerBean> parseJsonArray(Context context, String strAssertPathString) throws Exception {
        //定义返回的list
        ArrayList<SpinnerBean> spinnerItemBeans = new ArrayList<>();
        //获取包含配置信息的json格式字符串
        String strJsonString = getStringFromAssert(context, strAssertPathString);
        // An empty string covers both a failed read and an empty file, and gives null; a file with
        // an empty array still gives an empty list, so callers must handle both cases.
        if ("".equals(strJsonString)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(strJsonString);
        //取jsonarray
        JSONArray jsonArray = jsonObject.getJSONArray(LISTROOTNODE);
        for (int i = 0; i < jsonArray.length(); i++) {
            SpinnerBean spinnerBean = new SpinnerBean();
            JSONObject itemJsonObject = jsonArray.getJSONObject(i);

            // getString throws when the key is absent, so paraName and paraValue are required in
            // every item, and one bad item aborts the whole parse.
            String strParaName = itemJsonObject.getString(KEY_LISTITEM_NAME);

            spinnerBean.setParaName(strParaName);

            String strParaValue = itemJsonObject.getString(KEY_LISTITEM_VALUE);

            spinnerBean.setParaValue(strParaValue);
            // checkColor is optional; without it the bean keeps whatever value SpinnerBean starts
            // with.
            if(itemJsonObject.has(KEY_LISTITEM_CHECKCOLOR)) {
                String strCheckColor = itemJsonObject.getString(KEY_LISTITEM_CHECKCOLOR);
                spinnerBean.setCheckColor(strCheckColor);
            }

            // Every parsed item starts unselected, whatever the file says.
            spinnerBean.setSelectedState(false);

            spinnerItemBeans.add(spinnerBean);

        }
        return spinnerItemBeans;
    }

    //    从Asset文件夹中获取文本文件，并获得文本内容字符串
    public static String getStringFromAssert(Context xeContext, String strAssertPathString) {
        // Stays empty if any step below throws, which parseJsonArray treats as "no data".
        String result = "";
        try {
            InputStream is = xeContext.getResources().getAssets().open(strAssertPathString);
            int b;
            byte[] buffer;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // All bytes are collected before decoding, so a multi-byte UTF-8 character is never
            // split across a read.
            while ((b = is.read()) != -1) {
                outStream.write(b);
            }
            buffer = outStream.toByteArray();
            outStream.close();
            is.close();

            // Convert the buffer into a string.
            result = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
