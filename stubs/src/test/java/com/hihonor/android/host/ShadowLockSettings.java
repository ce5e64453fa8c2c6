/*
 * Test-host stand-in: the platform's lock settings service, which Robolectric does not provide. Every
 * LockPatternUtils reads it from the device state (LockScreenState), as LockPatternUtilsEx does.
 */
package com.hihonor.android.host;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.hihonor.android.widget.LockPatternUtilsEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The lock settings service on the Robolectric host.
 */
@Implements(value = LockPatternUtils.class, isInAndroidSdk = false)
public class ShadowLockSettings {
    /**
     * The device's lock settings.
     */
    @Implementation
    public ILockSettings getLockSettings() {
        return new LockPatternUtilsEx.DeviceLockSettings();
    }
}
