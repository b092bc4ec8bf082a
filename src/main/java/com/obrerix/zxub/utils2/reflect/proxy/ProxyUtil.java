package com.obrerix.zxub.utils2.reflect.proxy;

import com.obrerix.zxub.utils2.reflect.proxy.callback.MethodWrapper;

import net.sf.cglib.proxy.Enhancer;

public class ProxyUtil {

    /**
     * Makes an instance of a cglib subclass of the class, whose calls go through the wrapper. The
     * class needs a no-argument constructor.
     */
    public static Object proxy(Class<?> clazz, MethodWrapper wrapper) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(clazz);
        enhancer.setCallback(wrapper);
        return enhancer.create();
    }
}
