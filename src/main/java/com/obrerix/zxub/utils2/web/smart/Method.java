/*
 * HTTP verbs that SmartHttp maps to GET or POST requests.
 */
package com.obrerix.zxub.utils2.web.smart;

public enum Method
{
    GET,
    POST;
}
