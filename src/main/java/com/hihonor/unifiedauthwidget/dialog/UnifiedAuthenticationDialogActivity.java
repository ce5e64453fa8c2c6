/*
 * Shows a transparent verification screen above the keyguard, picks one credential or biometric
 * fragment, and reports the outcome by broadcast. onCreate reads the caller's "auth_params" bundle
 * and registers receivers for system-dialog close, keyguard lock and caller cancel. It then asks
 * checkUserPwdType which verification to show; confirmTheCurrentFragment maps that type to a
 * fragment, and replaceFragment installs it with a bundle carrying the type and the parameters. On
 * foldable devices a display-mode listener re-runs the type check and swaps fragments after a
 * short delay. Results go out through sendResultAndFinish, tagged with mCurrentAuthId; onDestroy
 * also calls it, then unregisters the listeners set up in onCreate.
 */
package com.hihonor.unifiedauthwidget.dialog;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.widget.HwLockPatternUtilsEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.UnifiedResultCode;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.keyguard.KeyguardNotifier;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.view.ForbidScreenRecord;
import com.hihonor.unifiedauthwidget.common.widget.ThemeUtils;
import com.hihonor.unifiedauthwidget.dialog.fragment.PasswordVerificationBaseFragment;
import com.hihonor.unifiedauthwidget.dialog.fragment.VerifyFaceFingerprintFragment;
import com.hihonor.unifiedauthwidget.dialog.fragment.VerifyPasswordFragment;
import com.hihonor.unifiedauthwidget.dialog.fragment.VerifyPatternFragment;
import com.hihonor.unifiedauthwidget.dialog.fragment.VerifyPinFragment;
import com.hihonor.unifiedauthwidget.dialog.fragment.VerifyUnderScreenFingerprintFragment;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

import java.util.List;

/**
 * Activity for permission verification
 */
public class UnifiedAuthenticationDialogActivity extends RingBaseActivity {
    public static final String TAG = "UnifiedAuthenticationDialogActivity";

    /**
     * Bundle key for the chosen verification type handed to the fragment; it is written both in
     * onCreate and in changeFragment.
     */
    public static final String KEY_LOCK_TYPE = "lock_type";

    /**
     * Key of an int bit mask in the auth params: bit value 1 is tested by isDefaultScreenLock and
     * isCustomScreenLock, 2 by isDefaultFace and 4 by isDefaultFinger. A missing key reads as 0,
     * so every bit is clear.
     */
    public static final String KEY_BIOMETRIC_TYPE = "auth_biometricType";

    /**
     * Passed to registerReceiver for the home watcher, so only broadcasts from senders holding
     * this permission are delivered to it.
     */
    public static final String PERMISSION_INJECT_EVENTS = "android.permission.INJECT_EVENTS";

    /**
     * Ticker names handed to TimeKeeperAdapter.newInstance in checkIfLocked to read the remaining
     * tries for pattern and for PIN or password.
     */
    public static final String PATTERN_TICKER_NAME = "check_pattern";

    public static final String PIN_TICKER_NAME = "check_password";

    /**
     * Verification types returned by checkUserPwdType; confirmTheCurrentFragment maps each one to
     * a fragment, and PWD_TYPE_NONE ends the activity with ERROR_TYPE_NOT_SUPPORT.
     */
    public static final int PWD_TYPE_NONE = 0;

    public static final int PWD_TYPE_NUM = 1;

    public static final int PWD_TYPE_COMPLEX = 2;

    public static final int PWD_TYPE_PATTERN = 3;

    /**
     * Shared by fingerprint and face; both open VerifyFaceFingerprintFragment.
     */
    public static final int PWD_TYPE_FINGER_OR_FACE = 4;

    /**
     * Both PIN lengths open VerifyPinFragment; PWD_TYPE_PIN_SIX is also returned for a custom
     * screen lock.
     */
    public static final int PWD_TYPE_PIN_FOUR = 5;

    public static final int PWD_TYPE_PIN_SIX = 6;

