/*
 * Stand-in for the vendor platform's com.hihonor.android.os.SystemPropertiesEx (system property reads),
 * which is not available outside the device. It reads the platform system properties.
 */
package com.hihonor.android.os;

import android.os.SystemProperties;

/**
 * System property reads with the caller's default.
 */
public class SystemPropertiesEx {
    /**
     * Returns the property, or the default when it is unset or empty.
     *
     * @param key property name
     * @param def default
     * @return value
     */
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    /**
     * Returns the property as an int, or the default when it is unset or not a number.
     *
     * @param key property name
     * @param def default
     * @return value
     */
    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    /**
     * Returns the property as a boolean, or the default when it is unset or not a boolean.
     *
     * @param key property name
     * @param def default
     * @return value
     */
    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
