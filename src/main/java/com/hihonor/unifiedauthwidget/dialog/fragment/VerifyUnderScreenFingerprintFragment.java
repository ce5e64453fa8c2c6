/*
 * Shows an in-screen fingerprint authentication dialog, with an optional face option, over a
 * UnifiedAuthenticationDialogActivity and reports the outcome to that activity. onCreate picks up
 * the host activity and builds mHandler and mAuthenticatorHandler, checks for lockouts, then
 * inflates the dialog layout and shows it at a height worked out from the fingerprint hardware
 * position. onResume and onPause start and stop both authenticators. onStop releases timers,
 * observers and the host reference, and onStart restores them. AuthenticationDelegate callbacks
 * update the hint text and animations. They end either in a success broadcast plus
 * sendCheckResult(0), or in doUsePassword, which swaps in a password fragment once.
 */
package com.hihonor.unifiedauthwidget.dialog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import coau.TimeTick;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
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
import com.hihonor.unifiedauthwidget.common.utils.view.HandModeUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.common.widget.FaceView;
import com.hihonor.unifiedauthwidget.dialog.TimeKeeperAdapter;
import com.hihonor.unifiedauthwidget.dialog.UnifiedAuthenticationDialogActivity;
import com.hihonor.unifiedauthwidget.dialog.util.FaceRecognizeUtil;
import com.hihonor.unifiedauthwidget.dialog.util.FingerprintAuthUtil;
import com.hihonor.unifiedauthwidget.dialog.util.LayoutUtil;
import com.hihonor.unifiedauthwidget.dialog.util.LockScreenListener;

import java.util.Optional;

/**
 * The fragment class for inscreen fingerprint verification mode
 */
