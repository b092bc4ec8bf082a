/*
 * Turns cglib's MethodInterceptor into one abstract method, so a subclass given to ProxyUtil.proxy
 * receives each intercepted call with its proxy, reflected method, arguments and MethodProxy.
 */
package com.obrerix.zxub.utils2.reflect.proxy.callback;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Hands each call intercepted by a cglib proxy to doIntercept.
 */
public abstract class MethodWrapper implements MethodInterceptor {

    /**
     * Returns whatever doIntercept returns as the call's result, and lets its exceptions reach the
     * caller of the proxied method.
     */
    public Object intercept(Object proxy, Method method, Object[] params, MethodProxy methodProxy) throws Throwable {
        return doIntercept(proxy, method, params, methodProxy);
    }

    public abstract Object doIntercept(Object proxy, Method method, Object[] params, MethodProxy methodProxy)
            throws Throwable;
}
