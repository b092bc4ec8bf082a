/*
 * Builds and keeps an HttpClient SSL socket factory per configuration tag. The pool's factory
 * reads "ssl.<tag>.cert.file", ".cert.password" and ".cert.trust", loads the file as both key
 * store and trust store, and builds an SSL context limited to TLSv1.2 and TLSv1.3. get borrows the
 * object and returns it straight away, so callers keep no lease and have nothing to give back.
 */
package com.obrerix.zxub.utils2.http.ssl;

import com.obrerix.zxub.utils2.bean.pool.PoolUtil;
import com.obrerix.zxub.utils2.bean.pool.factory.StringKeyBeanFactory;
import com.obrerix.zxub.utils2.http.config.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.pool2.KeyedObjectPool;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLConnectionSocketFactoryLoader {
    private static class ZSSLConnectionSocketFactory extends StringKeyBeanFactory<SSLConnectionSocketFactory> {
        @SuppressWarnings("deprecation")
        @Override
        public SSLConnectionSocketFactory newInstance(String tag) throws Exception {
            String filePath = Configuration.config.getString("ssl." + tag + ".cert.file", "");
            String password = Configuration.config.getString("ssl." + tag + ".cert.password", "");

            // Both stores use the JVM default key store type, so the file must be in that format;
            // a missing or unreadable file or a wrong password throws, which makes the borrow
            // fail.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream instream = new FileInputStream(new File(filePath));
            try {
                keyStore.load(instream, password.toCharArray());
            } finally {
                instream.close();
            }

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A fresh stream is opened because the first one was closed after loading the key
            // store.
            instream = new FileInputStream(filePath);
            try {
                trustStore.load(instream, password.toCharArray());
            } finally {
                instream.close();
            }

            // Trust defaults to true when the key is absent; when it is false, the context gets
            // key material only and no trust material from this file.
            boolean isTrust = Configuration.config.getBoolean("ssl." + tag + ".cert.trust", true);
            // Trust own CA: the certificates in the keystore
            SSLContext sslcontext = null;
            if (isTrust) {
                // Passing null as the trust strategy keeps normal certificate checks against the
                // loaded trust store.
                sslcontext = SSLContexts.custom()
                        .loadKeyMaterial(keyStore, password.toCharArray())
                        .loadTrustMaterial(trustStore, null).build();
            } else {
                sslcontext = SSLContexts.custom()
                        .loadKeyMaterial(keyStore, password.toCharArray()).build();
            }
            // Allow TLSv1.2 and TLSv1.3 only, and check the server's host name
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    sslcontext, new String[] { "TLSv1.2", "TLSv1.3" }, null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            logger.debug("已加载SSL证书文件, tag={}, filepath={}", tag, filePath);
            return sslsf;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(SSLConnectionSocketFactoryLoader.class);

    private static ZSSLConnectionSocketFactory factory = null;
    private static KeyedObjectPool<String, SSLConnectionSocketFactory> pool = null;

    static {
        factory = new ZSSLConnectionSocketFactory();
        pool = PoolUtil.create(factory, true);
    }

    public static SSLConnectionSocketFactory get(String tag) {
        try {
            SSLConnectionSocketFactory sslsf = pool.borrowObject(tag);
            pool.returnObject(tag, sslsf);
            logger.debug("已获取SSL配置, tag={}", tag);
            return sslsf;
        } catch (Exception e) {
            logger.error("获取SSL配置时发生错误, tag={}", tag, e);
            // Errors are logged and null is returned, so callers must handle a null factory.
            return null;
        }
    }
}
