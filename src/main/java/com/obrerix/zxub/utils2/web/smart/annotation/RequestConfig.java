/*
 * Marks a method for SmartHttp interception and holds settings copied onto its ZRequest.
 */
package com.obrerix.zxub.utils2.web.smart.annotation;

import com.obrerix.zxub.utils2.web.smart.Method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestConfig
{
    Method method() default Method.GET;
    String url() default "";
    String referer() default "";
    String targetIp() default "";
    boolean dnsPolling() default false;
    boolean enableCookie() default false;
    /**
     * Used only when no parameter carries SslTag.
     */
    String sslTag() default "";
    String userIdentity() default "";
    String requestEncode() default "UTF-8";
    /**
     * Decodes String and Document responses, while requestEncode encodes the RequestData map.
     */
    String responseEncode() default "AUTO";
}
