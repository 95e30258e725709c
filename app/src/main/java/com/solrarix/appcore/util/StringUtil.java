/*
 * Gathers stateless static helpers for strings: null-tolerant comparison and blank checks, joining
 * and quoting lists, converting compact timestamps of the form yyyyMMddTHHmmss to and from
 * Calendar and display text, building and reading back schedule expressions, splitting URLs into
 * parts, masking and validating user-entered values, and converting bytes to and from hex. The
 * methods share no state, but several build on each other. isEmpty is the common blank test.
 * getFormatStr pads numbers for the timestamp and Calendar formatters. join is used inside
 * getCron, isUrlValid inside getUrlInfo and hexToByte inside hexToByteArray. The two getDateFrom
 * methods log parse failures through LogUtil and return null instead of throwing.
 */
package com.solrarix.appcore.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * 比较两个字符串
     * @param str
     * @param str1
     * @return
     */
    public static boolean isEqual(String str,String str1) {
        // Two nulls count as equal, and one null against a non-null is unequal. Both null checks
        // run before equals, so equals is never called on a null receiver.
        if(str == null && str1 == null) {
            return true;
        }
        if(str != null && str1 != null) {
            return str.equals(str1);
        }
        return false;
    }

    /**
     * 判断字符串为空
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty because it is trimmed first, so "  " gives true.
        // The null test must come first, since trim would throw on null.
        return str == null || "".equals(str.trim());
    }

    /**
     * 判断字符串数组中是否包含该字符串
     * @param arr
     * @param targetValue
     * @return
     */
    public static boolean contains(String[] arr, String targetValue) {
        // The match is exact and case-sensitive through equals; a null array or a null target both
        // give false.
        if(arr != null && targetValue != null) {
            for(String s: arr){
                if(s.equals(targetValue))
                    return true;
            }
            return false;
        }else
            return false;
    }

    /**
     * 首字母转换大写
     * @param name
     * @return
     */
    public static String captureName(String name) {
        // Only an ASCII lowercase first letter changes: subtracting 32 maps 'a' (97) to 'A' (65),
        // and any other first character is kept as is. cs[0] is read without a check, so name must
        // have at least one character.
        char[] cs=name.toCharArray();
        if(cs[0]>='a' && cs[0]<='z')
            cs[0]-=32;
        return String.valueOf(cs);

    }

    /**
     * 获取UUID
     * @return
     */
    public static String getUUID(){
        // A random UUID has 36 characters including four hyphens, so the result is 32 lowercase
        // hex digits.
        return UUID.randomUUID().toString().replaceAll("-","");
    }

    public static String trim(String a){
        if(a==null)
            return null;
        else
            return a.trim();
    }

    /**
     * A null list gives null and an empty list gives "". The delimiter goes only between items, so
     * ["1","2","3"] with "," gives "1,2,3"; null items are appended as the text null.
     */
    public static String join(CharSequence delimiter, List<String> tokens) {
        if(tokens==null)
            return null;
        else {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < tokens.size(); i++) {
                stringBuilder.append(tokens.get(i));
                if (i < tokens.size() - 1) {
                    stringBuilder.append(delimiter);
                }
            }
            return stringBuilder.toString();
        }
    }

    /**
     * A new SimpleDateFormat is built on every call, so callers never share a formatter;
     * Locale.CHINA affects only locale-dependent text such as month or weekday names.
     */
    public static String getFormatTime(Date date,String format){
        return new SimpleDateFormat(format, Locale.CHINA).format(date);
    }

    /**
     * Expects the compact form yyyyMMddTHHmmss, where the part before T must be 8 characters and
     * the part after it 6; any other shape gives null. Non-numeric pieces throw inside the try,
     * which logs the error and also returns null.
     */
    public static Calendar getDateFrom(String str){
        Calendar c=null;
        try{
            String[] strs=str.split("T");
            if(strs.length==2 && strs[0].length()==8 && strs[1].length()==6){
                int year=Integer.parseInt(strs[0].substring(0,4));
                int month=Integer.parseInt(strs[0].substring(4,6));
                int day=Integer.parseInt(strs[0].substring(6));
                int hour=Integer.parseInt(strs[1].substring(0,2));
                int mine=Integer.parseInt(strs[1].substring(2,4));
                int second=Integer.parseInt(strs[1].substring(4,6));
                c=Calendar.getInstance();
                // Calendar months are zero-based, so the parsed month is lowered by one.
                // Milliseconds are not set here and keep the value of the current time returned by
                // getInstance.
                c.set(year,month-1,day,hour,mine,second);
            }
        }catch (Exception e){
            LogUtil.e("StringUtil",e.toString());
        }
        return c;
    }

    /**
     * Parses with the given pattern in the default locale, and any parse or pattern error is
     * logged and gives null. SimpleDateFormat is lenient by default, so out-of-range fields roll
     * over instead of failing.
     */
    public static Calendar getDateFrom(String str,String pattern){
        Calendar c=null;
        try{
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            Date date = formatter.parse(str);
            c=Calendar.getInstance();
            c.setTime(date);
        }catch (Exception e){
            LogUtil.e("StringUtil",e.toString());
        }
        return c;
    }

    /**
     * Turns yyyyMMddTHHmmss into yyyy-MM-dd HH:mm and drops the seconds, so a time part of 093015
     * ends in 09:30. Blank input gives "-" and any other shape gives null.
     */
    public static String getFormatDateStrFrom(String str){
        if(isEmpty(str))
            return "-";
        else{
            if(str!=null){
                String[] strs=str.split("T");
                if(strs.length==2 && strs[0].length()==8 && strs[1].length()==6) {
                    String result = strs[0].substring(0, 4) + "-" + strs[0].substring(4, 6) + "-" + strs[0].substring(6) + " ";
                    result += strs[1].substring(0, 2) + ":" + strs[1].substring(2, 4);
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * 获取格式化时间
     * @param year
     * @param str 年前的字符串
     * @return
     */
    public static String getFormatDateStrFrom(int year,String str){
        if(isEmpty(str))
            return "-";
        else{
            if(str!=null){
                // Reads the six-token layout that getCron builds for ONCE (0, minute, hour, day,
                // month, ?). Tokens 1 to 4 are the minute, hour, day and month, each padded to two
                // digits, and the caller supplies the year because the layout has none. For
                // example, "0 5 9 3 4 ?" with year Y gives Y-04-03 09:05. Fewer than six tokens
                // gives null, and a non-numeric token throws NumberFormatException to the caller.
                String[] strs=str.split(" ");
                if(strs.length>5) {
                    String result = year + "-" + getFormatStr(Integer.parseInt(strs[4]),2) + "-" + getFormatStr(Integer.parseInt(strs[3]),2) + " ";
                    result += getFormatStr(Integer.parseInt(strs[2]),2) + ":" + getFormatStr(Integer.parseInt(strs[1]),2);
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * Uses the same shape check as getFormatDateStrFrom but labels the year, month, day, hour and
     * minute with Chinese unit characters. Blank input gives "-" and a wrong shape gives null.
     */
    public static String getFormatDateChinaStrFrom(String str){
        if(isEmpty(str))
            return "-";
        else {
            if(str!=null){
                String[] strs=str.split("T");
                if(strs.length==2 && strs[0].length()==8 && strs[1].length()==6){
                    String result = strs[0].substring(0, 4) + "年" + strs[0].substring(4, 6) + "月" + strs[0].substring(6) + "日 ";
                    result += strs[1].substring(0, 2) + "时" + strs[1].substring(2, 4)+"分";
                    return result;
                }
            }
            return null;
        }
    }

    public static String getDateStrFrom(String str){
        if(isEmpty(str))
            return str;
        else{
            // Reverses the display form by removing '-' and ':' and turning spaces into T, then
            // appends '0' until the text has 15 characters, the length of the template. For
            // example, "yyyy-MM-dd HH:mm" becomes the 13-character yyyyMMddTHHmm, and "00" is
            // appended for the seconds. Longer text is never cut.
            StringBuilder sb=new StringBuilder(str.replaceAll("-","").replaceAll(":","").replaceAll(" ","T"));
            while (sb.length()<"00000101T000000".length()){
                sb.append("0");
            }
            return sb.toString();
        }

    }

    /**
     * Formats a Calendar back into yyyyMMddTHHmmss with 24-hour time and a one-based month, the
     * form getDateFrom(String) reads; null gives null.
     */
    public static String getFormatStrFromCalendar(Calendar c){
        if(c==null)
            return null;
        else{
            int year=c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day=c.get(Calendar.DAY_OF_MONTH);
            int hour=c.get(Calendar.HOUR_OF_DAY);
            int minute=c.get(Calendar.MINUTE);
            int second=c.get(Calendar.SECOND);
            return getFormatStr(year,4)+getFormatStr(month,2)+getFormatStr(day,2)+
                    "T"+getFormatStr(hour,2)+getFormatStr(minute,2)+getFormatStr(second,2);
        }
    }

    /**
     * Left-pads the decimal text of i with zeros to at least length characters and never
     * truncates: (7, 2) gives "07" and (12345, 4) stays "12345". A minus sign counts toward the
     * length, so (-5, 2) stays "-5".
     */
    public static String getFormatStr(int i,int length){
        StringBuilder stringBuilder=new StringBuilder(""+i);
        while (stringBuilder.length()<length){
            stringBuilder.insert(0,"0");
        }
        return stringBuilder.toString();
    }

    /**
     * Builds six space-separated fields: a fixed 0, then minute, hour, day of month, month and a
     * day-of-week slot. "ONCE" reads time as yyyy-MM-dd HH:mm and fixes the day and month,
     * dropping the year. "D" reads HH:mm and fills day and month with *. "W" reads HH:mm and puts
     * weeks, joined by commas, in the last field. For example, "D" with "08:30" gives "0 30 8 * *
     * ?", because parseInt drops leading zeros. An unknown cron value or any parse error returns
     * "".
     */
    public static String getCron(String time,String cron,List<String> weeks){
        String result="";
        try{
            if("ONCE".equals(cron)){
                String[] strs=time.split(" ");
                String[] date=strs[0].split("-");
                String[] sTime=strs[1].split(":");
                int hour=Integer.parseInt(sTime[0]);
                int minute =Integer.parseInt(sTime[1]);
                int month=Integer.parseInt(date[1]);
                result="0 "+minute+" "+hour+" "+Integer.parseInt(date[2])+" "+month +" ?";
            }else if("D".equals(cron)){
                String[] strs=time.split(":");
                int hour=Integer.parseInt(strs[0]);
                result="0 "+Integer.parseInt(strs[1])+" "+hour+" * * ?";
            }else if("W".equals(cron)){
                String[] strs=time.split(":");
                int hour=Integer.parseInt(strs[0]);
                result="0 "+Integer.parseInt(strs[1])+" "+hour+" ? * "+join(",",weeks);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // 0 20 10 15 4 ?
        return result;
    }

    public static Map<String,String> getIpAndPort(String str){
        Map<String,String> map=new HashMap<>();
        if(!isEmpty(str)){
            String[] strs=str.split("://");
            String prefix=strs[0];
            map.put("prefix",prefix);
            String ip="";
            if(strs[1].contains(":")){
                String[] ipPort=strs[1].split(":");
                ip=ipPort[0];
                String[] port=ipPort[1].split("/");
                map.put("ip",ip);
                map.put("port",port[0]);
            }else{
                String[] ips=strs[1].split("/");
                ip=ips[0];
                map.put("ip",ip);
                prefix=map.get("prefix");
                if("http".equals(prefix)){
                    map.put("port","80");
                }else if("https".equals(prefix)){
                    map.put("port","443");
                }
            }
        }
        return map;
    }

    public static String getMd5(String str){
        // Blank input, including null and whitespace-only text, is returned unchanged rather than
        // hashed.
        if(isEmpty(str))
            return str;
        else
            return MD5Util.generateMd5ForString(str);
    }

    //解决截取过程中，有些中文被截取掉的问题
    public static String cutString(String arg, int index) {
        // Keeps the longest prefix whose weighted width stays within index, counting a character
        // as 1 if it encodes to one UTF-8 byte and as 2 otherwise. With "ab中c" and index 3, a
        // gives 1 and b gives 2, but 中 would make 4, which is over 3, so the result is "ab".
        int length = 0;
        StringBuilder sb=new StringBuilder();
        for (int i = 0; i < arg.length(); i++) {
            String temp=arg.substring(i, i + 1);
            int tempLen=0;
            try {
                // Every Java platform must support UTF-8, so the catch is not expected to run; if
                // it did, tempLen would stay 0 and the character would be kept without adding
                // width.
                tempLen = temp.getBytes("utf-8").length;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (tempLen == 1) {
                length++;
            } else if (tempLen > 1) {
                length+=2;
            }
            if(length>index)
                break;
            else{
                sb.append(temp);
                LogUtil.e("string","tem is "+temp+"\tlength is "+length+"\tsb is "+sb.toString());
            }
        }
        return sb.toString();
    }

    /**
     * 获取字符串的长度（自定义）
     *
     * 汉字长度为2，单个字符长度为1
     * @param args
     *            需要得到长度的字符串
     * @return
     */
    public static int stringLength(String args) {
        // Uses the same weighting as cutString, so "ab中" measures 1 + 1 + 2 = 4.
        int length = 0;
        for (int i = 0; i < args.length(); i++) {
            String temp = args.substring(i, i + 1);
            int tmpLen = 0;
            try {
                tmpLen = temp.getBytes("utf-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (tmpLen == 1) {
                length++;
            } else if (tmpLen > 1) {
                length += 2;
            }
        }
        return length;
    }

    public static String cutString(String next,String pre,String suf){
        if(isEmpty(next))
            return next;
        else{
            // pre and suf go into the regex unescaped, so characters such as '.' or '(' act as
            // regex syntax. The greedy group runs from the first pre to the last suf on a line, so
            // ("<a>x</a>", "<a>", "</a>") gives "x". The loop keeps the last match's group, and
            // with no match the input comes back unchanged.
            Pattern pattern = Pattern.compile(pre+"(.*)"+suf);
            Matcher matcher = pattern.matcher(next);
            while(matcher.find()){
                next = matcher.group(1);
            }
            return next;
        }
    }
    public static String parseToStrings(List<String> list){
        // Wraps each item in single quotes and joins them with commas, so ["a","b"] gives 'a','b';
        // null or an empty list gives null rather than "".
        if(list!=null && list.size()>0){
            StringBuilder sb=new StringBuilder();
            for(int j = 0; j< list.size(); j++){
                sb.append("'");
                sb.append(list.get(j));
                sb.append("'");
                if(j< list.size()-1)
                    sb.append(",");
            }
            return sb.toString();
        }
        return null;
    }

    public static String parseToStrings(JSONArray list){
        if(list!=null && list.size()>0){
            StringBuilder sb=new StringBuilder();
            for(int j = 0; j< list.size(); j++){
                sb.append("'");
                // Elements are written through StringBuilder.append(Object), so numbers and nested
                // JSON appear in their text form.
                sb.append(list.get(j));
                sb.append("'");
                if(j< list.size()-1)
                    sb.append(",");
            }
            return sb.toString();
        }
        return null;
    }


    public static String mobileEncrypt(String mobile){
        if(!isEmpty(mobile)){
            // Only an 11-character value made of digits is masked: the first 3 and last 2 digits
            // stay and six asterisks replace the middle. Any non-digit means the pattern finds no
            // match, so the input is returned unchanged.
            if(mobile.length()==11){
                return mobile.replaceAll("(\\d{3})\\d{6}(\\d{2})","$1******$2");
            }
        }
        return mobile;
    }

    public static String idEncrypt(String id){
        if(!isEmpty(id)){
            if(id.length()>=8){
                // Replaces every word character that has three word characters before it and four
                // after it, so the first 3 and last 4 characters stay; an 18-character value gets
                // 11 asterisks. The lookarounds test the original text, so earlier replacements do
                // not affect later matches.
                return id.replaceAll("(?<=\\w{3})\\w(?=\\w{4})","*");
            }
        }
        return id;
    }

    public static String idPassport(String id){
        if(!isEmpty(id)){
            if(id.length()>=8){
                String begin=id.substring(0,2);
                String end=id.substring(id.length()-3);
                // A new char array of length n holds n null characters, and replace turns them
                // into n '*'. A 9-character value therefore becomes its first 2 characters, 4
                // asterisks and its last 3.
                String mid=new String(new char[id.length()-5]).replace("\0", "*");
                return begin+mid+end;
            }
        }
        return id;
    }


    /**
     * 判断ip地址合法性
     * @param address
     * @return
     */
    public static boolean isIpValid(String address){
        // Accepts dotted IPv4 with an optional :port. The first octet must be 1 to 255 without a
        // leading zero, the other three 0 to 255 with leading zeros allowed (such as 010), and the
        // port 0 to 65535. matches() requires the whole string to fit the pattern.
        Pattern pattern= Pattern.compile("(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}(:([0-9]|[1-9]\\d{1,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]))?");
        return pattern.matcher(address).matches();
    }

    /**
     * 判断用户名合法性
     * @param username
     * @return
     */
    public static boolean isUsernameValid(String username){
        if(username==null)
            return false;
        // A name passes if it is 4 to 16 ASCII letters, or 4 to 16 characters of any kind that
        // include at least one digit and one ASCII letter; digits-only names fail.
        if(username.matches("^[a-zA-Z]{4,16}$"))
            return true;
        if(username.matches("^(?=.*\\d)(?=.*[a-zA-Z])(?=.*[a-zA-Z]).{4,16}$"))
            return true;
        return false;
    }

    /**
     * 判断密码合法性
     * @param password
     * @return
     */
    public static boolean isPasswordValid(String password){
        // Fewer than 6 characters fails and more than 10 passes. Lengths 6 to 10 pass unless the
        // password is one repeated character or a run that steps by exactly one code point up or
        // down.
        if(password==null || password.length()<6){
            return false;
        }else if(password.length()>10){
            return true;
        }else{
            char[] cs=password.toCharArray();
            char c=cs[0];
            // The last character minus the first is 0 for a repeat and plus or minus (length - 1)
            // for a run, so any other difference rules out both. For example, "123465" gives 4
            // against 5 and passes at once.
            int result=cs[cs.length-1]-c;
            if(result!=0 && Math.abs(result)!=cs.length-1)
                return true;
            // temp is the step sign (-1, 0 or 1). The loop passes the password at the first
            // character that is not the previous one plus temp, so "123456" and "111111" reach the
            // end and fail.
            int temp=Integer.compare(result,0);
            for(int i=1;i<cs.length;i++){
                if(cs[i]!=c+temp)
                    return true;
                c=cs[i];
            }
        }
        return false;
    }

    /**
     * 判断手机号码合法性
     * @param mobile
     * @return
     */
    public static boolean isPhoneNumberValid(String mobile){
        // Requires exactly 11 digits, with 1 first and a digit from 3 to 9 second.
        return mobile!=null && mobile.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isUrlValid(String url){
        // The scheme must be http, https, ftp or file, and at least one character must follow
        // "://". The last character comes from a narrower class that excludes ? ! : , . and ;, so
        // text ending in a dot fails.
        String urlReg="^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        return Pattern.compile(urlReg).matcher(url).matches();
    }

    public static JSONObject getUrlInfo(String str) {
        JSONObject json = new JSONObject();
        if (isEmpty(str))
            return json;
        else {
            String content = "";
            int index=str.indexOf('?');
            if(index!=-1){
                String[] strs = str.split("\\?");
                String temp = strs[0];
                if (isUrlValid(temp))
                    json.put("url", temp);
                if(strs.length>1)
                    content = strs[1];
            }else{
                // Without a '?', a valid URL has no query and gets an empty params object, while
                // any other text is read entirely as a query such as "a=1&b=2".
                if (isUrlValid(str)) {
                    json.put("url", str);
                    content = "";
                } else
                    content = str;
            }
            String[] params = content.split("&");
            if (params.length > 0){
                JSONObject js = new JSONObject();
                for (String param : params) {
                    // Pieces without '=' or with nothing after it are skipped, and "a=b=c" stores
                    // only "b" for a. A repeated key keeps its last value.
                    String[] strs = param.split("=");
                    if (strs.length > 1)
                        js.put(strs[0], strs[1]);
                }
                json.put("params", js);
            }
            return json;
        }
    }

    public static String byteToHex(byte b) {
        // Masking with 0xFF turns a signed byte into 0 to 255, so (byte) -1 gives "ff". A single
        // hex digit gets a leading 0, so 10 gives "0a".
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        //把数组每一字节换成16进制连成md5字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            // Adding 256 works like the 0xFF mask in byteToHex, turning -1 into 255. Output is
            // lowercase with two digits per byte, so {-1, 5} gives "ff05".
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

    /**hex字符串转byte
     * @param inHex 待转换的Hex字符串
     * @return  转换后的byte
     */
    public static byte hexToByte(String inHex){
        // parseInt reads the text as an unsigned value and the cast keeps the low 8 bits, so "ff"
        // (255) becomes -1; non-hex text throws NumberFormatException.
        return (byte)Integer.parseInt(inHex,16);
    }

    /**hex字符串转byte数组
     * @param inHex 待转换的Hex字符串
     * @return  转换后的byte数组结果
     */
    public static byte[] hexToByteArray(String inHex){
        int hexlen = inHex.length();
        byte[] result;
        // Odd-length input gets a leading "0" so it splits into whole pairs: "abc" becomes "0abc"
        // and gives two bytes, 0x0a and 0xbc. hexlen is raised first so the loop covers the padded
        // text.
        if (hexlen % 2 == 1){
            //奇数
            hexlen++;
            result = new byte[(hexlen/2)];
            inHex="0"+inHex;
        }else {
            //偶数
            result = new byte[(hexlen/2)];
        }
        int j=0;
        // Each two-character pair fills the next byte, and j advances once for every step of two
        // in i.
        for (int i = 0; i < hexlen; i+=2){
            result[j]=hexToByte(inHex.substring(i,i+2));
            j++;
        }
        return result;
    }

}
