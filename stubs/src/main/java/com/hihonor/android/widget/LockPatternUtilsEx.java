/*
 * Stand-in for the vendor platform's LockPatternUtilsEx. It is a real LockPatternUtils whose lock
 * settings service answers from the device state in LockScreenState, so the private
 * LockPatternUtils.getLong gives the PIN type of the stored credential.
 */

package com.hihonor.android.widget;

import android.content.Context;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;

/**
 * LockPatternUtils backed by the device's lock settings.
 */
public class LockPatternUtilsEx extends LockPatternUtils {
    /**
     * Settings key of the PIN type: 0 four digits, 1 six digits, -1 any other length.
     */
    public static final String KEY_PIN_TYPE = "lockscreen.pin_type";

    /**
     * Builds the utils on the device's lock settings.
     *
     * @param context context
     */
    public LockPatternUtilsEx(Context context) {
        super(context, new DeviceLockSettings());
    }

    /**
     * The lock settings service: only the PIN type is kept, derived from the stored PIN's length.
     */
    public static class DeviceLockSettings extends ILockSettings.Default {
        @Override
        public long getLong(String key, long defaultValue, int userId) {
            int pinLength = LockScreenState.getPinLength();
            if (!KEY_PIN_TYPE.equals(key) || pinLength == 0) {
                return defaultValue;
            }
            if (pinLength == 4) {
                return 0L;
            }
            return pinLength == 6 ? 1L : -1L;
        }
    }
}
