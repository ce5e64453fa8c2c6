/*
 * Contract each authenticator implements: init and release around its use, starting and cancelling
 * authentication with boolean outcomes, and queries for state, remaining time and attempts, and
 * enrolled data.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.api;

import android.os.Bundle;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;

import java.util.List;

public interface Authenticator {
    AuthenticatorType getType();

    void init();

    void release();

    boolean canUseCredentialSimultaneously();

    String getState();

    boolean authenticate(int windowMode, Bundle options);

    boolean cancel();

    long getRemainingTime();

    int getRemainingNum();

    void resetTimeout();

    boolean hasEnrolledData();

    List<Integer> getEnrolledIds();
}
