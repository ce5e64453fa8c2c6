package com.hihonor.unifiedauthwidget.common.authenticator;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.ArrayMap;

import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticationDelegate;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.TimerCallback;
import com.hihonor.unifiedauthwidget.common.authenticator.request.Request;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.util.Map;

/**
 * Proxy Class for {@link AuthenticatorClient} to process authenticate
 *
 */
public final class AuthenticatorHandler implements AuthenticatorConstant {
    public static final String TAG = "AuthenticatorHandler";
    /**
     * Delegate which can give a response for authentication
     */
    public final AuthenticationDelegate mDelegate;
    /**
     * Authentication Caller flag
     */
    public final String mActivityInstanceTag;

    public KeyguardManager mKeyguardManager;
    public PowerManager    mPowerManager;

    /**
     * Both maps are keyed by type, so each authenticator type has at most one cached request and
     * one timer callback. SUPPORT_AUTHENTICATOR_NUM (2) is only the starting capacity, and the
     * ArrayMap grows past it.
     */
    public final Map<AuthenticatorType, Request> mCacheRequests = new ArrayMap<>(SUPPORT_AUTHENTICATOR_NUM);
    public final Map<AuthenticatorType, TimerCallback> mTimeCallbacks = new ArrayMap<>(SUPPORT_AUTHENTICATOR_NUM);

    /**
     * Authentication client
     */
    public final AuthenticatorClient mClient = AuthenticatorClient.getDefault();

    /**
     * Handler constructor for the specified authentication callback {@code delegate}
     *
     * @param delegate delegate instance.
     */
    public AuthenticatorHandler(AuthenticationDelegate delegate) {
        mDelegate = delegate;
        // The managers are looked up only when the delegate has an activity. Without one, both
        // stay null: isInteractive() returns false, so every authenticate() call reports canceled,
        // and isKeyguardLocked() returns false.
        mDelegate.activity().ifPresent((activity) -> {
            // The instanceof check rejects a null or unexpected service object before the cast.
            if (activity.getSystemService(Context.KEYGUARD_SERVICE) instanceof KeyguardManager) {
                mKeyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            }
            if (activity.getSystemService(Context.POWER_SERVICE) instanceof PowerManager) {
                mPowerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            }
        });
        // Built once and used as the log tag for this handler, for example
        // "AuthenticatorHandler:activity(0x1a2b3c)".
        mActivityInstanceTag = TAG + ":activity(0x" + Integer.toHexString(System.identityHashCode(mDelegate.activity())) + ")";
    }

    /**
     * The request is cached before it is handed to the client, so cancel(type) can find it later.
     */
    private void enqueueRequest(AuthenticatorType type, Bundle options) {
        Request request = new Request(type, mDelegate, type == AuthenticatorType.FINGERPRINT, options);
        mCacheRequests.put(type, request);
        mClient.enqueueRequest(request);
    }

    /**
     * Start authenticate request for the specify authenticator {@code type}; the new request is ignored while the
     * last request is still running, otherwise the last request is canceled
     * <p>
     * Result will be callback through the constructor parameter {@link #mDelegate} uniformly, including the authentication
     * succeeded、canceled and error
     * </p>
     *
     * @param type Authenticator type
     */
    public void authenticate(AuthenticatorType type) {
        // A null options bundle is passed through unchanged.
        authenticate(type, null);
    }

    /**
     * Does nothing when no request is cached for the type. Otherwise the request is removed from
     * both the client and the cache, so the next authenticate() builds a fresh one.
     */
    public void cancel(AuthenticatorType type) {
        Logger.info(mActivityInstanceTag, "cancel ", type);
        Request request = mCacheRequests.get(type);
        if (request != null) {
            request.cancel();
            mClient.removeRequest(request);
            mCacheRequests.remove(type);
        }
    }

    public void cancelAllBiometricAuth() {
        cancel(AuthenticatorType.FACE);
        cancel(AuthenticatorType.FINGERPRINT);
    }

    /**
     * Runs under the same lock as start and cancel, so no callback can be added between
     * unregistering and clearing.
     */
    public void cancelAllBiometricCountDownTimers() {
        synchronized (mTimeCallbacks) {
            for (Map.Entry<AuthenticatorType, TimerCallback> entry : mTimeCallbacks.entrySet()) {
                mClient.unregisterTimerCallback(entry.getKey(), entry.getValue());
            }
            mTimeCallbacks.clear();
        }
    }

    /**
     * Unregistering mDelegate matches what startCountDownTimer stores, since that is the only
     * value put into the map.
     */
    public void cancelCountDownTimer(AuthenticatorType type) {
        synchronized (mTimeCallbacks) {
            mTimeCallbacks.remove(type);
            mClient.unregisterTimerCallback(type, mDelegate);
        }
    }

    public AuthenticationDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Requires both that the screen is interactive and that the delegate is resumed. Returns false
     * when no PowerManager was found.
     */
    public boolean isInteractive() {
        if (mPowerManager == null) {
            return false;
        }
        final boolean interactive = mPowerManager.isInteractive();
        if (interactive && mDelegate.isResume()) {
            return true;
        }
        Logger.info(TAG, "Not interactive for pm.isInteractive:", interactive, " resume:", mDelegate.isResume());
        return false;
    }

    public boolean isKeyguardLocked() {
        return mKeyguardManager != null && mKeyguardManager.isKeyguardLocked();
    }

    public void startCountDownTimer(AuthenticatorType type) {
        synchronized (mTimeCallbacks) {
            mTimeCallbacks.put(type, mDelegate);
            mClient.registerTimerCallback(type, mDelegate);
        }
    }

    /**
     * Start authenticate request for the specify authenticator {@code type}; the new request is ignored while the
     * last request is still running, otherwise the last request is canceled
     *
     * @param type    Authenticator type
     * @param options Option of request
     */
    public void authenticate(AuthenticatorType type, Bundle options) {
        Logger.info(mActivityInstanceTag, "authenticate type=", type);
        // The cancel is posted to the UI handler rather than called inline. If the delegate has no
        // handler, the caller gets no callback at all.
        if (!isInteractive()) {
            mDelegate.uiHandler().ifPresent((it) -> it.post(() -> mDelegate.onAuthenticateCanceled(type)));
            return;
        }
        // A running request always wins. A cached request that is not running is canceled, and
        // enqueueRequest then overwrites its cache entry.
        Request request = mCacheRequests.get(type);
        if (request != null) {
            if (request.isRunning()) {
                Logger.info(mActivityInstanceTag, "last request=", request.getId(), " is still running, ignore new request");
                return;
            }
            request.cancel();
        }
        enqueueRequest(type, options);
    }
}
