/*
 * Countdown notifications per authenticator type: completion, each tick carrying a TimeTick, and
 * cancellation with a reason code.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.api;

import coau.TimeTick;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;

public interface TimerCallback {
    void onCountDownFinish(AuthenticatorType type);

    void onCountDownTick(AuthenticatorType type, TimeTick timeTick);

    void onCountDownCancel(AuthenticatorType type, int cancelReason);
}