    /**
     * Resolved with getIdentifier in initView and passed to setTheme.
     */
    public static final String RES_THEME_PATH = "androidhnext:style/Theme.Magic";

    /**
     * Window alpha applied in initFragment on every fragment change.
     */
    public static final float ALPHA_TRANSPARENT = 0.0f;

    // for fragment show
    public static final long DELAY_SHOW_DIALOG = 20;

    // pin types reported by the lock checker
    public static final long PIN_TYPE_FOUR = 0;
    /**
     * Raw values from LockScreenChecker.getPinType; getPinType turns 0 into PWD_TYPE_PIN_FOUR and
     * 1 into PWD_TYPE_PIN_SIX, and any other value into PWD_TYPE_NUM.
     */
    public static final long PIN_TYPE_SIX = 1;

    /**
     * Lies outside the PWD_TYPE values so it can share the switch in confirmTheCurrentFragment;
     * checkUserPwdType tests for it first.
     */
    public static final int FINGERPRINT_TYPE_UNDER_SCREEN = 7;

    /**
     * Both are created in onCreate before the first checkUserPwdType call; while either is null,
     * checkUserPwdType or getPinType returns PWD_TYPE_NONE.
     */
    public LockScreenChecker mLockChecker;
    public HwLockPatternUtilsEx mLockPatternUtils;

    // bundle for carrying confirm data
    public Bundle mBundle;
    /**
     * Caller parameters from the "auth_params" extra; may be null, in which case all the isDefault
     * checks return false and mCurrentAuthId stays -1.
     */
    public Bundle mAuthenticationParams;

    public HomeWatcherReceiver mHomeWatcherReceiver;

    /**
     * Main-looper handler created at the end of onCreate; changeFragment posts through it and only
     * logs when it is still null.
     */
    public Handler mHandler;

    // fragment show dynamically
    public PasswordVerificationBaseFragment mCurrentFragment;

    // current screen lock type
    public int mPwdType;

    /**
     * Request identifier from "auth_id"; it is attached to each outgoing result and compared with
     * the authId of incoming caller commands.
     */
    public long mCurrentAuthId = -1;

    public KeyguardNotifier.OnChangeCallback mOnChangeCallback;
    /**
     * Ensures the keyguard callback is registered once and unregistered in onDestroy only if it
     * was registered.
     */
    public volatile boolean mHasRegisteredKeyguardChangeListener = false;
    /**
     * Non-null while the caller-cancel receiver is registered, which makes registerWidgetReceiver
     * and unregisterWidgetReceiver safe to call twice.
     */
    public volatile BroadcastReceiver mWidgetReceiver;

    /**
     * Set in onCreate before checkUserPwdType runs, because the first branch of that method reads
     * it.
     */
    public boolean mIsUnderScreenFingerprint;

    /**
     * Rebuilds the fragment when the fold display mode changes; the logs name mode 2 as full
     * screen to main screen and mode 1 as main screen to full screen.
     */
    public HwFoldScreenManagerEx.FoldDisplayModeListener mFoldDisplayModeListener =
        new HwFoldScreenManagerEx.FoldDisplayModeListener() {
        @Override
        public void onScreenDisplayModeChange(int displayMode) {
            // There is nothing to swap when confirmTheCurrentFragment left the field null.
            if (mCurrentFragment == null) {
                Logger.error(TAG, "onScreenDisplayModeChange mCurrentFragment is null");
                return;
            }
            switch (displayMode) {
                case 2:
                    Logger.info(TAG, "change full screen to main screen");
                    // For any other fragment, a rebuild happens only when getIsFaceFingerToPin is
                    // false; either way the method returns here.
                    if (!(mCurrentFragment instanceof VerifyFaceFingerprintFragment)) {
                        if (!mCurrentFragment.getIsFaceFingerToPin()) {
                            Logger.info(TAG, "mCurrentFragment is from facefinger to pin");
                            // The keyboard is hidden now, because the replacement fragment is only
                            // installed after the delay posted by changeFragment.
                            mCurrentFragment.hideKeyboard();
                            changeFragment();
                        }
                        return;
                    }
                    // Without enrolled face ids the face/fingerprint fragment is kept as it is.
                    if (isFaceIdListEmpty()) {
                        Logger.info(TAG, "no face data");
                        return;
                    }
                    changeFragment();
                    break;
                case 1:
                    Logger.info(TAG, "change main screen to full screen");
                    // In mode 1 only the face/fingerprint fragment is ever rebuilt.
                    if (!(mCurrentFragment instanceof VerifyFaceFingerprintFragment)) {
                        Logger.info(TAG, "only need to handle face and fingerprint");
                        break;
                    }
                    if (isFaceIdListEmpty()) {
                        Logger.info(TAG, "no face data");
                        return;
                    }
                    changeFragment();
                    break;
                default:
                    Logger.info(TAG, "do not handle other display mode");
                    break;
            }
        }
    };

