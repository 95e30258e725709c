/*
 * Runtime-retained field annotation read by BeanPropertyFilter; only the exact value "true", which
 * is the default, triggers string output.
 */
package com.solrarix.appcore.entity.pub;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * toString当string处理
 * <p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldToString {

    String value() default "true"; // 默认转

}
