/*
 * Keeps one pooled connection manager per key, creating it on the first request for that key and
 * returning the stored instance afterwards. A null or empty key, or the key _HTTP_, selects the
 * default pool. Any other key is passed to PoolingConnectionManager as the SSL tag for its https
 * factory.
 */
package com.obrerix.zxub.utils2.http.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说    明: HttpClient 连接管理器工厂,负责创建连接管理器
 */
public class HttpConnectionManagerFactory {
    private static final Logger logger = LoggerFactory.getLogger(HttpConnectionManagerFactory.class);
    //连接池集合
    public static Map<String, PoolingHttpClientConnectionManager> pools = new ConcurrentHashMap<String, PoolingHttpClientConnectionManager>();
    //Http连接池的key
    private static final String KEY_HTTP = "_HTTP_";

    /**
     * 获取 PoolingHttpClientConnectionManager 连接管理器
     *
     * @return PoolingHttpClientConnectionManager
     */
    public static synchronized PoolingHttpClientConnectionManager get(String key) {
        if (StringUtils.isEmpty(key)) {
            key = KEY_HTTP;
        }
        if (!pools.containsKey(key)) {
            pools.put(key,
                    key.equals(KEY_HTTP)
                            ? new PoolingConnectionManager().getConnectionManager() :
                            new PoolingConnectionManager(key).getConnectionManager());
        }
        logger.debug("已获取连接池, key={}", key);
        return pools.get(key);
    }
}
