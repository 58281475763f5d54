/*
 * Reads a JVM system property by key, and falls back to the default when it is unset or blank.
 */
package kd.eafc.common.helper;

import kd.eafc.common.util.StringUtil;

/**
 * Settings, given as system properties.
 */
public class ConfigHelper {

    public static String getValueIfEmpty(String key, String defaultValue) {
        String value = System.getProperty(key);
        return StringUtil.isBlank(value) ? defaultValue : value;
    }
}
