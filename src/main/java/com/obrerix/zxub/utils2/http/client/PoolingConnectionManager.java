/*
 * Wraps a PoolingHttpClientConnectionManager whose connections use ZDnsResolver for name lookups.
 * The no-argument constructor registers the library's default SSL factory for https and sizes the
 * pool from the request.pool.http keys. The tagged constructor takes its https factory from
 * SSLConnectionSocketFactoryLoader for that tag and uses the request.pool.https keys, which have
 * smaller defaults. As a HookAble, doHook closes the pool and frees its sockets.
 */
package com.obrerix.zxub.utils2.http.client;

import com.obrerix.zxub.utils2.hook.HookAble;
import com.obrerix.zxub.utils2.http.config.Configuration;
import com.obrerix.zxub.utils2.http.dns.ZDnsResolver;
import com.obrerix.zxub.utils2.http.ssl.SSLConnectionSocketFactoryLoader;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明： HttpClient连接管理器，负责创建连接管理器
 * 池化的连接管理器
 */
public class PoolingConnectionManager extends HookAble {

    private static final Logger logger = LoggerFactory.getLogger(PoolingConnectionManager.class);
    //连接管理器
    private PoolingHttpClientConnectionManager pcm = null;

    /**
     * 构造默认连接管理器
     */
    public PoolingConnectionManager() {
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build();
        // The pool asks ZDnsResolver for addresses only when a route's target carries no preset
        // address, as with https hosts from ZRoutePlanner or hosts given with an explicit port.
        this.pcm = new PoolingHttpClientConnectionManager(socketFactoryRegistry, new ZDnsResolver());

        //最大连接数及每路由最大连接数
        pcm.setMaxTotal(Configuration.config.getInt("request.pool.http.maxTotal", 100));
        // With these defaults, one host and port gets at most 10 concurrent connections, and 10
        // such routes at full use reach the total of 100.
        pcm.setDefaultMaxPerRoute(Configuration.config.getInt("request.pool.http.maxPerRoute", 10));
    }

    /**
     * 构造带SSL校验的连接管理器
     */
    public PoolingConnectionManager(String sslTag) {
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactoryLoader.get(sslTag))
                .build();
        this.pcm = new PoolingHttpClientConnectionManager(socketFactoryRegistry, new ZDnsResolver());

        //最大连接数及每路由最大连接数
        pcm.setMaxTotal(Configuration.config.getInt("request.pool.https.maxTotal", 2));
        // With both defaults at 2, a tagged pool holds two connections in all, so a third
        // concurrent request waits until one is released.
        pcm.setDefaultMaxPerRoute(Configuration.config.getInt("request.pool.https.maxPerRoute", 2));
    }

    public PoolingHttpClientConnectionManager getConnectionManager() {
        return this.pcm;
    }

    public void doHook() throws Exception {
        logger.debug("开始释放连接占用的I/O资源...");
        // After close, this manager hands out no more connections.
        pcm.close();
        logger.debug("连接占用的I/O资源释放完毕.");
    }
}
