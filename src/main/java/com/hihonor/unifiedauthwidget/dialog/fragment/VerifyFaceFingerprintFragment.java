/*
 * Runs face and fingerprint authentication side by side in an alert dialog, with an
 * AuthenticatorHandler reporting back through the AuthenticationDelegate callbacks for success,
 * failure, error, cancel, acquire and countdown. onCreate decides whether the dialog appears at
 * all. If the screen-lock password has no chances left, or neither biometric is usable, it hands
 * over to the password flow through doUsedScreenLock, which asks the parent activity for another
 * fragment after a short delay. onResume starts both recognizers and onPause stops them; onStop
 * releases timers, recognizers and the dialog, and onDestroy does so only if onStop did not. A
 * success builds a result intent, plays an animation, then broadcasts it and dismisses with code
 * 0; cancel, back and the negative button dismiss with a user-cancel code.
 */
package com.hihonor.unifiedauthwidget.dialog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import coau.TimeTick;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.UnifiedResultCode;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorHandler;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticationDelegate;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.password.AuthRetryUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.common.widget.FaceView;
import com.hihonor.unifiedauthwidget.dialog.LockScreenChecker;
import com.hihonor.unifiedauthwidget.dialog.TimeKeeperAdapter;
import com.hihonor.unifiedauthwidget.dialog.UnifiedAuthenticationDialogActivity;
import com.hihonor.unifiedauthwidget.dialog.util.FaceRecognizeUtil;
import com.hihonor.unifiedauthwidget.dialog.util.FingerprintAuthUtil;
import com.hihonor.unifiedauthwidget.dialog.util.LayoutUtil;

import java.util.Optional;

/**
 * Face and finger print verification fragment
 *
 */
