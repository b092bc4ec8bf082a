/*
 * Checks MetricsFactory against the test's ztool2.metrics.properties. Enabled keys each get one
 * shared metric registry and one shared health check registry, and disabled keys get null. Failing
 * health checks are logged as errors, and counter values are logged later at INFO. A ListAppender
 * on the factory's logger captures its output. A second test reloads the factory with user.home
 * pointing at a folder in the settings file's place and expects no registry.
 */
package com.obrerix.zxub.utils2.metrics;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.obrerix.zxub.utils2.configuration.ConfigUtil;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/** Registries for the keys enabled in the test's ztool2.metrics.properties. */
public class MetricsFactoryTest {
	/**
	 * Minimal usage type named test, passed with each key.
	 */
	private static final MetricsUsageType TEST = () -> "test";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private static boolean logged(ListAppender<ILoggingEvent> appender, Level level, String text) {
		// Copies the list to an array first, because events may still be added from another thread
		// while this loops.
		for (ILoggingEvent event : appender.list.toArray(new ILoggingEvent[0])) {
			if (event.getLevel() == level && event.getFormattedMessage().contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void enabledKeysGetRegistriesThatReportAndCheck() throws Exception {
		Logger logger = (Logger) LoggerFactory.getLogger(MetricsFactory.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		appender.start();
		logger.addAppender(appender);
		// INFO keeps the counter report visible whatever level the configuration sets.
		logger.setLevel(Level.INFO);

		MetricRegistry metrics = MetricsFactory.getMetricRegistry(TEST, "on");
		assertSame(metrics, MetricsFactory.getMetricRegistry(TEST, "on"));
		assertNull(MetricsFactory.getMetricRegistry(TEST, "off"));
		HealthCheckRegistry checks = MetricsFactory.getHealthCheckRegistry(TEST, "on");
		assertSame(checks, MetricsFactory.getHealthCheckRegistry(TEST, "on"));
		assertNull(MetricsFactory.getHealthCheckRegistry(TEST, "off"));

		checks.register("good", new HealthCheck() {
			@Override
			protected Result check() {
				return Result.healthy();
			}
		});
		checks.register("bad", new HealthCheck() {
			@Override
			protected Result check() {
				return Result.unhealthy("down");
			}
		});
		MetricsFactory.showHealthCheckRegistryStatus(TEST, "on");
		// Only the unhealthy check is logged as an error, with its name and message.
		assertTrue(logged(appender, Level.ERROR, "bad: FAIL, error message: down"));
		assertFalse(logged(appender, Level.ERROR, "good"));

		metrics.counter("hits").inc();
		// Polls up to 30 times, 100 ms apart, because the counter report arrives later rather than
		// during the call.
		for (int i = 0; i < 30 && !logged(appender, Level.INFO, "name=hits"); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged(appender, Level.INFO, "type=COUNTER, name=hits, count=1"));
		// Restores the inherited level and removes the appender so other tests are unaffected.
		logger.setLevel(null);
		logger.detachAppender(appender);
	}

	@Test
	public void unreadableSettingsEnableNothing() throws Exception {
		// A folder in the home directory stands in the settings file's place, and root reads any file.
		home.newFolder("ztool2.metrics.properties");
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
		// Loads MetricsFactory and ConfigUtil afresh, so that the settings are read again.
		URL classes = MetricsFactory.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Other classes come from the parent as usual, but these two are defined again
				// from the classes folder, so their static settings are read under the new
				// user.home.
				if (!name.equals(MetricsFactory.class.getName()) && !name.equals(ConfigUtil.class.getName())) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		}) {
			// Called by reflection because the freshly loaded class is distinct from the one this
			// test was compiled against.
			assertNull(fresh.loadClass(MetricsFactory.class.getName())
					.getMethod("getMetricRegistry", MetricsUsageType.class, String[].class)
					.invoke(null, TEST, new String[] { "on" }));
		} finally {
			// Puts back the real home so later tests read the real settings.
			System.setProperty("user.home", userHome);
		}
	}
}
