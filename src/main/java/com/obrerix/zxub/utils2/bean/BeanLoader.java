/*
 * Hands out objects of a given class through two pools keyed by class, both filled by one factory
 * that calls the class's no-argument constructor. The singleton pool holds one object per class
 * and takes it back after each call, while the prototype pool discards each object it lends, so
 * each call builds a new one.
 */
package com.obrerix.zxub.utils2.bean;

import com.obrerix.zxub.utils2.bean.pool.PoolUtil;
import com.obrerix.zxub.utils2.bean.pool.factory.ClassKeyBeanFactory;

import org.apache.commons.pool2.KeyedObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanLoader {

	private Logger logger = LoggerFactory.getLogger(BeanLoader.class);

	private static BeanLoader instance = null;

	private KeyedObjectPool<Class<?>, Object> singletonPool = null;
	private KeyedObjectPool<Class<?>, Object> prototypePool = null;

	private BeanLoader() {
		ClassKeyBeanFactory<Class<?>> factory = new ClassKeyBeanFactory<Class<?>>();
		this.singletonPool = PoolUtil.create(factory, true);
		this.prototypePool = PoolUtil.create(factory, false);
	}

	/**
	 * Synchronized so that concurrent first calls build just one loader.
	 */
	public synchronized static BeanLoader self() {
		if (instance == null) {
			instance = new BeanLoader();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	public <T> T singleton(Class<T> clazz) {
		try {
			T ret = (T) this.singletonPool.borrowObject(clazz);
			this.singletonPool.returnObject(clazz, ret);
			logger.debug("类[{}]的单例对象获取成功", clazz.getName());
			return ret;
		} catch (Exception e) {
			// Any failure, such as a class without an accessible no-argument constructor, is
			// logged and yields null.
			logger.error("获取类[{}]的单例对象时发生错误", clazz.getName(), e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T prototype(Class<T> clazz) {
		try {
			// Invalidated at once, so the pool frees its slot and the next call makes a new object.
			T ret = (T) this.prototypePool.borrowObject(clazz);
			this.prototypePool.invalidateObject(clazz, ret);
			logger.debug("类[{}]的实例对象获取成功", clazz.getName());
			return ret;
		} catch (Exception e) {
			logger.error("获取类[{}]的对象时发生错误", clazz.getName(), e);
			return null;
		}
	}

}
