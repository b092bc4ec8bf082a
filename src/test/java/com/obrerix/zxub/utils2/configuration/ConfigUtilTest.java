/*
 * Tests ConfigUtil's caching, its '|' list delimiter, reloading after a file changes and the null
 * it returns for missing files. Files live in a temporary folder and are named without their
 * extension, as getProperties and getXml expect.
 */
package com.obrerix.zxub.utils2.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Configuration files. */
public class ConfigUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void propertiesAreCachedSplitAndReloaded() throws Exception {
		File file = tmp.newFile("app.properties");
		Files.writeString(file.toPath(), "list=a|b\nname=first\n");
		// The extension is left off because getProperties appends it.
		String name = new File(tmp.getRoot(), "app").getPath();

		PropertiesConfiguration config = ConfigUtil.getProperties(name);
		assertEquals(Arrays.asList("a", "b"), config.getList("list"));
		assertEquals("first", config.getString("name"));
		// The second call returns the cached instance rather than loading the file again.
		assertSame(config, ConfigUtil.getProperties(name));

		Files.writeString(file.toPath(), "list=a|b\nname=second\n");
		// The modification time is pushed 10 s ahead so the change shows even if the rewrite lands
		// in the same timestamp, and the 5.1 s sleep outlasts the reloading strategy's default 5 s
		// check interval.
		file.setLastModified(file.lastModified() + 10000);
		Thread.sleep(5100);
		assertEquals("second", config.getString("name"));
	}

	@Test
	public void xmlIsReadAndMissingFilesGiveNull() throws Exception {
		Files.writeString(tmp.newFile("app.xml").toPath(), "<app><name>x</name></app>");
		assertEquals("x", ConfigUtil.getXml(new File(tmp.getRoot(), "app").getPath()).getString("name"));
		// Nothing named "none" exists, so both loads fail, log, and return null.
		assertNull(ConfigUtil.getProperties(new File(tmp.getRoot(), "none").getPath()));
		assertNull(ConfigUtil.getXml(new File(tmp.getRoot(), "none").getPath()));
	}
}
