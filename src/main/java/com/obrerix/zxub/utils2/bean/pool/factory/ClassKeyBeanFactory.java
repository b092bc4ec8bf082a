/*
 * Pool factory that builds objects by calling the key class's no-argument constructor and wraps
 * them in default pooled-object holders, logging creation and destruction.
 */
package com.obrerix.zxub.utils2.bean.pool.factory;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>类key的BeanFactory</b>
 */
public class ClassKeyBeanFactory<T> extends BaseKeyedPooledObjectFactory<Class<T>, T> {

	private static Logger logger = LoggerFactory.getLogger(ClassKeyBeanFactory.class);

	@Override
	public T create(Class<T> clazz) throws Exception {
		// Throws when the class is abstract or lacks an accessible no-argument constructor, and
		// the pool passes that exception on to the borrower.
		T object = clazz.newInstance();
		logger.debug("已创建类[{}]的一个实例", clazz.getName());
		return object;
	}

	@Override
	public PooledObject<T> wrap(T object) {
		return new DefaultPooledObject<T>(object);
	}

	@Override
	public void destroyObject(Class<T> key, PooledObject<T> p) throws Exception {
		logger.debug("已销毁类[{}]的一个实例", key.getName());
		super.destroyObject(key, p);
	}
}
