/*
 * Holds the outcome of one authentication event for an authenticator type: an error code, a
 * request id, extras and, for a success, a nested SuccessResult with the biometric id. Builder
 * collects the keyed integers in a Bundle, and build checks that the keys the event requires are
 * present before copying them into a new result. Every field is public and, apart from the type,
 * mutable, so a result can still be changed after build returns it.
 */
package com.hihonor.unifiedauthwidget.common.authenticator;

import android.os.Bundle;

import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;

/**
 * AuthenticationResult
 */
public final class AuthenticationResult implements AuthenticatorConstant {
    public static final String KEY_BIOMETRIC_ID = "biometricId";

    public static final String KEY_ERROR_CODE = "errorCode";

    public static final String KEY_REQUEST_ID = "reqId";

    public static final int DEFAULT_BIOMETRIC_ID = 0;

    public final AuthenticatorType mAuthenticatorType;

    /**
     * Stays 0 unless the result was built for an EVENT_ERROR event.
     */
    public int mErrorCode;

    public Bundle mExtras;

    /**
     * Null unless the two-argument constructor received a SuccessResult or Builder.build handled
     * an EVENT_SUCCEEDED event.
     */
    public SuccessResult mSuccessResult;

    /**
     * Stays 0 when the builder was given no request id.
     */
    public int mReqId;

    /**
     * AuthenticationResult
     *
     * @param type type
     */
    public AuthenticationResult(AuthenticatorType type) {
        // Delegates with a null SuccessResult, so getSuccessResult returns null for results made
        // this way.
        this(type, null);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public int getReqId() {
        return mReqId;
    }

    public SuccessResult getSuccessResult() {
        return mSuccessResult;
    }

    public AuthenticatorType getType() {
        return mAuthenticatorType;
    }

    public AuthenticationResult(AuthenticatorType type, SuccessResult successResult) {
        mAuthenticatorType = type;
        mSuccessResult = successResult;
    }

    /**
     * SuccessResult
     */
    public static class SuccessResult {
        public final AuthenticatorType mAuthenticatorType;

        public int mBiometricId;

        public Bundle mExtras;

        /**
         * The constructor is private, so instances are created only inside AuthenticationResult,
         * as Builder.build does.
         */
        private SuccessResult(AuthenticatorType type) {
            mAuthenticatorType = type;
        }

        public int getBiometricId() {
            return mBiometricId;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public AuthenticatorType getType() {
            return mAuthenticatorType;
        }
    }

    /**
     * Builder
     */
    public static class Builder {
        /**
         * Collects biometricId, errorCode and reqId under the KEY_ constants until build reads
         * them back; each setter overwrites an earlier value for its key.
         */
        public final Bundle mParameters = new Bundle();

        public final int mEvent;

        public final AuthenticatorType mType;

        public Bundle mExtras;

        public Builder(AuthenticatorType type, int event) {
            mType = type;
            mEvent = event;
        }

        /**
         * build
         *
         * @return AuthenticationResult
         */
        public AuthenticationResult build() {
            // Precondition: event 0 on a biometric type with no setBiometricId call throws
            // IllegalArgumentException. A non-biometric type passes this check without an id.
            if (mEvent == 0 && mType.isBiometric() && !mParameters.containsKey(KEY_BIOMETRIC_ID)) {
                throw new IllegalArgumentException("Biometric success event must have biometricId");
            }
            // An error event built without setErrorCode throws instead of silently reporting error
            // code 0.
            if (mEvent == EVENT_ERROR && !mParameters.containsKey(KEY_ERROR_CODE)) {
                throw new IllegalArgumentException("Error event must have errorCode");
            }
            AuthenticationResult result = new AuthenticationResult(mType);
            // Events other than success and error leave mSuccessResult null and mErrorCode 0. Only
            // the request id and the extras are copied for them.
            switch (mEvent) {
                case EVENT_SUCCEEDED:
                    result.mSuccessResult = new SuccessResult(mType);
                    result.mSuccessResult.mExtras = mExtras;
                    if (mType.isBiometric()) {
                        // For a non-biometric success, mBiometricId keeps its default of 0.
                        result.mSuccessResult.mBiometricId = mParameters.getInt(KEY_BIOMETRIC_ID);
                    }
                    break;
                case EVENT_ERROR:
                    result.mErrorCode = mParameters.getInt(KEY_ERROR_CODE);
                    break;
            }
            // The request id is optional. Without setRequestId, mReqId stays 0.
            if (mParameters != null && mParameters.containsKey(KEY_REQUEST_ID)) {
                result.mReqId = mParameters.getInt(KEY_REQUEST_ID);
            }
            // For a success, the outer result and mSuccessResult hold the same Bundle reference,
            // so a change through either one shows in both.
            result.mExtras = mExtras;
            return result;
        }

        public Builder setBiometricId(int biometricId) {
            if (mParameters != null) {
                mParameters.putInt(AuthenticationResult.KEY_BIOMETRIC_ID, biometricId);
            }
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            if (mParameters != null) {
                mParameters.putInt(AuthenticationResult.KEY_ERROR_CODE, errorCode);
            }
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public Builder setRequestId(int requstId) {
            if (mParameters != null) {
                mParameters.putInt(AuthenticationResult.KEY_REQUEST_ID, requstId);
            }
            return this;
        }
    }
}