    /**
     * Any ACTION_CLOSE_SYSTEM_DIALOGS broadcast that passes the permission check ends verification
     * as a user cancel.
     */
    public class HomeWatcherReceiver extends BroadcastReceiver {

        private HomeWatcherReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            sendResultAndFinish(UnifiedResultCode.ERROR_USER_CANCEL);
        }
    }

    /**
     * Only onLocked acts; authenticated and dismiss events are ignored, and needNotifyAuthDirectly
     * returns false.
     */
    public class KeyguardListener implements KeyguardNotifier.OnChangeCallback {
        private KeyguardListener() {
        }

        @Override
        public void onLocked(int userId, boolean canceled) {
            sendResultAndFinish(UnifiedResultCode.ERROR_USER_CANCEL);
        }

        @Override
        public void onAuthenticated(int userId, Bundle bundle, int authType) {
        }

        @Override
        public void onDismiss(int userId, Bundle bundle, int authType) {
        }

        @Override
        public boolean needNotifyAuthDirectly() {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window turn the screen on and appear above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        Context context = getApplicationContext();
        // Must come before checkUserPwdType, whose BiometricApiManager calls read
        // GlobalContext.getContext().
        GlobalContext.setContext(context);
        ForbidScreenRecord.disableOverlayWindow(this);

        Window window = getWindow();
        if (window != null) {
            window.setStatusBarColor(
                getResources().getColor(android.R.color.transparent, getTheme()));

            // In landscape the window is also made full screen.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        Intent intent = getIntent();
        // Without an intent no params exist, so the result goes out with mCurrentAuthId still -1.
        if (intent == null) {
            Logger.error(TAG, "onCreate: Intent is null.");
            sendResultAndFinish(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }

        mAuthenticationParams = intent.getBundleExtra("auth_params");
        if (mAuthenticationParams != null) {
            mCurrentAuthId = mAuthenticationParams.getLong("auth_id", -1);
        }

        // Receivers are registered before the type check, so a lock or cancel during setup already
        // finishes the activity.
        registerReceiver();
        registerWidgetReceiver();
        mLockPatternUtils = new HwLockPatternUtilsEx(context);
        mLockChecker = new LockScreenChecker(context);

        // Under-screen mode needs both in-screen hardware and at least one enrolled fingerprint.
        if (FingerprintManagerEx.hasFingerprintInScreen() &&
            AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FINGERPRINT)) {
            mIsUnderScreenFingerprint = true;
        } else {
            mIsUnderScreenFingerprint = false;
        }

        Logger.info(TAG, "onCreate: Has enrolled fingerprint(under screen):"
            + mIsUnderScreenFingerprint);

        // isPinCheck is false here, so biometric types may win over the stored credential.
        mPwdType = checkUserPwdType(UserHandleEx.myUserId(), false);
        Logger.info(TAG, "mPwdType is " + mPwdType);

        // The same bundle object becomes the fragment's arguments in replaceFragment.
        mBundle = new Bundle();
        mBundle.putInt(KEY_LOCK_TYPE, mPwdType);
        mBundle.putBundle("auth_params", mAuthenticationParams);

        // initView calls setContentView, so it must run before findViewById on the next line.
        initView(mBundle);
        onApplyWindowInsetsListener(findViewById(R.id.confirm_fragment_layout));

        mHandler = new Handler(getMainLooper());
        // Registered only on foldable devices, matching the isFoldable check in onDestroy.
        if (HwFoldScreenManagerEx.isFoldable()) {
            HwFoldScreenManagerEx.registerFoldDisplayMode(mFoldDisplayModeListener);
        }
    }

    /**
     * Precedence is under-screen fingerprint, fingerprint, face, custom lock, then stored keyguard
     * quality; isPinCheck true skips the biometric branches. Example: mask 5 (bits 1 and 4) with
     * under-screen fingerprint gives 7; the same mask without it but with fingerprint ready gives
     * 4; with isPinCheck true, no custom lock, numeric quality and pin type 1 it gives
     * PWD_TYPE_PIN_SIX.
     */
    public int checkUserPwdType(final int userId, boolean isPinCheck) {
        if (!isPinCheck && mIsUnderScreenFingerprint && isDefaultFinger()) {
            return FINGERPRINT_TYPE_UNDER_SCREEN;
        }
        if (!isPinCheck && BiometricApiManager.isFingerReady(GlobalContext.getContext()) &&
            isDefaultFinger()) {
            // authenticator fingerprint
            return PWD_TYPE_FINGER_OR_FACE;
        }
        if (isDefaultFace() && !isPinCheck &&
            BiometricApiManager.isFaceReady(GlobalContext.getContext())) {
            // authenticator front_camera_face
            return PWD_TYPE_FINGER_OR_FACE;
        }
        if (mLockPatternUtils == null) {
            Logger.error(TAG, "checkUserPwdType: Unknow lock screen type.");
            return PWD_TYPE_NONE;
        }
        // A custom lock overrides the stored quality and always uses the six-digit PIN screen.
        if (isCustomScreenLock()) {
            return PWD_TYPE_PIN_SIX;
        }
        // Numeric qualities are refined by PIN length; alphabetic, alphanumeric and complex all
        // map to the password screen.
        switch (mLockPatternUtils.getKeyguardStoredPasswordQuality(userId)) {
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                return PWD_TYPE_NONE;
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                return PWD_TYPE_PATTERN;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                return getPinType();
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                return PWD_TYPE_COMPLEX;
            default:
                Logger.error(TAG, "checkUserPwdType: Failed.");
                return PWD_TYPE_NONE;
        }
    }

    /**
     * Asks LockScreenChecker for the current user's PIN length and falls back to the generic
     * numeric type for unknown values.
     */
    private int getPinType() {
        if (mLockChecker == null) {
            Logger.error(TAG, "getPinType: Lock checker is null.");
            return PWD_TYPE_NONE;
        }
        final long type = mLockChecker.getPinType(UserHandleEx.myUserId());
        if (type == PIN_TYPE_FOUR) {
            return PWD_TYPE_PIN_FOUR;
        } else if (type == PIN_TYPE_SIX) {
            return PWD_TYPE_PIN_SIX;
        }
        return PWD_TYPE_NUM;
    }

    /**
     * requestWindowFeature must precede setContentView, and the theme is set before the layout is
     * inflated.
     */
    private void initView(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(
            this.getResources().getIdentifier(RES_THEME_PATH, null, null));
        setContentView(R.layout.unifiedauthwidget_permission_verification_base);

        // init fragment according to differnet lock_types
        initFragment(mPwdType, bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "onConfigurationChanged: Should finish.");
    }

    /**
     * Runs from initView and, after a delay, from changeFragment; each call applies transparency,
     * picks a fresh fragment and replaces the previous one in the container.
     */
    public void initFragment(int pwdType, Bundle bundle) {
        Window window = getWindow();
        if (window == null) {
            Logger.error(TAG, "initFragment: Window is null.");
            sendResultAndFinish(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        if (isInMultiWindowMode()) {
            AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FACE);
        }

        // Set transparent window background
        WindowManager.LayoutParams lpWindow = window.getAttributes();
        lpWindow.alpha = ALPHA_TRANSPARENT;
        window.setAttributes(lpWindow);

        // A null fragment, whether from an unsupported type or from a credential type without bit
        // 1 in the mask, makes replaceFragment return false.
        confirmTheCurrentFragment(pwdType);

        // fragment or bundle is null
        if (!replaceFragment(mCurrentFragment, bundle)) {
            sendResultAndFinish(UnifiedResultCode.ERROR_DEFAULT_INIT);
        }
    }

    /**
     * Credential fragments require bit 1 of the biometric mask; the two biometric fragments do
     * not.
     */
    private void confirmTheCurrentFragment(int pwdType) {
        switch (pwdType) {
            case PWD_TYPE_NUM:
            case PWD_TYPE_COMPLEX:
                if (isDefaultScreenLock()) {
                    mCurrentFragment = new VerifyPasswordFragment();
                } else {
                    Logger.info(TAG, "confirmTheCurrentFragment: Not Default COMPLEX!");
                    mCurrentFragment = null;
                }
                break;
            case PWD_TYPE_PATTERN:
                if (isDefaultScreenLock()) {
                    mCurrentFragment = new VerifyPatternFragment();
                } else {
                    Logger.info(TAG, "confirmTheCurrentFragment: Not Default PATTERN!");
                    mCurrentFragment = null;
                }
                break;
            case FINGERPRINT_TYPE_UNDER_SCREEN:
                mCurrentFragment = new VerifyUnderScreenFingerprintFragment();
                break;
            case PWD_TYPE_FINGER_OR_FACE:
                mCurrentFragment = new VerifyFaceFingerprintFragment();
                break;
            case PWD_TYPE_PIN_SIX:
            case PWD_TYPE_PIN_FOUR:
                if (isDefaultScreenLock()) {
                    mCurrentFragment = new VerifyPinFragment();
                } else {
                    Logger.info(TAG, "confirmTheCurrentFragment: Not Default PIN!");
                    mCurrentFragment = null;
                }
                break;
            case PWD_TYPE_NONE:
            default:
                Logger.warn(TAG, "confirmTheCurrentFragment: No lock screen.");
                sendResultAndFinish(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
                mCurrentFragment = null;
                break;
        }
    }

    /**
     * transaction.replace removes any fragment already in confirm_fragment_layout; commit
     * schedules the change rather than applying it immediately.
     */
    public boolean replaceFragment(Fragment verifyFragment, Bundle bundle) {
        if (verifyFragment != null && bundle != null) {
            verifyFragment.setArguments(bundle);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.confirm_fragment_layout, verifyFragment);
            transaction.commit();
        } else {
            Logger.error(TAG, "replaceFragment: Fragment or bundle is null!");
            return false;
        }
        return true;
    }

    private boolean getBooleanValueFromIntent(String key) {
        if (key == null || key.isEmpty()) {
            Logger.error(TAG, "getBooleanValueFormIntent: The key is not defined.");
            return false;
        }
        Intent intent = getIntent();
        if (intent == null) {
            Logger.error(TAG, "getBooleanValueFromIntent: Can't get intent.");
            sendResultAndFinish(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return false;
        }

        return intent.getBooleanExtra(key, false);
    }

    private int getIntValueFromIntent(String key) {
        if (key == null) {
            Logger.error(TAG, "getIntValueFromIntent: key is null!");
            return -1;
        }

        Intent intent = getIntent();
        if (intent != null) {
            return intent.getIntExtra(key, -1);
        } else {
            Logger.error(TAG, "getIntValueFromIntent: intent is null!");
            return -1;
        }
    }

    /**
     * Example: mask 6 (bits 2 and 4) returns false, so password, pattern and PIN screens are
     * refused.
     */
    private boolean isDefaultScreenLock() {
        if (mAuthenticationParams == null) {
            Logger.error(TAG, "isDefaultScreenLock: mAuthenticationParams is null!");
            return false;
        }
        if ((mAuthenticationParams.getInt(KEY_BIOMETRIC_TYPE) & 1) != 0) {
            return true;
        }
        return false;
    }

    private boolean isDefaultFinger() {
        if (mAuthenticationParams == null) {
            Logger.error(TAG, "isDefaultFinger: mAuthenticationParams is null!");
            return false;
        }
        if ((mAuthenticationParams.getInt(KEY_BIOMETRIC_TYPE) & 4) != 0) {
            return true;
        }
        return false;
    }

    private boolean isDefaultFace() {
        if (mAuthenticationParams == null) {
            Logger.error(TAG, "isDefaultFace: mAuthenticationParams is null!");
            return false;
        }
        if ((mAuthenticationParams.getInt(KEY_BIOMETRIC_TYPE) & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when "custom_phaseIterationCount" is non-zero and bit 1 of the mask is set; a
     * missing count reads as 0.
     */
    private boolean isCustomScreenLock() {
        if (mAuthenticationParams == null) {
            Logger.error(TAG, "isCustomScreenLock: mAuthenticationParams is null!");
            return false;
        }

        if (mAuthenticationParams.getInt("custom_phaseIterationCount") != 0
            && (mAuthenticationParams.getInt(KEY_BIOMETRIC_TYPE) & 1) != 0) {
            return true;
        }

        return false;
    }

    /**
     * The broadcast reaches only receivers holding the widget permission and carries authId so the
     * server can match the request; finish() follows.
     */
    public void sendResultAndFinish(int authResult) {
        Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
        intent.putExtra("cmdName", "onAuthFinish");
        intent.putExtra("authId", mCurrentAuthId);
        intent.putExtra("resultCode", authResult);
        sendBroadcast(intent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");

        finish();
    }

    @Override
    public void onResume() {
        // The window is made non-recordable while in the foreground and recordable again on pause.
        SecurityUtility.setWindowRecordable(getWindow(), false);
        super.onResume();
    }

    @Override
    public void onPause() {
        SecurityUtility.setWindowRecordable(getWindow(), true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each destroy broadcasts ERROR_UNKNOWN with the current authId before tearing down the
        // receivers.
        sendResultAndFinish(UnifiedResultCode.ERROR_UNKNOWN);
        if (mHomeWatcherReceiver != null) {
            unregisterReceiver(mHomeWatcherReceiver);
            mHomeWatcherReceiver = null;
        }
        if (mHasRegisteredKeyguardChangeListener) {
            KeyguardNotifier.getInstance(this).unregisterKeyguardChangeCallback(mOnChangeCallback);
            mHasRegisteredKeyguardChangeListener = false;
        }
        unregisterWidgetReceiver();
        if (HwFoldScreenManagerEx.isFoldable()) {
            HwFoldScreenManagerEx.unregisterFoldDisplayMode(mFoldDisplayModeListener);
            // Cleared after unregistering, so the listener object is no longer referenced.
            mFoldDisplayModeListener = null;
        }
        super.onDestroy();
    }

    /**
     * Registers the home watcher and the keyguard callback; the callback is created once and
     * reused.
     */
    private void registerReceiver() {
        mHomeWatcherReceiver = new HomeWatcherReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeWatcherReceiver, intentFilter, PERMISSION_INJECT_EVENTS, null);
        if (mOnChangeCallback == null) {
            mOnChangeCallback = new KeyguardListener();
        }
        if (!mHasRegisteredKeyguardChangeListener) {
            KeyguardNotifier.getInstance(this)
                .registerKeyguardChangeCallback(mOnChangeCallback,
                new Handler(Looper.getMainLooper()));
            mHasRegisteredKeyguardChangeListener = true;
        }
    }

    private void registerWidgetReceiver() {
        Logger.info(TAG, "mWidgetReceiver register");
        if (mWidgetReceiver != null) {
            Logger.info(TAG, "mWidgetReceiver already init!");
            return;
        }

        // Handles commands from the caller side for this request only.
        mWidgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    Logger.error(TAG, "onReceive intent is null");
                    return;
                }

                long inputAuthId = intent.getLongExtra("authId", -1);
                Logger.info(TAG, "inputAuthId = " + SecurityUtility.printRequestId(inputAuthId)
                    + ", currentAuthId = " + SecurityUtility.printRequestId(mCurrentAuthId));
                // Commands for another request, or with no authId (read as -1 unless this request
                // also lacks one), are dropped.
                if (inputAuthId != mCurrentAuthId) {
                    Logger.error(TAG, "keyCmd bad param");
                    return;
                }

                String cmdName = intent.getStringExtra("cmdName");
                if (cmdName == null) {
                    Logger.error(TAG, "keyCmd bad param");
                    return;
                }

                // Only "callerCancel" is acted on; other command names are ignored.
                if (cmdName.equals("callerCancel")) {
                    Logger.info(TAG, "caller canceled");
                    sendResultAndFinish(UnifiedResultCode.ERROR_USER_CANCEL);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hihonor.unifiedauthwidget.client");
        // Senders must hold the widget permission for their broadcast to be delivered.
        registerReceiver(mWidgetReceiver, filter, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH", null);
    }

    private void unregisterWidgetReceiver() {
        if (mWidgetReceiver != null) {
            Logger.info(TAG, "unregisterWidgetReceiver");
            unregisterReceiver(mWidgetReceiver);
            mWidgetReceiver = null;
        }
    }

    /**
     * Checks the credential type with isPinCheck true, so biometrics are skipped, and reports
     * locked when no retries remain. Example: a PIN with 0 remaining chances returns true; a
     * missing adapter or any other type returns false.
     */
    public boolean checkIfLocked() {
        boolean lockedFlag = false;
        int pwdType = checkUserPwdType(UserHandleEx.myUserId(), true);
        switch (pwdType) {
            case PWD_TYPE_NUM:
            case PWD_TYPE_COMPLEX:
            case PWD_TYPE_PIN_FOUR:
            case PWD_TYPE_PIN_SIX:
                TimeKeeperAdapter pinKeeperAdapter =
                    TimeKeeperAdapter.newInstance(this, PIN_TICKER_NAME);
                if (pinKeeperAdapter == null) {
                    return false;
                }

                final int pinRetryChance = pinKeeperAdapter.getRemainingChance();
                lockedFlag = (pinRetryChance <= 0);
                break;
            case PWD_TYPE_PATTERN:
                TimeKeeperAdapter patternKeeperAdapter =
                    TimeKeeperAdapter.newInstance(this, PATTERN_TICKER_NAME);
                if (patternKeeperAdapter == null) {
                    return false;
                }

                final int patternRetryChance = patternKeeperAdapter.getRemainingChance();
                lockedFlag = (patternRetryChance <= 0);
                break;
            default:
                break;
        }
        return lockedFlag;
    }

    /**
     * Recomputes the type into a new bundle rather than mBundle and installs it 20 ms later
     * through mHandler; pwdType and bundle are captured by the lambda.
     */
    private void changeFragment() {
        int pwdType = checkUserPwdType(UserHandleEx.myUserId(), false);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_LOCK_TYPE, pwdType);
        bundle.putBundle("auth_params", mAuthenticationParams);
        Logger.info(TAG, "changeFragment pwdType = " + pwdType);
        if (mHandler != null) {
            mHandler.postDelayed(() -> initFragment(pwdType, bundle), DELAY_SHOW_DIALOG);
        } else {
            Logger.error(TAG, "changeFragment mHandler is null");
        }
    }

    @Override
    public Resources getResources() {
        // Every getResources call, including those in onCreate, goes through ThemeUtils wrapping.
        return ThemeUtils.getWrappedResources(super.getResources());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is treated as a user cancel only once a fragment exists; otherwise default handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentFragment != null) {
            sendResultAndFinish(UnifiedResultCode.ERROR_USER_CANCEL);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A null list from BiometricApiManager counts as empty.
     */
    private boolean isFaceIdListEmpty() {
        List<Integer> faceIdList = BiometricApiManager.getFaceBiometricId(this);
        if (faceIdList == null || faceIdList.isEmpty()) {
            Logger.info(TAG, "no face data");
            return true;
        }
        return false;
    }
}
