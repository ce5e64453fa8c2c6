/*
 * Stand-in for the vendor platform's FaceRecognizeManager (face authentication). The enrolled
 * faces, the wrong-try lockout and the face the person presents are device state set here by the
 * start and tests; results go to the callback on the main looper.
 */

package com.hihonor.android.facerecognition;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

/**
 * Face sensor of the device. Callbacks carry module 2 and the request id. Event 1 carries a
 * result code (3 mismatch, 5 not initialised, 8 locked out), event 6 a match with the face id,
 * event 2 with code 0 a confirmed cancel.
 */
public class FaceRecognizeManager {
    /**
     * Module id of face authentication in callbacks.
     */
    public static final int MODULE_AUTH = 2;

    /**
     * Event carrying a result code.
     */
    public static final int EVENT_RESULT = 1;

    /**
     * Event confirming a cancel.
     */
    public static final int EVENT_CANCELED = 2;

    /**
     * Event carrying the id of the matched face.
     */
    public static final int EVENT_MATCHED = 6;

    /**
     * Result code: the face did not match.
     */
    public static final int CODE_MISMATCH = 3;

    /**
     * Result code: the manager was not initialised.
     */
    public static final int CODE_NOT_INIT = 5;

    /**
     * Result code: locked out after too many wrong tries.
     */
    public static final int CODE_LOCKOUT = 8;

    /**
     * Wrong tries before the sensor locks.
     */
    public static final int MAX_FAILED_ATTEMPTS = 5;

    /**
     * Lock time after the last allowed wrong try, in milliseconds.
     */
    public static final long LOCKOUT_MILLIS = 30_000L;

    private static int[] sEnrolledFaceIds = new int[0];

    private static int sFailedAttempts;

    private static long sLockedUntil;

    private static FaceRecognizeManager sPendingManager;

    private static int sPendingReqId;

    private final FaceRecognizeCallback mCallback;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mIsInitialized;

    /**
     * Builds the manager.
     *
     * @param context  context
     * @param callback receives the events
     */
    public FaceRecognizeManager(Context context, FaceRecognizeCallback callback) {
        mCallback = callback;
    }

    /**
     * Sets the enrolled faces.
     *
     * @param faceIds ids of the enrolled faces; none for no face
     */
    public static synchronized void setEnrolledFaces(int... faceIds) {
        sEnrolledFaceIds = faceIds.clone();
    }

    /**
     * The person presents a face to the running authentication: a match reports the first
     * enrolled face's id and clears the wrong-try count; a mismatch (or a match with no enrolled
     * face) counts one wrong try, locks the sensor after MAX_FAILED_ATTEMPTS and reports code 3.
     *
     * @param isMatch whether the face is an enrolled one
     * @return false when no authentication was running
     */
    public static synchronized boolean present(boolean isMatch) {
        FaceRecognizeManager manager = sPendingManager;
        if (manager == null) {
            return false;
        }
        sPendingManager = null;
        if (isMatch && sEnrolledFaceIds.length > 0) {
            sFailedAttempts = 0;
            manager.post(sPendingReqId, EVENT_MATCHED, sEnrolledFaceIds[0]);
        } else {
            sFailedAttempts++;
            if (sFailedAttempts >= MAX_FAILED_ATTEMPTS) {
                sLockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MILLIS;
            }
            manager.post(sPendingReqId, EVENT_RESULT, CODE_MISMATCH);
        }
        return true;
    }

    /**
     * Back to a device with no enrolled face, no lockout and no running authentication.
     */
    public static synchronized void reset() {
        sEnrolledFaceIds = new int[0];
        sFailedAttempts = 0;
        sLockedUntil = 0L;
        sPendingManager = null;
    }

    /**
     * Makes the manager ready to authenticate.
     */
    public void init() {
        synchronized (FaceRecognizeManager.class) {
            mIsInitialized = true;
        }
    }

    /**
     * Releases the manager and drops its running authentication.
     */
    public void release() {
        synchronized (FaceRecognizeManager.class) {
            mIsInitialized = false;
            if (sPendingManager == this) {
                sPendingManager = null;
            }
        }
    }

    /**
     * Starts an authentication that waits for a presented face; it replaces any running one.
     * Without init the result is code 5, while locked out code 8.
     *
     * @param reqId   request id echoed in the callbacks
     * @param flags   flags
     * @param preview preview surface, may be null
     * @return 0 when the request was taken
     */
    public int authenticate(int reqId, int flags, Surface preview) {
        synchronized (FaceRecognizeManager.class) {
            if (!mIsInitialized) {
                post(reqId, EVENT_RESULT, CODE_NOT_INIT);
            } else if (getRemainingTime() > 0L) {
                post(reqId, EVENT_RESULT, CODE_LOCKOUT);
            } else {
                sPendingManager = this;
                sPendingReqId = reqId;
            }
            return 0;
        }
    }

    /**
     * Cancels an authentication and confirms it with event 2, code 0.
     *
     * @param reqId request id
     * @return 0
     */
    public int cancelAuthenticate(int reqId) {
        synchronized (FaceRecognizeManager.class) {
            if (sPendingManager == this && sPendingReqId == reqId) {
                sPendingManager = null;
            }
            post(reqId, EVENT_CANCELED, 0);
            return 0;
        }
    }

    /**
     * Ids of the enrolled faces.
     *
     * @return face ids
     */
    public int[] getEnrolledFaceIDs() {
        synchronized (FaceRecognizeManager.class) {
            return sEnrolledFaceIds.clone();
        }
    }

    /**
     * Wrong tries left before the lockout; a lockout that has run out gives the full count again.
     *
     * @return 0 while locked out
     */
    public int getRemainingNum() {
        synchronized (FaceRecognizeManager.class) {
            if (sLockedUntil != 0L && getRemainingTime() == 0L) {
                sLockedUntil = 0L;
                sFailedAttempts = 0;
            }
            return Math.max(0, MAX_FAILED_ATTEMPTS - sFailedAttempts);
        }
    }

    /**
     * Lockout time left.
     *
     * @return milliseconds, 0 when not locked out
     */
    public long getRemainingTime() {
        synchronized (FaceRecognizeManager.class) {
            return Math.max(0L, sLockedUntil - SystemClock.elapsedRealtime());
        }
    }

    /**
     * Ends the lockout and clears the wrong-try count.
     */
    public void resetTimeout() {
        synchronized (FaceRecognizeManager.class) {
            sFailedAttempts = 0;
            sLockedUntil = 0L;
        }
    }

    private void post(int reqId, int eventId, int code) {
        mHandler.post(() -> mCallback.onCallbackEvent(reqId, MODULE_AUTH, eventId, code));
    }

    /**
     * Receives the face events.
     */
    public interface FaceRecognizeCallback {
        /**
         * Called for every event of a request.
         *
         * @param reqId    request id
         * @param moduleId module id (2 for authentication)
         * @param eventId  event id
         * @param errCode  result code, or the face id for event 6
         */
        void onCallbackEvent(int reqId, int moduleId, int eventId, int errCode);
    }
}
