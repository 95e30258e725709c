/*
 * fastjson ValueFilter that, while serializing, swaps a property's value for its string form when
 * the matching field carries FieldToString with value "true".
 */
package com.solrarix.appcore.entity.pub;

import com.alibaba.fastjson.serializer.ValueFilter;

import java.lang.reflect.Field;

/**
 * 带FieldToString注解的属性按字符串输出
 * <p>
 */
public class BeanPropertyFilter implements ValueFilter {

    @Override
    public Object process(Object object, String name, Object value) {
        try {
            // getDeclaredField searches only the object's own class, so an inherited or unmatched
            // name throws and the value passes through unchanged.
            Field field = object.getClass().getDeclaredField(name);
            FieldToString fieldToString = field.getAnnotation(FieldToString.class);
            boolean isNeedToString = fieldToString != null ? "true".equals(fieldToString.value()) : false;
            if (isNeedToString && value != null) {
                // For example a Long 123 becomes "123", written as a quoted JSON string.
                value = value + "";
            }
        } catch (Exception e) {
            // 找不到字段时按原值输出
        }
        return value;
    }
}
