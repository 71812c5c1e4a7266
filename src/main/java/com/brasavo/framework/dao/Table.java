/*
 * Retained at runtime so it can be read by reflection on a class. It carries two optional strings,
 * name and value, both empty when not given.
 */
package com.brasavo.framework.dao;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 指定注解应用的位置
@Target(ElementType.TYPE)
// 指定注解运行时生命周期
@Retention(RetentionPolicy.RUNTIME)
// 指定注解是否出现在javadoc中
@Documented
public @interface Table {
	String name() default "";
	String value() default "";
}
