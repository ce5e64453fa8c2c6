/*
 * Base fragment for password verification dialogs: onCreate reads the arguments bundle, refuses
 * the request when the authentication params or lock type are missing, then parses the custom
 * title, records the auth id and caches whether face and fingerprint are usable. Most helpers
 * depend on that state: the biometric checks dereference mAuthenticationParams, and
 * initForbidBiometricType reads mHasFace and mHasFingerprint, so they are only valid after a
 * successful onCreate. Other helpers read extras from the launching activity's intent, report
 * results to the hosting UnifiedAuthenticationDialogActivity or by permission-protected broadcast,
 * and build lockout and retry messages from a TimeKeeperAdapter.
 */
package com.hihonor.unifiedauthwidget.dialog.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import coau.TimeTick;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.UnifiedResultCode;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.dialog.TimeKeeperAdapter;
import com.hihonor.unifiedauthwidget.dialog.UnifiedAuthenticationDialogActivity;
import com.hihonor.unifiedauthwidget.dialog.util.FaceRecognizeUtil;
import com.hihonor.unifiedauthwidget.dialog.util.FingerprintAuthUtil;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password Verification Base Fragment
 *
 */
public class PasswordVerificationBaseFragment extends Fragment {
    public static final int INVALID_INT_VALUE = -1;

    public static final String TAG = "PasswordVerificationBaseFragment";

    public static final int MSG_FACE_MAX_ERROR_TIMES = 102;

    public static final int VERIFY_STAGE_1_TIMES = 3;

    public static final int VERIFY_STAGE_2_TIMES = 1;

    public static final String KEY_FACEFINGER_TO_PIN = "face_finger_to_pin";

    public static final String KEY_LOCK_TYPE = "lock_type";
    /**
     * Sentinel used by getInt when the bundle lacks KEY_LOCK_TYPE; isRequestRefused treats it as
     * "no lock type".
     */
    public static final int DEFAULT_PWD_TYPE = -1;

    public static final String TITLE_TYPE = "titleType";
    public static final String CUSTOM_TEMPLATE = "customTemplate";
    public static final String TEMPLATE = "template";
    public static final String FACE_FINGER_TITLE = "facefingerTitle";
    public static final String FACE_TITLE = "faceTitle";
    public static final String FINGER_TITLE = "fingerTitle";
    public static final String LOCKWORD_TITLE = "passwordTitle";
    public static final String PATTERN_TITLE = "patternTitle";
    public static final String PIN_TITLE = "pinTitle";

    public static final int DEFAULT_TITLE_MAX_LENGTH = 50;
    public static final int SECOND_TRANSFORM_RADIX = 1000;
    /**
     * Supplies remaining chances and seconds to lock for updateDetailErrorText; it is not assigned
     * in this class, so it must be set before that method runs.
     */
    public TimeKeeperAdapter mTimeKeeperAdapter;
    public String mTitle;
    public boolean mHasFace;
    public boolean mHasFingerprint;
    public boolean mIsFaceFingerToPin = false;
    public int mPwdType;
    public AuthenticationParams mAuthenticationParams;
    /**
     * Stays -1 until onCreate copies the auth id from the params; sendCheckBroadcast refuses to
     * send while it is -1.
     */
    public long mCurrentAuthId = -1;
    public String mFacefingerTitle;//自定义人脸指纹title
    public String mFaceTitle;//自定义人脸title
    public String mFingerTitle;//自定义指纹title
    public String mPasswordTitle;//自定义锁屏密码title
    public String mPatternTitle;//自定义锁屏图案title
    public String mPinTitle;//自定义锁屏PIN码title

