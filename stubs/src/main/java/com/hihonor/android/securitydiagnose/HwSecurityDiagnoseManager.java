/*
 * Stand-in for the vendor platform's com.hihonor.android.securitydiagnose.HwSecurityDiagnoseManager
 * (root detection), which is not available outside the device. The device counts as rooted when its
 * build is not secure (ro.secure=0).
 */
package com.hihonor.android.securitydiagnose;

import android.os.SystemProperties;

/**
 * Security diagnose service.
 */
public class HwSecurityDiagnoseManager {
    private static final HwSecurityDiagnoseManager INSTANCE = new HwSecurityDiagnoseManager();

    /**
     * Returns the service.
     *
     * @return the service
     */
    public static HwSecurityDiagnoseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the root status.
     *
     * @return 0 not rooted, 1 rooted
     */
    public int getRootStatusSync() {
        return SystemProperties.getBoolean("ro.secure", true) ? 0 : 1;
    }
}
