/*
 * Command-line generator that writes scaled copies of the base res/values/dimens.xml into
 * values-sw<N>dp folders. main reads base_dp and match_dp from screenMatch.properties in the
 * working directory, falling back to the constants below, and calls createDimens once for each
 * width. createDimens parses every dimen element, rescales dp and sp values through change, and
 * passes the rebuilt XML to writeFile. All paths are relative, so the tool has to run from the
 * project root.
 */
package com.solrarix.iot.homepro.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 生成适配物理分辨率的dimens.xml文件
 * <p>生成的文件在values-sw?dp目录中，其中“?”表示待适配的尺寸</p>
 */
public class CreateDimenTool {
    private static final String TAG = "CreateDimenTool";

    /**
     * 默认待适配的最小宽度
     */
    private static final String DEFAULT_MATCH_DP = "384,360,392,400,410,411,480,533,592,600,640,662,720,768,800,811,820,900,960,961,1024,1280,1365";
    /**
     * 默认原始尺寸的sw值
     */
    private static final String BASE_DP = "360";

    public static void main(String[] args) {
        //获取配准属性
        Properties properties = new Properties();
        String path = "screenMatch.properties";
        //读取适配属性
        try {
            InputStream inputStream = new FileInputStream(path);
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // If the properties file cannot be opened or read, nothing is generated, not even from
            // the defaults.
            return;
        }


        float baseDp = Float.parseFloat(properties.getProperty("base_dp", BASE_DP));
        // Each comma-separated entry must be a bare integer; text such as " 400" throws
        // NumberFormatException and stops the remaining widths.
        for (String matchDp : properties.getProperty("match_dp", DEFAULT_MATCH_DP).split(",")) {
            int dp = Integer.parseInt(matchDp);
            createDimens(dp, baseDp);
        }
    }

    /**
     * 写文件
     *
     * @param path    文件路径
     * @param content 写入文件的内容
     */
    public static void writeFile(String path, String content) {
        PrintWriter out = null;
        try {
            File file = new File(path);
            //覆盖（删除原先的文件）
            if (file.exists() && file.delete()) {
                Log.d(TAG, "覆盖（删除原先的文件）");
            }
            //先创建目录
            File parentFile = file.getParentFile();
            if (null != parentFile && !parentFile.exists() && parentFile.mkdirs()) {
                Log.d(TAG, "没有目录先创建目录");
            }
            out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            // println adds a trailing line separator after the XML.
            out.println(content);
            Log.d(TAG, path + "创建完毕");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

    /**
     * 将原始尺寸转换适配的尺寸
     *
     * @param dp         原始dp
     * @param sw         待适配的大小
     * @param BaseWidthDp 原始尺寸
     * @return 对应待适配尺寸的值
     */
    private static String change(String dp, int sw, float BaseWidthDp) {
        if (null == dp) {
            return null;
        }
        String result = dp;
        // Locale.ROOT keeps '.' as the decimal separator on any machine; the pattern always prints
        // four decimals and drops a leading zero, so 0.5 becomes ".5000".
        DecimalFormat df = new DecimalFormat(".0000", DecimalFormatSymbols.getInstance(Locale.ROOT));

        boolean isDp = dp.endsWith("dp");
        boolean isSp = dp.endsWith("sp");
        if (isDp || isSp) {
            int temp = isDp ? dp.indexOf("dp") : dp.indexOf("sp");
            float value = Float.parseFloat(dp.substring(0, temp));
            // The value is scaled by target width over base width; for example, "16dp" with sw 411
            // and base 360 gives 16*1.141667 = "18.2667dp". Values without a dp or sp suffix, such
            // as "1px", pass through unchanged.
            result = df.format(value * (sw / BaseWidthDp)) + (isDp ? "dp" : "sp");
        }
        return result;
    }

    /**
     * 适配物理尺寸，生产适配的文件
     *
     * @param dp          待适配物理尺寸大小
     * @param BaseWidthDp 原始文件对应的尺寸
     */
    private static void createDimens(int dp, float BaseWidthDp) {
        // Widths outside 320..1370 are skipped, with only a log message.
        if (dp < 320 || dp > 1370) {
            Log.d(TAG, "sw参数范围不合法");
            return;
        }

        //文件路径
        String path = "./app/src/main/res/values/dimens.xml";
        String targetPath = "./app/src/main/res/values-sw" + dp + "dp/dimens.xml";
        //读取并解析xml文件
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            //禁止DOCTYPE声明，防止外部实体注入
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document doc = documentBuilder.parse(new File(path));
            Element element = doc.getDocumentElement();
            NodeList dimens = element.getElementsByTagName("dimen");

            StringBuilder result = new StringBuilder();
            result.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            result.append("\n");
            result.append("<resources>");
            result.append("\n");
            for (int i = 0; i < dimens.getLength(); i++) {
                Element item = (Element) dimens.item(i);
                String name = item.getAttribute("name");
                String value = "\t<dimen name=\"" + name + "\">";
                // Each dimen must hold its text as its first child node.
                String v = item.getFirstChild().getNodeValue();
                result.append(value);
                result.append(change(v, dp, BaseWidthDp));
                result.append("</dimen>");
                result.append("\n");
            }
            // Only dimen entries reach the output; any other resources in the base file are not
            // copied.
            result.append("</resources>");
            //写入文件
            writeFile(targetPath, result.toString());

        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
    }

}
