/*
 * Drives face authentication through FaceRecognizeManager and reports each outcome to a Response
 * listener. Vendor events arrive in FaceAuthCallback, which drops events for other modules or
 * request ids, disarms the callback timeout, updates the shared State and posts a message.
 * InnerHandler then handles that message on the main looper, and it makes every Response call in
 * this file. authenticate starts a request and an 8000 ms timeout, and cancel moves the state to
 * "cancelling". A confirmed cancel ends in release(), which leaves the state at "no_init" until
 * init() runs again. Result code 13 gets one automatic retry after WAIT_BUSY_DELAY before it is
 * reported.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Authenticator;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;
import com.hihonor.unifiedauthwidget.common.authenticator.state.State;
import com.hihonor.unifiedauthwidget.common.authenticator.state.StateTransition;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FaceAuthenticator implements Authenticator, AuthenticatorConstant {
    /**
     * These MSG_* values are the what codes InnerHandler switches on; MSG_AUTH_LOCK_OUT (2) is
     * also compared against a raw error code in the failure branch.
     */
    public static final int MSG_AUTH_SUCCESS = 0;

    public static final int MSG_AUTH_FAIL = 1;

    public static final int MSG_AUTH_LOCK_OUT = 2;

    public static final int MSG_ALG_NOT_INIT = 3;

    public static final int MSG_AUTH_CANCELED = 4;

    public static final int MSG_CALLBACK_TIMEOUT = 5;

    public static final int MSG_START_AUTHENTICATE = 6;

    public static final int INVALID_PRINT_ID = 0;

    /**
     * After a successful authenticate call, an accepted vendor event must arrive within this many
     * milliseconds, or ERROR_TIME_OUT is reported.
     */
    public static final int CALLBACK_TIMEOUT = 8000;

    public static final int WAIT_BUSY_DELAY = 2000;

    public static final int OP_FAIL = -1;

    public static final int OP_OK = 0;

    public static final String TAG = "FaceAuthenticator";

    public static final AuthenticatorType TYPE = AuthenticatorType.FACE;

    public final Response mFaceAuthenticationResponse;

    public final FaceRecognizeManager mFaceManager;

    /**
     * Bound to the main looper, so the timeout, the retry and every Response notification run one
     * at a time on the main thread.
     */
    public final Handler mHandler = new InnerHandler(Looper.getMainLooper());

    /**
     * Set while a code-13 retry is pending or running; a second code 13 while it is set is
     * reported instead of retried.
     */
    public volatile boolean mIsWaitingForBusy;

    public final State mState = new State("no_init");

    /**
     * Id of the current request; callbacks carrying another id are dropped, and this id is reused
     * by cancel, the retry and the success result.
     */
    public volatile int mReqId;

    /**
     * Extras of the last request, reused when authentication is retried after a busy wait.
     */
    public volatile Bundle mReqExtras;

    /**
     * True while the busy retry calls authenticate, so the busy-wait flag is kept for that call.
     */
    private volatile boolean mIsBusyRetry;

    public FaceAuthenticator(final Context context, final Response faceAuthenticationResponse) {
        Logger.info(TAG, "context context = " + context);
        // The manager is created once here with its callback; init() separately initializes it and
        // moves the state to idle.
        this.mFaceManager = new FaceRecognizeManager(context, new FaceAuthCallback());
        this.mFaceAuthenticationResponse = faceAuthenticationResponse;
    }

    private void cancelTimeoutCheck() {
        this.mHandler.removeMessages(MSG_CALLBACK_TIMEOUT);
    }

    private void cancelWaitBusy() {
        this.mIsWaitingForBusy = false;
        this.mHandler.removeMessages(MSG_START_AUTHENTICATE);
    }

    private boolean isCanceled() {
        return "cancelling".equals(mState.getStateName());
    }

    @Override
    public boolean authenticate(int reqId, Bundle extras) {
        // Stored before the vendor call so that events reported for this request pass the id check
        // in shouldIgnoreCallback.
        this.mReqId = reqId;
        this.mReqExtras = extras;
        // Drops any pending busy retry and resets the busy flag before the new request is issued;
        // the flag is kept set when this call is the busy retry itself.
        cancelWaitBusy();
        this.mIsWaitingForBusy = mIsBusyRetry;
        Logger.info(TAG, "requestAuthenticate reqId = ", SecurityUtility.printRequestId(reqId));
        // Only a zero result arms the timeout and moves to "authenticating"; any other value
        // returns false without arming a timer.
        int resultCode = mFaceManager.authenticate(reqId, 0, null);
        if (resultCode == OP_OK) {
            startTimeoutCheck();
            switchNextState("authenticating");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean cancel() {
        Logger.info(TAG, "cancel reqId = ", SecurityUtility.printRequestId(mReqId));
        // Pending retry and timeout are cleared first so neither fires after the cancel; the
        // vendor's confirmation comes back later as event 2.
        cancelWaitBusy();
        cancelTimeoutCheck();
        switchNextState("cancelling");
        final int cancelResult = mFaceManager.cancelAuthenticate(mReqId);
        // True only when cancelAuthenticate returns 0.
        return cancelResult == 0;
    }

    @Override
    public List<Integer> getEnrolledIds() {
        if (!BiometricApiManager.IS_SUPPORT_FACE_RECOGNITION) {
            return new ArrayList<>();
        }

        final int[] arr = mFaceManager.getEnrolledFaceIDs();
        // Collections.emptyList() cannot be modified, unlike the ArrayList returned when the
        // feature is unsupported, so callers must not add to the result.
        return arr == null ? Collections.emptyList() : Arrays.stream(arr).boxed().collect(Collectors.toList());
    }

    @Override
    public int getRemainingNum() {
        return mFaceManager.getRemainingNum();
    }

    @Override
    public long getRemainingTime() {
        return mFaceManager.getRemainingTime();
    }

    @Override
    public String getState() {
        return mState.getStateName();
    }

    @Override
    public AuthenticatorType getType() {
        return TYPE;
    }

    @Override
    public boolean hasEnrolledData() {
        Logger.info(TAG, "hasEnrolledData");
        if (!BiometricApiManager.IS_SUPPORT_FACE_RECOGNITION) {
            return false;
        }

        final List<Integer> enrolledFaceIds = getEnrolledIds();
        return !(enrolledFaceIds == null || enrolledFaceIds.isEmpty());
    }

    @Override
    public void init() {
        Logger.info(TAG, "init");
        mFaceManager.init();
        switchNextState("idle");
    }

    @Override
    public void release() {
        Logger.info(TAG, "release");
        mFaceManager.release();
        // Set directly, bypassing StateTransition, so release leaves "no_init" from any state.
        mState.setStateName("no_init");
    }

    @Override
    public void resetTimeout() {
        Logger.info(TAG, "resetTimeout");
        mFaceManager.resetTimeout();
    }

    @Override
    public boolean canUseCredentialSimultaneously() {
        return true;
    }

    private void startTimeoutCheck() {
        // Any earlier timer is removed so at most one timeout is pending and each restart gets the
        // full 8000 ms.
        cancelTimeoutCheck();
        this.mHandler.sendEmptyMessageDelayed(MSG_CALLBACK_TIMEOUT, (long) CALLBACK_TIMEOUT);
    }

    private void switchNextState(String nextState) {
        // The boolean from StateTransition is only logged; callers go on whether or not the move
        // was accepted.
        Logger.info(TAG, "switchNextState: (", getState(), ") --> (", nextState, ") success:",
            StateTransition.transitAuthenticatorState(mState, nextState));
    }

    private void waitForBusy() {
        // Clears any earlier retry so only one MSG_START_AUTHENTICATE is ever queued.
        cancelWaitBusy();
        this.mIsWaitingForBusy = true;

        // Retry authentication in WAIT_BUSY_DELAY ms
        this.mHandler.sendEmptyMessageDelayed(MSG_START_AUTHENTICATE, WAIT_BUSY_DELAY);
    }

    @Override
    public String toString() {
        return TAG;
    }

    public class InnerHandler extends Handler {
        public InnerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUTH_SUCCESS:
                    // arg1 holds the biometric id posted by handleAuthResult; the request id is
                    // read from mReqId when the message is handled.
                    AuthenticationResult.SuccessResult successResult =
                        new AuthenticationResult.Builder(TYPE, 0)
                            .setBiometricId(msg.arg1)
                            .setRequestId(mReqId)
                            .build()
                            .getSuccessResult();
                    mFaceAuthenticationResponse.onAuthenticateSucceeded(successResult);
                    switchNextState("idle");
                    break;
                case MSG_AUTH_FAIL:
                    switch (msg.arg1) {
                        // these error codes are reported as a failed attempt
                        case 3:
                        case 4:
                            mFaceAuthenticationResponse.onAuthenticateFailed(TYPE);
                            switchNextState("idle");
                            break;
                        default:
                            mFaceAuthenticationResponse.onAuthenticateError(TYPE, msg.arg1);
                            // arg1 is a raw error code here. Because 2 equals MSG_AUTH_LOCK_OUT, a
                            // failure relayed for code 2 skips the idle switch and keeps the
                            // "cancelling" state set in handleAuthResult. Code 13 after its retry,
                            // by contrast, returns to idle.
                            if (msg.arg1 != MSG_AUTH_LOCK_OUT) {
                                switchNextState("idle");
                            }
                            break;
                    }
                    break;
                case MSG_AUTH_LOCK_OUT:
                    // The state is switched again here because the remaining-attempts path in
                    // handleAuthResult posts this message without switching.
                    switchNextState("lockout");
                    mFaceAuthenticationResponse
                        .onAuthenticateError(TYPE, ERROR_LOCK_OUT);
                    break;
                case MSG_ALG_NOT_INIT:
                    // The state was already set to "no_init" by the callback, so only the error is
                    // reported.
                    mFaceAuthenticationResponse
                        .onAuthenticateError(TYPE, ERROR_NOT_INIT);
                    break;
                case MSG_AUTH_CANCELED:
                    // Re-checked because another call may have moved the state after the message
                    // was posted; in that case the cancel is only logged. Otherwise the listener
                    // is told, and the authenticator goes to idle and is then released.
                    if ("canceled".equals(getState())) {
                        mFaceAuthenticationResponse.onAuthenticateCanceled(TYPE);
                        switchNextState("idle");
                        release();
                    } else {
                        Logger.warn(TAG, "already switch to other state:" + getState());
                    }
                    break;
                case MSG_CALLBACK_TIMEOUT:
                    // Only reports the error; the state and the vendor request are left as they
                    // are.
                    mFaceAuthenticationResponse
                        .onAuthenticateError(TYPE, ERROR_TIME_OUT);
                    break;
                case MSG_START_AUTHENTICATE:
                    // The flag makes authenticate keep mIsWaitingForBusy true, so a second code 13
                    // is reported, not retried again.
                    mIsBusyRetry = true;
                    authenticate(mReqId, mReqExtras);
                    mIsBusyRetry = false;
                    break;
                default:
                    break;
            }
        }
    }

    public class FaceAuthCallback implements FaceRecognizeManager.FaceRecognizeCallback {
        private FaceAuthCallback() {}

        private boolean shouldIgnoreCallback(int reqId, int moduleId, int eventId, int errCode) {
            // only callbacks of module 2 are handled
            if (moduleId != 2) {
                return true;
            }
            // Stops events from an earlier request from changing state after authenticate has
            // replaced mReqId.
            if (reqId != mReqId) {
                Logger.warn(TAG, "ignore for not the same reqId mReqId = " + SecurityUtility.printRequestId(mReqId));
                return true;
            }
            return false;
        }

        public void onCallbackEvent(int reqId, int moduleId, int eventId, int errCode) {
            // errCode is masked for event 6 because it carries the matched biometric id.
            Logger.info(TAG, "onCallbackEvent", " reqId = ", SecurityUtility.printRequestId(reqId),
                " type = ", moduleId, " code = ", eventId,
                " errorCode = ", eventId == 6 ? "*" : Integer.valueOf(errCode));

            if (shouldIgnoreCallback(reqId, moduleId, eventId, errCode)) {
                return;
            }

            // Every accepted event disarms the timeout, including events the switch below ignores.
            cancelTimeoutCheck();
            switch (eventId) {
                case 1:
                    handleAuthResult(reqId, eventId, errCode, INVALID_PRINT_ID);
                    break;
                case 6:
                    // errCode carries the matched biometric id here
                    handleAuthResult(reqId, eventId, OP_OK, errCode);
                    break;
                case 2:
                    // A cancel event with a non-zero errCode changes nothing, and the state stays
                    // "cancelling".
                    if (errCode == OP_OK) {
                        switchNextState("canceled");
                        mHandler.obtainMessage(MSG_AUTH_CANCELED).sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }

        private void handleAuthResult(int reqId, int eventId, int errCode, int biometricId) {
            // Once cancel() has set "cancelling", results are dropped, so the listener hears of
            // the cancel and not a late result.
            if (isCanceled()) {
                return;
            }
            final boolean isAuthSucc = (errCode == OP_OK);
            if (isAuthSucc) {
                switchNextState("authenticated");
                // The id is placed in both args; InnerHandler reads arg1.
                mHandler.obtainMessage(MSG_AUTH_SUCCESS, biometricId, biometricId).sendToTarget();
                return;
            }
            switch (errCode) {
                case 8:
                    switchNextState("lockout");
                    mHandler.obtainMessage(MSG_AUTH_LOCK_OUT).sendToTarget();
                    break;
                case 2:
                    switchNextState("cancelling");
                    mHandler.obtainMessage(MSG_AUTH_FAIL, errCode, errCode).sendToTarget();
                    break;
                case 13:
                    // Trace: the first 13 calls waitForBusy, and MSG_START_AUTHENTICATE re-runs
                    // authenticate after 2000 ms with the flag kept. A second 13 is posted as
                    // MSG_AUTH_FAIL with arg1 13. That reaches onAuthenticateError(TYPE, 13) and
                    // then idle.
                    if (!mIsWaitingForBusy) {
                        waitForBusy();
                    } else {
                        // still busy after the retry, report the error
                        cancelWaitBusy();
                        mHandler
                            .obtainMessage(MSG_AUTH_FAIL, errCode, errCode)
                            .sendToTarget();
                    }
                    break;
                case 5:
                    // Set directly rather than through StateTransition.
                    mState.setStateName("no_init");
                    mHandler.obtainMessage(MSG_ALG_NOT_INIT).sendToTarget();
                    break;
                default:
                    // Zero remaining attempts (OP_OK is 0) posts a lockout. Otherwise the state
                    // goes to "authenticated" and the code is relayed: 3 or 4 reach
                    // onAuthenticateFailed, and other codes reach onAuthenticateError.
                    if (mFaceManager.getRemainingNum() == OP_OK) {
                        mHandler.obtainMessage(MSG_AUTH_LOCK_OUT).sendToTarget();
                    } else {
                        switchNextState("authenticated");
                        mHandler.obtainMessage(MSG_AUTH_FAIL, errCode, errCode).sendToTarget();
                    }
                    break;
            }
        }
    }
}
