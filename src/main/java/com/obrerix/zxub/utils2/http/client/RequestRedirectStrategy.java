/*
 * Follows redirects only for GET and POST, compared case-insensitively; HEAD, PUT or any other
 * method gets no automatic redirect.
 */
package com.obrerix.zxub.utils2.http.client;

import org.apache.http.impl.client.DefaultRedirectStrategy;

/**
 * 说    明: Http重定向策略
 */
public class RequestRedirectStrategy extends DefaultRedirectStrategy {

    //需要重定向的方法
    private static final String[] REDIRECT_METHODS = new String[]{"GET", "POST"};

    @Override
    protected boolean isRedirectable(String method) {
        for (String m : REDIRECT_METHODS) {
            if (m.equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }
}
