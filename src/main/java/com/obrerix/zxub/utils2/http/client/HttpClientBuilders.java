/*
 * Builds a preconfigured HttpClientBuilder that callers finish and build themselves. The builder
 * gets a fixed User-Agent, the default scheme port resolver and a ZRoutePlanner that uses the same
 * resolver. When request.proxy.enable is true, a DefaultProxyRoutePlanner replaces that planner.
 * Timeouts and cookie handling come from Configuration, and the retry and redirect behavior come
 * from RequestRetryHandler and RequestRedirectStrategy, both obtained through BeanLoader.
 */
package com.obrerix.zxub.utils2.http.client;

import com.obrerix.zxub.utils2.bean.BeanLoader;
import com.obrerix.zxub.utils2.http.config.Configuration;

import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明： 客户端构建器
 */
public class HttpClientBuilders {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientBuilders.class);

    /**
     * 默认配置下的请求客户端构建器
     *
     * @return HttpClientBuilder
     */
    public static HttpClientBuilder newInstance() {
        SchemePortResolver schemePortResolver = DefaultSchemePortResolver.INSTANCE;
        // The builder and the planner share one resolver, so the planner fills in a missing port
        // the same way the client does.
        HttpRoutePlanner routePlanner = new ZRoutePlanner(schemePortResolver);
        String userAgent = "Mozilla/5.0 (Windows NT 5.1; zh-CN) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";

        HttpClientBuilder builder = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setSchemePortResolver(schemePortResolver)
                .setRoutePlanner(routePlanner);

        //如果开启了代理功能,则设置之
        if (Configuration.config.getBoolean("request.proxy.enable", false)) {
            String proxyHost = Configuration.config.getString("request.proxy.host", "");
            // The defaults are an empty host and port 0, so request.proxy.host and
            // request.proxy.port are expected to be set whenever the proxy is enabled.
            int proxyPort = Configuration.config.getInt("request.proxy.port", 0);
            logger.debug("使用代理，host={}，port={}", proxyHost, proxyPort);
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            DefaultProxyRoutePlanner proxyRoutePlanner = new DefaultProxyRoutePlanner(proxy);
            // This replaces ZRoutePlanner, so with a proxy the _target_ip and _dns_polling headers
            // are not handled.
            builder.setRoutePlanner(proxyRoutePlanner);
        }

        //设置默认请求配置
        builder.setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(Configuration.config.getInt("request.soTimeout", 5000))
                        .setConnectTimeout(Configuration.config.getInt("request.connTimeout", 5000))
                        .setCookieSpec(CookieSpecs.IGNORE_COOKIES).build()
        );
        // The request config above defaults both timeouts to 5000 ms and ignores cookies, the same
        // settings ZRequestConfig.getDefault builds. The redirect strategy set next limits
        // automatic redirects to GET and POST.
        builder.setRetryHandler(BeanLoader.self().singleton(RequestRetryHandler.class));
        builder.setRedirectStrategy(BeanLoader.self().singleton(RequestRedirectStrategy.class));
        return builder;
    }
}