public class VerifyFaceFingerprintFragment extends PasswordVerificationBaseFragment implements AuthenticationDelegate,
        AuthenticatorConstant, View.OnClickListener {
    /**
     * Log tag for every Logger call in this class and its inner classes.
     */
    public static final String TAG =
            "VerifyFingerprintFragment";
    /**
     * Lock-type codes matched against checkUserPwdType results. Codes 1, 2, 5 and 6 are checked
     * against the PIN counter and 3 against the pattern counter. Code 0 and any unknown code count
     * as not locked out.
     */
    public static final int SCREEN_LOCK_TYPE_NONE = 0;
    public static final int SCREEN_LOCK_TYPE_NUM = 1;
    public static final int SCREEN_LOCK_COMPLEX = 2;
    public static final int PWD_TYPE_PATTERN = 3;
    public static final int PWD_TYPE_PIN_FOUR = 5;
    public static final int PWD_TYPE_PIN_SIX = 6;
    /**
     * UiHandler handles this message by clearing mIsRunningFace, but only when msg.obj is an
     * Integer.
     */
    public static final int MSG_FACE_UPDATE_UI = 101;
    /**
     * Delay in milliseconds between deciding to use the screen lock and asking the activity to
     * show the password fragment.
     */
    public static final long DELAY_SHOW_DIALOG = 250L;
    /**
     * Fingerprint icon side as a fraction of screen height. If dip2px turns the screen height into
     * 2400 px, the icon becomes (int) (2400 * 0.15) = 360 px square.
     */
    public static final float IMAGE_VIEW_SIZE_RADIX = 0.15F;
    /**
     * Padding fraction applied after a fingerprint success; with mImageHeight 360 the padding is
     * (int) 93.6 = 93 px on each side.
     */
    public static final float IMAGE_PADDING_SIZE_RADIX = 0.26F;
    public static final int INITIAL_CAPACITY = 1024;
    /**
     * Alpha range and duration (ms) of the success-icon fade-in in changePicture.
     */
    public static final float DEFAULT_ALPHA_TRANSLUCENT = 0.0F;
    public static final float DEFAULT_ALPHA_OPAQUE = 1.0F;
    public static final int DEFAULT_ALPHA_DURATION = 300;
    /**
     * Counter names for TimeKeeperAdapter.newInstance: the PIN name covers PIN and complex locks,
     * the pattern name covers pattern locks.
     */
    public static final String PIN_TICKER_NAME = "check_password";
    public static final String DEFAULT_TICKER_NAME = "check_password";
    public static final String PATTERN_TICKER_NAME = "check_pattern";
    // Face and finger print recognition delay option.
    public static final int FACE_SUCCESS_SHOW_TIME = 180;

    public static final int DELAY_MILLIS_READ_TALK_BACK = 1100;
    /**
     * Read by isSupportFaceIdentify, which treats a missing property as false.
     */
    public static final String FACE_RECOGNIZE_PROPERTY = "ro.config.face_recognition";
    public static final String PUNCTUATION_MARK = " ";
    public static final String FRONT_FINGERPRINT_PROP = "msc.config.front_fp_navi";
    /**
     * Read once, when the class loads; it only matters when the side-sensor check in initView
     * fails, choosing the front icon over the back one.
     */
    public static final boolean IS_FRONT_FINGERPRINT =
            SystemPropertiesEx.getBoolean(FRONT_FINGERPRINT_PROP, false);
    /**
     * Read in initView with "-1" as the default, and passed to LayoutUtil.isSideFingerprintSensor
     * to pick the side icon.
     */
    public static final String SIDE_FINGERPRINT_PROPERTY = "msc.config.fp_type";
    public static final String SIDE_FINGERPRINT_PRO = "-1";
    public TextView mTitleText;
    public ImageView mImageView;
    public TextView mErrorText;
    /**
     * Set by initTitle; it stays null when a title source exists but neither biometric is present.
     */
    public String mFragmentTitle;
    /**
     * Null-checked throughout, because releaseAllResources clears it at onStop while delayed
     * callbacks may still run.
     */
    public UnifiedAuthenticationDialogActivity mParentActivity;
    public AlertDialog.Builder mAlertDialogBuilder;
    public AlertDialog mAlertDialog;
    public LockScreenChecker mLockChecker;
    /**
     * Cancelled and cleared by stopFingerprint before the handler-level cancel.
     */
    public CancellationSignal mSignal;
    /**
     * Timer that delays the face-success broadcast; kept in a field so releaseAllResources can
     * cancel it.
     */
    public CountDownTimer mCountDownTimer;
    /**
     * Fingerprint lockout countdown; handleFingerPrintLockOut cancels any previous one so two
     * timers never write the error text together.
     */
    public CountDownTimer mTimeCount;
    /**
     * True until the first ERROR_LOCK_OUT for fingerprint is handled; the lockout countdown's
     * onFinish sets it back, so repeated lockout errors within one lockout period are ignored.
     */
    public boolean mIsFingerFirstLocked = true;
    /**
     * Set when fingerprint reports ERROR_CANCELED; a tap restarts fingerprint only while it is
     * true, and the lockout countdown shows the activate hint instead of seconds.
     */
    public boolean mIsErrorCanceled = false;
    /**
     * Set by onStop so onDestroy does not release everything a second time.
     */
    public boolean mIsResourcesReleased = false;
    /**
     * Lets the lockout countdown announce its text for accessibility on the first tick only; reset
     * each time a lockout starts.
     */
    public boolean mIsFirstCreate = true;
    /**
     * The lockout countdown writes its text only while this is true; face start and face failure
     * clear it so face hints are not overwritten.
     */
    public boolean mIsShowTimeCount;
    /**
     * Once true, doUsedScreenLock returns at once, so the hand-off to the password fragment
     * happens at most once.
     */
    public boolean mIsUserUsePassword; // Record whether user has used the PIN.
    /**
     * Icon size last set by setImageViewSize; updateImageView derives the success padding from it.
     */
    public int mImageHeight;
    /**
     * Computed once in onCreate; together with mHasFingerprintAndCanUse, it decides whether the
     * dialog is shown or the password is used directly.
     */
    public boolean mHasFaceAndCanUse; // Whether face is enrolled and can be used.
    public boolean mHasFingerprintAndCanUse;
    public UiHandler mHandler;
    /**
     * -1 means initView has not finished yet, so onConfigurationChanged ignores mode changes until
     * a dialog exists.
     */
    public int mCurrentUiMode = -1; // mark current ui mode to change mode when configuration changes
    public FaceView mFaceView;
    public boolean mIsSuccess = false;
    public AuthenticatorHandler mAuthenticatorHandler;
    /**
     * Guards face start and stop: verifyFace will not start a second session, and stopFace cancels
     * only a running one.
     */
    public boolean mIsRunningFace; // Whether the facial recognition module is running or not

    // identify whether the device has face reconisition or not
    public static boolean isSupportFaceIdentify() {
        // A missing property is read as false.
        return SystemPropertiesEx.getBoolean(FACE_RECOGNIZE_PROPERTY, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig == null) {
            Logger.error(TAG, "onConfigurationChanged: The newConfig is null.");
            return;
        }
        // Recreate the fingerprint dialog when the UI mode has changed
        if (mCurrentUiMode != -1 && mCurrentUiMode != newConfig.uiMode) {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            // initView builds and shows a new dialog and records the new mode in mCurrentUiMode,
            // so the next change compares against it.
            initView();
            verifyFace();
            return;
        }
        setImageViewSize(newConfig.screenHeightDp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base refused the request (10000): stop where it stopped.
        if (isRequestRefused()) {
            return;
        }
        // Runs before the activity type check and reads getActivity() resources when only a plain
        // title is given.
        initTitle();
        Activity activity = getActivity();
        if (!(activity instanceof UnifiedAuthenticationDialogActivity)) {
            Logger.error(TAG, "onCreate: Activity is not PermissionVerificationBaseActivity.");
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        mParentActivity = (UnifiedAuthenticationDialogActivity) activity;
        mParentActivity.setTheme(R.style.DialogTheme);
        // The handler is built with this fragment as its delegate, so authentication results come
        // back through the callback methods below.
        mAuthenticatorHandler = new AuthenticatorHandler(this);
        // Bound to the main looper so face-lock messages update views on the UI thread.
        mHandler = new UiHandler(mParentActivity.getMainLooper());
        mLockChecker = new LockScreenChecker(mParentActivity.getApplicationContext());
        // Check whether the screen is locked or not.
        if (checkIfPwdLocked()) {
            Logger.error(TAG, "onCreate: screen is locked.");
            return;
        }
        // Both values are cached here; later code mostly reads the plain hasFace/hasFingerprint
        // checks or calls the CanUse checks again.
        mHasFingerprintAndCanUse = hasFingerprintAndCanUse();
        mHasFaceAndCanUse = hasFaceAndCanUse();
        if (!mHasFaceAndCanUse && !mHasFingerprintAndCanUse) {
            // With no usable biometric, the user goes to the screen lock without a biometric
            // dialog being built.
            doUsedScreenLock();
            return;
        }
        initView();
    }

    /**
     * Chooses the title in this precedence: custom biometric titles when mFacefingerTitle is set,
     * else mTitle formatted into a resource template, else an empty string. For example, with face
     * present, fingerprint absent and mFacefingerTitle set, mFaceTitle is used. When neither
     * biometric is present, it reports ERROR_TYPE_NOT_SUPPORT and leaves the title unset. The
     * checks use mHasFace and mHasFingerprint, not the CanUse variants.
     */
    private void initTitle() {
        if (mFacefingerTitle != null) {
            if (mHasFace && mHasFingerprint) {
                mFragmentTitle = mFacefingerTitle;
            } else if (mHasFace) {
                mFragmentTitle = mFaceTitle;
            } else if (mHasFingerprint) {
                mFragmentTitle = mFingerTitle;
            } else {
                sendCheckResult(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
            }
        } else if (mTitle != null) {
            Resources resources = getActivity().getResources();
            if (mHasFace && mHasFingerprint) {
                mFragmentTitle = resources.getString(R.string.unified_authwidget_title_with_face_finger, mTitle);
            } else if (mHasFace) {
                mFragmentTitle = resources.getString(R.string.unified_authwidget_title_with_face, mTitle);
            } else if (mHasFingerprint) {
                mFragmentTitle = resources.getString(R.string.unified_authwidget_title_with_fingerprint, mTitle);
            } else {
                sendCheckResult(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
            }
        } else {
            mFragmentTitle = "";
        }
    }

    /**
     * check whether the screen lock password is locked out
     *
     * @return boolean result
     */
    private boolean checkIfPwdLocked() {
        if (mParentActivity == null) {
            Activity activity = getActivity();
            if (!(activity instanceof UnifiedAuthenticationDialogActivity)) {
                Logger.error(TAG, "checkIfPwdLocked: Activity is not"
                        + " PermissionVerificationBaseActivity.");
                sendCheckResult(UnifiedResultCode.ERROR_DEFAULT_INIT);
                return true;
            }
            mParentActivity = (UnifiedAuthenticationDialogActivity) activity;
        }
        // The lock type is looked up for the calling user.
        int userId = UserHandleEx.myUserId();
        int pwdType = mParentActivity.checkUserPwdType(userId, true);
        return confirmTheCurrentFragment(mParentActivity, pwdType);
    }

    /**
     * Returns true only after calling doUsedScreenLock, when the matching counter is missing or
     * has no chances left. For example, pwdType 6 with getRemainingChance() == 0 hands off and
     * returns true, so onCreate returns without building a view. A null TimeKeeperAdapter counts
     * as locked out.
     */
    private boolean confirmTheCurrentFragment(Context context, int pwdType) {
        switch (pwdType) {
            case PWD_TYPE_PIN_FOUR:
            case PWD_TYPE_PIN_SIX:
            case SCREEN_LOCK_TYPE_NUM:
            case SCREEN_LOCK_COMPLEX: {
                TimeKeeperAdapter timeKeeper =
                        TimeKeeperAdapter.newInstance(context, PIN_TICKER_NAME);
                if (timeKeeper != null && timeKeeper.getRemainingChance() > 0) {
                    return false;
                }
                Logger.info(TAG, "checkIfPwdLocked: Send locked status back.");
                doUsedScreenLock();
                return true;
            }
            case SCREEN_LOCK_TYPE_NONE:
                Logger.info(TAG, "checkIfPwdLocked: No screen lock.");
                return false;
            case PWD_TYPE_PATTERN: {
                TimeKeeperAdapter timeKeeper2 =
                        TimeKeeperAdapter.newInstance(context, PATTERN_TICKER_NAME);
                if (timeKeeper2 != null && timeKeeper2.getRemainingChance() > 0) {
                    return false;
                }
                Logger.info(TAG, "checkIfPwdLocked: Send pattern locked status back.");
                doUsedScreenLock();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        verifyFace();
        verifyFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopFace();
        stopFingerprint();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mIsResourcesReleased) {
            Logger.info(TAG, "onDestroy: Can't release resources with onStop. Release biometrics.");
            releaseAllResources();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseAllResources();
        mIsResourcesReleased = true;
    }

    @Override
    public void onClick(View view) {
        if (view == mFaceView || view == mImageView || view == mErrorText) {
            if (mFaceView == null || mImageView == null || mErrorText == null) {
                Logger.error(TAG, "param invalid");
                return;
            }
            // restart fingerprint authentication if it was canceled by an error
            if (hasFingerprint()) {
                fingerprintAuthClickHandler();
            }
            // retry face recognition unless face is locked
            if (hasFace()) {
                faceAuthClickHandler();
            }
            mErrorText.setClickable(false);
            mErrorText.announceForAccessibility(mErrorText.getHint());
        }
    }

    /**
     * A locked face is not retried; the user is pointed to fingerprint or password instead.
     */
    private void faceAuthClickHandler() {
        if (!FaceRecognizeUtil.isFaceLocked()) {
            verifyFace();
        } else {
            mErrorText.setText(R.string.unified_authwidget_title_face_forbidden_use_fp_pwd);
        }
    }

    /**
     * Acts only after an ERROR_CANCELED. Stopping before starting clears any stale session, and
     * the flag is cleared so further taps do nothing until the next cancel.
     */
    private void fingerprintAuthClickHandler() {
        if (mIsErrorCanceled) {
            Logger.info(TAG, "restart fingerprint auth");
            mImageView.setClickable(false);
            stopFingerprint();
            verifyFingerprint();
            mErrorText.setText("");
            mErrorText.setHint(R.string.unified_authwidget_hint_normal_fp_only);
            mIsErrorCanceled = false;
        }
    }

    @Override
    public void onAuthenticateSucceeded(AuthenticationResult.SuccessResult result) {
        if (isPasswordLocked()) {
            Logger.info(TAG, "onAuthenticateSucceeded: isPasswordLocked");
            doUsedScreenLock();
            return;
        }
        if (mParentActivity == null) {
            Logger.error(TAG, "onAuthenticationSucceeded: mParentActivity is null");
            return;
        }
        AuthenticatorType type = result.getType();
        // Create the result broadcast.
        Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
        intent.putExtra("authId", mCurrentAuthId);
        intent.putExtra("cmdName", "onAuthFinish");
        intent.putExtra("authType", AuthenticatorType.valueOf(type));
        intent.putExtra("resultCode", 0);
        intent.putExtra("templateId", result.getBiometricId());
        switch (type) {
            case FACE:
                // Both success paths reset the biometric timeout and the password time keeper
                // before the success UI runs.
                resetBiometricAuthTimeout();
                AuthRetryUtils.resetPasswordTimeKeeper(2);
                updateFaceUi(true, intent);
                break;
            case FINGERPRINT:
                if (FingerprintAuthUtil.isFingerPrintLocked()) {
                    Logger.info(TAG, "refresh hint and restart authenticate when fingerprint locked");
                    handleFingerPrintLockOut();
                    stopFingerprint();
                    verifyFingerprint();
                } else {
                    Logger.info(TAG, "onAuthenticationSucceeded: Sent verify fingerprint succeed back.");
                    resetBiometricAuthTimeout();
                    AuthRetryUtils.resetPasswordTimeKeeper(2);

                    mIsSuccess = true;
                    stopFace();
                    mErrorText.setText("");
                    // The face view is hidden so the fingerprint success icon shows;
                    // updateImageView then pads it based on mImageHeight.
                    mFaceView.setVisibility(View.GONE);
                    mImageView.setVisibility(View.VISIBLE);
                    updateImageView();
                    changePicture(mImageView, intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAuthenticateCanceled(AuthenticatorType type) {
        switch (type) {
            case FACE:
                updateFaceUi(false, null);
                break;
            default:
                break;
        }
    }

    private void handleFaceAcquire(int acquireMsg) {

    }

    @Override
    public void onAuthenticationAcquired(AuthenticatorType type, int acquireMsg) {
        switch (type) {
            case FACE:
                handleFaceAcquire(acquireMsg);
                break;
            case FINGERPRINT:
                handleFingerprintAcquire(acquireMsg);
                break;
            default:
                break;
        }
    }

    /**
     * fingerprint callback for fingerprint acquired information.
     *
     * @param acquireMessageId the info id of the fingerprint
     */
    private void handleFingerprintAcquire(int acquireMessageId) {
        if (mErrorText == null) {
            return;
        }
        if (acquireMessageId == 2002) {
            Logger.info(TAG, "fingerprint auth touch");
        }
    }

    @Override
    public void onAuthenticateFailed(AuthenticatorType type) {
        if (isPasswordLocked()) {
            Logger.info(TAG, "onAuthenticationFailed: isPasswordLocked");
            doUsedScreenLock();
            return;
        }
        switch (type) {
            case FACE:
                updateFaceUi(false, null);
                break;
            case FINGERPRINT:
                Logger.info(TAG, "onAuthenticationFailed: Sent verify fingerprint failed back.");
                if (FingerprintAuthUtil.isFingerPrintLocked()) {
                    Logger.info(TAG,
                            "only refresh hint when fingerprint locked");
                    handleFingerPrintLockOut();
                } else {
                    BiometricApiManager.errorAuthVibrate();
                    updateFingerUiWhenFailed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAuthenticateError(AuthenticatorType type, int errorCode) {
        if (isPasswordLocked()) {
            Logger.info(TAG, "onAuthenticationError: isPasswordLocked");
            doUsedScreenLock();
            return;
        }
        switch (type) {
            case FACE:
                handleFaceError(errorCode);
                break;
            case FINGERPRINT:
                handleFingerError(errorCode);
                break;
            default:
                break;
        }
    }

    /**
     * A face lockout is posted as message 102 to UiHandler, which plays the failure animation and
     * falls back to the password when no usable fingerprint remains. A time-out only plays the
     * failure animation; other codes are ignored.
     */
    private void handleFaceError(int errorCode) {
        switch (errorCode) {
            case ERROR_LOCK_OUT:
                uiHandler().ifPresent(
                        handler -> handler.obtainMessage(102).sendToTarget());
                break;
            case ERROR_TIME_OUT:
                updateFaceUi(false, null);
                break;
            default:
                break;
        }
    }

    @Override
    public Optional<Activity> activity() {
        return Optional.of(getActivity());
    }

    @Override
    public boolean isResume() {
        return isResumed();
    }

    @Override
    public Optional<Handler> uiHandler() {
        return Optional.of(mHandler);
    }

    @Override
    public int windowMode() {
        return MultiWindowsUtils.getActivityWindowMode(getActivity());
    }

    /**
     * handle error information from finger print
     *
     * @param errorCode the error code of the fingerprint
     */
    private void handleFingerError(int errorCode) {
        Logger.info(TAG, "onAuthenticationError: error code = " + errorCode);
        switch (errorCode) {
            case ERROR_LOCK_OUT:
                if (mIsFingerFirstLocked) {
                    mIsFingerFirstLocked = false;
                    BiometricApiManager.errorAuthVibrate();
                    handleFingerPrintLockOut();
                    if (!hasFaceAndCanUse()) {
                        doUsedScreenLock();
                    } else {
                        stopFingerprint();
                        verifyFingerprint();
                    }
                } else {
                    Logger.error(TAG,
                            "onAuthenticationError: only handle when fingerprint first locked");
                }
                break;
            case ERROR_CANCELED:
                mIsErrorCanceled = true;
                mErrorText.setText(R.string.unified_authwidget_hint_activate_fp);
                mImageView.setClickable(true);
                mErrorText.setClickable(true);
                break;
            default:
                Logger.info(TAG, "onAuthenticationError: other error not handle");
                break;
        }
    }

    @Override
    public void onCountDownTick(AuthenticatorType type, TimeTick tick) {
        int remainingSec = (int) (tick.getMillisUntilFinished() / 1000);
        switch (type) {
            case FINGERPRINT:
                if (mErrorText != null) {
                    mErrorText.setText(getActivity().getResources().getQuantityString(
                            R.plurals.unified_authwidget_hint_fp_forbidden_time, remainingSec,
                            remainingSec));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCountDownFinish(AuthenticatorType type) {
        switch (type) {
            case FINGERPRINT:
                resetBiometricAuthTimeout();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCountDownCancel(AuthenticatorType type, int remain) {
        switch (type) {
            case FINGERPRINT:
                break;
            default:
                break;
        }
    }

    /**
     * Runs at most once, because the flag is set before anything else, even if the activity turns
     * out to be null. Both recognizers are stopped first. The bundle passes the current lock type,
     * a flag marking the switch from biometrics, and the auth parameters. The fragment switch is
     * posted 250 ms later, and the activity is checked again because releaseAllResources may clear
     * it in between.
     */
    private void doUsedScreenLock() {
        Logger.info(TAG, "doUsedScreenLock: Use screen lock.");
        if (mIsUserUsePassword) {
            return;
        }
        mIsUserUsePassword = true;
        stopFingerprint();
        stopFace();
        if (mParentActivity == null) {
            Logger.error(TAG, "doUsedScreenLock: The global variable is null.");
            return;
        }
        int userId = UserHandleEx.myUserId();
        int pwdType = mParentActivity.checkUserPwdType(userId, true);
        Bundle bundle = new Bundle();
        bundle.putInt("lock_type", pwdType);
        bundle.putBoolean("face_finger_to_pin", true);
        bundle.putBundle("auth_params", mAuthenticationParams.makeBundle(
                null));
        Logger.info(TAG, "mPwdType = " + mPwdType);
        mHandler.postDelayed(() -> {
            if (mParentActivity == null) {
                Logger.error(TAG, "doUsedScreenLock: The global variable is null.");
                return;
            }
            mParentActivity.initFragment(pwdType, bundle);
        }, DELAY_SHOW_DIALOG);
    }

    /**
     * The success hint is set even when the image is missing. The view alpha goes back to 1 before
     * the animation starts, because view alpha multiplies the animated alpha and leaving it at 0
     * would keep the icon invisible. setFillAfter keeps it opaque after 300 ms, when the listener
     * sends the result.
     */
    private void changePicture(final ImageView image, final Intent intent) {
        mErrorText.setText("");
        mErrorText.setHint(R.string.unified_authwidget_hint_fp_verify_success);
        mErrorText.announceForAccessibility(mErrorText.getHint());
        if (image == null) {
            Logger.error(TAG,
                    "changePicture: Target image does not exist.");
            return;
        }
        image.setImageResource(R.drawable.ic_fingerprint_ok);
        image.setAlpha(DEFAULT_ALPHA_TRANSLUCENT);
        AlphaAnimation animation =
                new AlphaAnimation(DEFAULT_ALPHA_TRANSLUCENT, DEFAULT_ALPHA_OPAQUE);
        animation.setDuration(DEFAULT_ALPHA_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new RemoveAnimationListener(intent));
        image.setAlpha(DEFAULT_ALPHA_OPAQUE);
        image.setAnimation(animation);
        animation.start();
    }

    /**
     * Does nothing when hasFingerprint() is false; otherwise it starts a fingerprint session
     * through the handler.
     */
    private void verifyFingerprint() {
        if (!hasFingerprint()) {
            return;
        }
        mAuthenticatorHandler.authenticate(AuthenticatorType.FINGERPRINT);

    }

    /**
     * Picks the hint from the remaining fingerprint attempts. For example, 5 shows the plain retry
     * text, 2 shows the plural "retry times" text with 2, and 0 shows the forbidden text. The hint
     * is cleared so the text is visible, and the result is announced for accessibility.
     */
    private void updateFingerUiWhenFailed() {
        if (mLockChecker == null) {
            Logger.error(TAG, "updateFingerUiWhenFailed: Lock checker is null.");
            return;
        }
        int remainingNum = AuthenticatorClient.getDefault().getRemainingNum(AuthenticatorType.FINGERPRINT);
        mErrorText.setHint("");
        if (remainingNum >= 3) {
            // At least three attempts remain.
            mErrorText.setText(R.string.unified_authwidget_hint_fp_retry_s1);
        } else if (remainingNum >= 1) {
            // Only a few attempts remain, show the remaining count.
            UnifiedAuthenticationDialogActivity activity = mParentActivity;
            if (activity != null) {
                mErrorText.setText(activity.getResources().getQuantityString(
                        R.plurals.unified_authwidget_hint_fp_retry_times, remainingNum,
                        remainingNum));
            }
        } else {
            // The user is no longer allowed to authenticate with the fingerprint.
            mErrorText.setText(R.string.unified_authwidget_title_fp_forbidden_use_face_pwd);
        }
        mErrorText.announceForAccessibility(mErrorText.getText());
    }

    /**
     * Starts a fresh one-second countdown for the remaining fingerprint lockout time. Each tick
     * rounds up by adding 1000 ms before dividing, so 29500 ms shows 30 seconds. The seconds are
     * announced only on the first tick. onFinish restores the normal hint and re-arms
     * mIsFingerFirstLocked.
     */
    private void handleFingerPrintLockOut() {
        mIsShowTimeCount = true;
        mIsFirstCreate = true;
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
        long timeLeft =
                AuthenticatorClient.getDefault().getRemainingTime(AuthenticatorType.FINGERPRINT);
        mTimeCount = (new CountDownTimer(timeLeft, 1000) {
            public void onFinish() {
                Logger.info(TAG, "fingerprint auth");
                if (mErrorText != null) {
                    mErrorText.setText("");
                    mErrorText.setHint(R.string.unified_authwidget_hint_normal_fp_only);
                    mErrorText.announceForAccessibility(mErrorText.getHint());
                }
                mIsFingerFirstLocked = true;
            }

            public void onTick(long millisUntilFinished) {
                if (mIsShowTimeCount) {
                    if (getActivity() == null || mErrorText == null) {
                        Logger.error(TAG, "getActivity or mErrorText null");
                        return;
                    }
                    if (mIsErrorCanceled) {
                        mErrorText.setText(R.string.unified_authwidget_hint_activate_fp);
                        mErrorText.announceForAccessibility(mErrorText.getText());
                    } else {
                        mErrorText.setText(getActivity().getResources().getQuantityString(
                                R.plurals.unified_authwidget_hint_fp_forbidden_time,
                                (int) ((millisUntilFinished + 1000) / 1000),
                                (int) ((millisUntilFinished + 1000) / 1000)));
                        if (mIsFirstCreate) {
                            mErrorText.announceForAccessibility(mErrorText.getText());
                            mIsFirstCreate = false;
                        }
                    }
                }
            }

        }).start();

    }

    /**
     * A success needs the result intent. It stops fingerprint so no second result arrives, clears
     * the running flag and plays the success animation; FaceDetectedAnimListenerImpl then
     * broadcasts and dismisses. A failure clears the running flag, hides the lockout seconds and
     * plays the failure animation.
     */
    private void updateFaceUi(final boolean isSuccessed, final Intent intent) {
        if (isSuccessed) {
            if (intent == null) {
                Logger.error(TAG, "updateFaceUi: intent is null");
                return;
            }
            // stop fp
            stopFingerprint();
            Logger.info(TAG, "updateFaceUi: Face recognition succeed.");
            mIsSuccess = true;
            mIsRunningFace = false;
            resetBiometricAuthTimeout();
            mFaceView.startAnimation(2, new FaceDetectedAnimListenerImpl(intent), false);
        } else {
            Logger.info(TAG, "updateFaceUi: Face recognition failed.");
            mIsRunningFace = false;
            mIsShowTimeCount = false;
            mFaceView.startAnimation(3, new FaceAuthFailAnimCallback(), false);
        }
    }

    /**
     * The lockout countdown starts before the views exist, since it reads the remaining time
     * rather than the UI. Icon choice: side sensor first, then the front property, else the back
     * icon. Face takes precedence: with face, the icon is hidden and the face view laid out.
     * Fingerprint-only hides the face view, and with neither the password flow starts. The dialog
     * is still created, and the UI mode is recorded last for onConfigurationChanged.
     */
    private void initView() {
        if (mParentActivity == null) {
            Logger.error(TAG, "mParentActivity is null");
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        // start the lockout countdown if fingerprint is locked
        if (hasFingerprintAndLocked()) {
            handleFingerPrintLockOut();
        }
        View view =
                LayoutInflater.from(mParentActivity).inflate(R.layout.fragment_verify_fingerprint,
                        null);
        mTitleText = (TextView) view.findViewById(R.id.title_text);
        mTitleText.setMovementMethod(ScrollingMovementMethod.getInstance());
        mAlertDialogBuilder = new AlertDialog.Builder(mParentActivity);
        mTitleText.setText(mFragmentTitle);
        mImageView = (ImageView) view.findViewById(R.id.fp_image_view);
        String sideFpType =
                SystemPropertiesEx.get(SIDE_FINGERPRINT_PROPERTY, SIDE_FINGERPRINT_PRO);
        if (LayoutUtil.isSideFingerprintSensor(sideFpType)) {
            mImageView.setImageResource(R.drawable.ic_fingerprint_side);
        } else {
            if (IS_FRONT_FINGERPRINT) {
                mImageView.setImageResource(R.drawable.ic_fingerprint_front);
            } else {
                mImageView.setImageResource(R.drawable.ic_fingerprint_back);
            }
        }
        // Sizes the icon from the current screen height, the same way onConfigurationChanged does
        // later.
        if (getResources() != null && getResources().getConfiguration() != null) {
            setImageViewSize(getResources().getConfiguration().screenHeightDp);
        }
        initErrorText(view);
        mImageView.setOnClickListener(this);
        mImageView.setClickable(true);
        mFaceView = (FaceView) view.findViewById(R.id.face_view);
        mFaceView.setOnClickListener(this);
        if (hasFace()) {
            mImageView.setVisibility(View.GONE);
            setFaceViewLayout();
            if (FaceRecognizeUtil.isFaceLocked()) {
                mErrorText.setText(R.string.unified_authwidget_title_face_forbidden_use_fp_pwd);
                mErrorText.announceForAccessibility(mErrorText.getText());
            }
        } else if (hasFingerprint()) {
            mFaceView.setVisibility(View.GONE);
            setFingerPrintViewLayout();
        } else {
            doUsedScreenLock();
        }
        createDialog(view);
        mCurrentUiMode = getCurrentUiMode(mParentActivity);
    }

    /**
     * Applies the fingerprint-only top and bottom margins; skipped if the icon is missing or not
     * inside a FrameLayout.
     */
    private void setFingerPrintViewLayout() {
        if (mImageView == null) {
            Logger.error(TAG,
                    "setFingerPrintViewLayout: params invalid");
            return;
        }
        if (!(mImageView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            Logger.error(TAG,
                    "getLayoutParams is not FrameLayout"
                            + ".LayoutParams");
            return;
        }
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) mImageView.getLayoutParams();
        layoutParams.bottomMargin =
                getResources().getDimensionPixelSize(R.dimen.finger_print_view_bottom);
        layoutParams.topMargin =
                getResources().getDimensionPixelSize(R.dimen.finger_print_view_top);
        mImageView.setLayoutParams(layoutParams);
    }

    /**
     * Applies the face-mode top and bottom margins; skipped if the face view is missing or not
     * inside a FrameLayout.
     */
    private void setFaceViewLayout() {
        if (mFaceView == null) {
            Logger.error(TAG, "setFaceViewLayout: params invalid");
            return;
        }
        if (!(mFaceView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            Logger.error(TAG,
                    "getLayoutParams is not FrameLayout.LayoutParams");
            return;
        }
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) mFaceView.getLayoutParams();
        layoutParams.bottomMargin =
                getResources().getDimensionPixelSize(R.dimen.face_view_bottom);
        layoutParams.topMargin =
                getResources().getDimensionPixelSize(R.dimen.face_view_top);
        mFaceView.setLayoutParams(layoutParams);
    }

    /**
     * Converts the height to pixels and makes the icon a square of 15% of it, storing the size for
     * updateImageView.
     */
    private void setImageViewSize(int heightDp) {
        if (mImageView == null) {
            Logger.error(TAG,
                    "onConfigurationChanged: The mImageView is null.");
            return;
        }
        int height = ScreenUtil.dip2px(heightDp);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
        int size = (int) (height * IMAGE_VIEW_SIZE_RADIX);
        lp.height = size;
        lp.width = size;
        mImageHeight = size;
        mImageView.setLayoutParams(lp);
    }

    /**
     * Cancel, back and the negative button each stop both recognizers and report
     * ERROR_USER_CANCEL; the positive button switches to the screen lock. The back handler acts
     * only on the first key event (repeat count 0) so a held key is handled once, and it returns
     * false so the key is not consumed.
     */
    private void createDialog(View view) {
        mAlertDialogBuilder.setView(view);
        mAlertDialogBuilder.setCancelable(true);
        mAlertDialogBuilder.setOnCancelListener(dialog -> {
            stopFingerprint();
            stopFace();
            dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
        });
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK: {
                        if (event.getRepeatCount() == 0) {
                            Logger.info(TAG, "createDialog: onKey: Push back key.");
                            stopFace();
                            stopFingerprint();
                            dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
        mAlertDialogBuilder.setNegativeButton(R.string.unified_authwidget_cancel,
                (dialog, which) -> {
                    stopFingerprint();
                    stopFace();
                    dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
                });
        mAlertDialogBuilder.setPositiveButton(R.string.unified_authwidget_usepwd,
                (dialog, which) -> {
                    Logger.info(TAG, "onClick: Use screen lock.");
                    doUsedScreenLock();
                });
        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * dismiss fragment.
     *
     * @param errorCode the error code of the result
     */
    private void dismiss(int errorCode) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        sendCheckResult(errorCode);
    }

    /**
     * The error text starts non-clickable with the normal fingerprint hint; failures and cancels
     * make it clickable.
     */
    private void initErrorText(View view) {
        mErrorText = (TextView) view.findViewById(R.id.facefinger_error_text);
        mErrorText.setOnClickListener(this);
        mErrorText.setClickable(false);
        mErrorText.setText("");
        mErrorText.setHint(R.string.unified_authwidget_hint_normal_fp_only);
        mErrorText.announceForAccessibility(mErrorText.getHint());
    }

    /**
     * Does nothing without face or when no session is running. The flag is cleared before the
     * cancel, so a second call returns early.
     */
    private void stopFace() {
        Logger.info(TAG, "stopFace: Stop facial recognition.");
        // no face ignore stop, and has been stopped ignore stop
        if (!mHasFace) {
            return;
        }
        if (!mIsRunningFace) {
            return;
        }
        mIsRunningFace = false;
        mAuthenticatorHandler.cancel(AuthenticatorType.FACE);
    }

    /**
     * Refuses to start when the fragment is detached or face is unusable. It hands off when the
     * password is locked out and skips a duplicate start. During the scan the face view is not
     * clickable and is hidden from accessibility, and the lockout seconds are suppressed. The
     * scanning animation is posted to the UI handler after authentication starts.
     */
    private void verifyFace() {
        if (!isAdded() || !hasFaceAndCanUse()) {
            Logger.error(TAG, "verifyFace: No face or not added");
            return;
        }
        if (isPasswordLocked()) {
            Logger.info(TAG, "verifyFace: doUsedScreenLock ");
            doUsedScreenLock();
            return;
        }
        if (mIsRunningFace) {
            return;
        }
        if (mErrorText == null) {
            Logger.error(TAG, "mErrorText is null");
            return;
        }
        Logger.info(TAG, "verifyFace: Start verify face.");
        if (mFaceView != null) {
            mFaceView.setClickable(false);
            mFaceView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        mIsRunningFace = true;
        mIsShowTimeCount = false;
        mErrorText.setText("");
        mErrorText.setHint(R.string.unified_authwidget_hint_recognizing);
        mErrorText.announceForAccessibility(mErrorText.getHint());
        mAuthenticatorHandler.authenticate(AuthenticatorType.FACE);
        Optional.ofNullable(mHandler).ifPresent(
                handler -> handler.post(() -> mFaceView.startAnimation(4, null, false)));
    }

    /**
     * Unlike stopFace, it does not track whether a session is running; it always sends the cancel
     * when fingerprint is present.
     */
    private void stopFingerprint() {
        Logger.info(TAG, "stopFingerprint: Stop fingerprint recognition.");
        if (!mHasFingerprint) {
            return;
        }
        if (mSignal != null) {
            mSignal.cancel();
            mSignal = null;
        }
        mAuthenticatorHandler.cancel(AuthenticatorType.FINGERPRINT);

    }

    /**
     * Cancels both timers first, so no countdown writes to views or sends a result, then stops the
     * recognizers, drops the activity and closes the dialog.
     */
    private void releaseAllResources() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        stopFingerprint();
        stopFace();
        mParentActivity = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Pads the success icon using mImageHeight, which setImageViewSize must have set first;
     * returns early if the activity or icon is missing.
     */
    private void updateImageView() {
        if (mParentActivity == null) {
            Logger.error(TAG, "updateImageView: Activity is null.");
            return;
        }
        if (mImageView == null) {
            Logger.error(TAG,
                    "updateImageView: ImageView is null.");
            return;
        }
        int paddingSize = (int) (mImageHeight * IMAGE_PADDING_SIZE_RADIX);
        mImageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
    }

    /**
     * Main-thread handler for face messages; its constructor is private, so only the outer
     * fragment creates it.
     */
    public final class UiHandler extends Handler {
        private UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FACE_UPDATE_UI: // Face recognition MSG
                    if (msg.obj instanceof Integer) {
                        mIsRunningFace = false;
                    }
                    break;
                // Posted by handleFaceError on a face lockout. The failure animation runs, and the
                // screen lock is used when fingerprint cannot take over.
                case 102:
                    Logger.info(TAG, "handleMessage: Facial recognition is locked.");
                    updateFaceUi(false, null);
                    if (!hasFingerprintAndCanUse()) {
                        doUsedScreenLock();
                    }
                    break;
                default:
                    Logger.error(TAG, "handleMessage: No correspondent message.");
                    break;
            }
        }
    }

    /**
     * FaceDetectedAnimListener implement, delegate to notify fragment animation
     * callback.
     */
    public class FaceDetectedAnimListenerImpl implements FaceView.FaceDetectedAnimListener {
        public Intent mResult;

        public FaceDetectedAnimListenerImpl(Intent result) {
            mResult = result;
        }

        @Override
        public void onAnimStart() {
        }

        @Override
        public void onAnimEnd() {
            mErrorText.setText("");
            mErrorText.setHint(R.string.unified_authwidget_hint_recognize_success);
            mErrorText.announceForAccessibility(mErrorText.getHint());
            mCountDownTimer = new CountDownTimer(FACE_SUCCESS_SHOW_TIME, FACE_SUCCESS_SHOW_TIME) {
                public void onFinish() {
                    sendBiometricBroadcast(mResult);
                    dismiss(0);
                }

                public void onTick(long millisUntilFinished) {
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * FaceAuthFailAnimCallback, implement for faces invalid animation.
     */
    public class FaceAuthFailAnimCallback implements FaceView.FaceDetectedAnimListener {
        private FaceAuthFailAnimCallback() {

        }

        @Override
        public void onAnimStart() {
            if (mErrorText == null) {
                Logger.error(TAG, "onAnimStart: mErrorText is null");
                return;
            }
            mErrorText.setClickable(true);
            mErrorText.setHint("");
            if (FaceRecognizeUtil.isFaceLocked()) {
                if (hasFingerprintAndCanUse()) {
                    mErrorText.setText(R.string.unified_authwidget_title_face_forbidden_use_fp_pwd);
                }
            } else {
                mErrorText.setText(R.string.unified_authwidget_hint_face_verify_fail_click_retry_s1);
            }
            mErrorText.announceForAccessibility(mErrorText.getText());
        }

        @Override
        public void onAnimEnd() {
            mFaceView.setClickable(true);
            // show content description
            mFaceView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mFaceView.setContentDescription(mParentActivity.getString(
                    R.string.unified_authwidget_hint_face_verify_fail_click_retry_s1));
        }
    }

    /**
     * Remove animation image listener will run when animation on the image is
     * finished
     */
    public class RemoveAnimationListener implements Animation.AnimationListener {
        public Intent mResult;

        /**
         * Constructor which will be used in fade in the fingerprint image.
         *
         * @param result the result broadcast sent when the animation ends
         */
        public RemoveAnimationListener(Intent result) {
            mResult = result;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            mErrorText.setHint("");
            mErrorText.setText(R.string.unified_authwidget_hint_fp_verify_success);
            mErrorText.announceForAccessibility(mErrorText.getText());
            stopFingerprint();
            stopFace();
            sendBiometricBroadcast(mResult);
            dismiss(0);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

}
