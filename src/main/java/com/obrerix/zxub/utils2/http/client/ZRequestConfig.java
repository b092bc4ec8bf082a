/*
 * Returns a RequestConfig.Builder with the same timeouts (5000 ms defaults) and cookie policy that
 * HttpClientBuilders sets, so a caller can change single fields before build().
 */
package com.obrerix.zxub.utils2.http.client;

import com.obrerix.zxub.utils2.http.config.Configuration;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;

/**
 * 说    明: 默认请求配置参数构造器
 */
public class ZRequestConfig {
    public static RequestConfig.Builder getDefault() {
        return RequestConfig.custom()
                .setSocketTimeout(Configuration.config.getInt("request.soTimeout",5000))
                .setConnectTimeout(Configuration.config.getInt("request.connTimeout",5000))
                .setCookieSpec(CookieSpecs.IGNORE_COOKIES);
    }
}
