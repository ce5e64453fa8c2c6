package com.hihonor.authwidget;

/**
 * Keys and values shared by the auth widget.
 */
public final class VerifyBaseConstant {
    /**
     * default time keeper
     */
    public static final long DEFAULT_TIME_KEEPER = -1;

    /**
     * default remain times
     */
    public static final int DEFAULT_REMAIN_TIMES = -1;

    /**
     * coauth reason
     */
    public static final String KEY_COAUTH_REASON = "coauthReason";


    /**
     * time keeper
     */
    public static final String KEY_TIME_KEEPER = "timeKeeper";

    /**
     * remain times
     */
    public static final String KEY_REMAIN_TIMES = "remainTimes";

    /**
     * time out to destroy prompt
     */
    public static final String KEY_TIMEOUT_TO_DESTROY = "keyTimeOutToDestroy";

    /**
     * Key of key lock status (locked or not locked) string
     */
    public static final String KEY_LOCK_WARNING_STRING = "keyLockWarningString";

    /**
     * hour
     */
    public static final String LOCKOUT_REMAINING_HOUR = "pwdLockoutRemainingHour";

    /**
     * minute
     */
    public static final String LOCKOUT_REMAINING_MINUTE = "pwdLockoutRemainingMinute";

    /**
     * second
     */
    public static final String LOCKOUT_REMAINING_SECOND = "pwdLockoutRemainingSecond";

    /**
     * user input receiver
     */
    public static final String KEY_USER_INPUT_RECEIVER = "userInputReceiver";


    /**
     * Key of remote pin input receiver
     */
    public static final String KEY_REMOTE_PIN_INPUT_RECEIVER = "remotePinInputReceiver";

    /**
     * key of the package name that calls the CoAuth service
     */
    public static final String KEY_COAUTH_CALLING_PKGNAME = "coauthCallingPkgName";

    /**
     * Main title of the prompt dialog
     */
    public static final String KEY_COAUTH_TITLE = "coauthTitle";

    /**
     * Subtitle of the prompt dialog
     */
    public static final String KEY_COAUTH_SUBTITLE = "coauthSubtitle";

    /**
     * Main title of the prompt dialog used on fallback
     */
    public static final String KEY_COAUTH_FALLBACK_TITLE = "coauthFallbackTitle";

    /**
     * Subtitle of the prompt dialog used on fallback
     */
    public static final String KEY_COAUTH_FALLBACK_SUBTITLE = "coauthFallbackSubtitle";

    /**
     * Key of plaintext string of user input of sensitive focus
     */
    public static final String KEY_PLAINTEXT = "keyPlaintext";

    /**
     * Key of The subject name of the delegated device certificate
     */
    public static final String KEY_COAUTH_DELEGATED_DEVICE_NAME = "delegatedDeviceName";

    /**
     * key for session id
     */
    public static final String KEY_SESSION_ID = "sessionId";

    /**
     * key for using face
     */
    public static final String USE_FACE_KEY = "useFaceKey";

    /**
     * null value.
     */
    public static final String NULL_STRING_VALUE = "";

    /**
     * Key of coauth type.
     */
    public static final String KEY_COAUTH_TYPE = "HwCoauthType";

    /**
     * Not found position.
     */
    public static final int NOT_FOUND = -1;

    /**
     * default purpose
     */
    public static final String DEFAULT_PURPOSE_KEY = "defaultPurposeKey";

    /**
     * key of pattern retry
     */
    public static final String PATTERN_RETRY_KEY = "patternRetryKey";

    /**
     * Key of Reserved arguments
     */
    public static final String KEY_RESERVED_ARGS = "reservedArgs";

    /**
     * command name sent to coauth service
     */
    public static final String KEY_CMD_NAME = "cmdName";

    /**
     * cross process cmd use
     */
    public static final String VAL_PINTYPE_PREPARED = "pinTypePrepared";

    /**
     * cross process cmd use
     */
    public static final String HWAUTHWIDGET_SERVICE_COMMAND = "hwAuthWidgetServiceCommand";

    /**
     * cross process cmd use
     */
    public static final String HWAUTHWIDGET_REMOTEPIN_COMMAND = "hwAuthWidgetRemotepinCommand";

    /**
     * cross process cmd use
     */
    public static final String HWAUTHWIDGET_ACTIONCOMMAND = "hwAuthWidgetActionCommand";

    /**
     * cross process cmd use
     */
    public static final String VAL_DESTROY_PROMPT = "destroyPrompt";

    /**
     * cross process cmd use
     */
    public static final String VAL_SHOW_ERROR = "showError";

    /**
     * cross process cmd use
     */
    public static final String VAL_SHOW_SUCCESS = "showSuccess";
}
