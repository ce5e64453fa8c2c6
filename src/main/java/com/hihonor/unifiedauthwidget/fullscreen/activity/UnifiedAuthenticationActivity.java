/*
 * Runs a full-screen authentication screen that validates an auth request from its launching
 * intent, picks a white or blurred-backdrop look, and hosts a BiometricAuthFragment that does the
 * actual authentication. onCreate runs shouldFinishActivity, initActivityTheme, setSystemUiFlag
 * and inflatePinAuth in that order, because each reads fields the one before it fills. Progress
 * goes out as broadcasts on the "com.hihonor.unifiedauthwidget.server" action, guarded by the
 * widget permission: "onAuthStart" 200 ms after each resume, "onAuthFinish" with result 0 after an
 * unlock, and "onAuthFinish" with ERROR_USER_CANCEL on destroy. A delayed check posted in onStop
 * finishes the activity if the user left it while the device stayed unlocked; onStart, onRestart
 * and onDestroy cancel that check.
 */
package com.hihonor.unifiedauthwidget.fullscreen.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.UnifiedResultCode;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.keyguard.KeyguardNotifier;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.RingAdjustUtils;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.LockPatternHelper;
import com.hihonor.unifiedauthwidget.common.utils.view.BlurUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.WindowBlur;
import com.hihonor.unifiedauthwidget.common.widget.ThemeUtils;
import com.hihonor.unifiedauthwidget.fullscreen.ActivityIntentUtils;
import com.hihonor.unifiedauthwidget.fullscreen.activity.base.BiometricAuthBaseActivity;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.ActivityPostCallback;

