package com.hihonor.unifiedauthwidget.common.authenticator.api;

public interface AuthenticatorConstant {
    /**
     * Event codes 0 to 4 name the result kinds that Response reports.
     */
    int EVENT_SUCCEEDED = 0;
    int EVENT_FAILED = 1;
    int EVENT_CANCELED = 2;
    int EVENT_ERROR = 3;
    int EVENT_ACQUIRE_INFO = 4;

    /**
     * Number of supported authenticators
     */
    int SUPPORT_AUTHENTICATOR_NUM = 2;

    /**
     * Full screen fingerprint authentication type
     */
    int FINGERPRINT_AUTH_TYPE_FULL_SCREEN = 1;

    /**
     * Authenticator not init
     */
    int ERROR_NOT_INIT = 10000;
    /**
     * Authenticator locked
     */
    int ERROR_LOCK_OUT = 10001;
    /**
     * Authentication timeout
     */
    int ERROR_TIME_OUT = 10002;
    /**
     * Authentication canceled
     */
    int ERROR_CANCELED = 10003;
    /**
     * Authentication waiting timeout
     */
    int ERROR_WAIT_TIMEOUT = 10004;
    /**
     * Error codes start at 10000, so they never overlap the 0 to 4 event codes.
     */
    int ERROR_NOT_SUPPORT = 10005;
    /**
     * Authentication invalid parameters
     */
    int ERROR_PARAM_INVALID = 10006;

    /**
     * cancel invalid Condition, 取消认证，因条件不满足
     */
    int CANCEL_INVALID_CONDITION = 0;
    /**
     * Cancel auth process normally
     */
    int CANCEL_NORMAL = 1;

    /**
     * These are strings, so compare them with equals and put the constant first in case a state is
     * null.
     */
    String STATE_IDLE = "idle";
    String STATE_AUTHENTICATING = "authenticating";
    String STATE_CANCELLING = "cancelling";
    String STATE_LOCKOUT = "lockout";
    String STATE_CANCELED = "canceled";
    String STATE_AUTHENTICATED = "authenticated";
    String STATE_NOT_INIT = "no_init";
    /**
     * Request operation description which descirbe current status of request
     */
    String REQ_INIT = "init";
    /**
     * REQ_CANCELED and STATE_CANCELED share the text "canceled", so the value alone does not show
     * which set it came from.
     */
    String REQ_WAIT = "wait";
    String REQ_RUNNING = "running";
    String REQ_CANCELED = "canceled";
    String REQ_FINISHED = "finished";
}