    /**
     * Shows a tip only when every enrolled biometric is locked: with both face and fingerprint,
     * tip 1 needs both locked, and one locked leaves the text unchanged. With neither, the text is
     * cleared and visibility is left as is. Relies on the flags set in onCreate.
     */
    public void initForbidBiometricType(TextView errorTextView, int errorTips1, int errorTips2, int errorTips3) {
        if (errorTextView == null) {
            Logger.error(TAG, "initForbidType: errorText is null");
            return;
        }
        if (mHasFace && mHasFingerprint) {
            if (FaceRecognizeUtil.isFaceLocked() && FingerprintAuthUtil.isFingerPrintLocked()) {
                errorTextView.setText(errorTips1);
                errorTextView.setVisibility(View.VISIBLE);
            }
        } else if (mHasFace) {
            if (FaceRecognizeUtil.isFaceLocked()) {
                errorTextView.setText(errorTips2);
                errorTextView.setVisibility(View.VISIBLE);
            }
        } else if (mHasFingerprint) {
            if (FingerprintAuthUtil.isFingerPrintLocked()) {
                errorTextView.setText(errorTips3);
                errorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            errorTextView.setText("");
        }
    }

    /**
     * Returns false, not locked, when the host is not the dialog activity, so a foreign host never
     * blocks password entry.
     */
    public boolean isPasswordLocked() {
        boolean isLocked = false;
        Activity activity = getActivity();
        if (activity instanceof UnifiedAuthenticationDialogActivity) {
            UnifiedAuthenticationDialogActivity mActivity = (UnifiedAuthenticationDialogActivity) activity;
            isLocked = mActivity.checkIfLocked();
        } else {
            Logger.error(TAG, "onCreate: Activity is not PermissionVerificationBaseActivity.");
        }
        return isLocked;
    }

    public boolean getIsFaceFingerToPin() {
        return mIsFaceFingerToPin;
    }

    /**
     * Each failure path returns -1, the same value getIntExtra gives for a missing key, so callers
     * cannot tell a bad key from an absent extra.
     */
    public int getIntValueFromIntent(String intKey) {
        if (intKey == null) {
            Logger.error(TAG, "getIntValueFromIntent: key is null!");
            return INVALID_INT_VALUE;
        }
        Activity activity = getActivity();
        if (activity == null) {
            Logger.error(TAG, "getIntValueFromIntent: activity is null!");
            return INVALID_INT_VALUE;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            Logger.error(TAG, "getIntValueFromIntent: intent is null!");
            return INVALID_INT_VALUE;
        }
        return intent.getIntExtra(intKey, INVALID_INT_VALUE);
    }

    /**
     * Failures before the lookup return an empty string, but Intent.getStringExtra returns null
     * when the key is absent, so callers must handle both.
     */
    public String getStringValueFormIntent(String key) {
        if (key == null || key.isEmpty()) {
            Logger.error(TAG, "getStringValueFormIntent: key is not available.");
            return "";
        }
        Activity activity = getActivity();
        if (activity == null) {
            Logger.error(TAG, "getStringValueFormIntent: activity is null.");
            return "";
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            Logger.error(TAG, "getStringValueFormIntent: intent is null.");
            return "";
        }
        return intent.getStringExtra(key);
    }

    /**
     * Marks the host window secure through SecurityUtility; when there is no activity or window it
     * reports ERROR_DEFAULT_INIT instead.
     */
    public void setSecurityWindow() {
        Activity activity = getActivity();
        if (activity == null) {
            sendCheckResult(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            Logger.error(TAG, "onCreate: Can not get window!");
            sendCheckResult(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        SecurityUtility.addSecureFlag(window);
    }

    /**
     * Picks only the largest non-zero unit: hour 1, minute 30, second 5 yields the hour plural
     * with count 1; 0 hours and 0 minutes with 45 seconds yields the second plural with 45. All
     * zero returns null.
     */
    public TimeKeeperAdapter.TimerRemainMsg parseTimeInfo(TimeTick timeTick) {
        if (timeTick == null) {
            return null;
        }
        TimeKeeperAdapter.TimerRemainMsg msg = null;
        if (timeTick.getHour() != 0) {
            //timeRemain为剩余小时数
            msg = new TimeKeeperAdapter.TimerRemainMsg(
                    R.plurals.unified_authwidget_lockout_remaining_hour, timeTick.getHour());
        } else if (timeTick.getMinute() != 0) {
            //timeRemain为剩余分钟数
            msg = new TimeKeeperAdapter.TimerRemainMsg(
                    R.plurals.unified_authwidget_lockout_remaining_minute, timeTick.getMinute());
        } else if (timeTick.getSecond() != 0) {
            //timeRemain为剩余秒数
            msg =
                    new TimeKeeperAdapter.TimerRemainMsg(
                            R.plurals.unified_authwidget_lockout_remaining_second,
                            timeTick.getSecond());
        }
        return msg;
    }

    /**
     * A result code of 0 just finishes the dialog activity; any other code is passed to
     * sendResultAndFinish. Hosts of another type are ignored.
     */
    public void sendCheckResult(int resultCode) {
        Activity activity = getActivity();
        if (!(activity instanceof UnifiedAuthenticationDialogActivity)) {
            return;
        }
        UnifiedAuthenticationDialogActivity dialogActivity =
                (UnifiedAuthenticationDialogActivity) activity;
        if (resultCode == 0) {
            dialogActivity.finish();
        } else {
            dialogActivity.sendResultAndFinish(resultCode);
        }
    }

    /**
     * The caller-built intent goes out with a receiver permission, so only apps holding that
     * permission receive the biometric result.
     */
    public void sendBiometricBroadcast(Intent resultIntent) {
        Activity activity = getActivity();
        if (activity == null || resultIntent == null) {
            return;
        }

        Logger.info(TAG, "send biometric auth success result to caller");
        activity.sendBroadcast(resultIntent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
    }

    /**
     * Builds the lock-screen password success message: resultCode is fixed to 0 and authType to
     * LOCK_SCREEN_PWD, tagged with the auth id captured in onCreate.
     */
    public void sendCheckBroadcast() {
        Logger.info(TAG, "sendCheckBroadcast mAuthId = " + SecurityUtility.printRequestId(mCurrentAuthId));
        if (mCurrentAuthId == -1) {
            Logger.error(TAG, "mAuthId is invalid!");
            return;
        }
        Intent resultIntent = new Intent("com.hihonor.unifiedauthwidget.server");
        resultIntent.putExtra("cmdName", "onAuthFinish");
        resultIntent.putExtra("authId", mCurrentAuthId);
        resultIntent.putExtra("resultCode", 0);
        resultIntent.putExtra("authType", AuthenticatorType.valueOf(AuthenticatorType.LOCK_SCREEN_PWD));
        Activity activity = getActivity();
        if (activity != null) {
            activity.sendBroadcast(resultIntent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
        }
    }

    /**
     * Guard failures and an ArrayIndexOutOfBoundsException thrown while reading the extra return
     * an empty array, but a missing key still yields null from getByteArrayExtra.
     */
    public byte[] getByteArrayValueFromIntent(String key) {
        if (key == null) {
            Logger.error(TAG, "getByteArrayValueFromIntent: key is null!");
            return new byte[0];
        }
        Activity activity = getActivity();
        if (activity == null) {
            Logger.error(TAG, "getByteArrayValueFromIntent: activity is null!");
            return new byte[0];
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            Logger.error(TAG, "getByteArrayValueFromIntent: intent is null!");
            return new byte[0];
        }
        // catch array index out of bounds
        try {
            return intent.getByteArrayExtra(key);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.info(TAG, "intent get byte array out of bounds exception");
            return new byte[0];
        }
    }

    /**
     * Tests the value-4 bit of the biometric type; hasFingerprint and its two variants build on
     * it.
     */
    public boolean isDefaultFingerprint() {
        return (mAuthenticationParams.getBiometricType() & 4)
                != 0;
    }

    /**
     * Tests the value-2 bit of the biometric type; hasFace and hasFaceAndCanUse build on it.
     */
    public boolean isDefaultFace() {
        return (mAuthenticationParams.getBiometricType() & 2) != 0;
    }

    /**
     * Requires both the bit and enrolled fingerprint data; lockout is ignored here, unlike
     * hasFingerprintAndCanUse and hasFingerprintAndLocked.
     */
    public boolean hasFingerprint() {
        return isDefaultFingerprint()
                && AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FINGERPRINT);
    }

    public boolean hasFingerprintAndCanUse() {
        return isDefaultFingerprint()
                && AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FINGERPRINT)
                && !FingerprintAuthUtil.isFingerPrintLocked();
    }

    public boolean hasFingerprintAndLocked() {
        return isDefaultFingerprint()
                && AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FINGERPRINT)
                && FingerprintAuthUtil.isFingerPrintLocked();
    }

    /**
     * Requires both the bit and enrolled face data regardless of lockout; onCreate caches this
     * result in mHasFace.
     */
    public boolean hasFace() {
        return isDefaultFace()
                && AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FACE);
    }

    public boolean hasFaceAndCanUse() {
        return isDefaultFace()
                && AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FACE)
                && !FaceRecognizeUtil.isFaceLocked();
    }

    /**
     * Besides the value-1 bit, needs a non-zero iteration count and both salts non-null; any one
     * missing makes it false.
     */
    public boolean isDefaultCustomPin() {
        return (mAuthenticationParams.getBiometricType() & 1)
                != 0
                && mAuthenticationParams.getPhaseIterationCount() != 0
                && mAuthenticationParams.getPhaseSalt1() != null
                && mAuthenticationParams.getPhaseSalt2() != null;
    }

    /**
     * Resets the timeout for both fingerprint and face, whichever of them this request uses.
     */
    public void resetBiometricAuthTimeout() {
        AuthenticatorClient.getDefault().resetTimeout(AuthenticatorType.FINGERPRINT);
        AuthenticatorClient.getDefault().resetTimeout(AuthenticatorType.FACE);
    }

    /**
     * In this class it only logs; it hides nothing.
     */
    public void hideKeyboard() {
        Logger.info(TAG, "hideKeyboard");
    }

    /**
     * Thresholds come from VerifyBaseConstant: 5 or more chances only logs and keeps the current
     * text, 3 or 4 shows errorTipId, and anything below 3, including 0, formats errorFormatTipId
     * with the count and the unlock-time string. The current text is announced in every case, even
     * when unchanged.
     */
    public void updateDetailErrorText(TextView detailErrorText, int errorTipId, int errorFormatTipId) {
        int remainingChance = mTimeKeeperAdapter.getRemainingChance();
        int timeToLockInSecond = mTimeKeeperAdapter.getTimeToLock();
        // Built on every call, but used only in the lowest-chance branch.
        String remainingTimeToUnlock =
                getResources().getQuantityString(R.plurals.unified_authwidget_hint_pwd_retry_s4,
                        timeToLockInSecond, timeToLockInSecond);

        if (remainingChance >= VerifyBaseConstant.SUFFICIENT_REMAINING_CHANCE) {
            Logger.info(TAG, "updateErrorText: remainingChance sufficient");
        } else if (remainingChance >= VerifyBaseConstant.INSUFFICIENT_REMAINING_CHANCE) {
            detailErrorText.setText(errorTipId);
            detailErrorText.setVisibility(View.VISIBLE);
        } else {
            detailErrorText.setText(
                    getResources().getQuantityString(
                            errorFormatTipId, remainingChance, remainingChance,
                            remainingTimeToUnlock));
            detailErrorText.setVisibility(View.VISIBLE);
        }
        detailErrorText.announceForAccessibility(detailErrorText.getText());
    }

    /**
     * Returns the raw Configuration.uiMode bit field, or -1 when the activity, resources or
     * configuration is missing.
     */
    public int getCurrentUiMode(Activity activity) {
        if (activity == null) {
            Logger.error(TAG, "activity is null");
            return INVALID_INT_VALUE;
        }
        Resources resources = activity.getResources();
        if (resources == null) {
            Logger.error(TAG, "resources is null");
            return INVALID_INT_VALUE;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            Logger.error(TAG, "configuration is null");
            return INVALID_INT_VALUE;
        }
        return configuration.uiMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before isRequestRefused, which reads the fields it fills.
        parseBundleArgs();
        Logger.info(TAG, "mPwdType base = " + mPwdType);
        // Stops before mAuthenticationParams is dereferenced below; with null params the later
        // calls would throw.
        if (isRequestRefused()) {
            Logger.error(TAG, "onCreate: ERROR_DEFAULT_INIT");
            sendCheckResult(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        parseCustomTitle(mAuthenticationParams.getTitle());
        mCurrentAuthId = mAuthenticationParams.getAuthId();
        mHasFace = hasFace();
        // Cached once here; later enrollment or lockout changes are not reflected in these flags.
        mHasFingerprint = hasFingerprint();
    }

    /**
     * Whether onCreate refused the request (10000): no valid params or no lock type. Subclasses stop there too.
     */
    public boolean isRequestRefused() {
        return mAuthenticationParams == null || mPwdType == DEFAULT_PWD_TYPE;
    }

    /**
     * With no arguments bundle, the params stay null and mPwdType stays at its int default of 0,
     * so isRequestRefused checks only the params. A missing auth_params sub-bundle leaves the
     * params null.
     */
    private void parseBundleArgs() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            Bundle authParamBundle = bundle.getBundle("auth_params");
            if (authParamBundle != null) {
                mAuthenticationParams = AuthenticationParams.parse(authParamBundle);
            }
            mPwdType = bundle.getInt(KEY_LOCK_TYPE, DEFAULT_PWD_TYPE);
            mIsFaceFingerToPin = bundle.getBoolean(KEY_FACEFINGER_TO_PIN, false);
        }
    }

    /**
     * support both string title and customized title
     * normal string (less than DEFAULT_TITLE_MAX_LENGTH): use normal string
     *
     * for example:
     * {
     *     "titleType": "customTemplate",
     *     "template": {
     *         "facefingerTitle": "人脸指纹title",
     *         "faceTitle": "人脸title",
     *         "fingerTitle": "指纹title",
     *         "passwordTitle": "密码title",
     *         "patternTitle": "图案title",
     *         "pinTitle": "PIN码title"
     *     }
     * }
     *
     * customized : customized title for different authtype
     * custom title: parse json, parse strings corresponding to forms
     * default: normal string
     */
    private void parseCustomTitle(String titleData) {
        // Null or empty data leaves every title field unset.
        if (titleData == null || titleData.isEmpty()) {
            Logger.error(TAG, "titleData is null");
            return;
        }

        try {
            JSONObject json = new JSONObject(titleData);
            // A missing titleType throws JSONException and falls to the plain-string path: the
            // input "{}" (length 2) becomes mTitle. A titleType other than customTemplate sets
            // nothing.
            String titleType = json.getString(TITLE_TYPE);
            if (titleType.equals(CUSTOM_TEMPLATE)) {
                JSONObject jsonTemplate = json.getJSONObject(TEMPLATE);
                // Fields are read in order, so a missing key throws midway and keeps the earlier
                // titles; the catch may then also set mTitle if the raw JSON is short.
                mFacefingerTitle = jsonTemplate.getString(FACE_FINGER_TITLE);
                mFaceTitle = jsonTemplate.getString(FACE_TITLE);
                mFingerTitle = jsonTemplate.getString(FINGER_TITLE);
                mPasswordTitle = jsonTemplate.getString(LOCKWORD_TITLE);
                mPatternTitle = jsonTemplate.getString(PATTERN_TITLE);
                mPinTitle = jsonTemplate.getString(PIN_TITLE);
            }
        } catch (JSONException e) {
            // use customName or StringTitle
            Logger.info(TAG, "input is not json object");
            // Non-JSON text is kept only when shorter than 50 characters; a 50-character string
            // leaves mTitle unset.
            if (titleData.length() < DEFAULT_TITLE_MAX_LENGTH) {
                mTitle = titleData;
            }
        }
    }
}