public class UnifiedAuthenticationActivity extends BiometricAuthBaseActivity implements ActivityPostCallback,
        WindowBlur.OnBlurObserver {
    /**
     * Fade-in duration in milliseconds that onBlurFinish uses for the blurred backdrop.
     */
    public static final long FADE_IN_ANIM_TIME = 200L;

    public static final String TAG = "UnifiedAuthenticationActivity";

    public static final String ERROR_CODE = "errorCode";

    public static final String AUTH_TYPE = "authType";

    /**
     * Delay before checking whether the screen is interactive and unlocked after onStop.
     */
    public static final int CHECK_INTERACTIVE_DELAY = 2000;

    /**
     * Scale that getBaseBitmap passes to BlurUtils.screenShotLauncherArea when capturing the
     * backdrop.
     */
    public static final float SCALE_SCREEN_BITMAP_FOR_PHONE = 0.2F;

    /**
     * Full opacity; onBlurFinish animates alpha from MAX_ALPHA - MAX_ALPHA, which is 0, up to this
     * value.
     */
    public static final float MAX_ALPHA = 1.0F;

    /**
     * Radius given to WindowBlur when the blur theme is chosen in initActivityTheme.
     */
    public static final int BLUR_RADIUS_FOR_PHONE = 18;

    /**
     * Mask applied to the auth theme in multiwindow mode.
     */
    public static final int MULTIWINDOWS_MODE = 0xF;

    /**
     * OR'd into the decor view flags by setSystemUiFlag only for the white theme outside
     * multi-window mode.
     */
    public static final int FLAG_FULLSCREEN_WITH_STATUS_BAR = 3328;

    public static final int NO_ANIM = 0;

    /**
     * Created in inflatePinAuth; stays null when onCreate finishes early, which is why the
     * lifecycle callbacks null-check it.
     */
    public BiometricAuthFragment mBiometricAuthFragment = null;

    /**
     * First read in parseIntent and refreshed in onConfigurationChanged. It forces the theme bits
     * in shouldFinishActivity, is passed to the fragment, and picks finishNoAnim after an unlock.
     */
    public boolean mIsMultiWindows = false;

    /**
     * Original params.
     */
    public Bundle mAuthenticationParams;

    public String mComponentName;

    /**
     * Sent to the fragment as "packageName" and saved under "pkgName" in onSaveInstanceState.
     */
    public String mUnLockPkg = "com.hihonor.unifiedauthwidget";

    public int mUserId;

    /**
     * Visibility bits built by setSystemUiFlag or transNavigationBar and OR'd back onto the decor
     * view each time the window regains focus.
     */
    public int mSystemUiFlag;

    /**
     * -1 until "auth_id" is read from the params; it is re-read before each start and cancel
     * broadcast.
     */
    public long mCurrentAuthId = -1L;

    /**
     * Identity-hash prefix added to log lines so that several instances can be told apart.
     */
    public String mActivityTag;

    public LinearLayout mOriginalView;

    public LinearLayout mBlurView;

    public UserHandle userHandle;

    /**
     * Main-looper handler, so every delayed finish and broadcast here runs on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted 2 s after onStop. If either system service is missing, it returns without finishing.
     * It finishes only when the screen is interactive and both the system keyguard and
     * KeyguardNotifier report unlocked. For example, after pressing home on an unlocked phone the
     * activity closes, but if the screen turned off it stays for the lock screen.
     */
    public Runnable mCheckToFinishRunnable = () -> {
        if (!(getSystemService(Context.POWER_SERVICE) instanceof PowerManager)
                || !(getSystemService(Context.KEYGUARD_SERVICE) instanceof KeyguardManager)) {
            Logger.error(TAG, "PowerManager or KeyguardManager init failed");
            return;
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isScreenOn = pm != null ? pm.isInteractive() : false;
        boolean isKeyguardLocked = keyguardManager != null ? keyguardManager.isKeyguardLocked() : false;

        // Both keyguard sources must report unlocked. The KeyguardNotifier singleton is built from
        // GlobalContext, which onCreate sets.
        boolean finishOnStop = isScreenOn && !isKeyguardLocked
                && !KeyguardNotifier.getInstance(GlobalContext.getContext()).isKeyguardLocked();

        if (finishOnStop && !isFinishing()) {
            Logger.info(TAG, "onStop --> finish");
            finish();
        }
    };

    @Override
    public void onPreUnlockApp(String pkgName) {
        Logger.info(TAG, mActivityTag, "onPreUnlockApp");
    }

    @Override
    public void checkPendingIntent(int requestCode) {
        Logger.info(TAG, mActivityTag, "onCheckPendingIntent");
    }

    /**
     * Returns early when the activity is already finishing, so a second post-finish callback does
     * not send another finish broadcast or schedule another finish.
     */
    private void doPostFinishLast(final int authType, final int templateId) {
        if (isFinishing()) {
            return;
        }
        onAfterUnlockApp(authType, templateId);
    }

    @Override
    public void onPostFinish(final int authType, final int templateId) {
        Logger.info(TAG, mActivityTag, "onPostFinish");
        doPostFinishLast(authType, templateId);
    }

    /**
     * Sends a success "onAuthFinish" (resultCode 0, with auth type, auth id and template id) to
     * all users. Only receivers holding the widget permission get it. It then finishes 300 ms
     * later.
     */
    @Override
    public void onAfterUnlockApp(int authType, int templateId) {
        Logger.info(TAG, mActivityTag, "onAfterUnlockApp");
        userHandle = UserHandleEx.ALL;
        Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
        intent.putExtra("cmdName", "onAuthFinish");
        intent.putExtra(AUTH_TYPE, authType);
        intent.putExtra("authId", mCurrentAuthId);
        intent.putExtra("resultCode", 0);
        intent.putExtra("templateId", templateId);
        sendBroadcastAsUser(intent, userHandle, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
        // The 300 ms delay runs on the main handler after the broadcast has gone out.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsMultiWindows) {
                    Logger.info(TAG, mActivityTag, "onAfterUnlockApp finishNoAnim");
                    finishNoAnim();
                } else {
                    Logger.info(TAG, mActivityTag, "onAfterUnlockApp finish");
                    finish();
                    // Called right after finish, this replaces the exit transition with a
                    // fingerprint fade-out; the multi-window path uses finishNoAnim instead.
                    overridePendingTransition(0, R.anim.fingerprint_fade_out);
                }
            }
        }, 300);
    }

    private void handlePreUnlock() {
    }

    /**
     * Zeroing both transition resources removes the exit animation, which suits a multi-window
     * pane.
     */
    private void finishNoAnim() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Reports the fingerprint permission as granted with no check.
     */
    @Override
    public boolean isGrantFingerPrintAuthPermission() {
        return true;
    }

    /**
     * Builds the fragment arguments from the fields filled by shouldFinishActivity, so it must run
     * after that method. accessType is fixed at 1 and the bar is always hidden.
     */
    private void inflatePinAuth() {
        mBiometricAuthFragment = new BiometricAuthFragment();

        Bundle extras = new Bundle();
        extras.putString("packageName", mUnLockPkg);
        extras.putInt("userId", mUserId);
        extras.putBoolean("hideBar", true);
        extras.putBoolean("applock_multi_window", mIsMultiWindows);
        extras.putBundle("auth_params", mAuthenticationParams);
        // Keyguard auth is allowed when the intent asks for it, or when multi-window is supported
        // and the launch came from the lock screen.
        boolean flag = ActivityIntentUtils.parseIntentBooleanExtra(getIntent(), "supportKgAuth", false)
                || (MultiWindowsUtils.isSupportMultiWindow() && ActivityIntentUtils.isLockScreenLaunch(getIntent()));
        extras.putBoolean("supportKgAuth", flag);
        extras.putInt("accessType", 1);
        mBiometricAuthFragment.setArguments(extras);

        // In the blur theme this runs after initLayerView, so the fragment's view is added to the
        // content frame above the backdrop layers.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, mBiometricAuthFragment, "BIO_FRAG_TAG")
                .commit();
    }

    /**
     * Shows over the lock screen and turns the screen on before validation. GlobalContext and
     * mActivityTag are set first because later steps use them. If validation fails the activity
     * finishes with whatever result checkSystemFeatureIsSupport set, or the default
     * RESULT_CANCELED with no data when the intent or params are missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        GlobalContext.setContext(getApplicationContext());
        mActivityTag = ":activity(0x" + Integer.toHexString(System.identityHashCode(this)) + "):";
        Intent intent = getIntent();
        if (shouldFinishActivity(intent)) {
            finish();
            return;
        }
        if (mAuthenticationParams != null) {
            mCurrentAuthId = mAuthenticationParams.getLong("auth_id", -1);
        }
        RingAdjustUtils.setRingSideMode(getWindow());
        RingAdjustUtils.setStartRingFlag(false);

        initActivityTheme(intent);

        setSystemUiFlag(mIsMultiWindows);
        inflatePinAuth();
    }

    /**
     * Cancels the pending stop check and then sends "onAuthFinish" with ERROR_USER_CANCEL. This is
     * sent on every destroy, including one that follows a successful onAfterUnlockApp.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mCheckToFinishRunnable);
        super.onDestroy();

        if (mAuthenticationParams != null) {
            mCurrentAuthId = mAuthenticationParams.getLong("auth_id", -1);
        }
        Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
        intent.putExtra("cmdName", "onAuthFinish");
        intent.putExtra("authId", mCurrentAuthId);
        intent.putExtra("resultCode", UnifiedResultCode.ERROR_USER_CANCEL);
        sendBroadcast(intent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
        Logger.info(TAG, mActivityTag, "onDestroy");
    }

    /**
     * Bit 2 of the biometric type requires face hardware and an enrolled face; bit 4 requires a
     * fingerprint sensor and an enrolled fingerprint. For type 6 face is checked first, and the
     * first failure sets RESULT_CANCELED with ERROR_TYPE_NOT_SUPPORT. Password type 2 also needs a
     * password or pattern lock, or the error code is 10001.
     */
    private boolean checkSystemFeatureIsSupport(AuthenticationParams authenticationParams) {
        int biometricType = authenticationParams.getBiometricType();
        if ((biometricType & 2) != 0) {
            if (!BiometricApiManager.IS_SUPPORT_FACE_RECOGNITION) {
                setResult(RESULT_CANCELED,
                        new Intent().putExtra(ERROR_CODE, UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT));
                return false;
            }
            if (!AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FACE)) {
                setResult(RESULT_CANCELED,
                        new Intent().putExtra(ERROR_CODE, UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT));
                return false;
            }
        }
        if ((biometricType & 4) != 0) {
            if (!BiometricApiManager.hasFingerprintFeature(this)) {
                setResult(RESULT_CANCELED,
                        new Intent().putExtra(ERROR_CODE, UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT));
                return false;
            }
            if (!AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FINGERPRINT)) {
                setResult(RESULT_CANCELED,
                        new Intent().putExtra(ERROR_CODE, UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT));
                return false;
            }
        }
        if (authenticationParams.getPasswordType() == 2
                && !LockPatternHelper.getInstance(this).hasPasswordOrPatternLock()) {
            setResult(RESULT_CANCELED, new Intent().putExtra(
                    ERROR_CODE, 10001));
            return false;
        }
        return true;
    }

    /**
     * mIsMultiWindows is assigned before the bundle is read, so it keeps its value even if
     * unparcelling throws. A BadParcelableException leaves the params null, and
     * shouldFinishActivity then rejects the launch.
     */
    private void parseIntent(Intent intent) {
        if (intent == null) {
            Logger.error(UnifiedAuthenticationActivity.TAG, "parseIntent invalid intent");
            return;
        }
        try {
            mIsMultiWindows = MultiWindowsUtils.isInMultiWindowMode(this);
            mAuthenticationParams = intent.getBundleExtra("auth_params");
        } catch (BadParcelableException e) {
            Logger.error(UnifiedAuthenticationActivity.TAG, "bad parcel exception");
        }
    }

    /**
     * Only auth_theme 2 gives the blurred, transparent look; a missing key defaults to 1, which
     * gives the white theme. The layer views are built before windowBlur.start so mBlurView exists
     * when onBlurFinish delivers the bitmap.
     */
    private void initActivityTheme(Intent intent) {
        boolean needTransparent = false;
        if (mAuthenticationParams != null
                && mAuthenticationParams.getInt("auth_theme", 1) == 2) {
            needTransparent = true;
        }
        if (needTransparent) {
            mIsBlurTheme = true;
            WindowBlur windowBlur = new WindowBlur(this);
            windowBlur.setOnBlurObserver(this);
            windowBlur.setBlurRadius(BLUR_RADIUS_FOR_PHONE);
            initLayerView(windowBlur.getMaskColor());
            windowBlur.start();
        } else {
            mIsBlurTheme = false;
            setTheme(R.style.WhiteTheme);
            getWindow().setBackgroundDrawableResource(R.color.hwsystemmanager_white);
        }
    }

    /**
     * Adds mBlurView first and mOriginalView second, so the mask-colored layer sits on top and
     * tints the blurred bitmap shown beneath it. Nothing is added if the content frame is not
     * found.
     */
    private void initLayerView(int maskColor) {
        mOriginalView = new LinearLayout(this);
        LinearLayout.LayoutParams originalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mOriginalView.setLayoutParams(originalParams);
        Drawable originalDrawable = new ColorDrawable(maskColor);
        mOriginalView.setBackground(originalDrawable);
        mBlurView = new LinearLayout(this);
        LinearLayout.LayoutParams blurParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mBlurView.setLayoutParams(blurParams);
        FrameLayout rootLayout = findViewById(android.R.id.content);
        if (rootLayout != null) {
            rootLayout.addView(mBlurView);
            rootLayout.addView(mOriginalView);
        }
    }

    /**
     * The blur theme always gets a transparent navigation bar, whatever the window mode. In
     * multi-window mode with the white theme, the current flags are stored but not changed. In a
     * light theme both bars get the light flags.
     */
    private void setSystemUiFlag(boolean isMultiWindow) {
        if (getWindow() == null || getWindow().getDecorView() == null) {
            Logger.error(UnifiedAuthenticationActivity.TAG, "setSystemUiFlag Window or DecorView is null");
            return;
        }
        mSystemUiFlag = getWindow().getDecorView().getSystemUiVisibility();
        if (mIsBlurTheme) {
            transNavigationBar();
        } else if (!isMultiWindow) {
            mSystemUiFlag |= FLAG_FULLSCREEN_WITH_STATUS_BAR;
            if (!ThemeUtils.isDarkTheme(this)) {
                mSystemUiFlag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(mSystemUiFlag);
        }
    }

    private void transNavigationBar() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        mSystemUiFlag = decorView.getSystemUiVisibility();
        mSystemUiFlag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(mSystemUiFlag);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * In multi-window mode the theme is rewritten as (theme & 0xF) | 1. For example, 2 becomes 3,
     * so initActivityTheme's check for 2 fails and the white theme is used; a missing key reads as
     * 0 and becomes 1.
     */
    private boolean shouldFinishActivity(Intent intent) {
        if (intent == null) {
            Logger.warn(UnifiedAuthenticationActivity.TAG, mActivityTag + "intent is null!");
            return true;
        }
        parseIntent(intent);
        if (mAuthenticationParams == null) {
            Logger.warn(UnifiedAuthenticationActivity.TAG, mActivityTag + "param is invalid!");
            return true;
        }
        if (mIsMultiWindows) {
            int theme = mAuthenticationParams.getInt("auth_theme");
            mAuthenticationParams.putInt("auth_theme",
                    (theme & MULTIWINDOWS_MODE) | 1);
        }
        AuthenticationParams authenticationParams = AuthenticationParams.parse(mAuthenticationParams);
        // A null parse result and an unsupported feature both end with the same error log and a
        // finish.
        if (authenticationParams != null && checkSystemFeatureIsSupport(authenticationParams)) {
            return false;
        }
        Logger.error(UnifiedAuthenticationActivity.TAG, mActivityTag + "authenticationParams invalid");
        return true;
    }

    /**
     * Cancels the stop check before the base class runs and tells the fragment the activity is
     * visible again.
     */
    @Override
    public void onRestart() {
        mHandler.removeCallbacks(mCheckToFinishRunnable);
        super.onRestart();
        Logger.info(TAG, mActivityTag, "onRestart");
        if (mBiometricAuthFragment != null) {
            mBiometricAuthFragment.onActivityStart();
        }
    }

    /**
     * Only moving into multi-window mode recreates the activity, so onCreate rewrites the theme
     * bits. Leaving it just recomputes the system UI flags.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isMultiWindowsBefore = mIsMultiWindows;
        mIsMultiWindows = MultiWindowsUtils.isInMultiWindowMode(this);
        Logger.info(TAG, mActivityTag, "mIsMultiWindows ->", isMultiWindowsBefore,
                ", after onConfigurationChanged ->", mIsMultiWindows);
        setSystemUiFlag(mIsMultiWindows);
        if ((mIsMultiWindows && !isMultiWindowsBefore)) {
            Logger.info(TAG, mActivityTag, "recreate");
            recreate();
        }
    }

    /**
     * Removing the runnable here means coming back within 2 s of onStop keeps the activity open.
     */
    @Override
    public void onStart() {
        mHandler.removeCallbacks(mCheckToFinishRunnable);
        super.onStart();
        if (mBiometricAuthFragment != null) {
            mBiometricAuthFragment.onActivityStart();
        }
    }

    /**
     * Schedules the finish check rather than finishing at once, which gives a lock-screen
     * transition time to settle first.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.info(TAG, mActivityTag, "onStop");
        mHandler.postDelayed(mCheckToFinishRunnable, CHECK_INTERACTIVE_DELAY);
    }

    /**
     * Fragment focus forwarding happens only on devices that support multi-window. On each focus
     * gain the stored flags are OR'd back onto the decor view and the window draws its own bar
     * backgrounds.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.info(TAG, mActivityTag, "windowMode=", MultiWindowsUtils.getActivityWindowMode(this),
                " onWindowFocusChanged=", hasFocus);

        if (MultiWindowsUtils.isSupportMultiWindow() && mBiometricAuthFragment != null) {
            mBiometricAuthFragment.onMultiWindowFocusChanged(hasFocus);
        }
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | mSystemUiFlag);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Does nothing once the activity is finishing or has lost its window. In the white theme
     * mBlurView is null, so the bitmap is dropped.
     */
    @Override
    public void onBlurFinish(Bitmap bitmap) {
        if (getBaseContext() == null || getWindow() == null || isFinishing()) {
            return;
        }
        // Alpha runs from 0 to 1 over FADE_IN_ANIM_TIME milliseconds.
        Animation animation = new AlphaAnimation(MAX_ALPHA - MAX_ALPHA, MAX_ALPHA);
        animation.setDuration(FADE_IN_ANIM_TIME);
        if (mBlurView != null) {
            mBlurView.setBackground(new BitmapDrawable(getResources(), bitmap));
            mBlurView.startAnimation(animation);
        }
    }

    /**
     * Runs 200 ms after every resume, not only the first. It re-reads the auth id, broadcasts
     * "onAuthStart", and then calls FingerprintManagerEx.suspendAuthentication with 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAuthenticationParams != null) {
                    mCurrentAuthId = mAuthenticationParams.getLong("auth_id", -1);
                }
                Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
                intent.putExtra("cmdName", "onAuthStart");
                intent.putExtra("authId", mCurrentAuthId);
                sendBroadcast(intent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
                FingerprintManagerEx.suspendAuthentication(0);
            }
        }, 200);
    }

    /**
     * Every resource lookup in this activity, including the BitmapDrawable in onBlurFinish, goes
     * through the ThemeUtils wrapper.
     */
    @Override
    public Resources getResources() {
        return ThemeUtils.getWrappedResources(super.getResources());
    }

    /**
     * Saves the package name under "pkgName"; nothing in this class reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pkgName", mUnLockPkg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The home/up action follows the same path as back, then still falls through to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getStartComponentName() {
        return mComponentName;
    }

    /**
     * Returns the screenshot that BlurUtils captures at SCALE_SCREEN_BITMAP_FOR_PHONE.
     */
    @Override
    public Bitmap getBaseBitmap() {
        return BlurUtils.screenShotLauncherArea(this, SCALE_SCREEN_BITMAP_FOR_PHONE, false);
    }
}
