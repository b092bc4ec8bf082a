/*
 * Builds keyed object pool configurations: one object per key when isSingleton is true, otherwise
 * a per-key cap, with the total raised to at least that cap.
 */
package com.obrerix.zxub.utils2.bean.pool;

import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class ConfigUtil {

	/**
	 * 返回一个连接池配置对象.<br>
	 * 其最大连接数默认为 500<br>
	 * 单个key最大不超过 10 (不超过 1，如果 isSingleton = true)
	 * 
	 * @param isSingleton
	 *            是否是单例每个key只产生一个连接对象
	 */
	public static GenericKeyedObjectPoolConfig getKeyedPoolConfig(
			boolean isSingleton) {
		return ConfigUtil.getKeyedPoolConfig(isSingleton, 500, 10);
	}

	/**
	 * @param isSingleton
	 *            是否是单例每个key只产生一个连接对象
	 * @param maxTotal
	 *            最大连接数
	 * @param maxTotalPerKey
	 *            每个key的最大连接数 (isSingleton=true 时,1)
	 */
	public static GenericKeyedObjectPoolConfig getKeyedPoolConfig(
			boolean isSingleton, int maxTotal, int maxTotalPerKey) {
		// 保证最大连接数不小于每个key的最大连接数
		if (maxTotal < maxTotalPerKey) {
			maxTotal = maxTotalPerKey;
		}

		GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
		config.setMaxTotal(maxTotal);
		// With isSingleton true the per-key cap is 1 whatever is passed; for example (true, 500,
		// 10) gives a total of 500 and 1 per key.
		config.setMaxTotalPerKey(isSingleton ? 1 : maxTotalPerKey);

		config.setBlockWhenExhausted(true);
		config.setMinIdlePerKey(0);
		config.setMaxWaitMillis(1000 * 60);
		config.setNumTestsPerEvictionRun(Integer.MAX_VALUE);
		config.setTestOnBorrow(true);
		config.setTestOnReturn(false);
		config.setTestWhileIdle(false);
		// Every minute the evictor checks all idle objects, because the test count is unbounded,
		// and removes those idle for more than 10 minutes.
		config.setTimeBetweenEvictionRunsMillis(1000 * 60);
		config.setMinEvictableIdleTimeMillis(1000 * 60 * 10);
		return config;
	}
}
