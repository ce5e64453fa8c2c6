/*
 * Result callbacks keyed by authenticator type: error with a code, failure, success carrying a
 * result, and cancellation.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.api;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;

public interface Response {
    void onAuthenticateError(AuthenticatorType type, int errorCode);

    void onAuthenticateFailed(AuthenticatorType type);

    void onAuthenticateSucceeded(AuthenticationResult.SuccessResult result);

    void onAuthenticateCanceled(AuthenticatorType type);

    /**
     * The empty default lets implementers ignore acquire notifications.
     */
    default void onAuthenticationAcquired(AuthenticatorType type, int acquireInfo) {
    }
}
