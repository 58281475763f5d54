/*
 * Treats null, empty and whitespace-only strings alike as blank.
 */
package kd.eafc.common.util;

public class StringUtil {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
