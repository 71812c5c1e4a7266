/*
 * Runtime annotation on a type that lists the names a service action is registered under; one
 * action may carry several names.
 */
package com.brasavo.framework.communication.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ServiceAction的名称
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionMapping {

	String[] value();

}
