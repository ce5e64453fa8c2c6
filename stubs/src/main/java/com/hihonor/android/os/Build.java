/*
 * Stand-in for the vendor platform's com.hihonor.android.os.Build (device identity), which is not
 * available outside the device. The device id is the device serial property.
 */
package com.hihonor.android.os;

import android.os.SystemProperties;

/**
 * Device identity.
 */
public class Build {
    /**
     * Returns the unique device id: the device serial (ro.serialno); empty or null when it is unset.
     *
     * @return device id or null
     */
    public static String getUDID() {
        return SystemProperties.get("ro.serialno", null);
    }
}
