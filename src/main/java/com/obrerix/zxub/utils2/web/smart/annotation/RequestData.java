/*
 * Marks the parameter whose Map<String, String> SmartHttp sends as request data.
 */
package com.obrerix.zxub.utils2.web.smart.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestData
{

}
