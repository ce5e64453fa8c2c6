/*
 * Implements the Authenticator contract for the custom password type with no behaviour: it keeps
 * the context and callback it is given, and each operation does nothing or returns false, zero or
 * null.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.impl;

import android.content.Context;
import android.os.Bundle;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Authenticator;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;
import com.hihonor.unifiedauthwidget.common.authenticator.state.State;

import java.util.List;

/**
 * Custom password authentication; every operation is a no-op.
 *
 */
public class CustomPasswordAuthenticator implements Authenticator, AuthenticatorConstant {
    public static final String TAG = "LockScreenPasswordAuthenticator";
    /**
     * Application context
     */
    public final Context mContext;
    /**
     * Authentication listener for {@link CustomPasswordAuthenticator}, @see {@link Response}
     */
    public final Response mLockScreenPasswordAuthResponse;
    public final State mState = new State(STATE_NOT_INIT);

    /**
     * Constructor to create a {@link CustomPasswordAuthenticator}
     *
     * @param context  application context
     * @param callback callback of authentication result to notify
     */
    public CustomPasswordAuthenticator(Context context, Response callback) {
        mContext = context;
        mLockScreenPasswordAuthResponse = callback;
    }

    @Override
    public AuthenticatorType getType() {
        return AuthenticatorType.CUSTOM_PWD;
    }

    @Override
    public void init() {

    }

    @Override
    public void release() {

    }

    @Override
    public boolean canUseCredentialSimultaneously() {
        return false;
    }

    @Override
    public String getState() {
        // Returns null rather than one of the STATE_ strings, so a caller comparing the state must
        // handle null.
        return null;
    }

    @Override
    public boolean authenticate(int windowMode, Bundle options) {
        // Returns false without calling the response callback, so no success, failure, error or
        // cancel notification follows an attempt.
        return false;
    }

    @Override
    public boolean cancel() {
        // Reports false because authenticate never starts anything that could be stopped.
        return false;
    }

    @Override
    public long getRemainingTime() {
        // Zero remaining time, like the zero attempt count below, reports no wait for this type.
        return 0;
    }

    @Override
    public int getRemainingNum() {
        return 0;
    }

    @Override
    public void resetTimeout() {

    }

    @Override
    public boolean hasEnrolledData() {
        // Reports no enrolled data, so a caller testing enrolment before authenticating skips this
        // type.
        return false;
    }

    @Override
    public List<Integer> getEnrolledIds() {
        // Returns null, not an empty list, so a caller iterating enrolled ids must check for null
        // first.
        return null;
    }
}
