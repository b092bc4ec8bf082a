/*
 * Static holder of the "ztool2.http" properties that the DNS resolver and SSL loader read.
 */
package com.obrerix.zxub.utils2.http.config;

import com.obrerix.zxub.utils2.configuration.ConfigUtil;

import org.apache.commons.configuration.PropertiesConfiguration;

public class Configuration {
    public static PropertiesConfiguration config = ConfigUtil.getProperties("ztool2.http");
}
