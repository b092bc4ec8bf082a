/*
 * Checks that LogbackUtil.setConfigFile fills an unset Logback configuration property with the
 * classpath logback-test.xml and leaves a value already set alone.
 */
package com.obrerix.zxub.utils2.logger;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Logback's configuration file. */
public class LogbackUtilTest {
	private static final String KEY = "logback.configurationFile";

	@After
	public void clear() {
		// Removes the property so the next test starts unset.
		System.clearProperty(KEY);
	}

	@Test
	public void firstFileFoundIsSetAndASetValueIsKept() {
		System.clearProperty(KEY);
		LogbackUtil.setConfigFile();
		assertEquals(getClass().getClassLoader().getResource("logback-test.xml").toString(), System.getProperty(KEY));

		System.setProperty(KEY, "mine.xml");
		LogbackUtil.setConfigFile();
		assertEquals("mine.xml", System.getProperty(KEY));
	}
}
