/*
 * Keeps HttpClient cookie stores in a keyed pool so that a store and its cookies can be handed out
 * again for the same string key. get borrows a store, and the factory creates an empty
 * BasicCookieStore when a new one is needed; the caller must pass the store back with returnCookie
 * under the same key.
 */
package com.obrerix.zxub.utils2.http.cookie;

import com.obrerix.zxub.utils2.bean.pool.PoolUtil;
import com.obrerix.zxub.utils2.bean.pool.factory.StringKeyBeanFactory;

import java.util.List;

import org.apache.commons.pool2.KeyedObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieStoreUtil {

    private static class CookieStoreFactory extends StringKeyBeanFactory<CookieStore> {
        @Override
        public PooledObject<CookieStore> wrap(CookieStore instance) {
            return new DefaultPooledObject<CookieStore>(instance);
        }
        @Override
        public CookieStore newInstance(String key) throws Exception {
            return new BasicCookieStore();
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(CookieStoreUtil.class);

    private static CookieStoreFactory factory = null;
    private static KeyedObjectPool<String, CookieStore> pool = null;

    static {
        factory = new CookieStoreFactory();
        pool = PoolUtil.create(factory, true);
    }

    public static CookieStore get(String key) {
        CookieStore cs = null;
        try {
            cs = pool.borrowObject(key);
            logger.debug("已获取CookieStore, key={}", key);
        } catch (Exception e) {
            logger.error(e.getMessage());
            // On any borrow failure the caller still gets a usable, empty store, but it is created
            // directly rather than through the pool.
            cs = new BasicCookieStore();
            logger.debug("获取CookieStore失败，自动创建, key={}", key);
        }
        return cs;
    }

    public static void returnCookie(String key, CookieStore cs) {
        logger.debug("开始释放CookieStore, key={}", key);
        try {
            // Return failures are only logged, so the caller never sees an exception from this
            // method.
            pool.returnObject(key, cs);
        } catch (Exception e) {
            logger.error("释放资源出错", e);
        }
        logger.debug("已释放CookieStore, key={}", key);
    }

    public static void show(String key) throws Exception {
        // Unlike get, borrow errors propagate here; the store is returned before its cookies are
        // read, so this method only prints them and keeps no lease.
        CookieStore cs = pool.borrowObject(key);
        pool.returnObject(key, cs);
        List<Cookie> cookies = cs.getCookies();
        if (cookies.isEmpty()) {
            System.out.println("Local cookie: empty");
        }
        for (int i = 0; i < cookies.size(); i++) {
            System.out.println("Local cookie: " + cookies.get(i));
        }
    }
}
