/*
 * Creates keyed object pools from a factory and the settings built by the pool ConfigUtil,
 * wrapping each pool in an eroding pool.
 */
package com.obrerix.zxub.utils2.bean.pool;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.KeyedObjectPool;
import org.apache.commons.pool2.PoolUtils;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class PoolUtil {

	/**
	 * 创建一个连接池
	 * 
	 * @param factory
	 *            连接工厂
	 * @param isSingleton
	 *            是否是单例每个key只产生一个连接对象
	 */
	public static KeyedObjectPool create(BaseKeyedPooledObjectFactory factory,
			boolean isSingleton) {
		return create(factory, isSingleton, 0, 0);
	}

	/**
	 * 创建一个连接池
	 * 
	 * @param factory
	 *            连接工厂
	 * @param isSingleton
	 *            是否是单例每个key只产生一个连接对象
	 * @param maxTotal
	 *            最大连接数(为 0 时使用默认配置)
	 * @param maxTotalPerKey
	 *            每个key的最大连接数(当 isSingleton == true，该参数无用)
	 */
	public static KeyedObjectPool create(BaseKeyedPooledObjectFactory factory,
			boolean isSingleton, int maxTotal, int maxTotalPerKey) {
		GenericKeyedObjectPoolConfig config = null;
		// A maxTotal of 0 selects the defaults of 500 in total and 10 per key (1 for singletons),
		// and maxTotalPerKey is then ignored.
		if (maxTotal == 0) {
			config = ConfigUtil.getKeyedPoolConfig(isSingleton);
		} else {
			config = ConfigUtil.getKeyedPoolConfig(isSingleton, maxTotal,
					maxTotalPerKey);
		}
		KeyedObjectPool pool = new GenericKeyedObjectPool(factory, config);
		// The eroding wrapper from commons-pool shrinks the idle set over time when demand drops,
		// on top of the evictor set up in the settings.
		pool = PoolUtils.erodingPool(pool);
		return pool;
	}
}
