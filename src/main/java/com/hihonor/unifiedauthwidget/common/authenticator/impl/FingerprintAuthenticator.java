/*
 * Authenticates fingerprints with the platform FingerprintManager and takes enrolment data,
 * attempt counters and timeout reset from FingerprintManagerEx, reporting to a Response listener.
 * authenticate starts a platform request with a fresh CancellationSignal. FingerprintCallbackInner
 * then turns the platform callbacks into State transitions and direct Response calls. cancel fires
 * the signal, and the state it sets decides whether the platform's later cancel error reaches the
 * listener as a cancel or as an error. init and release only move the State.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.impl;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Authenticator;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;
import com.hihonor.unifiedauthwidget.common.authenticator.state.State;
import com.hihonor.unifiedauthwidget.common.authenticator.state.StateTransition;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.utils.BiometricIdBindUtils;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

import java.util.Collections;
import java.util.List;

public class FingerprintAuthenticator implements Authenticator, AuthenticatorConstant {
    public static final AuthenticatorType TYPE = AuthenticatorType.FINGERPRINT;

    public static final String TAG = "FingerprintAuthenticator";

    public final Response mFingerAuthenticationResponse;

    public final FingerprintManagerEx mFingerprintManagerEx;

    public final FingerprintManager mFingerprintManager;

    public volatile int mReqId;

    /**
     * One signal per request; it is nulled after cancel so a repeated cancel does not fire it
     * again.
     */
    public CancellationSignal mCancelSignal;

    public final State mState = new State("no_init");

    public final FingerprintCallbackInner mFingerprintCallback;

    public FingerprintAuthenticator(final Context context,
        final Response fingerAuthenticationResponse) {
        // The platform manager is kept only when the service is a FingerprintManager and the
        // device reports the fingerprint feature; otherwise it is null.
        if (context.getSystemService(Context.FINGERPRINT_SERVICE) instanceof FingerprintManager
            && BiometricApiManager.hasFingerprintFeature(context)) {
            this.mFingerprintManager =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } else {
            this.mFingerprintManager = null;
        }
        this.mFingerprintManagerEx = new FingerprintManagerEx(context);
        this.mFingerprintCallback = new FingerprintCallbackInner();
        this.mFingerAuthenticationResponse = fingerAuthenticationResponse;
    }

    @Override
    public boolean authenticate(int reqId, Bundle extras) {
        this.mReqId = reqId;
        Logger.info(TAG, "authenticate reqId = " + SecurityUtility.printRequestId(reqId));
        if (mFingerprintManager != null) {
            mCancelSignal = new CancellationSignal();
            // No crypto object, flags 0, and the shared callback handles the results.
            mFingerprintManager.authenticate(null, mCancelSignal, 0, mFingerprintCallback, null);
            switchNextState("authenticating");
        } else {
            // Reported synchronously, before authenticate returns.
            mFingerAuthenticationResponse.onAuthenticateError(TYPE, ERROR_NOT_SUPPORT);
        }

        // True on both paths, so callers learn of the unsupported case only through the listener.
        return true;
    }

    @Override
    public boolean cancel() {
        Logger.info(TAG, "cancel reqId = " + SecurityUtility.printRequestId(mReqId));
        if (mCancelSignal != null) {
            mCancelSignal.cancel();
            mCancelSignal = null;
        }
        // Cancelling from "authenticating" goes through "cancelling" so the coming cancel error is
        // reported as a cancel; from other states it moves straight to "canceled".
        switchNextState("authenticating".equals(mState.getStateName())
            ? "cancelling" : "canceled");
        return true;
    }

    @Override
    public List<Integer> getEnrolledIds() {
        final List<Integer> fingerIds = mFingerprintManagerEx.getFingerIds();
        // A null list becomes an immutable empty list.
        return fingerIds == null ? Collections.emptyList() : fingerIds;
    }

    @Override
    public int getRemainingNum() {
        return mFingerprintManagerEx.getRemainingNum();
    }

    @Override
    public long getRemainingTime() {
        return mFingerprintManagerEx.getRemainingTime();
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
        // True only when a sensor is detected and at least one fingerprint is enrolled.
        return mFingerprintManagerEx.isFingerSensorDetected()
            && mFingerprintManagerEx.hasEnrolledFingerprints();
    }

    @Override
    public void init() {
        Logger.info(TAG, "init");
        // No platform setup is needed here; only the state changes.
        switchNextState("idle");
    }

    @Override
    public void release() {
        // Set directly, bypassing StateTransition, so it succeeds from any state.
        mState.setStateName("no_init");
    }

    @Override
    public void resetTimeout() {
        mFingerprintManagerEx.resetFingerprintTimeout();
    }

    @Override
    public boolean canUseCredentialSimultaneously() {
        return true;
    }

    @Override
    public String toString() {
        return TAG;
    }

    private void switchNextState(String nextState) {
        // The transition result is only logged; callers continue regardless.
        Logger.info(TAG, "switchNextState:(", mState.getStateName(), ") --> (", nextState, ") success:",
            StateTransition.transitAuthenticatorState(mState, nextState));
    }

    public class FingerprintCallbackInner extends FingerprintManager.AuthenticationCallback {
        private FingerprintCallbackInner() {}

        @Override
        public void onAuthenticationAcquired(int acquireInfo) {
            // Acquisition hints are forwarded unchanged, with no state change.
            mFingerAuthenticationResponse.onAuthenticationAcquired(getType(), acquireInfo);
        }

        @Override
        public void onAuthenticationError(final int errorCode, final CharSequence errString) {
            Logger.info(TAG, "onAuthenticationError errorCode=", errorCode, " errString=", errString);
            super.onAuthenticationError(errorCode, errString);
            switch (errorCode) {
                // Both temporary and permanent lockout become ERROR_LOCK_OUT and the "lockout"
                // state.
                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
                    switchNextState("lockout");
                    mFingerAuthenticationResponse
                        .onAuthenticateError(TYPE, ERROR_LOCK_OUT);
                    break;
                case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                    // "cancelling" is set only by cancel(), so a requested cancel reaches
                    // onAuthenticateCanceled, while a cancel from the platform side is reported as
                    // ERROR_CANCELED; both end in "canceled".
                    if ("cancelling".equals(mState.getStateName())) {
                        mFingerAuthenticationResponse.onAuthenticateCanceled(TYPE);
                    } else {
                        mFingerAuthenticationResponse
                            .onAuthenticateError(TYPE, ERROR_CANCELED);
                    }
                    switchNextState("canceled");
                    break;
                // Other error codes end the request; they are reported as error 10003 and end in "canceled".
                default:
                    mFingerAuthenticationResponse
                        .onAuthenticateError(TYPE, ERROR_CANCELED);
                    switchNextState("canceled");
                    break;
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            Logger.info(TAG, "onAuthenticationFailed");
            // A failed match does not end the platform request, so the state stays
            // "authenticating" and only the failure is reported.
            switchNextState("authenticating");
            mFingerAuthenticationResponse.onAuthenticateFailed(TYPE);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

            Logger.info(TAG, "onAuthenticationSucceeded");
            // The state is set before the listener is called, so getState() inside
            // onAuthenticateSucceeded already returns "authenticated".
            switchNextState("authenticated");
            final AuthenticationResult.SuccessResult authSuccResult = new AuthenticationResult.Builder(
                TYPE, 0)
                .setBiometricId(BiometricIdBindUtils.getAuthFingerBiometricId(result))
                .setRequestId(mReqId)
                .build()
                .getSuccessResult();
            mFingerAuthenticationResponse.onAuthenticateSucceeded(authSuccResult);
        }
    }
}
