/*
 * Marks the parameter that SmartHttp fills with the response, or writes it into, before the method
 * runs.
 */
package com.obrerix.zxub.utils2.web.smart.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ResponseData
{

}
