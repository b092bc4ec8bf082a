package com.obrerix.zxub.utils2.metrics;

/**
 * The use that a registry serves; its name begins the registry's key. Callers hand in their own type.
 */
public interface MetricsUsageType {
	String getName();
}
