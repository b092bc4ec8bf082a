/*
 * Points logback at the first of three config resources found on this class's loader, unless the
 * property is already set.
 */
package com.obrerix.zxub.utils2.logger;

import ch.qos.logback.core.util.Loader;

import java.net.URL;

public class LogbackUtil {
	public static void setConfigFile() {
		// 缺省使用logback.xml作为Log设置用
		if (System.getProperty("logback.configurationFile") == null) {
			ClassLoader myClassLoader = Loader.getClassLoaderOfObject(LogbackUtil.class);

			// Array order is priority, so logback.xml wins over logback-test.xml.
			String[] fileNames = { "logback.xml", "logback-test.xml", "logback.groovy" };
			URL url = null;
			for (String fileName : fileNames) {
				url = Loader.getResource(fileName, myClassLoader);
				if (url != null)
					break;
			}

			// If none is found, the property stays unset.
			if (url != null) {
				System.setProperty("logback.configurationFile", url.toString());
			}
		}
	}
}
