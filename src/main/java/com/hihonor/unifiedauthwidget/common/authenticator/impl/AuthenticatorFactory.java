/*
 * Maps an authenticator type to a new concrete Authenticator built with the given context and
 * response callback; each call creates a fresh instance, so callers keep the one they need rather
 * than calling again.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.impl;

import android.content.Context;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Authenticator;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;

public class AuthenticatorFactory {

    public static Authenticator genAuthenticator(AuthenticatorType type, Context context, Response responseCallback) {
        switch (type) {
            case LOCK_SCREEN_PWD:
                return new LockScreenPasswordAuthenticator(context, responseCallback);
            case FINGERPRINT:
                return new FingerprintAuthenticator(context, responseCallback);
            case FACE:
                return new FaceAuthenticator(context, responseCallback);
            case CUSTOM_PWD:
                return new CustomPasswordAuthenticator(context, responseCallback);
        }
        // All four current constants return inside the switch, so none of them reaches this
        // fallback, which yields a fingerprint authenticator; a null type throws at the switch
        // before getting here.
        return new FingerprintAuthenticator(context, responseCallback);
    }
}
