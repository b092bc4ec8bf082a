/*
 * Hands out metric and health-check registries per key, created lazily and cached in static maps,
 * but only when the loaded ztool2.metrics settings enable that key. A key is the usage type's name
 * joined to the extra parts with dots, and each setting name adds a suffix to it. Callers get null
 * for a disabled key and must check for it, while an enabled key returns the same registry on
 * every later call.
 */
package com.obrerix.zxub.utils2.metrics;

import com.obrerix.zxub.utils2.configuration.ConfigUtil;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsFactory {
	private static final Logger logger = LoggerFactory.getLogger(MetricsFactory.class);

	// A settings file that cannot be read enables nothing.
	private static final PropertiesConfiguration config = Objects.requireNonNullElse(ConfigUtil
			.getProperties("ztool2.metrics"), new PropertiesConfiguration());
	private static Map<String, MetricRegistry> metricRegistries = new ConcurrentHashMap<String, MetricRegistry>();
	private static Map<String, HealthCheckRegistry> healthCheckRegistries = new ConcurrentHashMap<String, HealthCheckRegistry>();

	/**
	 * If getName returns db, keys a and b give db.a.b, while no keys give db. with a trailing dot.
	 */
	private static String getKey(MetricsUsageType muType, String... keys) {
		return muType.getName() + "." + StringUtils.join(keys, ".");
	}

	public synchronized static MetricRegistry getMetricRegistry(
			MetricsUsageType muType, String... keys) {
		String key = getKey(muType, keys);

		// The flag is checked on every call, so a disabled key returns null even if a registry was
		// cached before.
		boolean enable = config.getBoolean(key
				+ ".metricRegistry.enable", false);
		if (!enable)
			return null;

		if (!metricRegistries.containsKey(key)) {
			MetricRegistry registry = new MetricRegistry();
			metricRegistries.put(key, registry);

			// just log to Slf4j all
			boolean reporter = config.getBoolean(key
					+ ".metricRegistry.reporter.enable", false);
			if (reporter) {
				Slf4jReporter slf4jReporter = Slf4jReporter.forRegistry(
						registry).outputTo(logger).convertRatesTo(TimeUnit.SECONDS)
						.convertDurationsTo(TimeUnit.MILLISECONDS).build();
				// The period is in seconds, read from the setting spelled peroid, and defaults to
				// 30.
				slf4jReporter.start(
						config.getLong(key + ".metricRegistry.reporter.peroid", 30L),
						TimeUnit.SECONDS);
			}
		}
		return metricRegistries.get(key);
	}
	
	/**
	 * Returns the map's live key view, which reflects registries added later.
	 */
	public synchronized static Set<String> getMetricRegistryKeys() {
		return metricRegistries.keySet();
	}

	public synchronized static HealthCheckRegistry getHealthCheckRegistry(MetricsUsageType muType,
			String... keys) {
		String key = getKey(muType, keys);

		boolean enable = config.getBoolean(key
				+ ".healthCheckRegistry.enable", false);
		if (!enable)
			return null;

		if (!healthCheckRegistries.containsKey(key)) {
			HealthCheckRegistry registry = new HealthCheckRegistry();
			healthCheckRegistries.put(key, registry);
		}
		return healthCheckRegistries.get(key);
	}
	
	/**
	 * This does not create a registry or check the enable flag, so an unknown key logs nothing.
	 * Healthy results log at debug level and failures at error level.
	 */
	public static void showHealthCheckRegistryStatus(MetricsUsageType muType,
			String... keys) {
		String key = getKey(muType, keys);
		if (healthCheckRegistries.containsKey(key)) {
			HealthCheckRegistry registry = healthCheckRegistries.get(key);
			for (Map.Entry<String, HealthCheck.Result> entry : registry.runHealthChecks()
					.entrySet()) {
				if (entry.getValue().isHealthy()) {
					logger.debug("{}: OK", entry.getKey());
				} else {
					logger.error("{}: FAIL, error message: {}", entry.getKey(),
							entry.getValue().getMessage());
				}
			}
		}
	}

	public synchronized static Set<String> getHealthCheckRegistryKeys() {
		return healthCheckRegistries.keySet();
	}
}