public class VerifyUnderScreenFingerprintFragment extends PasswordVerificationBaseFragment
                                                  implements AuthenticationDelegate,
                                                             AuthenticatorConstant {
    public static final String TAG = "VerifyUnderScreenFingerprintFragment";
    /**
     * Ticker name handed to TimeKeeperAdapter in checkIfPwdLocked when the lock-screen credential
     * is a pattern; PIN_TICKER_NAME covers the numeric, complex and PIN types.
     */
    public static final String PATTERN_TICKER_NAME = "check_pattern";
    public static final String PIN_TICKER_NAME = "check_password";

    /**
     * Used twice: to restore dialog opacity after a V1 reposition, and to delay the switch to the
     * password fragment in doUsePassword.
     */
    public static final long DELAY_SHOW_DIALOG = 250L;
    /**
     * Both the duration and the tick interval of the success timers, so onFinish fires about 180
     * ms after start and onTick has nothing to do.
     */
    public static final int FINGERPRINT_SUCCESS_SHOW_TIME = 180;
    public static final float TRANSPARENCY_ALPHA = 0.0f;
    public static final float NON_TRANSPARENCY_ALPHA = 1.0f;

    /**
     * Values compared against checkUserPwdType in checkIfPwdLocked; only NUM, COMPLEX, PIN_FOUR
     * and PIN_SIX (PIN ticker) and PATTERN (pattern ticker) lead to a lock check.
     */
    public static final int PWD_TYPE_NONE = 0;
    public static final int PWD_TYPE_NUM = 1;
    public static final int PWD_TYPE_COMPLEX = 2;
    public static final int PWD_TYPE_PATTERN = 3;
    public static final int PWD_TYPE_PIN_FOUR = 5;
    public static final int PWD_TYPE_PIN_SIX = 6;
    /**
     * Starting capacity of the StringBuilder that readTitleAndHints fills for the accessibility
     * announcement.
     */
    public static final int INITIAL_CAPACITY = 1024;
    /**
     * With a face option, readTitleAndHintsLater waits this long on the decor view before
     * announcing; without one, it announces at once.
     */
    public static final int DELAY_MILLIS_READ_TALK_BACK = 1100;
    public static final float HALF_FACTOR = 0.5f;
    /**
     * Intent extra read in onCreate into mCallerWindowMode, and only when the extra is present.
     */
    public static final String WINDOW_MODE = "WINDOW_MODE";
    /**
     * Package, type and name of the system boolean resource whose identifier
     * cancelNavigationBarIfNeed looks up.
     */
    public static final String DEFAULT_PACKAGE = "android";
    public static final String DEFAULT_TYPE_BOOL = "bool";
    public static final String CONFIG_SHOWNAVIGATIONBAR = "config_showNavigationBar";
    public static final String PUNCTUATION_MARK = " ";
    /**
     * Both start true and are overwritten in onCreate. Only the fingerprint flag is read later, by
     * refreshFingerprintErrorInfoHint.
     */
    public boolean mHasFaceAndCanUse = true;
    public boolean mHasFingerprintAndCanUse = true;

    /**
     * Set in onCreate and getBaseActivity, cleared by releaseAllResources; most callbacks
     * null-check it so they do nothing between onStop and onStart.
     */
    public UnifiedAuthenticationDialogActivity mParentActivity;

    /**
     * Holds the timer that FaceDetectedAnimListenerImpl starts after a face success, so
     * releaseAllResources can cancel it before it reports.
     */
    public CountDownTimer mCountDownTimer;

    /**
     * Set by onStop after releaseAllResources. onStart uses it to rebuild only after a real
     * release, and onDestroy uses it to avoid releasing twice.
     */
    public boolean mIsResourcesReleased = false;

    /**
     * Stays true until readTitleAndHints runs, so refreshFingerprintErrorInfoHint skips its
     * announcement and the first spoken text is the combined title and hint.
     */
    public boolean mIsFirstRead = true;
    /**
     * Pairs LockScreenListener.register and unregister, so startScreenLockListener registers at
     * most once and stopFingerprintAuth unregisters only what was registered.
     */
    public boolean mIsRegistered = false;
    /**
     * Set by NavigationBarObserver for V1 so the next onGlobalLayout repositions the dialog even
     * when the title and window heights are unchanged.
     */
    public boolean mIsLayoutChanged = false;

    /**
     * Empty until a show method creates the dialog. All dialog access goes through ifPresent or
     * map, so callers running before that, or after onDestroy empties it, do nothing.
     */
    public Optional<AlertDialog> mAlertDialog = Optional.empty();

    /**
     * Root of the inflated V1 or V2 layout; every dialog view is looked up from it in initView.
     */
    public RelativeLayout mDialogLayout;
    public ImageView mInScreenImageView;
    // imageView of close button
    public ImageView mCloseImageView;
    public TextView mUsePasswordText;
    public TextView mDialogAuthTitleText;
    public TextView mDialogAuthHintText;
    public FaceView mFaceView;

    /**
     * Lockout countdown from handleFingerPrintLockOut; a new lockout cancels the old one, and
     * releaseAllResources cancels and clears it.
     */
    public CountDownTimer mTimeCount;
    /**
     * Gates the lockout countdown text. startFaceAuth and a face failure clear it so the countdown
     * cannot overwrite face hints.
     */
    public boolean mIsShowTimeCount;

    /**
     * One-shot guard in doUsePassword, so repeated error or lock callbacks switch to the password
     * fragment only once.
     */
    public boolean mIsUserUsePassword;

    // Get current screen title's height value
    public int mScreenTitleHeight;

    /**
     * Decor-view height of the dialog at the previous global layout pass, compared against the
     * current height to detect a change.
     */
    public int mWindowHeight;

    // Get the in screen fingerprint certificate window display size
    public int mInScreenLogoSize;

    /**
     * Stays 0 unless the caller passes WINDOW_MODE; isCallerInSplitScreen compares it with 100 and
     * 101.
     */
    public int mCallerWindowMode;

    /**
     * Scale from FingerprintAuthUtil applied to the hardware sensor coordinates in both position
     * methods.
     */
    public float mPixelScale;

    // Whether the next lock out count down tick should be announced
    public boolean mIsFirstCreate = true;

    // If fingerprint lock out, only run once.
    public boolean mIsFingerFirstLocked = true;

    // Whether the first generation in-screen fingerprint dialog layout is used
    public boolean mIsFingerV1 = FingerprintAuthUtil.isFirstFingerprintGeneration();

    /**
     * Built in onCreate with this fragment as delegate; all authenticate and cancel calls go
     * through it, and its results come back in the onAuthenticate callbacks below.
     */
    public AuthenticatorHandler mAuthenticatorHandler;

    /**
     * Runs on the activity's main looper. doUsePassword posts to it and handleFaceError sends
     * message 102 to it.
     */
    public UiHandler mHandler;

    /**
     * Created lazily by startScreenLockListener; its screen-off and user-present events stop and
     * restart fingerprint authentication.
     */
    public LockScreenListener mLockScreenListener;
    public LockScreenListener.ScreenStateListener mLockScreenStateListener;
    public OneHandObserver mOneHandObserver;
    public NavigationBarObserver mNavigationBarObserver;

    public Context mAppContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mHandler must be created before checkIfPwdLocked, because that method may call
        // doUsePassword, which posts to mHandler.
        super.onCreate(savedInstanceState);
        // The base refused the request (10000): stop where it stopped.
        if (isRequestRefused()) {
            return;
        }
        Activity activity = getActivity();
        // Any other host leaves every field unset and ends the request with ERROR_DEFAULT_INIT.
        if (activity instanceof UnifiedAuthenticationDialogActivity) {
            mParentActivity = (UnifiedAuthenticationDialogActivity) activity;
            mParentActivity.setTheme(R.style.DialogTheme);
            Activity parentActivity = mParentActivity;
            if (parentActivity != null && parentActivity.getIntent() != null
                && mParentActivity.getIntent().hasExtra(WINDOW_MODE)) {
                mCallerWindowMode = mParentActivity.getIntent().getIntExtra(WINDOW_MODE, 1);
            }
            mAppContext = mParentActivity.getApplicationContext();

            // Observers are registered before any early return below, so releaseAllResources in
            // onStop or onDestroy always has them to remove.
            registerObservers();
            mAuthenticatorHandler = new AuthenticatorHandler(this);
            mHandler = new UiHandler(mParentActivity.getMainLooper());
            // Capabilities are read once here. The password check comes first, then the
            // no-biometrics fallback, and only then is a dialog built.
            mHasFaceAndCanUse = hasFaceAndCanUse();
            mHasFingerprintAndCanUse = hasFingerprintAndCanUse();

            if (HandModeUtils.isOneHandMode(mParentActivity)) {
                Logger.info(TAG, "onCreate: One hand model.");
                HandModeUtils.exitOneHandMode(mParentActivity);
            }

            // A locked lock-screen credential has already been handed to doUsePassword inside
            // checkIfPwdLocked.
            if (checkIfPwdLocked()) {
                return;
            }
            // With neither biometric usable, no dialog is built and the flow goes straight to the
            // password fragment.
            if (!mHasFaceAndCanUse && !mHasFingerprintAndCanUse) {
                doUsePassword();
                return;
            }
            // The lockout countdown starts before initView; its ticks skip the hint until
            // mDialogAuthHintText exists, and once initView runs they overwrite the default hint.
            if (hasFingerprintAndLocked()) {
                handleFingerPrintLockOut();
            }
            initView();
            // mIsFingerV1 selects the layout in initView and the show method here, and later how
            // repositioning works.
            if (mIsFingerV1) {
                showInScreenFingerDialogOfV1();
            } else {
                showInScreenFingerDialogOfV2();
            }
            readTitleAndHintsLater();
        } else {
            sendCheckResult(UnifiedResultCode.ERROR_DEFAULT_INIT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped on the first start after onCreate, because the flag is still false.
        if (!mIsResourcesReleased) {
            return;
        }
        mIsResourcesReleased = false;
        // Restores what onStop released, only when onCreate built the biometric flow.
        if (mHandler == null) {
            return;
        }
        // releaseAllResources set mParentActivity to null, so it is fetched again before observers
        // are registered. Authentication itself restarts in onResume.
        getBaseActivity();
        if (mParentActivity != null) {
            registerObservers();
            if (hasFingerprintAndLocked()) {
                handleFingerPrintLockOut();
            }
        }
    }

    /**
     * Watches one hand mode and the navigation bar; releaseAllResources unregisters both.
     */
    private void registerObservers() {
        // new Handler() binds to the looper of the calling thread, so onChange runs there;
        // notifyForDescendants is true for both URIs.
        mOneHandObserver = new OneHandObserver(new Handler());
        mNavigationBarObserver = new NavigationBarObserver(new Handler());
        mParentActivity.getContentResolver().registerContentObserver(
            Settings.Global.getUriFor("single_hand_mode"), true, mOneHandObserver);
        mParentActivity.getContentResolver().registerContentObserver(
            Settings.Global.getUriFor("navigationbar_is_min"), true, mNavigationBarObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing here also drops mParentActivity, which turns later UI callbacks into no-ops
        // until onStart restores it.
        releaseAllResources();
        mIsResourcesReleased = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mIsResourcesReleased) {
            Logger.info(TAG, "onDestroy: Can't release resources with onStop. " + "Release biometrics.");
            releaseAllResources();
        }
        // The dialog is dismissed only at destroy, not at stop, so it survives a stop and start
        // cycle.
        mAlertDialog.ifPresent(alertDialog -> {
            alertDialog.dismiss();
            mAlertDialog = Optional.empty();
        });
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, configuration);
        // Any multi-window change ends the authentication with ERROR_DEFAULT_INIT instead of
        // relaying out the dialog.
        sendCheckResult(UnifiedResultCode.ERROR_DEFAULT_INIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Authentication runs only while resumed; onResume restarts both, and it also reapplies
        // the immersive flags if the dialog is showing.
        stopFingerprintAuth();
        stopFaceAuth();
    }

    @Override
    public void onResume() {
        super.onResume();
        startFingerprintAuth();
        startFaceAuth();
        mAlertDialog.ifPresent(dialog -> {
            if (dialog.isShowing()) {
                cancelNavigationBarIfNeed();
            }
        });
    }

    /**
     * Exits one hand mode when the user turns it on while this activity is shown
     */
    public class OneHandObserver extends ContentObserver {
        public OneHandObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The mode is checked before exiting so that the observer's own exit, which also
            // changes the setting, does not loop.
            if (mParentActivity != null && HandModeUtils.isOneHandMode(mParentActivity)) {
                Logger.info(TAG, "onChange: User want use one hand mode on this activity.");
                HandModeUtils.exitOneHandMode(mParentActivity);
            }
        }
    }

    /**
     * Repositions the showing dialog when the navigation bar setting changes, on the UI handler.
     */
    public class NavigationBarObserver extends ContentObserver {
        public NavigationBarObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes are ignored once the fragment is detached or the activity is finishing.
            if (mParentActivity != null && isAdded() && !mParentActivity.isFinishing()) {
                if (mAlertDialog.isPresent() && mAlertDialog.get().isShowing()) {
                    if (mHandler == null) {
                        return;
                    }
                    mHandler.post(() -> {
                        // V1 relies on the global layout listener, which normally reacts only to
                        // height changes, so mIsLayoutChanged forces it; V2 recomputes directly.
                        if (mIsFingerV1) {
                            mIsLayoutChanged = true;
                            mOnGlobalLayoutListener.onGlobalLayout();
                        } else {
                            updateDialogPosOfV2();
                        }
                    });
                }
            }
        }
    }


    private void cancelNavigationBarIfNeed() {
        // getIdentifier returns 0 when the resource is absent; the flags are applied whenever the
        // identifier exists, and the resource's boolean value is not read.
        int navigationBarHide =
                getResources().getIdentifier(CONFIG_SHOWNAVIGATIONBAR, DEFAULT_TYPE_BOOL, DEFAULT_PACKAGE);
        if (navigationBarHide != 0) {
            mAlertDialog.map(Dialog::getWindow).map(Window::getDecorView).ifPresent(view -> {
                // SYSTEM_UI_FLAG_LAYOUT_STABLE means the view's default layout is the same
                // either the layout flags change
                // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN means content will be rendered full screen
                // and may be resized or overlaid by systemUi
                int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                view.setSystemUiVisibility(flags);
            });
        }
    }

    /**
     * Announces the title text and then the hint, followed by one space. For example, title "A"
     * and hint "B" give "AB ". Either part is left out when empty.
     */
    private void readTitleAndHints() {
        if (!isAdded()) {
            Logger.info(TAG, "readTitleAndHints: To be destroyed, don't need to read other UI "
                    + "items.");
            return;
        }
        if (mDialogAuthTitleText == null || mDialogAuthHintText == null) {
            Logger.error(TAG, "readTitleAndHints: mDialogAuthTitleText or mDialogAuthHintText "
                    + "is unavailable.");
            return;
        }
        // Cleared before the emptiness checks so that later hint refreshes announce themselves
        // even if this announcement was empty.
        mIsFirstRead = false;

        StringBuilder allInfo = new StringBuilder(INITIAL_CAPACITY);
        if (TextUtils.isEmpty(mDialogAuthTitleText.getText())) {
            Logger.error(TAG, "readTitleAndHints: mFingerprintInfo is unavailable.");
        } else {
            allInfo.append(mDialogAuthTitleText.getText());
        }

        // The hint is read with getHint because refresh methods clear the text and show their
        // message as a hint.
        if (TextUtils.isEmpty(mDialogAuthHintText.getHint())) {
            Logger.error(TAG, "readTitleAndHints: mFingerprintTitle is unavailable.");
        } else {
            allInfo.append(mDialogAuthHintText.getHint());
            allInfo.append(PUNCTUATION_MARK);
        }
        mDialogAuthHintText.announceForAccessibility(allInfo.toString());
    }

    private void readTitleAndHintsLater() {
        if (mParentActivity == null) {
            return;
        }
        // hasFace comes from the base class; only the face case waits DELAY_MILLIS_READ_TALK_BACK
        // before announcing.
        if (!hasFace()) {
            readTitleAndHints();
            return;
        }
        Window window = mParentActivity.getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                readTitleAndHints();
            }
        }, DELAY_MILLIS_READ_TALK_BACK);
    }

    private void releaseAllResources() {
        // Timers are cancelled first so that a pending success timer cannot report after release.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }

        stopFingerprintAuth();
        stopFaceAuth();
        if (mParentActivity != null) {
            // Puts the activity's requested orientation back to SCREEN_ORIENTATION_USER; the
            // dialog windows set portrait on their own attributes.
            mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            if (mOneHandObserver != null) {
                mParentActivity.getContentResolver().unregisterContentObserver(mOneHandObserver);
                mOneHandObserver = null;
            }
            if (mNavigationBarObserver != null) {
                mParentActivity.getContentResolver().unregisterContentObserver(mNavigationBarObserver);
                mNavigationBarObserver = null;
            }
        }
        // Cleared last because the unregister calls above need the activity's content resolver.
        mParentActivity = null;
    }

    private void getBaseActivity() {
        Activity activity = getActivity();
        // Leaves mParentActivity unchanged when the host is not the expected activity.
        if (activity instanceof UnifiedAuthenticationDialogActivity) {
            mParentActivity = (UnifiedAuthenticationDialogActivity) activity;
        }
    }

    /**
     * Needs mParentActivity set. It wires the dialog views, then fills the title and hint, then
     * configures the face view and the buttons.
     */
    private void initView() {
        mPixelScale = FingerprintAuthUtil.getPixelScale(mParentActivity);
        mInScreenLogoSize = FingerprintAuthUtil.getInScreenLogoSize(mParentActivity);

        // V1 and V2 layouts are chosen by generation; both are read through mDialogLayout as a
        // RelativeLayout.
        View contentView = mParentActivity.getLayoutInflater().inflate((mIsFingerV1 ? R.layout
                .inscreen_fingerprint_dialog_v1 : R.layout.inscreen_fingerprint_dialog_v2), null);

        if (contentView instanceof RelativeLayout) {
            mDialogLayout = (RelativeLayout) contentView;
        }
        mInScreenImageView = mDialogLayout.findViewById(R.id.ud_finger_image);
        // The sensor image is sized as a square of mInScreenLogoSize pixels so it lines up with
        // the position maths in the update methods.
        LayoutUtil.marginLayoutParams(mInScreenImageView).ifPresent(layoutParams -> {
            layoutParams.width = mInScreenLogoSize;
            layoutParams.height = mInScreenLogoSize;
            mInScreenImageView.setLayoutParams(layoutParams);
        });

        // Only the V2 layout has its own close and use-password views; V1 uses the AlertDialog's
        // buttons instead.
        if (!mIsFingerV1) {
            mCloseImageView = mDialogLayout.findViewById(R.id.in_screen_dialog_close);
            mUsePasswordText = mDialogLayout.findViewById(R.id.in_screen_use_password);
        }
        mDialogAuthTitleText = mDialogLayout.findViewById(R.id.inscreen_auth_title);
        mDialogAuthHintText = mDialogLayout.findViewById(R.id.inscreen_auth_hint);
        // Tapping the hint retries face recognition; the hint is made clickable only after a face
        // failure.
        mDialogAuthHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFaceAuth();
            }
        });
        // The title is set first, then the fingerprint hint, which is shown only when fingerprint
        // is usable.
        refreshFaceTitleHint();
        refreshFingerprintErrorInfoHint();
        mFaceView = mDialogLayout.findViewById(R.id.in_screen_face_view);
        if (mFaceView != null) {
            initFaceView();
        }
        if (mCloseImageView != null && mUsePasswordText != null) {
            initButton();
        }
        initVerification(mFaceView);
    }

    private void refreshFaceTitleHint() {
        mDialogAuthTitleText.setText(getTitle());
    }

    private void initFaceView() {
        // mHasFace comes from the base class; without face the title keeps its
        // refreshFaceTitleHint value.
        if (!mHasFace) {
            Logger.info(TAG, "initFaceView: Facial recognition is not supported.");
            return;
        }
        if (mDialogAuthTitleText == null) {
            Logger.warn(TAG, "initFaceView: mFaceTitle is null.");
        } else {
            mDialogAuthTitleText.setText(getTitle());
        }
        if (mDialogAuthHintText == null) {
            Logger.warn(TAG, "initFaceView: mFaceInfo is null.");
        } else if (FaceRecognizeUtil.isFaceLocked()) {
            mDialogAuthHintText.setText(R.string.unified_authwidget_title_face_forbidden_use_fp_pwd);
        }
        // A tap restarts face authentication only when it is usable; otherwise it shows the
        // face-forbidden hint.
        mFaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasFaceAndCanUse()) {
                    if (mDialogAuthHintText != null) {
                        mDialogAuthHintText.setClickable(false);
                    }
                    startFaceAuth();
                } else {
                    mDialogAuthHintText.setText(R.string.unified_authwidget_title_face_forbidden_use_fp_pwd);
                }
            }
        });
        // The hint starts non-clickable; FaceAuthFailAnimCallback enables it after a failed
        // attempt.
        if (mDialogAuthHintText != null) {
            mDialogAuthHintText.setClickable(false);
        }
    }

    /**
     * The per-mode titles from the base class win when mFaceTitle is set; otherwise mTitle is
     * formatted into a resource string. For example, with mTitle "Pay" and both sensors present,
     * the result is unified_authwidget_title_with_face_finger formatted with "Pay". With neither
     * sensor, it reports ERROR_TYPE_NOT_SUPPORT and returns the empty title.
     */
    private String getTitle() {
        String title = "";
        if (mFaceTitle != null) {
            if (mHasFace && mHasFingerprint) {
                title = mFacefingerTitle;
            } else if (mHasFace) {
                title = mFaceTitle;
            } else if (mHasFingerprint) {
                title = mFingerTitle;
            } else {
                sendCheckResult(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
            }
        } else if (mTitle != null) {
            Resources resources = getActivity().getResources();
            if (mHasFace && mHasFingerprint) {
                title = resources.getString(R.string.unified_authwidget_title_with_face_finger, mTitle);
            } else if (mHasFace) {
                title = resources.getString(R.string.unified_authwidget_title_with_face, mTitle);
            } else if (mHasFingerprint) {
                title = resources.getString(R.string.unified_authwidget_title_with_fingerprint, mTitle);
            } else {
                sendCheckResult(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
            }
        }
        return title;
    }

    private void initVerification(FaceView faceView) {
        // Without face the face view is hidden and the title gets a generation-specific top
        // margin; with face one margin serves both generations.
        if (!mHasFace) {
            faceView.setVisibility(View.GONE);
            LayoutUtil.marginLayoutParams(mDialogAuthTitleText).ifPresent(layoutParams -> {
                int topMargin = mIsFingerV1
                        ? R.dimen.margin_dialog_title_no_face_v1
                        : R.dimen.margin_dialog_title_no_face;
                layoutParams.topMargin = mParentActivity.getResources().getDimensionPixelSize(topMargin);
                mDialogAuthTitleText.setLayoutParams(layoutParams);
            });
        } else {
            faceView.setVisibility(View.VISIBLE);
            LayoutUtil.marginLayoutParams(mDialogAuthTitleText).ifPresent(layoutParams -> {
                layoutParams.topMargin = mParentActivity.getResources()
                        .getDimensionPixelSize(R.dimen.margin_dialog_title_with_face);
                mDialogAuthTitleText.setLayoutParams(layoutParams);
            });
        }
    }

    private void initButton() {
        // The touch listener only swaps the pressed background. Clicks are routed into the same
        // listeners that V1 gives its AlertDialog buttons, so both generations end the same way.
        mCloseImageView.setOnTouchListener(new OnTouchListenerImpl());
        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button constant only fills the listener signature; mDialogNegativeListener
                // ignores it.
                mAlertDialog.ifPresent(inScreenDialog -> mDialogNegativeListener.onClick(inScreenDialog,
                    DialogInterface.BUTTON_NEGATIVE));
            }
        });

        mUsePasswordText.setOnTouchListener(new OnTouchListenerImpl());
        mUsePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.ifPresent(inScreenDialog -> mDialogUsePasswordListener.onClick(inScreenDialog,
                    DialogInterface.BUTTON_POSITIVE));
            }
        });
    }

    /**
     * Registered only for V1. While the dialog shows, each layout pass compares the title and
     * decor heights with the last seen ones and repositions on a change. For example, if the title
     * wraps and grows from 60 to 120 pixels, the dialog moves up by 60. Once the dialog is gone,
     * the listener removes itself.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mAlertDialog.isPresent() && mAlertDialog.get().isShowing()) {
                if (mParentActivity != null && isAdded()) {
                    if (mDialogAuthTitleText == null) {
                        return;
                    }
                    int titleTextViewHeight = mDialogAuthTitleText.getHeight();
                    int windowHeight = mAlertDialog.map(Dialog::getWindow).map(Window::getDecorView).map(View::getHeight)
                        .orElse(0);

                    if ((titleTextViewHeight != mScreenTitleHeight)
                        || (mWindowHeight != windowHeight || mIsLayoutChanged)) {
                        Logger.info(TAG, "change inScreen logo pos");
                        // change in screen fingerprint logo position
                        updateDialogPosOfV1(windowHeight, titleTextViewHeight);

                        // delay to make the alpha changed properly
                        mHandler.postDelayed(() -> setWindowAlpha(false), DELAY_SHOW_DIALOG);
                        mIsLayoutChanged = false;
                    }
                    // Recorded after the comparison so the next pass with the same sizes does
                    // nothing.
                    mScreenTitleHeight = titleTextViewHeight;
                    mWindowHeight = windowHeight;
                    return;
                }
                // The listener stays registered here so it can act once the fragment is added
                // again.
                Logger.warn(TAG, "fragment is not added");
                return;
            }
            if (mInScreenImageView != null) {
                mInScreenImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    private void showInScreenFingerDialogOfV1() {
        if (mParentActivity == null || mInScreenImageView == null) {
            return;
        }
        ScreenUtil.getScreenHeightByDisplayMetrics(mAppContext);
        // Built on the application context with the given theme. It is not cancelable, so back
        // presses reach only the key listener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mAppContext,
                        33947691);

        dialogBuilder.setNegativeButton(android.R.string.cancel, mDialogNegativeListener)
            .setPositiveButton(R.string.unified_authwidget_usepwd, mDialogUsePasswordListener)
            .setOnCancelListener(mDialogCancelListener).setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        // Stored before setDialogKeyListener, which reads mAlertDialog, and before the position
        // and alpha calls that map over it.
        mAlertDialog = Optional.of(alertDialog);
        setDialogKeyListener();
        alertDialog.setView(mDialogLayout, 0,
                ScreenUtil.getDimenPixel(mAppContext, R.dimen.dialog_top_margin), 0, 0);
        // get the height and title height of the activity
        int activityHeight = ScreenUtil.getDimenPixel(mAppContext, mHasFace
            ? R.dimen.dialog_height_with_face : R.dimen.dialog_height_without_face);
        int titleHeight =
                ScreenUtil.getDimenPixel(mAppContext, R.dimen.title_text_view_height);
        updateDialogPosOfV1(activityHeight, titleHeight);

        // keep the dialog transparent until its position is updated on layout
        setWindowAlpha(true);
        mInScreenImageView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        // Replaces the builder's mDialogCancelListener; this one sends ERROR_USER_CANCEL without
        // checking whether the activity is finishing.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mParentActivity != null) {
                    mParentActivity.sendResultAndFinish(UnifiedResultCode.ERROR_USER_CANCEL);
                }
            }
        });
        cancelNavigationBarIfNeed();
        alertDialog.show();
    }

    /**
     * V2 has no dialog buttons, since close and use-password live in the layout. The position is
     * set before show and the immersive flags after it.
     */
    private void showInScreenFingerDialogOfV2() {
        if (mParentActivity == null) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mAppContext,
            33947691);
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setView(mDialogLayout, 0, 0, 0, 0);
        mAlertDialog = Optional.of(alertDialog);
        setDialogKeyListener();
        updateDialogPosOfV2();
        alertDialog.setOnCancelListener(mDialogCancelListener);
        alertDialog.show();
        cancelNavigationBarIfNeed();
    }

    private void startFaceAuth() {
        // Face authentication is skipped when detached, unsupported, locked or without a host;
        // each case only logs.
        if (!isAdded() || !mHasFace || FaceRecognizeUtil.isFaceLocked() || mParentActivity == null) {
            Logger.error(TAG, "startFaceAuth: Can't start facial recognition.");
            return;
        }
        // A locked lock-screen credential takes precedence and moves to the password fragment.
        if (isPasswordLocked()) {
            Logger.info(TAG, "verifyFace: doUsedScreenLock ");
            doUsePassword();
            return;
        }
        if (mDialogAuthHintText == null) {
            Logger.error(TAG, "dialog hint text is null");
            return;
        }
        // The face view cannot be tapped during recognition; FaceAuthFailAnimCallback.onAnimEnd
        // makes it tappable again.
        if (mFaceView != null) {
            mFaceView.setClickable(false);
            mFaceView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        // Stops the lockout countdown from overwriting the recognizing hint.
        mIsShowTimeCount = false;
        mDialogAuthHintText.setText("");
        mDialogAuthHintText.setClickable(false);
        mDialogAuthHintText.setHint(R.string.unified_authwidget_hint_recognizing);
        mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getHint());
        mAuthenticatorHandler.authenticate(AuthenticatorType.FACE);
        // The animation is posted to the UI handler after the request is sent.
        Optional.ofNullable(mHandler)
            .ifPresent(handler -> handler.post(() -> mFaceView.startAnimation(4, null, false)));
    }

    /**
     * Fingerprint success path: after FINGERPRINT_SUCCESS_SHOW_TIME it stops both authenticators,
     * broadcasts the result and reports code 0.
     */
    private void startFingerprintAnimation(final Intent result) {
        CountDownTimer animationCountDownTimer = new CountDownTimer(FINGERPRINT_SUCCESS_SHOW_TIME,
            FINGERPRINT_SUCCESS_SHOW_TIME) {
            @Override
            public void onTick(long milliSeconds) {
            }

            @Override
            public void onFinish() {
                stopFingerprintAuth();
                stopFaceAuth();
                sendBiometricBroadcast(result);
                sendCheckResult(0);
            }
        };
        animationCountDownTimer.start();
    }

    private void startFingerprintAuth() {
        if (!hasFingerprint()) {
            return;
        }
        // The lock screen listener stops fingerprint on screen off and restarts it on user
        // present.
        startScreenLockListener();
        mAuthenticatorHandler.authenticate(AuthenticatorType.FINGERPRINT);
    }

    /**
     * Shared by the V1 cancel button and the V2 close view; it ends with ERROR_USER_CANCEL.
     */
    public final DialogInterface.OnClickListener mDialogNegativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mParentActivity != null) {
                mParentActivity.sendResultAndFinish(UnifiedResultCode.ERROR_USER_CANCEL);
            }
        }
    };

    public final DialogInterface.OnClickListener mDialogUsePasswordListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            doUsePassword();
        }
    };

    /**
     * Reached on cancel and through the back key listener; the isFinishing check avoids sending a
     * result for an activity that is already closing.
     */
    public final DialogInterface.OnCancelListener mDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mParentActivity != null && !mParentActivity.isFinishing()) {
                mParentActivity.sendResultAndFinish(UnifiedResultCode.ERROR_USER_CANCEL);
            }
        }
    };

    private void setDialogKeyListener() {
        mAlertDialog.ifPresent(alertDialog -> alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // A zero repeat count makes a held back key act once; returning false lets the
                // dialog continue, and because it is not cancelable the default back action does
                // nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    Logger.info(TAG, "onKey: User quit.");
                    mDialogCancelListener.onCancel(dialog);
                }
                return false;
            }
        }));
    }

    private void handleFingerPrintLockOut() {
        // Re-arms the announcement so the first tick of this new countdown is spoken once.
        mIsFirstCreate = true;

        // Count down for error hint
        mIsShowTimeCount = true;
        // Cancels the previous countdown so only one of them writes the hint.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }

        // Counts down the remaining fingerprint lockout time from AuthenticatorClient in
        // one-second steps.
        long millisecondsFuture = AuthenticatorClient.getDefault().getRemainingTime(AuthenticatorType.FINGERPRINT);
        mTimeCount = new CountDownTimer(millisecondsFuture, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mIsShowTimeCount) {
                    if (getActivity() != null && mDialogAuthHintText != null) {
                        // The shown seconds round up. For example, 29400 ms left gives
                        // (29400+1000)/1000 = 30, and 500 ms gives 1, so the display never reads 0
                        // while locked.
                        mDialogAuthHintText
                            .setText(getActivity().getResources().getQuantityString(
                                R.plurals.unified_authwidget_hint_fp_forbidden_time,
                                (int) ((millisUntilFinished + 1000L) / 1000L),
                                (int) ((millisUntilFinished + 1000L) / 1000L)));
                        if (mIsFirstCreate) {
                            mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getText());
                            mIsFirstCreate = false;
                        }
                    } else {
                        Logger.error(TAG, "getActivity or mDialogAuthHintText null");
                    }
                }
            }

            @Override
            public void onFinish() {
                Logger.info(TAG, "countDownTimer onFinish");
                // Restores the default sensor hint and re-arms mIsFingerFirstLocked so a later
                // ERROR_LOCK_OUT is handled again.
                if (mDialogAuthHintText != null) {
                    mDialogAuthHintText.setText("");
                    mDialogAuthHintText.setHint(R.string.unified_authwidget_hint_inscreen_fp);
                    mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getHint());
                }
                mIsFingerFirstLocked = true;
            }
        };
        mTimeCount.start();
    }

    private void handleFingerprintAcquire(int acquiredCode) {
        // Acquisition code 2002 and all others are only logged.
        if (acquiredCode == 2002) {
            Logger.info(TAG, "fingerprint auth touch");
        } else {
            Logger.info(TAG, "onAuthenticationAcquired: Other acquire :" + acquiredCode);
        }
    }

    private void refreshFingerprintErrorInfoHint() {
        if (mDialogAuthHintText == null) {
            return;
        }
        // The default sensor hint is shown only when fingerprint is usable; it is announced only
        // after readTitleAndHints has run, so it is not spoken twice.
        if (mHasFingerprintAndCanUse) {
            mDialogAuthHintText.setText("");
            mDialogAuthHintText.setHint(R.string.unified_authwidget_hint_inscreen_fp);
            if (!mIsFirstRead) {
                mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getHint());
            }
        }
    }

    /**
     * Maps the remaining attempts to a message: 3 or more gives the generic retry text, 1 or 2
     * gives the plural count (for example 2 gives the "2 times" form), and 0 or fewer gives the
     * fingerprint-forbidden text. The hint is cleared so the text shows.
     */
    private void refreshFingerprintErrorInfo() {
        if (mDialogAuthHintText == null) {
            return;
        }
        int leftTimes = AuthenticatorClient.getDefault().getRemainingNum(AuthenticatorType.FINGERPRINT);
        Logger.info(TAG, "refreshFingerprintErrorInfo: Verification left :" + leftTimes);
        mDialogAuthHintText.setHint("");
        if (leftTimes >= 3) {
            mDialogAuthHintText.setText(R.string.unified_authwidget_hint_fp_retry_s2);
        } else if (leftTimes >= 1) {
            // Without a host activity, the 1 to 2 case leaves the old text, which is still
            // announced.
            if (mParentActivity != null) {
                mDialogAuthHintText.setText(mParentActivity.getResources().
                    getQuantityString(R.plurals.unified_authwidget_hint_fp_retry_times, leftTimes, leftTimes));
            }
        } else {
            mDialogAuthHintText.setText(R.string.unified_authwidget_title_fp_forbidden_use_face_pwd);
        }
        mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getText());
    }

    /**
     * Face acquisition events are accepted and ignored.
     */
    private void handleFaceAcquire(int acquireCode) {
    }

    private void updateFaceUi(boolean isSucc, Intent result) {
        if (!isAdded()) {
            Logger.error(TAG, "updateFaceUi: This fragment is not added!");
            return;
        }
        // A success needs the result intent, which the success animation's listener later
        // broadcasts.
        if (isSucc) {
            if (result == null) {
                Logger.error(TAG, "updateFaceUi: intent is null");
                return;
            }
            // Close fingerprint authentication after face recognization
            // successfully.
            stopFingerprintAuth();
            Logger.info(TAG, "updateFaceUi: Verify face ok.");
            mFaceView.startAnimation(2, new FaceDetectedAnimListenerImpl(result), false);
        } else {
            Logger.info(TAG, "updateFaceUi: Verify face failed.");
            // A failure stops lockout countdown updates so the failure hint set by
            // FaceAuthFailAnimCallback stays visible.
            mIsShowTimeCount = false;
            mFaceView.startAnimation(3, new FaceAuthFailAnimCallback(), false);
        }
    }


    private void startScreenLockListener() {
        // Both the listener and its callback are built once and reused on every restart.
        if (mLockScreenListener == null) {
            mLockScreenListener =
                new LockScreenListener(getActivity());
        }
        if (mLockScreenStateListener == null) {
            mLockScreenStateListener = new LockScreenListener.ScreenStateListener() {
                @Override
                public void onScreenOn() {
                    // unused
                }

                @Override
                public void onScreenOff() {
                    stopFingerprintAuth();
                }

                @Override
                public void onUserPresent() {
                    startFingerprintAuth();
                }
            };
        }
        // Registration is skipped while already registered; stopFingerprintAuth clears the flag
        // when it unregisters.
        if (!mIsRegistered) {
            mLockScreenListener.register(mLockScreenStateListener);
            mIsRegistered = true;
        }
    }

    private void stopFaceAuth() {
        // Face cancellation is sent only when the base class reports face support.
        if (!mHasFace) {
            Logger.error(TAG, "stopFaceAuth: No face mode.");
            return;
        }
        mAuthenticatorHandler.cancel(AuthenticatorType.FACE);
    }

    private void stopFingerprintAuth() {
        // The listener exists only after startFingerprintAuth has run, so fingerprint cancel is
        // sent only after a start.
        if (mLockScreenListener == null) {
            return;
        }
        if (mIsRegistered) {
            mLockScreenListener.unregister();
            mIsRegistered = false;
        }
        mAuthenticatorHandler.cancel(AuthenticatorType.FINGERPRINT);
        Logger.info(TAG, "stopFingerprintAuth: Fingerprint auth stoped!");
    }

    private void updateDialogPosOfV1(int windowHeight, int titleTextViewHeight) {
        // Any result other than a 4-element array leaves the dialog where it is.
        int[] posArray = FingerprintManagerEx.getHardwarePosition();
        if (posArray == null || posArray.length != 4) {
            return;
        }

        int componentsHeight = ScreenUtil.getDimenPixel(GlobalContext.getContext(), mHasFace
            ? R.dimen.components_total_height_with_face : R.dimen.components_total_height_without_face);

        // Takes the midpoint of entries 1 and 3, scaled by mPixelScale, then subtracts half the
        // logo and the component and title heights. For example, entries 2000 and 2200, scale 1,
        // logo 200, components 300 and title 60 give 2100 - 100 - 360 = 1640.
        int y = (int) ((posArray[1] + posArray[3])
            * HALF_FACTOR * mPixelScale - mInScreenLogoSize * HALF_FACTOR) - (componentsHeight
            + titleTextViewHeight);

        mAlertDialog.map(Dialog::getWindow).ifPresent(window -> {
            // the height of navigation bar
            int navigationBarHeight = 0;
            // The navigation bar height is subtracted only when the bar shows and the caller's
            // mode is 100 or 101.
            if (ScreenUtil.isNavigationBarShow(mAppContext) && isCallerInSplitScreen()) {
                navigationBarHeight = ScreenUtil.getNavigationBarHeight(mAppContext);
            }

            // real screen height - y - windowHeight - navigation bar height
            int gravityY = ScreenUtil.getScreenLongHeightByRealMetrics(GlobalContext.getContext())
                - (y + windowHeight) - navigationBarHeight;

            // Gravity, offset, window type and portrait orientation are applied together in one
            // setAttributes call.
            WindowManager.LayoutParams wmLayoutParams = window.getAttributes();
            wmLayoutParams.gravity = Gravity.BOTTOM;
            wmLayoutParams.y = gravityY;
            wmLayoutParams.type = WindowManagerEx.LayoutParamsEx.getStatusBarSubPanelType();
            wmLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            window.setAttributes(wmLayoutParams);
        });
    }

    private boolean isCallerInSplitScreen() {
        // Compares the mode passed through WINDOW_MODE; when WINDOW_MODE is absent the value stays
        // 0 and this is false.
        return mCallerWindowMode == 100
                || mCallerWindowMode == 101;
    }

    private void updateDialogPosOfV2() {
        int[] posArray = FingerprintManagerEx.getHardwarePosition();
        if (posArray == null || posArray.length != 4) {
            return;
        }

        // The height from the in screen fingerprint logo image to the view bottom
        int bottomMargin;
        if (ScreenUtil.isNavigationBarShow(mAppContext) && isCallerInSplitScreen()) {
            bottomMargin = ScreenUtil.getDimenPixel(mParentActivity, R.dimen.ud_finger_print_view_bottom_height_with_navigation_bar);
        } else {
            bottomMargin = ScreenUtil.getDimenPixel(mParentActivity, R.dimen.ud_finger_print_view_bottom_height);
        }
        LayoutUtil.marginLayoutParams(mInScreenImageView).ifPresent(layoutParams -> {
            layoutParams.bottomMargin = bottomMargin;
            mInScreenImageView.setLayoutParams(layoutParams);
        });
        // For example, entries 2000 and 2200, scale 1, logo 200 and margin 150 give 2100 + 100 +
        // 150 = 2350; on a 2400-pixel screen the window y becomes 50.
        int gravityY = (int) ((posArray[1]
            + posArray[3]) * HALF_FACTOR * mPixelScale + mInScreenLogoSize * HALF_FACTOR)
            + bottomMargin;
        mAlertDialog.map(Dialog::getWindow).ifPresent(window -> {
            WindowManager.LayoutParams wmLayoutParams = window.getAttributes();
            wmLayoutParams.y = ScreenUtil.getScreenLongHeightByRealMetrics(mAppContext) - gravityY;
            wmLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            wmLayoutParams.type = WindowManagerEx.LayoutParamsEx.getStatusBarSubPanelType();
            wmLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            window.setAttributes(wmLayoutParams);
        });
    }

    /**
     * true makes the dialog window fully transparent and false fully opaque; attributes are
     * written only when the alpha actually changes.
     */
    private void setWindowAlpha(boolean isSetAlpha) {
        if (mParentActivity == null) {
            return;
        }
        mAlertDialog.map(Dialog::getWindow).ifPresent(window -> {
            WindowManager.LayoutParams wmLayoutParams = window.getAttributes();
            if (isSetAlpha && wmLayoutParams.alpha > TRANSPARENCY_ALPHA) {
                wmLayoutParams.alpha = TRANSPARENCY_ALPHA;
                window.setAttributes(wmLayoutParams);
            }
            if (!isSetAlpha && (wmLayoutParams.alpha < NON_TRANSPARENCY_ALPHA)) {
                wmLayoutParams.alpha = NON_TRANSPARENCY_ALPHA;
                window.setAttributes(wmLayoutParams);
            }
        });
    }

    private void doUsePassword() {
        if (!isAdded()) {
            Logger.error(TAG, "doUsePassword: This fragment is not added!");
            return;
        }
        Logger.info(TAG,
            "doUsePassword: User choose screen lock or Face recognition has been locked.");
        // The flag is set before the host check, so once a switch has been attempted, later calls
        // return here even if this one found no activity.
        if (mIsUserUsePassword) {
            return;
        }
        mIsUserUsePassword = true;
        stopFingerprintAuth();
        stopFaceAuth();

        if (mParentActivity == null) {
            Logger.error(TAG, "doUsePassword: The activity is null.");
            return;
        }

        int userId = UserHandleEx.myUserId();
        // The current user's lock type travels in the bundle with the authentication parameters
        // from the base class, so the password fragment continues the same request.
        final int pwdType = mParentActivity.checkUserPwdType(userId, true);

        Bundle pwdVerifyParams = new Bundle();
        pwdVerifyParams.putInt("lock_type", pwdType);
        pwdVerifyParams.putBundle("auth_params", mAuthenticationParams.makeBundle(null));

        Logger.info(TAG, "pwdType = " + pwdType);
        // Posted with DELAY_SHOW_DIALOG; mHandler is created in onCreate before any path that
        // reaches here.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mParentActivity.initFragment(pwdType, pwdVerifyParams);
            }
        }, DELAY_SHOW_DIALOG);
    }

    /**
     * Returns true when the host is missing or the lock-screen credential has no chances left; in
     * the locked case doUsePassword has already been called. Types other than the listed PIN and
     * pattern types return false.
     */
    private boolean checkIfPwdLocked() {
        if (mParentActivity == null) {
            getBaseActivity();
        }
        if (mParentActivity == null) {
            Logger.error(TAG, "checkIfPwdLocked: Base activity is null!");
            return true;
        }
        int currentUser = UserHandleEx.myUserId();
        int pwdType = mParentActivity.checkUserPwdType(currentUser, true);
        if (pwdType == PWD_TYPE_NUM || pwdType == PWD_TYPE_COMPLEX
            || pwdType == PWD_TYPE_PIN_FOUR || pwdType == PWD_TYPE_PIN_SIX) {
            boolean status = true;
            TimeKeeperAdapter timeKeeperAdapter = TimeKeeperAdapter
                .newInstance(mParentActivity, PIN_TICKER_NAME);
            // If no adapter is returned, status stays true and the credential counts as locked.
            if (timeKeeperAdapter != null) {
                status = (timeKeeperAdapter.getRemainingChance()) <= 0;
            }
            if (status) {
                Logger.info(TAG,
                    "checkIfPwdLocked: Screen lock verification has been locked.");
                // jump to use password page
                doUsePassword();
                return true;
            }
        } else if (pwdType == PWD_TYPE_PATTERN) {
            boolean status = true;
            TimeKeeperAdapter timeKeeperAdapter = TimeKeeperAdapter.newInstance(mParentActivity,
                PATTERN_TICKER_NAME);
            if (timeKeeperAdapter != null) {
                status = (timeKeeperAdapter.getRemainingChance()) <= 0;
            }
            if (status) {
                Logger.info(TAG,
                    "checkIfPwdLocked: Screen lock verification has been locked.");
                // jump to use password page
                doUsePassword();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the pressed background on down and clears it on up; returning false lets the click
     * listener still fire.
     */
    public static class OnTouchListenerImpl implements View.OnTouchListener {
        private OnTouchListenerImpl() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.drawable.use_password_bg);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackground(null);
                    break;
                default:
                    Logger.info(TAG, "onTouch do nothing");
                    break;
            }
            return false;
        }
    }

    public final class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 102 comes from handleFaceError on face lockout. It shows the face failure UI
            // and falls back to password when fingerprint is also unusable.
            if (msg.what == 102) {
                Logger.info(TAG, "handleMessage: Facial recognition locked.");
                updateFaceUi(false, null);
                if (!hasFingerprintAndCanUse()) {
                    doUsePassword();
                }
            } else {
                Logger.error(TAG, "handleMessage: No correspondent message.");
            }
        }

        private UiHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Keeps the face result intent until the success animation ends, then shows the success hint
     * and reports through mCountDownTimer, which releaseAllResources can cancel.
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
            if (mDialogAuthHintText != null) {
                mDialogAuthHintText.setText("");
                mDialogAuthHintText.setHint(R.string.unified_authwidget_hint_recognize_success);
                mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getHint());
                mCountDownTimer = new CountDownTimer(FINGERPRINT_SUCCESS_SHOW_TIME, FINGERPRINT_SUCCESS_SHOW_TIME) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        sendBiometricBroadcast(mResult);
                        sendCheckResult(0);
                    }
                };
                mCountDownTimer.start();
            }
        }
    }

    /**
     * Turns a face failure into a retry prompt. The hint becomes clickable (a tap restarts face
     * auth) and, at animation end, the face view does too.
     */
    public class FaceAuthFailAnimCallback implements FaceView.FaceDetectedAnimListener {
        private FaceAuthFailAnimCallback() {
        }

        @Override
        public void onAnimStart() {
            if (mDialogAuthHintText == null) {
                Logger.error(TAG, "onAnimStart: mDialogAuthHintText is null");
                return;
            }
            mDialogAuthHintText.setHint("");
            mDialogAuthHintText.setClickable(true);
            // When the face is locked and fingerprint is unusable, the existing text is left as is
            // but still announced.
            if (FaceRecognizeUtil.isFaceLocked()) {
                if (hasFingerprintAndCanUse()) {
                    mDialogAuthHintText.setText(R.string.unified_authwidget_title_face_forbidden_use_fp_pwd);
                }
            } else {
                mDialogAuthHintText.setText(R.string.unified_authwidget_hint_face_verify_fail_click_retry_s1);
            }
            mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getText());
        }

        @Override
        public void onAnimEnd() {
            mFaceView.setClickable(true);
            mFaceView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mFaceView.setContentDescription(mFaceView.getContext().getString(
                R.string.unified_authwidget_hint_face_verify_fail_click_retry_s1));
        }
    }

    // Interface other
    @Override
    public Optional<Handler> uiHandler() {
        // Relies on mHandler having been set in onCreate, since Optional.of rejects null.
        return Optional.of(mHandler);
    }

    /**
     * Part of the AuthenticationDelegate contract handed to AuthenticatorHandler in onCreate,
     * along with windowMode and isResume.
     */
    @Override
    public Optional<Activity> activity() {
        return Optional.of(getActivity());
    }

    @Override
    public int windowMode() {
        return MultiWindowsUtils.getActivityWindowMode(getActivity());
    }

    @Override
    public boolean isResume() {
        return isResumed();
    }

    @Override
    public void onAuthenticateSucceeded(AuthenticationResult.SuccessResult result) {
        if (mParentActivity == null) {
            Logger.error(TAG, "onAuthenticationSucceeded: mParentActivity is null");
            return;
        }
        // A locked lock-screen credential overrides even a biometric success and moves to the
        // password fragment.
        if (isPasswordLocked()) {
            Logger.info(TAG, "onAuthenticationSucceeded: isPasswordLocked");
            doUsePassword();
            return;
        }
        AuthenticatorType type = result.getType();
        // The result intent carries the auth id, command name, type, result code 0 and biometric
        // template id; the success paths broadcast it.
        Intent data = new Intent("com.hihonor.unifiedauthwidget.server");
        data.putExtra("authId", mCurrentAuthId);
        data.putExtra("cmdName", "onAuthFinish");
        data.putExtra("authType", AuthenticatorType.valueOf(type));
        data.putExtra("resultCode", 0);
        data.putExtra("templateId", result.getBiometricId());
        switch (type) {
            case FACE:
                resetBiometricAuthTimeout();
                AuthRetryUtils.resetPasswordTimeKeeper(2);
                updateFaceUi(true, data);
                break;
            case FINGERPRINT:
                // Reset the metrics every time after verify successfully.
                if (FingerprintAuthUtil.isFingerPrintLocked()) {
                    Logger.info(TAG, "refresh hint and restart authenticate when fingerprint locked");
                    handleFingerPrintLockOut();
                    stopFingerprintAuth();
                    startFingerprintAuth();
                } else {
                    // Both successful paths reset the biometric timeout and the password time
                    // keeper before showing success.
                    resetBiometricAuthTimeout();
                    AuthRetryUtils.resetPasswordTimeKeeper(2);
                    fingerprintAuthSuccess(data);
                }
                break;
            default:
                Logger.error(TAG, "onAuthenticateSucceeded:invalid type " + type);
                break;
        }
    }

    private void fingerprintAuthSuccess(Intent data) {
        if (mDialogAuthHintText != null) {
            mDialogAuthHintText.setText("");
            // verification of using mode is successfully
            mDialogAuthHintText.setHint(R.string.unified_authwidget_hint_fp_verify_success);
            mDialogAuthHintText.announceForAccessibility(mDialogAuthHintText.getHint());
        }
        startFingerprintAnimation(data);
    }

    @Override
    public void onAuthenticationAcquired(AuthenticatorType type, int acquiredCode) {
        switch (type) {
            case FINGERPRINT:
                handleFingerprintAcquire(acquiredCode);
                break;
            case FACE:
                handleFaceAcquire(acquiredCode);
                break;
            default:
                Logger.error(TAG, "onAuthenticationAcquired:invalid type  " + type);
                break;
        }
    }

    @Override
    public void onAuthenticateError(AuthenticatorType type, int errorCode) {
        // Password lock is checked first for every error type.
        if (isPasswordLocked()) {
            Logger.info(TAG, "onAuthenticationError: isPasswordLocked");
            doUsePassword();
            return;
        }
        switch (type) {
            case FINGERPRINT:
                Logger.info(TAG, "onAuthenticationError: FingerprintManager error happened.");
                // Only the first ERROR_LOCK_OUT acts; mIsFingerFirstLocked is re-armed when the
                // lockout countdown finishes. Other fingerprint errors are only logged.
                if (errorCode == ERROR_LOCK_OUT && mIsFingerFirstLocked) {
                    Logger.info(TAG, "onAuthenticationError: " + "ERROR_LOCK_OUT");
                    mIsFingerFirstLocked = false;
                    BiometricApiManager.errorAuthVibrate();
                    handleFingerPrintLockOut();
                    // With face usable, fingerprint authentication restarts so the sensor keeps
                    // listening; otherwise the flow moves to password.
                    if (!hasFaceAndCanUse()) {
                        doUsePassword();
                    } else {
                        stopFingerprintAuth();
                        startFingerprintAuth();
                    }
                }
                break;
            case FACE:
                handleFaceError(errorCode);
                break;
            default:
                Logger.error(TAG, "onAuthenticateError:invalid type " + type);
                break;
        }
    }

    private void handleFaceError(int errorCode) {
        switch (errorCode) {
            case ERROR_LOCK_OUT:
                // Lockout is routed through UiHandler message 102 so its UI work runs on the main
                // looper; timeout shows the failure UI directly.
                uiHandler().ifPresent(handler -> handler.obtainMessage(102).sendToTarget());
                break;
            case ERROR_TIME_OUT:
                updateFaceUi(false, null);
                break;
            default:
                Logger.error(TAG, "handleFaceError:invalid errorCode " + errorCode);
                break;
        }
    }

    @Override
    public void onAuthenticateFailed(AuthenticatorType type) {
        if (isPasswordLocked()) {
            Logger.info(TAG, "onAuthenticateFailed: isPasswordLocked");
            doUsePassword();
            return;
        }
        switch (type) {
            case FINGERPRINT:
                // While locked, only the countdown text refreshes; otherwise the device vibrates
                // and the remaining-attempt hint is shown.
                if (FingerprintAuthUtil.isFingerPrintLocked()) {
                    Logger.info(TAG, "only refresh hint when fingerprint locked");
                    handleFingerPrintLockOut();
                } else {
                    BiometricApiManager.errorAuthVibrate();
                    refreshFingerprintErrorInfo();
                }
                break;
            case FACE:
                updateFaceUi(false, null);
                break;
            default:
                Logger.error(TAG, "onAuthenticateFailed:invalid type " + type);
                break;
        }
    }

    @Override
    public void onAuthenticateCanceled(AuthenticatorType type) {
        // A face cancellation shows the failure UI; a fingerprint cancellation shows the
        // remaining-attempt hint.
        switch (type) {
            case FACE:
                updateFaceUi(false, null);
                break;
            case FINGERPRINT:
                refreshFingerprintErrorInfo();
                break;
            default:
                Logger.error(TAG, "onAuthenticateCanceled:invalid type " + type);
                break;
        }
    }

    /**
     * Countdown events from the delegate are ignored here; the lockout countdown text comes from
     * mTimeCount in handleFingerPrintLockOut.
     */
    @Override
    public void onCountDownTick(AuthenticatorType type, TimeTick timeTick) {
    }

    @Override
    public void onCountDownFinish(AuthenticatorType type) {
    }

    @Override
    public void onCountDownCancel(AuthenticatorType type, int cancelReason) {
    }
}
