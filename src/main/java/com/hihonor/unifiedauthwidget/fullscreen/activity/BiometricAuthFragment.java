package com.hihonor.unifiedauthwidget.fullscreen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import coau.TimeTick;

import com.hihonor.android.util.HwPCUtilsEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorHandler;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticationDelegate;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.keyguard.KeyguardNotifier;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.AppLockTimeKeeper;
import com.hihonor.unifiedauthwidget.common.utils.password.AppLockPwdUtils;
import com.hihonor.unifiedauthwidget.common.utils.password.AuthRetryUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.ForbidScreenRecord;
import com.hihonor.unifiedauthwidget.common.utils.view.HandModeUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.common.widget.FaceView;
import com.hihonor.unifiedauthwidget.fullscreen.ActivityIntentUtils;
import com.hihonor.unifiedauthwidget.fullscreen.activity.base.AbsPasswordAuthFragment;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.ActivityPostCallback;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.DoubleClickListener;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.ViewControllerPolicy;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.AuthViewController;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.IndependentViewController;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl.ViewControllerFactory;

import java.security.SecureRandom;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fragment is passed to the AuthenticatorHandler it creates in onCreate, and the
 * onAuthenticate* and onCountDown* overrides below are where recognition results and timer events
 * are handled.
 */
public class BiometricAuthFragment extends AbsPasswordAuthFragment
        implements AuthenticationDelegate, AuthenticatorConstant {
    public static final String TAG = "BiometricAuthFragment";
    /**
     * Wait in milliseconds after one-hand mode is left before the in-screen fingerprint mask is
     * shown, so the mask is laid out in the normal-mode window.
     */
    public static final int DELAY_START_FINGER = 300;
    public static final int SEND_REBIND_ID_MESSAGE_DELAY = 300;
    public static final int RESUME_DELAY_TIME = 200;
    /**
     * Also used as the delay before a cancelled fingerprint session is restarted in
     * sendFingerprintCanceledMsg.
     */
    public static final long REMOVE_SCREEN_FINGER_MASK_DELAY = 200L;
    public static final int FACE_AUTH_TIMEOUT = 5000;
    /**
     * Backstop after a face success: if the controller's success animation has not called back
     * within 1000 ms, the HANDLE_FACE_ANIM_TIMEOUT message finishes the activity anyway.
     */
    public static final int ANIM_TIMEOUT = 1000;
    public static final long COUNT_DOWN_INTERVAL_1000 = 1000L;
    /**
     * Divisor that turns the countdown's remaining milliseconds into whole seconds in
     * onCountDownTick.
     */
    public static final int MILLIS_TO_SECOND = 1000;
    /**
     * Message codes understood by BiometricMessageHandler; each sender removes pending copies of
     * its code first, so at most one of each is queued.
     */
    public static final int HANDLE_RESUME_BIOMETRIC_AUTH_MSG = 1;
    public static final int HANDLE_CHANGE_TO_PIN = 2;
    public static final int HANDLE_CANCELED_FINGERPRINT_MSG = 3;
    public static final int HANDLE_FACE_ANIM_TIMEOUT = 4;
    public static final int HANDLE_SHOULD_RECREATE = 5;
    /**
     * Fallback display id handed to HwPCUtilsEx when the fragment has no activity yet in
     * judgePcPeripheral.
     */
    public static final int INVALID_DISPLAY_ID = Integer.MIN_VALUE;
    public static final int INVALID_FACE_REQ_ID = -1;
    public static final int INVALID_RESULT_CODE = -1;
    public static final String KEYGUARD_LOCK_UNLOCK_STATE = "lock_screen_state";
    public static final int MAP_INIT_SIZE = 10;
    /**
     * A failed numeric attempt only triggers the failure prompt if it had reached this many digits
     * before being shortened.
     */
    public static final int MIN_NUMBER_PASSWORD_LENGTH = 4;
    /**
     * Broadcast permission the home watcher requires of senders when it registers.
     */
    public static final String PERMISSION_INJECT_EVENTS = "android.permission.INJECT_EVENTS";
    public static final String REASON_HOME_KEY = "homekey";
    /**
     * Upper bound for mRetryNum in handleFingerprintErrorCanceled; values 0 to 3 pass, so the
     * check allows four queued restarts per resume.
     */
    public static final int RETRY_NUM_MAX = 3;
    /**
     * Keys passed to doAuthSuccess; finishAttachedActivity maps them to the result code posted to
     * the activity.
     */
    public static final String STAT_FACE = "0";
    public static final String STAT_FINGERPRINT = "1";
    public static final String STAT_LOCK_WORD = "2";
    /**
     * Source of the per-attempt token sent with each password so that only the reply to the latest
     * attempt is accepted.
     */
    public static final SecureRandom RANDOM = new SecureRandom();
    public final AtomicBoolean mIsFaceRecognizeFailed = new AtomicBoolean(false);
    /**
     * True once the current resume attempt has been settled, either by starting recognition or by
     * deciding not to; it is cleared in onResume, stopBioAuthenticating, onCountDownFinish and
     * when the screen is not interactive, and while it is true the resume message, screen-on and
     * keyguard-dismiss paths do nothing.
     */
    public final AtomicBoolean mHasResumedSuccess = new AtomicBoolean(false);
    /**
     * Recomputed by validateNeedChangeToPinValue; while true, canShowBiometricAuthView is false
     * and a resume with checkExpire switches to the PIN view instead.
     */
    public final AtomicBoolean mNeedChangeToPin = new AtomicBoolean(false);
    /**
     * Set true by each face or fingerprint failure; the lockout handlers consume it with
     * compareAndSet so that a lockout right after a failure switches to the PIN view, while a
     * lockout with no failure before it shows the lockout state.
     */
    public final AtomicBoolean mLastTimeNotLockout = new AtomicBoolean(false);
    /**
     * Once true no further success reaches the activity, canStartBiometricAuth refuses to start
     * recognition, and cancelled fingerprint sessions are not restarted.
     */
    public final AtomicBoolean mIdentified = new AtomicBoolean(false);
    /**
     * Counts queued fingerprint restarts since the last onResume, which resets it to zero.
     */
    public final AtomicInteger mRetryNum = new AtomicInteger(0);
    /**
     * Queried directly for remaining attempts, enrolled data and timeouts, while recognition
     * itself is started and cancelled through mAuthenticatorHandler.
     */
    public final AuthenticatorClient mClient = AuthenticatorClient.getDefault();
    /**
     * Controller built in onCreate for the normal layout; mCurViewController points at it unless
     * one-hand mode is active.
     */
    public AuthViewController mNormalViewController;
    /**
     * Created lazily by showInScreenMaskView and shown as an independent view over the screen for
     * in-screen fingerprint.
     */
    public IndependentViewController mInScreenFingerMaskController;
    /**
     * The controller all view updates go to; initOneHandViewController and OneHandObserver swap it
     * between the normal and one-hand controllers.
     */
    public AuthViewController mCurViewController;
    public AuthViewController mOneHandViewController;
    /**
     * Window attributes captured in onCreate and handed to ForbidScreenRecord on every start,
     * resume and stop.
     */
    public WindowManager.LayoutParams mWindowParas;
    public KeyguardNotifier.OnChangeCallback mKeyguardChangeListener;
    public ContentObserver mOneHandModeObserver;
    public HomeWatcher mHomeWatcher;
    public KeyguardNotifier.ScreenStateListener mScreenOnOffReceiver;
    /**
     * Null until onCreate, so most callers check it before use.
     */
    public AuthenticatorHandler mAuthenticatorHandler;
    public boolean mIsPcPeripheral = false;
    /**
     * Set from the biometric type bits in onCreate: bit value 2 sets the face flag and bit value 4
     * the fingerprint flag.
     */
    public boolean mIsFaceBindOk = false;
    public boolean mIsFingerBindOk = false;
    /**
     * Multi-window state at onCreate; unlike mIsMultiWindow it is not updated on configuration
     * changes, so isInScreenFingerWithMultiWindow keeps the starting value.
     */
    public boolean mIsInitMultiWindow = false;
    /**
     * Set when onCreate starts with the one-hand controller, so the normal controller's views are
     * bound on the first switch back.
     */
    public boolean mHasToInitView = false;
    /**
     * Pending failure prompt for numeric passwords; see onNumberVerifiedCallback.
     */
    public boolean mShouldPromptPasswordFailed = false;
    /**
     * Fingerprint cancellations since the last fingerprint success; more than three stop the
     * automatic restart.
     */
    public int mFingerprintCanceledNum = 0;
    public int mOldNumberPasswordLength = 0;
    /**
     * Whether face or fingerprint is out of attempts; canStartFaceAuth refreshes it before each
     * face start.
     */
    public volatile boolean mIsBiometricLockout = false;
    public volatile boolean mIsResumed = false;
    /**
     * True from startFaceAuthenticate until a face result, lockout or stop; it blocks a second
     * face start in canStartFaceAuth.
     */
    public volatile boolean mIsFaceRecognizing = false;
    /**
     * Left true after a cancelled fingerprint session so that regaining window focus restarts
     * fingerprint.
     */
    public volatile boolean mIsFingerprintErrorCancelled = false;
    public volatile boolean mHasRegisteredKeyguardChangeListener = false;
    public volatile boolean mHasRegisteredScreenObserver = false;
    public volatile boolean mIsFirstTimeResume = true;
    public volatile int mSameUnlockedType = 0;
    /**
     * Length of the last submitted input, passed to the verified callbacks that decide whether to
     * prompt a failure.
     */
    public volatile int mInputPasswordLength = 0;
    /**
     * Runs on the main looper; every delayed task and message, and the keyguard and screen
     * callbacks, are delivered through it.
     */
    public Handler mHandler = new BiometricMessageHandler(Looper.getMainLooper());
    /**
     * Set only by changeToPinAuthView(true) in this class, which only ever sets it true; once set,
     * fingerprint successes are ignored and resume attempts stop at the PIN view.
     */
    public boolean mIsUserClickUsePassword = false;
    /**
     * Set on the first successful numeric verification; later results then take the success path,
     * where doAuthSuccess's guard keeps them from finishing twice.
     */
    public boolean mIsVerifySuccess = false;
    public int mAppLockUnlockType = 0;
    /**
     * Random token of the latest password attempt; a success reply is accepted only if it echoes
     * this exact value.
     */
    public volatile String mAuthToken;
    /**
     * Receiver for results of custom-PIN verification sent by verifyCustomPassword.
     */
    public volatile BroadcastReceiver mWidgetReceiver;

    @Override
    public Optional<Activity> activity() {
        // Empty while the fragment is not attached, so callers can skip work with ifPresent.
        return Optional.ofNullable(getActivity());
    }

    @Override
    public boolean isResume() {
        return mIsResumed;
    }

    @Override
    public Optional<Handler> uiHandler() {
        // Always present because mHandler is created with the fragment.
        return Optional.of(mHandler);
    }

    @Override
    public int windowMode() {
        return mCurrentWindowMode;
    }

    @Override
    public int getPwdFragmentTitleResId() {
        return R.string.ActionBar_EnterAppLock_Title;
    }

    @Override
    public int getPwdFragmentLayoutId() {
        return R.layout.app_lock_login_auth;
    }

    /**
     * The base views are set up first, then the biometric views are bound on top of the same root.
     */
    @Override
    public void initExtendViewOnCreateView(View view) {
        super.initExtendViewOnCreateView(view);
        initBiometricAuthViews(view);
    }

    /**
     * Binds the current controller to the given root view and wires its click handlers; it is
     * called again after the controller is swapped, so it must be safe to run on a new controller
     * with an existing view.
     */
    private void initBiometricAuthViews(View becomeVisibleView) {
        Logger.info(TAG, "initBiometricAuthViews");
        if (mCurViewController == null) {
            Logger.info(TAG, "initBiometricAuthViews controller null");
            return;
        }
        // Choosing the password from the biometric view is a user click, so the PIN view becomes
        // sticky.
        View.OnClickListener clickSwitchPwdListener = view -> {
            changeToPinAuthView(true);
        };
        View.OnClickListener clickAppIconListener = view -> {
            activity().ifPresent(it -> it.onBackPressed());
        };
        // 1.initView
        mCurViewController.bindAndInitViews(becomeVisibleView, mAuthenticationParams);
        // 2.bindListener
        mCurViewController.bindListeners("", clickSwitchPwdListener, clickAppIconListener);

        if (mCurViewController.isFaceController()) {
            // A double tap restarts face recognition; the lambda returns false and does nothing
            // while face is running, locked out, the handler is missing or an animation is
            // playing.
            mCurViewController.bindDoubleClickScreenListener(new DoubleClickListener((v) -> {
                if (!canStartFaceAuth() || mCurViewController.isAnimating()) {
                    return false;
                }
                mCurViewController.setDefaultBiometricView(true);
                startFaceAuthenticate();
                return true;
            }));
        }
        // 3.special view init
        if (mIsMultiWindow && mCurViewController.isInScreenController()) {
            View.OnClickListener clickUseFpListener = v -> {
                // In one-hand mode the mode is left first and the mask is shown 300 ms later;
                // otherwise it is posted with no delay.
                int delayTime = 0;
                if (HandModeUtils.isOneHandMode(mAppContext)) {
                    exitSingleHandMode();
                    delayTime = DELAY_START_FINGER;
                }
                mHandler.postDelayed(() -> {
                    showInScreenMaskView();
                }, delayTime);
            };
            mCurViewController.bindUseFingerprintListener(clickUseFpListener);
            // With an in-screen fingerprint controller and no face, the PIN view is shown at once
            // and fingerprint is reached through the button.
            if (!mCurViewController.isFaceController()) {
                mCurViewController.changeToPinView();
            }
            // The button is enabled only when neither the password nor any bound biometric is
            // locked out.
            boolean isDisplay = !isPasswordLockout() && !isFaceOrFingerprintLockout();
            // 当前界面显示切换按钮
            mCurViewController.showUseFingerprintButton(true, isDisplay);
        }
    }

    private void exitSingleHandMode() {
        // Writing an empty value leaves one-hand mode, and because OneHandObserver watches this
        // same setting the write also triggers its onChange.
        Settings.Global.putString(mAppContext.getContentResolver(), "single_hand_mode", "");
    }

    @Override
    public String getPasswordHint() {
        return mAuthenticationParams.getTitle();
    }

    private String getAccessHint(boolean hasAppName, String appName) {
        Resources resources = mAppContext.getResources();
        if (mPasswordType == 1) {
            return hasAppName ? resources.getString(R.string.applock_access_title_with_custompwd, appName)
                    : resources.getString(R.string.applock_accessapplock_title_with_custompwd);
        }
        if (mPasswordType == 2) {
            if (mPasswordAttr == 3 || mPasswordAttr == 4) {
                return hasAppName
                        ? resources.getString(R.string.applock_access_title_with_lockscreenpwd_pin, appName)
                        : resources.getString(R.string.applock_accessapplock_title_with_lockscreenpwd_pin);
            }
            if (mPasswordAttr == 5) {
                return hasAppName
                        ? resources.getString(R.string.applock_access_title_with_lockscreenpwd_pattern, appName)
                        : resources.getString(R.string.applock_accessapplock_title_with_lockscreenpwd_pattern);
            }
            return hasAppName ? resources.getString(R.string.applock_access_title_with_lockscreenpwd, appName)
                    : resources.getString(R.string.applock_accessapplock_title_with_lockscreenpwd);
        }
        return resources.getString(R.string.applock_verify_password_tip);
    }

    @Override
    public void onInputPattern(String password) {
        // Patterns are always verified through startPasswordAuthenticate, whatever mPasswordType
        // is; a null pattern is recorded as length zero.
        mInputPasswordLength = (password == null) ? 0 : password.length();
        startPasswordAuthenticate(password);
    }

    @Override
    public void onInputPassword(String password) {
        if (getActivity() == null) {
            Logger.warn(TAG, "Activity is null");
            return;
        }
        // The lock-screen password (type 2) and the caller's custom PIN (type 1) are handled here.
        // Other types drop the input without any callback.
        if (mPasswordType == 2 || mPasswordType == 1) {
            mInputPasswordLength = (password == null) ? 0 : password.length();
            // A non-zero phase iteration count means the input is hashed here and sent to the auth
            // server, whose answer arrives through mWidgetReceiver; otherwise the handler verifies
            // it.
            if (mAuthenticationParams.getPhaseIterationCount() != 0) {
                verifyCustomPassword(password);
            } else {
                startPasswordAuthenticate(password);
            }
        }
    }

    @Override
    public void onLockScreenPasswordCancel() {
        activity().ifPresent(activity -> activity.onBackPressed());
    }

    /**
     * Keeps the keyboard and fingerprint in step with multi-window focus: the keyboard is hidden
     * during a password lockout and shown when the PIN view regains focus in multi-window mode.
     */
    @Override
    public void onMultiWindowFocusChanged(boolean hasFocus) {
        super.onMultiWindowFocusChanged(hasFocus);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isPasswordLockout()) {
            showKeyboard(false, false);
        } else if (isPinViewVisible()) {
            if (MultiWindowsUtils.isInMultiWindowMode(activity) && hasFocus) {
                showKeyboard(false);
            }
        }
        if (hasFocus) {
            // Regaining focus is when changed passwords or removed biometrics are checked, and
            // when a fingerprint session cancelled while unfocused is restarted.
            checkShouldRecreate();
            if (mIsFingerprintErrorCancelled && canStartFingerprintAuthDirectly()) {
                startFingerAuthenticate();
            }
        }
    }

    @Override
    public void onPasswordLockout(boolean isLockout) {
        super.onPasswordLockout(isLockout);
        // During a password penalty the use-fingerprint button is disabled.
        if (mCurViewController != null && mCurViewController.isSupportUseFingerprintButton()) {
            // 惩罚中，切换按钮消失或不可用
            mCurViewController.showUseFingerprintButton(true, false);
        }
    }

    @Override
    public void onPasswordAvailable() {
        super.onPasswordAvailable();
        if (mCurViewController != null && mCurViewController.isSupportUseFingerprintButton()) {
            // When the password becomes usable again the button is enabled unless a biometric is
            // still locked out.
            mCurViewController.showUseFingerprintButton(true, !isFaceOrFingerprintLockout());
        }
    }

    @Override
    public void startLocalPasswordCountDown() {
        if (mAuthenticatorHandler != null) {
            // An mPasswordType of 2 times the lock-screen password; every other type times the
            // custom password.
            mAuthenticatorHandler.startCountDownTimer(
                    mPasswordType == 2 ? AuthenticatorType.LOCK_SCREEN_PWD
                            : AuthenticatorType.CUSTOM_PWD);
        }
    }

    @Override
    public void cancelLocalPasswordCountDown() {
        if (mAuthenticatorHandler != null) {
            mAuthenticatorHandler.cancelCountDownTimer(
                    mPasswordType == 2 ? AuthenticatorType.LOCK_SCREEN_PWD
                            : AuthenticatorType.CUSTOM_PWD);
        }
    }

    /**
     * Cancellations are treated like failures for face and like error cancellations for
     * fingerprint, which may restart it.
     */
    @Override
    public void onAuthenticateCanceled(AuthenticatorType type) {
        Logger.info(TAG, "onAuthenticateCanceled=", type);
        switch (type) {
            case FACE:
                handleFaceCompareFailed();
                break;
            case FINGERPRINT:
                handleFingerprintErrorCanceled();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAuthenticateError(AuthenticatorType type, int errorCode) {
        Logger.info(TAG, "onAuthenticateError type=", type, " errorCode=", errorCode);
        switch (type) {
            case FACE:
                handleFaceErrorCode(errorCode);
                break;
            case FINGERPRINT:
                handleFingerErrorCode(errorCode);
                break;
            case LOCK_SCREEN_PWD:
                // A lock-screen password lockout starts the password countdown; any other password
                // error counts as a wrong password.
                if (errorCode == ERROR_LOCK_OUT) {
                    checkAndStartPasswordCountdown();
                } else {
                    onLockScreenPasswordVerifiedCallback(mInputPasswordLength, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAuthenticateFailed(AuthenticatorType type) {
        Logger.info(TAG, "onAuthenticateFailed=", type);
        switch (type) {
            case FACE:
                handleFaceCompareFailed();
                break;
            case FINGERPRINT:
                handleFingerprintAuthFailed();
                // Only fingerprint failures vibrate the device here; face failures only update the
                // view.
                BiometricApiManager.errorAuthVibrate();
                break;
            case LOCK_SCREEN_PWD:
                onLockScreenPasswordVerifiedCallback(mInputPasswordLength, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAuthenticateSucceeded(AuthenticationResult.SuccessResult result) {
        if (result == null) {
            Logger.error(TAG, "result null");
            return;
        }
        AuthenticatorType type = result.getType();
        Logger.info(TAG, "onAuthenticateSucceeded type=", type);
        switch (type) {
            case FACE:
                // Any biometric success first stops all biometric work and clears timeouts, so the
                // other modality does not keep running while the success is shown.
                stopBioAuthenticating(false);
                resetBiometricAuthTimeout();
                handleFaceSuccess(result);
                break;
            case FINGERPRINT:
                stopBioAuthenticating(false);
                resetBiometricAuthTimeout();
                handleFingerprintAuthSuccess(result);
                break;
            case LOCK_SCREEN_PWD:
                Bundle extras = result.getExtras();
                // Missing extras are read as empty strings, which the next check rejects.
                String plainText = (extras == null) ? "" : extras.getString("plainText");
                String authToken = (extras == null) ? "" : extras.getString("authToken");
                if (TextUtils.isEmpty(plainText) || TextUtils.isEmpty(authToken)) {
                    onLockScreenPasswordVerifiedCallback(mInputPasswordLength, false);
                    Logger.error(TAG, "invalid result");
                    return;
                }
                // Each attempt replaces mAuthToken, so a late reply to an earlier attempt carries
                // an old token and is treated as a failure.
                if (!TextUtils.equals(mAuthToken, authToken)) {
                    onLockScreenPasswordVerifiedCallback(mInputPasswordLength, false);
                    Logger.error(TAG, "invalid token");
                    return;
                }
                onLockScreenPasswordVerifiedCallback(mInputPasswordLength, true);
                break;
            // Custom-password successes are not handled by this switch.
            default:
                break;
        }
    }

    /**
     * Every fingerprint error other than lockout goes through the cancellation path, which may
     * restart fingerprint.
     */
    private void handleFingerErrorCode(int errorCode) {
        switch (errorCode) {
            case ERROR_CANCELED:
                handleFingerprintErrorCanceled();
                break;
            case ERROR_LOCK_OUT:
                handleFingerprintLockout(true);
                break;
            default:
                handleFingerprintErrorCanceled();
                break;
        }
    }

    /**
     * Every face error other than lockout is a plain failure; only the log line differs between
     * codes.
     */
    private void handleFaceErrorCode(int errorCode) {
        switch (errorCode) {
            case ERROR_LOCK_OUT:
                handleFaceLockout(true);
                break;
            case ERROR_TIME_OUT:
                Logger.warn(TAG, "face auth  time out!");
                handleFaceFailed();
                break;
            case ERROR_CANCELED:
                handleFaceFailed();
                break;
            case ERROR_WAIT_TIMEOUT:
                Logger.warn(TAG, "face auth wait time out!");
                handleFaceFailed();
                break;
            default:
                handleFaceFailed();
                break;
        }
    }

    /**
     * The finish is deferred to the controller's success animation, with a 1000 ms message as a
     * backstop; whichever runs first finishes, and doAuthSuccess drops the second. If there is no
     * controller, nothing is posted.
     */
    private void handleFaceSuccess(final AuthenticationResult.SuccessResult result) {
        if (mCurViewController != null) {
            int biometricId = result.getBiometricId();
            Logger.info(TAG, "FaceFingerViewController onFaceAuthSuccess");
            mCurViewController.onFaceAuthSuccess(() -> doAuthSuccess(STAT_FACE, biometricId), result);
            sendFaceAnimTimeOutCheck(biometricId);
        }
    }

    private void handleFingerprintAuthSuccess(final AuthenticationResult.SuccessResult result) {
        Logger.info(TAG, "handleFingerprintAuthSuccess");
        // A success resets the cancellation counter used by handleFingerprintErrorCanceled.
        mFingerprintCanceledNum = 0;
        // 用户点击使用密码
        if (mIsUserClickUsePassword) {
            return;
        }
        // 4.手指图标成功效果
        if (mInScreenFingerMaskController != null) {
            mInScreenFingerMaskController.onFingerprintAuthSuccess(result);
        }
        if (mCurViewController != null) {
            mCurViewController.onFingerprintAuthSuccess(result);
        }
        doAuthSuccess(STAT_FINGERPRINT, result.getBiometricId());
    }

    private void handleFaceCompareFailed() {
        // Clearing the flag lets a double tap start face again, and the failure is recorded for
        // the next lockout decision.
        mIsFaceRecognizing = false;
        if (mCurViewController != null) {
            mCurViewController.onFaceAuthFailed();
            mLastTimeNotLockout.set(true);
        }
    }

    private void handleFaceFailed() {
        // Errors take this path and plain mismatches go straight to handleFaceCompareFailed; both
        // mark a failure.
        mIsFaceRecognizeFailed.set(true);
        handleFaceCompareFailed();
    }

    private void handleFaceLockout(boolean hasVibrity) {
        mIsBiometricLockout = true;
        mIsFaceRecognizing = false;
        if (mCurViewController != null) {
            // Example: a failed face attempt sets the flag true, so the lockout that follows
            // consumes it and switches to PIN; a second lockout with no failure in between finds
            // it false and shows the lockout state on both modalities instead.
            if (mLastTimeNotLockout.compareAndSet(true, false)) {
                changeToPinAuthView(true);
            } else {
                mCurViewController.onFingerprintAuthLockout();
                mCurViewController.onFaceAuthLockout();
            }
        }
        if (mAuthenticatorHandler != null) {
            // All biometrics are cancelled and every biometric timer cleared before the face timer
            // starts, so only one lockout countdown runs.
            cancelAllBiometricsAuth();
            mAuthenticatorHandler.cancelAllBiometricCountDownTimers();
            mAuthenticatorHandler.startCountDownTimer(AuthenticatorType.FACE);
        }
    }

    private void handleFingerprintAuthFailed() {
        Logger.info(TAG, "handleFingerprintAuthFailed");
        if (mCurViewController != null) {
            // The in-screen controller gives its own feedback, so only the separate fingerprint
            // icon is shaken.
            if (!mCurViewController.isInScreenController()) {
                vibrateView(mCurViewController.fingerprintImageView());
            }
            mCurViewController.onFingerprintAuthFailed();
        }
        if (mInScreenFingerMaskController != null) {
            mInScreenFingerMaskController.onFingerprintAuthFailed();
        }
        mLastTimeNotLockout.getAndSet(true);
    }

    /**
     * Marks fingerprint lockout on both the mask and the current view, then either switches to PIN
     * or starts the fingerprint countdown.
     */
    private void handleFingerprintLockout(boolean hasVibrity) {
        mIsBiometricLockout = true;
        Logger.info(TAG, "handleFingerprintLockout");
        if (mInScreenFingerMaskController != null) {
            mInScreenFingerMaskController.onFingerprintAuthLockout();
        }
        if (mCurViewController != null) {
            mCurViewController.onFingerprintAuthLockout();
        }
        // For an in-screen fingerprint layout started in multi-window mode the screen stays on the
        // lockout countdown instead of switching to PIN; when it does switch, no countdown is
        // started here.
        if (mLastTimeNotLockout.compareAndSet(true, false) && !isInScreenFingerWithMultiWindow()) {
            changeToPinAuthView(true);
        } else if (mAuthenticatorHandler != null) {
            cancelAllBiometricsAuth();
            mAuthenticatorHandler.cancelAllBiometricCountDownTimers();
            mAuthenticatorHandler.startCountDownTimer(AuthenticatorType.FINGERPRINT);
        }
    }

    /**
     * The session is always cancelled and flagged first; the guards that follow decide whether a
     * restart is queued. Example: the first three cancellations after a success each queue a
     * restart after 200 ms, and the fourth returns before queueing.
     */
    private void handleFingerprintErrorCanceled() {
        Activity activity = getActivity();
        cancelFingerAuthenticate();
        mIsFingerprintErrorCancelled = true;
        if (activity == null) {
            Logger.warn(TAG, "Activity is null");
            return;
        }
        removeInScreenFullView(true);
        // Losing focus in multi-window cancels fingerprint; onMultiWindowFocusChanged restarts it
        // when focus returns, using the flag set above.
        if (!mIsWindowFocused) {
            Logger.warn(TAG, "cancelled by multi-window focus changed");
            return;
        }
        if (mIdentified.get() || !isInteractive() || activity.isFinishing()) {
            Logger.info(TAG, "not resuming or had identified");
            return;
        }
        mFingerprintCanceledNum++;
        if (mFingerprintCanceledNum > 3) {
            Logger.info(TAG, "Fingerprint recognition cancellation times greater than 3");
            return;
        }
        int retryCount = mRetryNum.getAndIncrement();
        if (retryCount <= RETRY_NUM_MAX) {
            sendFingerprintCanceledMsg();
        }
    }

    /**
     * Fingerprint can always start for a controller that is not in-screen; an in-screen one needs
     * normal mode and a full window. It always asks the normal controller, even while the one-hand
     * controller is current.
     */
    private boolean checkFingerprintConditions() {
        if (!mNormalViewController.isInScreenController()) {
            return true;
        }
        boolean isSupportFingerStart =
                !(HandModeUtils.isOneHandMode(mAppContext) || mIsMultiWindow);
        return isSupportFingerStart;
    }

    private void checkKeyguardStateDelay(boolean isFaceAuth, boolean isFingerprintAuth) {
        mHandler.postDelayed(() -> {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (mAuthenticatorHandler != null && !mAuthenticatorHandler.isKeyguardLocked() && mIsResumed
                    && !mHasResumedSuccess.get()) {
                resumeBiometricAuthenticate(isFaceAuth, isFingerprintAuth);
            }
        }, RESUME_DELAY_TIME);
    }

    /**
     * compareAndSet lets only the first success through, whichever modality it came from.
     */
    private void doAuthSuccess(String authType, int biometricId) {
        Logger.info(TAG, "doAuthInputSuccess authType: ", authType);
        if (mIdentified.compareAndSet(false, true)) {
            if (STAT_FACE.equals(authType)) {
                // A face success that finishes through its animation removes the backstop timeout
                // so it does not fire later.
                mHandler.removeMessages(HANDLE_FACE_ANIM_TIMEOUT);
            }
            mIdentified.set(true);
            finishAttachedActivity(authType, biometricId);
        } else {
            Logger.info(TAG, "doAuthSuccess has identified!");
        }
    }

    /**
     * Turns the success kind into a result code and posts it to the hosting activity, which must
     * implement ActivityPostCallback; otherwise only a log line is written.
     */
    private void finishAttachedActivity(String authType, int biometricId) {
        if (getActivity() == null) {
            Logger.error(TAG, "context is null");
            return;
        }
        // Example: STAT_FINGERPRINT maps to 1 and then to 16; STAT_LOCK_WORD maps to 2 and then to
        // 128 when mPasswordType is 1 and to 8 for any other type; an unknown key posts 0.
        int authTypeInt = -1;
        switch (authType) {
            case STAT_FACE:
                authTypeInt = 0;
                break;
            case STAT_FINGERPRINT:
                authTypeInt = 1;
                break;
            case STAT_LOCK_WORD:
                authTypeInt = 2;
                break;
            default:
                break;
        }
        int statResultCode = 0;
        switch (authTypeInt) {
            case 0:
                statResultCode = 32;
                break;
            case 1:
                statResultCode = 16;
                break;
            case 2:
                statResultCode = mPasswordType == 1 ? 128 : 8;
                break;
            default:
                break;
        }
        // AuthRetryUtils is asked to reset the password keeper for mPasswordType before the result
        // is posted.
        AuthRetryUtils.resetPasswordTimeKeeper(mPasswordType);
        Activity activity = getActivity();
        if (activity instanceof ActivityPostCallback && !activity.isFinishing()) {
            mIdentified.set(true);
            ActivityPostCallback fullCallback = (ActivityPostCallback) activity;
            fullCallback.onPostFinish(statResultCode, biometricId);
        } else {
            Logger.info(TAG, "activity null or is finishing");
        }
    }

    private void sendHandlerEmptyMessage(int what) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessage(what);
    }

    /**
     * Entry point for starting recognition after resume, countdown end, screen-on, keyguard
     * dismissal and one-hand changes; it drops any queued resume message first so the same attempt
     * is not repeated.
     */
    private void resumeBiometricAuthenticate(boolean isFaceAuth, boolean isFingerprintAuth) {
        Logger.info(TAG, "resumeBiometricAuthenticate");
        removeResumeBioAuthMsg();
        if (mIsUserClickUsePassword) {
            Logger.warn(TAG, "resumeBiometricAuthenticate abort because user changed to pin view already");
            mHasResumedSuccess.set(true);
            return;
        }
        // The refusal paths inside canStartBiometricAuth mark the attempt settled, so returning
        // here does not cause a retry loop.
        if (!canStartBiometricAuth(isFaceAuth, isFingerprintAuth, true, true)) {
            return;
        }
        if (mCurViewController != null) {
            mCurViewController.changeToBiometricView();
        }
        boolean isFingerPrintLockout = isFingerprintLockout();
        // When face is requested while fingerprint is locked out, the whole attempt goes through
        // the fingerprint lockout handling instead of starting face.
        if (isFaceAuth && isFingerPrintLockout) {
            mIsBiometricLockout = true;
            mHasResumedSuccess.set(true);
            handleFingerprintLockout(true);
            return;
        }
        // With neither modality locked, leftover countdowns in both the handler and the client are
        // cleared and the fingerprint button is re-enabled.
        if (!isFingerPrintLockout && !isFaceLockout()) {
            mAuthenticatorHandler.cancelAllBiometricCountDownTimers();
            mClient.clearCountDownTimer(AuthenticatorType.FACE);
            mClient.clearCountDownTimer(AuthenticatorType.FINGERPRINT);
            if (mCurViewController != null && mCurViewController.isSupportUseFingerprintButton()) {
                // 不管是不是生物类型都显示按钮
                mCurViewController.showUseFingerprintButton(true, true);
            }
        }
        tryStartBioAuthenticate(isFaceAuth, isFingerprintAuth);
    }

    /**
     * Starts the bound and requested modalities, face first, if the device is interactive;
     * otherwise it leaves the attempt unsettled and waits for the right callback to retry.
     */
    private void tryStartBioAuthenticate(boolean isFaceAuth, boolean isFingerprintAuth) {
        if (!isInteractive()) {
            if (mIsResumed && mAuthenticatorHandler != null) {
                Logger.info(TAG, "tryStartBioAuthenticate failed: not interactive isKeyguardLocked = ",
                        mAuthenticatorHandler.isKeyguardLocked());
                mHasResumedSuccess.set(false);
                // 锁屏时等待解锁回调，否则等待亮屏回调
                if (mAuthenticatorHandler.isKeyguardLocked()) {
                    registerKeyguardChangeListener();
                } else {
                    registerScreenObserver();
                }
                return;
            }
            Logger.info(TAG, "tryStartBioAuthenticate failed: not resumed or keyguard null");
            mHasResumedSuccess.set(false);
            return;
        }
        if (mCurViewController != null) {
            mCurViewController.setDefaultBiometricView(isFaceAuth);
        }
        if (mIsFaceBindOk && isFaceAuth) {
            // The lockout flag is refreshed before face starts so later checks see the current
            // attempt counts.
            updateBiometricIsLockValue();
            startFaceAuthenticate();
        } else {
            Logger.info(TAG, "mIsFaceBindOk or isFaceAuth is false");
        }
        if (mIsFingerBindOk && isFingerprintAuth) {
            startFingerAuthenticate();
        } else {
            Logger.info(TAG, "mIsFingerBindOk or isFingerprintAuth is false");
        }
        // The attempt counts as settled even when neither modality was bound or requested.
        mHasResumedSuccess.set(true);
    }

    /**
     * Checks run in order: a pending switch to PIN when checkExpire is set, an earlier success,
     * and then whether any biometric is bound at all; each refusal marks the attempt settled.
     */
    private boolean canStartBiometricAuth(boolean isFaceAuth, boolean isFingerprintAuth,
            boolean checkFingerViewExist, boolean checkExpire) {
        if (checkExpire && mNeedChangeToPin.get()) {
            changeToPinAuthView();
            mHasResumedSuccess.set(true);
            Logger.info(TAG, "in one hand mode");
            return false;
        }
        if (mIdentified.get()) {
            Logger.info(TAG, "canStartBiometricAuth mIdentified true");
            mHasResumedSuccess.set(true);
            return false;
        }
        if (!mIsFingerBindOk && !mIsFaceBindOk) {
            // With no biometric bound the PIN view is shown as an automatic switch, so it is not
            // marked as the user's choice.
            changeToPinAuthView(false);
            mHasResumedSuccess.set(true);
            return false;
        }
        return true;
    }

    private void startInScreenFingerAuthIfNeed() {
        boolean isFingerLockout = mClient.getRemainingNum(AuthenticatorType.FINGERPRINT) <= 0;
        boolean canShowMask = mIsFirstTimeResume && isInScreenFingerWithMultiWindow()
                && !isInScreenFingerWithOneHandMode() && !isFingerLockout && !isPasswordLockout();
        if (canShowMask && canStartBiometricAuth(false, true, false, false)) {
            showInScreenMaskView();
            return;
        }
        if (isInScreenFingerWithMultiWindow() && isFingerLockout) {
            mAuthenticatorHandler.startCountDownTimer(AuthenticatorType.FINGERPRINT);
        }
    }

    private boolean isFaceLockout() {
        // A modality counts as locked only when it is bound and the client reports exactly zero
        // attempts left.
        return mIsFaceBindOk && mClient.getRemainingNum(AuthenticatorType.FACE) == 0;
    }

    private boolean isFingerprintLockout() {
        return mIsFingerBindOk && mClient.getRemainingNum(AuthenticatorType.FINGERPRINT) == 0;
    }

    private boolean isInteractive() {
        return mAuthenticatorHandler != null && mAuthenticatorHandler.isInteractive();
    }

    private boolean isPasswordLockout() {
        // The field is copied to a local so the null check and the call use the same reference.
        AppLockTimeKeeper timeKeeper = mTimeKeeper;
        return timeKeeper != null && timeKeeper.getRemainingChance() == 0;
    }

    private void resetBiometricAuthTimeout() {
        mClient.resetTimeout(AuthenticatorType.FINGERPRINT);
        mClient.resetTimeout(AuthenticatorType.FACE);
    }

    private void resetTimeKeeperNum() {
        if (mAuthenticatorHandler != null) {
            mClient.resetTimeout(AuthenticatorType.FACE);
            mClient.resetTimeout(AuthenticatorType.FINGERPRINT);
        }
    }

    /**
     * Only a user click makes the switch sticky; automatic switches pass false or call the
     * no-argument form.
     */
    private void changeToPinAuthView(boolean isUserClicked) {
        if (isUserClicked) {
            mIsUserClickUsePassword = true;
        }
        changeToPinAuthView();
    }

    /**
     * Shows the PIN view with the right title margin and keyboard, then cancels all biometric work
     * so no sensor stays active behind it.
     */
    private void changeToPinAuthView() {
        if (mCurViewController != null) {
            mCurViewController.changeToPinView();
            updateTitleMarginIfNeeded(getResources().getConfiguration());
            showKeyboard(false);
        }
        if (mAuthenticatorHandler != null) {
            cancelAllBiometricsAuth();
        }
    }

    /**
     * The resume runs later on the main looper, not inside this call; a pending copy is replaced,
     * and nothing is sent once the attempt is settled.
     */
    private void sendBiometricResumeMessage() {
        Logger.info(TAG, "sendBiometricResumeMessage");
        if (mHasResumedSuccess.get()) {
            Logger.info(TAG, "has resumed success will not send!");
        } else {
            mHandler.removeMessages(HANDLE_RESUME_BIOMETRIC_AUTH_MSG);
            Message msg = mHandler.obtainMessage(HANDLE_RESUME_BIOMETRIC_AUTH_MSG);
            mHandler.sendMessage(msg);
        }
    }

    private void updatePadView() {
        if (mCurViewController != null) {
            mCurViewController.updateView();
        }
    }

    private void updateBiometricIsLockValue() {
        mIsBiometricLockout = isFaceOrFingerprintLockout();
        Logger.info(TAG, "updateBiometricIsLockValue ", mIsBiometricLockout);
    }

    private boolean isFaceOrFingerprintLockout() {
        return isFaceLockout() || isFingerprintLockout();
    }

    /**
     * The one-hand observer is registered only when fingerprint is bound and the current
     * controller asks for it. A face-capable in-screen controller that starts in one-hand mode
     * swaps to the one-hand controller at once and flags that the normal views still need binding.
     */
    private void initOneHandModeIfNeed() {
        if (mIsFingerBindOk && mCurViewController.shouldCheckOneHandMode()) {
            mOneHandModeObserver = new OneHandObserver(new Handler(Looper.getMainLooper()));
            mAppContext.getContentResolver()
                    .registerContentObserver(Settings.Global.getUriFor("single_hand_mode"),
                            true, mOneHandModeObserver);
        }
        if (mNormalViewController.isFaceInScreenController()) {
            if (HandModeUtils.isOneHandMode(mAppContext)) {
                initOneHandViewController();
                mHasToInitView = true;
            }
        }
    }

    /**
     * Builds the one-hand controller from the same params and makes it current; the caller must
     * bind its views, as OneHandObserver does through initBiometricAuthViews.
     */
    private void initOneHandViewController() {
        ViewControllerPolicy oneHandPolicy = new ViewControllerPolicy.Builder(mAuthenticationParams)
                .setIsOneHandMode(true)
                .build();
        mOneHandViewController =
                ViewControllerFactory.generateAuthViewController(getActivity(), oneHandPolicy);
        mCurViewController = mOneHandViewController;
    }

    /**
     * Reacts to changes of the one-hand setting: an empty value counts as normal mode, and
     * mLastHandState holds the previous value so that only a change from one-hand to normal runs
     * the return path.
     */
    public class OneHandObserver extends ContentObserver {

        public String mLastHandState = null;

        public OneHandObserver(Handler handler) {
            super(handler);
            mLastHandState = HandModeUtils.getHandMode(mAppContext);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            String currentHandMode = HandModeUtils.getHandMode(mAppContext);
            Logger.info(TAG, "currentHandMode=", currentHandMode);
            if (mCurViewController == null) {
                return;
            }
            if (!TextUtils.isEmpty(currentHandMode)) {
                // With face bound and no password choice, fingerprint is cancelled and face alone
                // continues in the one-hand controller; the controller is built and bound the
                // first time it is needed.
                if (mIsFaceBindOk && !mIsUserClickUsePassword) {
                    // 宽密边生物切单手模式
                    mAuthenticatorHandler.cancel(AuthenticatorType.FINGERPRINT);// 取消多模指纹
                    if (mOneHandViewController == null) {
                        initOneHandViewController();
                        initBiometricAuthViews(mView);
                    } else {
                        mCurViewController = mOneHandViewController;
                    }
                    // Passing true copies the normal face view's state into the one-hand view and
                    // stops the normal view's animation.
                    handleFaceViewStateSync(true);
                    startOneHandBiometricAuth(true, false);
                } else {
                    // 纯指纹密边单击和全屏指纹界面显示
                    sendChangeToPinMessage();
                }
            } else if (!mIsUserClickUsePassword && !TextUtils.isEmpty(mLastHandState)) {
                // 根据是否是纯生物认证，切回普通模式界面或者触发纯指纹
                if (mIsFaceBindOk) {
                    // 宽密边生物切回普通模式
                    handleFaceViewStateSync(false);
                    mCurViewController.changeToPinView();
                    mCurViewController = mNormalViewController;
                    if (mHasToInitView) {
                        initBiometricAuthViews(mView);
                        mHasToInitView = false;
                    }
                }
                // The PIN requirement is recomputed for normal mode before deciding whether to
                // restart both modalities.
                validateNeedChangeToPinValue();
                if (canShowBiometricAuthView()) {
                    showKeyboard(false, false);
                    startOneHandBiometricAuth(true, true);
                }
            } else {
                Logger.info(TAG, "mIsUserClickUsePassword=", mIsUserClickUsePassword, " mLastHandState=",
                        mLastHandState);
            }
            // Stored after every branch so the next change compares against the state just
            // handled.
            mLastHandState = currentHandMode;
        }

        /**
         * Does nothing unless both the normal and one-hand controllers have a face view.
         */
        private void handleFaceViewStateSync(boolean isOneHandToNormal) {
            FaceView normalView = mNormalViewController.isFaceInScreenController()
                    ? mNormalViewController.faceImageView() : null;
            FaceView oneHandView = mOneHandViewController.isFaceController()
                    ? mOneHandViewController.faceImageView() : null;
            if (normalView == null || oneHandView == null) {
                return;
            }
            if (isOneHandToNormal) {
                oneHandView.syncState(normalView);
                normalView.stopAllAnimation();
            } else {
                normalView.syncState(oneHandView);
                oneHandView.stopAllAnimation();
            }
        }

        /**
         * A running password countdown takes priority and nothing biometric starts. Otherwise,
         * with face bound, the branches try face, then show face or fingerprint lockout, then fall
         * back to fingerprint alone while face is still running.
         */
        private void startOneHandBiometricAuth(boolean isCheckFaceAuth, boolean isCheckFingerAuth) {
            boolean hasToStartCountDown = checkAndStartPasswordCountdown();
            if (hasToStartCountDown) {
                Logger.info(TAG, "startOneHandBiometricAuth timekeeper countdown");
                return;
            }
            mCurViewController.setDefaultBiometricView(true);
            mCurViewController.changeToBiometricView();
            if (mIsFaceBindOk) {
                if (canStartFaceAuth()) {
                    showKeyboard(false, false);
                    resumeBiometricAuthenticate(isCheckFaceAuth, isCheckFingerAuth);
                } else if (mClient.getRemainingNum(AuthenticatorType.FACE) == 0) {
                    handleFaceLockout(true);
                } else if (mIsFingerBindOk
                        && mClient.getRemainingNum(AuthenticatorType.FINGERPRINT) == 0) {
                    handleFingerprintLockout(true);
                } else if (mIsFaceRecognizing && checkFingerprintConditions()) {
                    // 手指触屏启动指纹
                    resumeBiometricAuthenticate(false, true);
                } else {
                    Logger.info(TAG, "startOneHandBiometricAuth other branch");
                }
            } else {
                // Without face, the requested modalities are resumed directly.
                resumeBiometricAuthenticate(isCheckFaceAuth, isCheckFingerAuth);
            }
        }
    }

    private boolean canShowBiometricAuthView() {
        // The biometric view is offered only when a biometric is bound, the user has not chosen
        // the password and no automatic switch to PIN is pending.
        return (mIsFingerBindOk || mIsFaceBindOk) && !mIsUserClickUsePassword
                && !mNeedChangeToPin.get();
    }

    private boolean canStartFaceAuth() {
        // Also refreshes mIsBiometricLockout as a side effect, which resumeBiometricAuthenticate
        // and the double tap rely on.
        updateBiometricIsLockValue();
        return !mIsFaceRecognizing && !mIsBiometricLockout && mAuthenticatorHandler != null;
    }

    private boolean canStartFingerprintAuthDirectly() {
        // Fingerprint restarts on its own only when the layout allows it, the PIN view is hidden
        // and no biometric is locked out.
        return checkFingerprintConditions() && !isPinViewVisible() && !isFaceOrFingerprintLockout();
    }

    private void validateNeedChangeToPinValue() {
        // PIN is required during a password lockout, and for fingerprint-only in-screen layouts
        // started in multi-window mode or currently in one-hand mode.
        boolean isNeedChangeToPin = isPasswordLockout() || isInScreenFingerWithMultiWindow()
                || isInScreenFingerWithOneHandMode();
        if (isNeedChangeToPin) {
            mNeedChangeToPin.set(true);
        } else {
            mNeedChangeToPin.set(false);
        }
    }

    private boolean isInScreenFingerWithMultiWindow() {
        // Uses the multi-window state from onCreate, so leaving multi-window later does not clear
        // this condition.
        return mCurViewController != null && !mIsFaceBindOk && mIsFingerBindOk && mIsInitMultiWindow
                && mCurViewController.isInScreenController();
    }

    private boolean isInScreenFingerWithOneHandMode() {
        return mCurViewController != null && !mIsFaceBindOk && mIsFingerBindOk
                && mCurViewController.isInScreenController() && HandModeUtils.isOneHandMode(mAppContext);
    }

    private void vibrateView(View vibrateView) {
        // Vibration is delegated to the number text controller and skipped when there is none.
        if (mNumTextController != null) {
            mNumTextController.vibrate(vibrateView, null);
        }
    }

    /**
     * Numeric input is checked as it is typed, so a failure prompt is delayed until the input gets
     * shorter. Example: attempts of 4, 5 and 6 digits fail and set the pending flag with a
     * previous length of 6; the next input of length 0 is shorter, the previous length is at least
     * 4, so the prompt shows once and the flag is cleared.
     */
    private void onNumberVerifiedCallback(int inputPasswordLength, boolean result) {
        Logger.info(TAG, "verifyNumberPassword result=", result);
        if (!result && !mIsVerifySuccess) {
            if (inputPasswordLength < mOldNumberPasswordLength) {
                if (mShouldPromptPasswordFailed && mOldNumberPasswordLength >= MIN_NUMBER_PASSWORD_LENGTH) {
                    promptPasswordInputFailed();
                }
                mShouldPromptPasswordFailed = false;
            } else {
                mShouldPromptPasswordFailed = true;
            }
        } else {
            mIsVerifySuccess = true;
            clearPasswordBuf();
            doAuthSuccess(STAT_LOCK_WORD, 0);
        }
        // The length is always stored, so the next call compares against this attempt.
        mOldNumberPasswordLength = inputPasswordLength;
    }

    public void onLockScreenPasswordVerifiedCallback(int inputPasswordLength, boolean result) {
        Logger.info(TAG, "onLockScreenPasswordVerifiedCallback result = ", result);
        // An mPasswordAttr of 2 uses the delayed numeric prompt; every other attribute prompts on
        // each failure.
        if (mPasswordAttr == 2) {
            onNumberVerifiedCallback(inputPasswordLength, result);
            return;
        }
        if (result) {
            clearPasswordBuf();
            doAuthSuccess(STAT_LOCK_WORD, 0);
        } else {
            promptPasswordInputFailed();
        }
    }

    /**
     * The mask controller is created once and reused; its callback ties fingerprint to its
     * visibility, starting recognition when shown and cancelling it when removed.
     */
    private void showInScreenMaskView() {
        if (mInScreenFingerMaskController == null) {
            IndependentViewController.ViewChangeCallback callback =
                    new IndependentViewController.ViewChangeCallback() {
                        @Override
                        public void onRemove() {
                            cancelFingerAuthenticate();
                        }

                        @Override
                        public void onShow() {
                            startFingerAuthenticate();
                        }
                    };
            // The mask gets its own params with biometric type 4, the bit onCreate tests for
            // fingerprint, so it is built as a fingerprint-only view.
            AuthenticationParams params = new AuthenticationParams.Builder(
                    mAuthenticationParams.getCallerPackageName(), mAuthenticationParams.getTitle())
                    .setBiometricType(4).build();
            ViewControllerPolicy fingerPolicy = new ViewControllerPolicy.Builder(params)
                    .setIsIndependentView(true)
                    .build();
            mInScreenFingerMaskController =
                    ViewControllerFactory.generateIndependentViewController(getActivity(), callback,
                            fingerPolicy);
            // The first listener switches to the password as a user choice; the second only
            // cancels fingerprint.
            mInScreenFingerMaskController.initView("", view -> {
                changeToPinAuthView(true);
            }, view -> {
                cancelFingerAuthenticate();
            });
        }
        // Showing an already visible mask is refused so it is not added twice.
        if (mInScreenFingerMaskController.isGlobalShown()) {
            Logger.warn(TAG, "InScreenFingerFullView is already shown!");
            return;
        }
        mInScreenFingerMaskController.showView();
    }

    /**
     * Stops every biometric activity and clears the settled flag, so a later resume can start
     * recognition again.
     */
    private void stopBioAuthenticating(boolean isRemoveFullView) {
        removeInScreenFullView(isRemoveFullView);
        // 取消当前正在认证的生物识别
        cancelAllBiometricsAuth();
        // 移除Handler消息
        removeResumeBioAuthMsg();
        // 如果存在倒计时，就取消
        if (mAuthenticatorHandler != null) {
            mAuthenticatorHandler.cancelAllBiometricCountDownTimers();
        }
        mIsFaceRecognizing = false;
        mHasResumedSuccess.set(false);
        // Queued fingerprint restarts are dropped as well so a cancelled session does not restart
        // after the stop.
        mHandler.removeMessages(HANDLE_CANCELED_FINGERPRINT_MSG);
        mHandler.removeMessages(HANDLE_RESUME_BIOMETRIC_AUTH_MSG);
    }

    private void removeInScreenFullView(boolean delay) {
        // Only a mask that is currently shown is removed; with delay the removal runs 200 ms later
        // on mHandler.
        if (mInScreenFingerMaskController != null
                && mInScreenFingerMaskController.isShown()) {
            if (delay) {
                mHandler.postDelayed(() -> {
                    mInScreenFingerMaskController.removeView(true);
                }, REMOVE_SCREEN_FINGER_MASK_DELAY);
            } else {
                mInScreenFingerMaskController.removeView(true);
            }
        }
    }

    private void removeResumeBioAuthMsg() {
        Logger.info(TAG, "removeResumeBioAuthMsg");
        mHandler.removeMessages(HANDLE_RESUME_BIOMETRIC_AUTH_MSG);
    }

    private void cancelAllBiometricsAuth() {
        if (mAuthenticatorHandler != null) {
            mAuthenticatorHandler.cancelAllBiometricAuth();
        }
    }

    private void cancelFingerAuthenticate() {
        if (mAuthenticatorHandler != null) {
            mAuthenticatorHandler.cancel(AuthenticatorType.FINGERPRINT);
        }
    }

    /**
     * Registering is skipped while already registered, so repeated calls from
     * tryStartBioAuthenticate add no duplicate callbacks; callbacks are delivered on mHandler.
     */
    private void registerKeyguardChangeListener() {
        if (mKeyguardChangeListener == null) {
            mKeyguardChangeListener = new KeyguardListener();
        }
        if (!mHasRegisteredKeyguardChangeListener) {
            Logger.info(TAG, "registerKeyguardChangeListener success!");
            KeyguardNotifier.getInstance(mAppContext)
                    .registerKeyguardChangeCallback(mKeyguardChangeListener, mHandler);
            mHasRegisteredKeyguardChangeListener = true;
        }
    }

    /**
     * Same single-registration guard as the keyguard listener; this observer is removed again in
     * onPause.
     */
    private void registerScreenObserver() {
        if (mScreenOnOffReceiver == null) {
            mScreenOnOffReceiver = new ScreenOnOffReceiver();
        }
        if (!mHasRegisteredScreenObserver) {
            Logger.info(TAG, "registerScreenObserver");
            KeyguardNotifier.getInstance(mAppContext)
                    .registerScreenListener(mScreenOnOffReceiver, mHandler);
            mHasRegisteredScreenObserver = true;
        }
    }

    private void unregisterScreenObserver() {
        if (mHasRegisteredScreenObserver) {
            Logger.info(TAG, "unregisterScreenObserver");
            KeyguardNotifier.getInstance(mAppContext)
                    .unregisterScreenListener(mScreenOnOffReceiver);
            mHasRegisteredScreenObserver = false;
        }
    }

    private void unregisterKeyguardListener() {
        if (mHasRegisteredKeyguardChangeListener) {
            Logger.info(TAG, "unregisterKeyguardListener success");
            KeyguardNotifier.getInstance(mAppContext)
                    .unregisterKeyguardChangeCallback(mKeyguardChangeListener);
            mHasRegisteredKeyguardChangeListener = false;
        }
    }

    /**
     * The field is cleared so that registerHomeWatcher would create and register a new receiver.
     */
    private void unregisterHomeWatcher() {
        if (mHomeWatcher != null) {
            mAppContext.unregisterReceiver(mHomeWatcher);
            mHomeWatcher = null;
        }
    }

    /**
     * Registered on the application context and only while no watcher exists.
     */
    private void registerHomeWatcher() {
        if (mHomeWatcher == null) {
            mHomeWatcher = new HomeWatcher();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // 拿INJECT_EVENTS权限 只信任系统广播
            mAppContext.registerReceiver(mHomeWatcher, filter,
                    PERMISSION_INJECT_EVENTS, null);
        }
    }

    /**
     * Public trigger for a new biometric attempt; it only queues the resume message, and only
     * while resumed with the biometric view allowed.
     */
    public void resumeBiometricAuthImmediately() {
        Logger.info(TAG, "resumeBiometricAuthImmediately");
        if (mIsResumed && canShowBiometricAuthView()) {
            sendBiometricResumeMessage();
        } else {
            Logger.info(TAG, "already paused not to resumeBiometricAuthenticate or not finger view "
                    + "mIsResumed=", mIsResumed);
        }
    }

    /**
     * A change in the password kind or a removed enrollment rebuilds the activity through a queued
     * message.
     */
    private void checkShouldRecreate() {
        if (isPasswordTypeChanged() || isFaceOrFingerChanged()) {
            mHandler.removeMessages(HANDLE_SHOULD_RECREATE);
            mHandler.obtainMessage(HANDLE_SHOULD_RECREATE).sendToTarget();
        }
    }

    private boolean isPasswordTypeChanged() {
        // The stored type is compared with the current one, and for type 2 the lock-screen kind is
        // compared as well.
        int accessType = getPasswordType();
        if (accessType != mPasswordType) {
            Logger.info(TAG, "focus changed password type change");
            return true;
        } else if (mPasswordType == 2) {
            int accessLockType = getLockScreenType();
            if (accessLockType != mPasswordAttr) {
                Logger.info(TAG, "focus changed lock screen password type change");
                return true;
            }
        }
        return false;
    }

    /**
     * Only enrollments that disappeared count; newly enrolled data for an unbound modality does
     * not trigger a rebuild.
     */
    private boolean isFaceOrFingerChanged() {
        boolean haveFingerprintData = mClient.hasEnrolledData(AuthenticatorType.FINGERPRINT);
        boolean haveFaceData = mClient.hasEnrolledData(AuthenticatorType.FACE);
        return (mIsFingerBindOk && !haveFingerprintData) || (mIsFaceBindOk && !haveFaceData);
    }

    @Override
    public void onCountDownTick(final AuthenticatorType biometricType, final TimeTick timeTick) {
        if (mCurViewController != null) {
            // Integer division truncates: 29,500 ms left shows as 29 seconds.
            long leftTime = (int) (timeTick.getMillisUntilFinished() / MILLIS_TO_SECOND);
            switch (biometricType) {
                case LOCK_SCREEN_PWD:
                    onTimeTick(timeTick);
                    break;
                case FACE:
                    mCurViewController.updateFaceCountDownText((int) leftTime);
                    break;
                case FINGERPRINT:
                    mCurViewController.updateFingerprintCountDownText((int) leftTime);
                    break;
                default:
                    break;
            }
        } else {
            Logger.error(TAG, "onCountDownTick null controller");
        }
    }

    @Override
    public void onCountDownFinish(AuthenticatorType biometricType) {
        Logger.info(TAG, "onCountDownFinish");
        if (mCurViewController == null) {
            Logger.error(TAG, "onCountDownFinish null controller");
            return;
        }
        // Non-biometric timers end the password penalty through the base class.
        if (!biometricType.isBiometric()) {
            onTimeFinish();
            return;
        }
        // A finished biometric lockout clears timeouts and the lockout flag, re-enables the button
        // unless the password is locked, and queues a new resume.
        mCurViewController.setDefaultBiometricView(false);
        // 重置超时重试状态
        resetBiometricAuthTimeout();
        mIsBiometricLockout = false;
        mHasResumedSuccess.set(false);
        if (mCurViewController.isSupportUseFingerprintButton()) {
            mCurViewController.showUseFingerprintButton(true, !isPasswordLockout());
        }
        sendBiometricResumeMessage();
    }

    @Override
    public void onCountDownCancel(AuthenticatorType biometricType, int leftKeepNum) {
        // Only a cancellation that leaves zero reported by leftKeepNum queues a resume.
        if (leftKeepNum == 0) {
            sendBiometricResumeMessage();
        }
    }

    private void sendFingerprintCanceledMsg() {
        mHandler.removeMessages(HANDLE_CANCELED_FINGERPRINT_MSG);
        Message msg = mHandler.obtainMessage(HANDLE_CANCELED_FINGERPRINT_MSG);
        mHandler.sendMessageDelayed(msg, REMOVE_SCREEN_FINGER_MASK_DELAY);
    }

    private void sendChangeToPinMessage() {
        mHandler.removeMessages(HANDLE_CHANGE_TO_PIN);
        mHandler.sendEmptyMessage(HANDLE_CHANGE_TO_PIN);
    }

    /**
     * The biometric id rides in arg1 so the timeout can finish with the same id as the animation
     * path.
     */
    private void sendFaceAnimTimeOutCheck(int biometricId) {
        // 检测面容动画时间的Timeout，否则走不到Finish流程
        mHandler.removeMessages(HANDLE_FACE_ANIM_TIMEOUT);
        Message msg = mHandler.obtainMessage(HANDLE_FACE_ANIM_TIMEOUT, biometricId, 0);
        mHandler.sendMessageDelayed(msg, ANIM_TIMEOUT);
    }

    public class BiometricMessageHandler extends Handler {
        private BiometricMessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Messages that arrive after the fragment was removed are dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case HANDLE_RESUME_BIOMETRIC_AUTH_MSG:
                    // The PIN requirement is refreshed first, then fingerprint is included only
                    // when the layout allows it.
                    validateNeedChangeToPinValue();
                    if (checkFingerprintConditions()) {
                        resumeBiometricAuthenticate(true, true);
                    } else {
                        // 纯人脸
                        resumeBiometricAuthenticate(true, false);
                    }
                    break;
                case HANDLE_CHANGE_TO_PIN:
                    changeToPinAuthView();
                    break;
                case HANDLE_CANCELED_FINGERPRINT_MSG:
                    startFingerAuthenticate();
                    break;
                case HANDLE_FACE_ANIM_TIMEOUT:
                    handleFaceAnimTimeoutMsg(msg);
                    break;
                case HANDLE_SHOULD_RECREATE:
                    Activity context = getActivity();
                    if (context != null && !context.isFinishing()) {
                        Logger.info(TAG, "recreate");
                        context.recreate();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finishes with the id from arg1 while the activity is alive; otherwise any remaining timeout
     * message is removed.
     */
    private void handleFaceAnimTimeoutMsg(Message msg) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Logger.info(TAG, "face anim timeout do finish");
            doAuthSuccess(STAT_FACE, msg.arg1);
        } else {
            mHandler.removeMessages(HANDLE_FACE_ANIM_TIMEOUT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen appear over the lock screen and turns the display on.
        getActivity().getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The external-display check must run before the normal policy is built, since the policy
        // takes its result.
        judgePcPeripheral();
        int biometricType = mAuthenticationParams.getBiometricType();
        // Example: a biometric type of 6 sets both flags, 4 sets only fingerprint and 2 sets only
        // face.
        mIsFaceBindOk = (biometricType & 2) != 0;
        mIsFingerBindOk = (biometricType & 4) != 0;
        Logger.info(TAG, "isSupportFinger= ", mIsFingerBindOk, " isSupportFace= ", mIsFaceBindOk);
        ViewControllerPolicy normalPolicy = new ViewControllerPolicy.Builder(mAuthenticationParams)
                .setIsPcMode(mIsPcPeripheral)
                .build();
        mNormalViewController =
                ViewControllerFactory.generateAuthViewController(getActivity(), normalPolicy);
        mAuthenticatorHandler = new AuthenticatorHandler(this);
        mCurViewController = mNormalViewController;
        mIsInitMultiWindow = mIsMultiWindow;
        initOneHandModeIfNeed();
        mWindowParas = getActivity().getWindow().getAttributes();
        // Runs after the controllers exist because the in-screen checks read mCurViewController.
        validateNeedChangeToPinValue();
        initForAccessAppIfNeed();
        registerWidgetReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The mask is removed at once rather than after the usual delay, since the fragment is
        // going away.
        removeInScreenFullView(false);
        unregisterKeyguardListener();
        unregisterHomeWatcher();
        unregisterWidgetReceiver();
        cancelAllBiometricsAuth();
        if (mOneHandModeObserver != null) {
            mAppContext.getContentResolver().unregisterContentObserver(mOneHandModeObserver);
        }
    }

    /**
     * Refreshes the layout for the new configuration and re-enables the button unless a biometric
     * is locked out.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePadView();
        boolean lastIsMultiWindow = mIsMultiWindow;
        mIsMultiWindow = MultiWindowsUtils.isInMultiWindowMode(getActivity());
        if (mCurViewController != null) {
            mCurViewController.onConfigurationChanged(newConfig, mCurrentWindowMode);
            if (mCurViewController.isSupportUseFingerprintButton()) {
                mCurViewController.showUseFingerprintButton(true, !isFaceOrFingerprintLockout());
            }
        }
        // Leaving multi-window mode can make an in-screen fingerprint layout usable, so
        // fingerprint is started if allowed.
        if (lastIsMultiWindow && !mIsMultiWindow && canStartFingerprintAuthDirectly()) {
            startFingerAuthenticate();
        }
    }

    @Override
    public void onPause() {
        // The flag is cleared before stopping so callbacks that arrive during the stop see the
        // fragment as paused.
        mIsResumed = false;
        stopBioAuthenticating(true);
        unregisterScreenObserver();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Per-resume state is reset so a new attempt can start, and screen recording is forbidden
        // again.
        super.onResume();
        mIsResumed = true;
        mIsFaceRecognizing = false;
        mHasResumedSuccess.set(false);
        mRetryNum.set(0);
        ForbidScreenRecord.forbidScreenRecord(getActivity(), mWindowParas);
        validateNeedChangeToPinValue();
        if (canShowBiometricAuthView()) {
            mCurViewController.setDefaultBiometricView(false);
            mCurViewController.changeToBiometricView();
            // Fingerprint is requested only when the layout allows it; face is always requested
            // and filtered by the bind flags later.
            resumeBiometricAuthenticate(true, checkFingerprintConditions());
        } else {
            mCurViewController.changeToPinView();
            updateTitleMarginIfNeeded(getResources().getConfiguration());
            updatePadView();
            // The keyboard is not raised automatically in a freeform window.
            if (!MultiWindowsUtils.isFreeFormWindow(getActivity())) {
                showKeyboard(false);
            }
        }
        // Marks that the first resume has passed.
        mIsFirstTimeResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recording is forbidden from start to stop, matching agreeScreenRecord in onStop.
        ForbidScreenRecord.forbidScreenRecord(getActivity(), mWindowParas);
    }

    @Override
    public void onStop() {
        super.onStop();
        ForbidScreenRecord.agreeScreenRecord(getActivity(), mWindowParas);
    }

    public void onActivityStart() {
        Logger.info(TAG, "onActivityStart");
    }

    private void judgePcPeripheral() {
        // The default display's id is checked through HwPCUtilsEx; without an activity the
        // fallback id is checked instead.
        boolean isExtDisplay = HwPCUtilsEx.isValidExtDisplayId(activity().map(Activity::getWindowManager)
                .map(WindowManager::getDefaultDisplay).map(Display::getDisplayId)
                .orElse(INVALID_DISPLAY_ID));
        Logger.info(TAG, "isExtDisplay :", isExtDisplay);
        // Counts as a PC peripheral only when PC mode is on and the display is external.
        mIsPcPeripheral = mIsPcMode && isExtDisplay;
    }

    /**
     * Home and keyguard watching start together with the fragment.
     */
    private void initForAccessAppIfNeed() {
        registerHomeWatcher();
        registerKeyguardChangeListener();
    }

    /**
     * Waits for the screen to turn interactive to retry recognition that could not start, and
     * stops recognition when the screen goes off while unlocked.
     */
    public class ScreenOnOffReceiver implements KeyguardNotifier.ScreenStateListener {
        private ScreenOnOffReceiver() {
        }

        @Override
        public void onScreenOn() {
            Logger.info(TAG, "screen on");
            // Both checks are needed because the screen can be on while the device is still not
            // interactive.
            if (isInteractive() && !mHasResumedSuccess.get()) {
                // 两层判断混合暗锁情况
                Logger.info(TAG, "screen state changed to interactive");
                resumeBiometricAuthenticate(true, true);
            }
        }

        @Override
        public void onScreenOff() {
            Logger.info(TAG, "screen off");
            // Without a handler the keyguard is assumed locked, so nothing is stopped here.
            boolean isKeyguardLocked = true;
            if (mAuthenticatorHandler != null) {
                isKeyguardLocked = mAuthenticatorHandler.isKeyguardLocked();
            }
            // When the keyguard is locked, KeyguardListener.onLocked stops recognition instead.
            if (mIsResumed && mHasResumedSuccess.get() && !isKeyguardLocked) {
                Logger.info(TAG, "screen off to stop authenticate");
                stopBioAuthenticating(false);
            }
        }
    }

    /**
     * Closes the authentication screen whenever system dialogs are closed or the screen goes off.
     */
    public class HomeWatcher extends BroadcastReceiver {
        private HomeWatcher() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Logger.error(TAG, "HomeWatcher onReceive intent is null");
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)
                    || Intent.ACTION_SCREEN_OFF.equals(action)) {
                String reason = intent.getStringExtra("reason");
                // The reason is only logged; the screen closes for every matching broadcast.
                if (REASON_HOME_KEY.equals(reason)) {
                    Logger.info(TAG, "home key is pressed");
                }
                finishActivity();
            }
        }

        private void finishActivity() {
            Activity activity = getActivity();
            // Home is launched before the activity finishes, and only for a live activity.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                Intent homeIntent = ActivityIntentUtils.getStartHomeActivityIntent();
                startActivity(homeIntent);
                activity.finish();
            }
        }
    }

    /**
     * Stops recognition when the keyguard locks and resumes it when the keyguard is dismissed.
     */
    public class KeyguardListener implements KeyguardNotifier.OnChangeCallback {
        private KeyguardListener() {
        }

        @Override
        public void onAuthenticated(int authType, Bundle extras, int userId) {
            Logger.info(TAG, "keyguard onAuthenticated authType=", authType);
        }

        @Override
        public boolean needNotifyAuthDirectly() {
            // Always asks for direct notification.
            return true;
        }

        @Override
        public void onLocked(int reason, boolean isSecure) {
            if (!mIsResumed) {
                Logger.info(TAG, "keyguard locked but already paused");
                return;
            }
            // Locking while resumed stops all biometric work and removes the mask after the usual
            // delay.
            stopBioAuthenticating(true);
        }

        @Override
        public void onDismiss(int authType, Bundle extras, int userId) {
            Logger.info(TAG, "keyguard dismissed unlockType=", authType);
            // With no biometric bound there is nothing to resume.
            if (!mIsFaceBindOk && !mIsFingerBindOk) {
                // 不存在生物识别
                return;
            }
            if (mIsResumed && !mHasResumedSuccess.get() && canShowBiometricAuthView()) {
                Logger.info(TAG, "keyguard dismissed to resumeBiometricAuthenticate");
                resumeBiometricAuthenticate(true, true);
            }
        }
    }

    private void startFingerAuthenticate() {
        if (mAuthenticatorHandler != null) {
            // The fingerprint session carries an auth type extra of 1; the cancelled flag is
            // cleared only when a session is actually requested.
            Bundle extra = new Bundle();
            extra.putInt("fingerprintAuthType", 1);
            mAuthenticatorHandler.authenticate(AuthenticatorType.FINGERPRINT, extra);
            mIsFingerprintErrorCancelled = false;
        }
    }

    private void startFaceAuthenticate() {
        if (mAuthenticatorHandler != null) {
            mAuthenticatorHandler.authenticate(AuthenticatorType.FACE, null);
            // Marked as running right after the request so a second start is refused until a
            // result arrives.
            mIsFaceRecognizing = true;
        }
    }

    private void startPasswordAuthenticate(String password) {
        if (mAuthenticatorHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putString("plainText", password);
            // A fresh token per attempt invalidates replies to earlier attempts.
            mAuthToken = String.valueOf(RANDOM.nextLong());
            bundle.putString("authToken", mAuthToken);
            mAuthenticatorHandler.authenticate(
                    mPasswordType == 2 ? AuthenticatorType.LOCK_SCREEN_PWD
                            : AuthenticatorType.CUSTOM_PWD,
                    bundle);
        }
    }

    /**
     * Empty input is ignored. Otherwise the input is hashed with PBKDF2 using the two salts and
     * iteration count from the params, and sent with the auth id to the auth server; only
     * receivers holding the widget permission get the broadcast.
     */
    private void verifyCustomPassword(String mOutput) {
        if (TextUtils.isEmpty(mOutput)) {
            return;
        }
        byte[] encryptPlaintext = AppLockPwdUtils.pbkdf2Encrypt(mOutput, mAuthenticationParams.getPhaseSalt1(),
                mAuthenticationParams.getPhaseSalt2(),
                mAuthenticationParams.getPhaseIterationCount());
        Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
        intent.putExtra("authId", mAuthenticationParams.getAuthId());
        intent.putExtra("cmdName", "onAuthProcess");
        intent.putExtra("encryptPlaintext", encryptPlaintext);
        getActivity().sendBroadcast(intent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
    }

    /**
     * Listens for custom-PIN results from the auth server, accepting only senders with the widget
     * permission; a second call keeps the existing receiver.
     */
    private void registerWidgetReceiver() {
        if (mWidgetReceiver != null) {
            Logger.info(TAG, "mWidgetReceiver already init");
            return;
        }
        mWidgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    Logger.error(TAG, "registerWidgetReceiver onReceive intent is null");
                    return;
                }
                String command = intent.getStringExtra("cmdName");
                if (command == null) {
                    Logger.info(TAG, "keyCmd bad param");
                    return;
                }
                // Only the customPinResult command is acted on; any other command is ignored.
                int lightOffTimeIntent = -1;
                switch (command) {
                    case "customPinResult":
                        lightOffTimeIntent = 0;
                        break;
                    default:
                        break;
                }
                switch (lightOffTimeIntent) {
                    case 0:
                        // A result code of 0 is success; anything else, including a missing extra
                        // read as -1, is a failed attempt.
                        int result = intent.getIntExtra("resultCode", -1);
                        Logger.info(TAG, "CUSTOM_PIN_RESULT = " + result);
                        if (result == 0) {
                            onLockScreenPasswordVerifiedCallback(mInputPasswordLength, true);
                        } else {
                            onLockScreenPasswordVerifiedCallback(mInputPasswordLength, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hihonor.unifiedauthwidget.client");
        getActivity().registerReceiver(mWidgetReceiver, intentFilter,
                "com.hihonor.permission.authwidget.USE_WIDGET_AUTH", null);
    }

    /**
     * Skipped when there is no receiver or no activity; on success the field is cleared so
     * registerWidgetReceiver can register again.
     */
    private void unregisterWidgetReceiver() {
        if (mWidgetReceiver == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        Logger.info(TAG, "unregisterWidgetReceiver");
        getActivity().unregisterReceiver(mWidgetReceiver);
        mWidgetReceiver = null;
    }
}
