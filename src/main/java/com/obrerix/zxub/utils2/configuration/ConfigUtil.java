/*
 * Loads properties and XML configuration files by base name and caches each loaded object with no
 * eviction, so repeated calls with the same name share one object. Each loaded object reloads its
 * contents when its file changes on disk. Both lookups are synchronized on the class, so a name is
 * loaded at most once even under concurrent calls. A failed load is logged, returns null and is
 * not cached, so the next call tries again.
 */
package com.obrerix.zxub.utils2.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {

	private static final Logger logger = LoggerFactory
			.getLogger(ConfigUtil.class);

	static {
		// List values in every configuration created afterwards are split on '|' instead of the
		// default comma, and this static block runs before any file is loaded here.
		AbstractConfiguration.setDefaultListDelimiter('|');
	}

	private static Map<String, PropertiesConfiguration> propertiesConfigurationCache = new ConcurrentHashMap<String, PropertiesConfiguration>();
	private static Map<String, XMLConfiguration> xmlConfigurationCache = new ConcurrentHashMap<String, XMLConfiguration>();

	/**
	 * 获得指定名字的配置文件<br>
	 * <b>注意：请勿用在遍历中</b>
	 * 
	 * @param configFileName
	 *            文件名(不含 .properties 扩展名)
	 * 
	 * @return PropertiesConfiguration 配置对象
	 */
	public synchronized static PropertiesConfiguration getProperties(
			String configFileName) {
		if (propertiesConfigurationCache.containsKey(configFileName)) {
			return propertiesConfigurationCache.get(configFileName);
		}

		try {
			// The name gets .properties appended, so "app" loads app.properties while the cache
			// key stays "app".
			PropertiesConfiguration config = new PropertiesConfiguration(
					configFileName + ".properties");
			config.setReloadingStrategy(new FileChangedReloadingStrategy());
			propertiesConfigurationCache.put(configFileName, config);
			return config;
		} catch (ConfigurationException e) {
			logger.error(
					"getConfiguration(String) - 读取属性文件发生错误 - configFileName={}",
					configFileName, e);
		}
		return null;
	}

	/**
	 * 获得指定名字的配置文件<br>
	 * <b>注意：请勿用在遍历中</b>
	 * 
	 * @param configFileName
	 *            文件名(不含 .xml 扩展名)
	 * 
	 * @return XMLConfiguration 配置对象
	 */
	public synchronized static XMLConfiguration getXml(String configFileName) {
		if (xmlConfigurationCache.containsKey(configFileName)) {
			return xmlConfigurationCache.get(configFileName);
		}

		try {
			XMLConfiguration config = new XMLConfiguration(configFileName
					+ ".xml");
			config.setReloadingStrategy(new FileChangedReloadingStrategy());
			xmlConfigurationCache.put(configFileName, config);
			return config;
		} catch (ConfigurationException e) {
			logger.error(
					"getConfiguration(String) - 读取属性文件发生错误 - configFileName={}",
					configFileName, e);
		}
		return null;
	}

	public static void main(String[] args) {
		System.out.println(ConfigUtil.getProperties("c:/ztool2.ssh")
				.getString("config.weiboss.host"));
	}
}
