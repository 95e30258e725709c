/*
 * Unchecked generic cast; a wrong target type fails later, where the result is used.
 */
package com.solrarix.appcore.util;

public class CastUtils {/**
 *
 *解决unchecked强制类型转化的警告
 */
@SuppressWarnings("unchecked")
    public static <T> T cast(Object obj){
    return (T) obj;
}
}
