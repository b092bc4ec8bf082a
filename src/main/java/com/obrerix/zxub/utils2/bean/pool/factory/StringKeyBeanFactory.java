/*
 * Base pool factory for string keys: subclasses build the object for a key in newInstance, and
 * this class wraps it for the pool and logs creation and destruction.
 */
package com.obrerix.zxub.utils2.bean.pool.factory;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>字符串key的BeanFactory</b>
 */
public abstract class StringKeyBeanFactory<T> extends BaseKeyedPooledObjectFactory<String, T> {

	private static Logger logger = LoggerFactory.getLogger(StringKeyBeanFactory.class);

	public abstract T newInstance(String key) throws Exception ;

	@Override
	public T create(String key) throws Exception {
		T ins = newInstance(key);
		// newInstance must not return null, since this log call reads the object's class.
		logger.debug("已创建类[{}]的一个实例", ins.getClass().getName());
		return ins;
	}

	@Override
	public PooledObject<T> wrap(T value) {
		return new DefaultPooledObject<T>(value);
	}

	@Override
	public void destroyObject(String key, PooledObject<T> p) throws Exception {
		logger.debug("已销毁类[{}]的一个实例, key={}", p.getObject().getClass().getName(), key);
		super.destroyObject(key, p);
	}
}
