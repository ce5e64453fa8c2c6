/*
 * Drives the device side of a test from short text steps. apply parses one space-separated step
 * and sets the lock credential, enrolled fingerprints, enrolled faces or in-screen sensor bounds
 * through the platform helpers. present feeds one face or fingerprint match result. drawPattern
 * replays a pattern as touch events on the pattern view's inner view. Fingerprint steps declare
 * the fingerprint feature before they touch the fingerprint manager's shadow.
 */
package com.hihonor.coauthservice;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.internal.widget.LockPatternView;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.widget.LockScreenState;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

/**
 * The start's device steps: sets the stand-ins' device state and acts as the person's finger, face and pattern.
 *
 * device lock pin|password|pattern CREDENTIAL, device fingers COUNT, device faces ID..., device inscreen L T R B
 */
final class DeviceSteps {
    private DeviceSteps() {
    }

    /**
     * words[0] picks the step and the remaining words are its arguments; a step with too few words
     * fails with ArrayIndexOutOfBoundsException, and an unknown step throws
     * IllegalArgumentException.
     */
    static void apply(Context context, String rest) {
        // Leading whitespace yields an empty first word, so such a step falls to the default
        // branch and throws.
        String[] words = rest.split("\\s+");
        switch (words[0]) {
            case "lock":
                // "pin" maps to numeric quality and "pattern" to PASSWORD_QUALITY_SOMETHING; any
                // other word, such as "password", falls through to alphabetic.
                int quality = "pin".equals(words[1]) ? DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                    : "pattern".equals(words[1]) ? DevicePolicyManager.PASSWORD_QUALITY_SOMETHING
                    : DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                LockScreenState.setCredential(quality, words[2]);
                break;
            case "fingers":
                sensor(context);
                fingerprints(context).setIsHardwareDetected(true);
                fingerprints(context).setDefaultFingerprints(Integer.parseInt(words[1]));
                break;
            case "faces":
                // "faces 3 7" gives {3, 7}; a bare "faces" gives an empty array but still turns
                // the face recognition property on.
                int[] faces = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    faces[i - 1] = Integer.parseInt(words[i]);
                }
                FaceRecognizeManager.setEnrolledFaces(faces);
                ShadowSystemProperties.override("ro.config.face_recognition", "true");
                break;
            case "inscreen":
                sensor(context);
                // The four numbers are passed in the header's order: left, top, right, bottom.
                FingerprintManagerEx.setInScreenSensor(new int[] {Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), Integer.parseInt(words[4])});
                break;
            default:
                throw new IllegalArgumentException("unknown device state " + words[0]);
        }
    }

    /**
     * Only "face" goes to the face manager; any other value of what is treated as a fingerprint
     * attempt.
     */
    static void present(Context context, String what, boolean match) {
        if ("face".equals(what)) {
            FaceRecognizeManager.present(match);
            return;
        }
        // The attempt is recorded first, then the fingerprint shadow reports success or failure to
        // the pending authentication callback.
        FingerprintManagerEx.recordAttempt(match);
        if (match) {
            fingerprints(context).authenticationSucceeds();
        } else {
            fingerprints(context).authenticationFails();
        }
    }

    /** A device with a fingerprint sensor declares the platform feature. */
    private static void sensor(Context context) {
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    }

    private static ShadowFingerprintManager fingerprints(Context context) {
        return Shadow.extract(context.getSystemService(FingerprintManager.class));
    }

    /**
     * Draws cells 1..9 (row by row) on the pattern view's inner platform view as a finger would: down on the first
     * cell, through the others, up on the last; the view itself reports the pattern.
     */
    static void drawPattern(View patternView, String cells) throws Exception {
        // The reflective read requires patternView to be an HwLockPatternViewEx that holds the
        // inner LockPatternView in mLockPatternView.
        Field inner = com.hihonor.android.widget.HwLockPatternViewEx.class.getDeclaredField("mLockPatternView");
        inner.setAccessible(true);
        LockPatternView view = (LockPatternView) inner.get(patternView);
        // Each cell spans a third of the padded content. With width 300 and no padding, cellWidth
        // is 100, and digit '5' (index 4, column 1, row 1) lands at x = 150, y = 150.
        float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        char[] digits = cells.trim().toCharArray();
        long down = SystemClock.uptimeMillis();
        // The loop runs length + 1 times and clamps the index on the last pass. For "123" it sends
        // down on 1, move on 2, move on 3, then up on 3. A single digit gives down and up on the
        // same cell, and an empty string fails on index -1.
        for (int i = 0; i <= digits.length; i++) {
            int cell = digits[Math.min(i, digits.length - 1)] - '1';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == digits.length ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_MOVE;
            float x = view.getPaddingLeft() + (cell % 3 + 0.5f) * cellWidth;
            float y = view.getPaddingTop() + (cell / 3 + 0.5f) * cellHeight;
            // All events share one down time and advance 20 ms per step; each event is recycled
            // once it has been dispatched.
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
