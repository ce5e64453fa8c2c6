/*
 * Stand-in for the vendor platform's com.hihonor.android.os.VibratorEx (named haptic effects), which is
 * not available outside the device. A named effect plays as the platform's predefined heavy click on the
 * platform Vibrator, when the device's vibrator supports that effect.
 */
package com.hihonor.android.os;

import android.app.ActivityThread;
import android.app.Application;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Plays named haptic effects.
 */
public class VibratorEx {
    /**
     * Tells whether the device can play the named effect.
     *
     * @param effect effect name
     * @return true when the vibrator is present and supports the effect
     */
    public boolean isSupportHwVibrator(String effect) {
        Vibrator vibrator = vibrator();
        return effect != null && vibrator != null && vibrator.hasVibrator()
                && vibrator.areAllEffectsSupported(VibrationEffect.EFFECT_HEAVY_CLICK)
                == Vibrator.VIBRATION_EFFECT_SUPPORT_YES;
    }

    /**
     * Plays the named effect; does nothing when the device cannot play it.
     *
     * @param effect effect name
     */
    public void setHwVibrator(String effect) {
        if (isSupportHwVibrator(effect)) {
            vibrator().vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
        }
    }

    private static Vibrator vibrator() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : app.getSystemService(Vibrator.class);
    }
}
