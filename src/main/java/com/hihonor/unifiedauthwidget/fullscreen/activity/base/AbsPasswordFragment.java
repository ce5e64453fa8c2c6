/*
 * Hosts the password or pattern entry screen of the unified auth widget. It reads the
 * authentication parameters from the fragment arguments and derives the input mode: keyboard or
 * number pad, and the target PIN length. It then builds the pad and text controllers around the
 * inflated layout and routes pad key events, check results and cancels back to abstract hooks in
 * subclasses. A main-looper handler delivers delayed finish and cancel messages. Toolbar
 * visibility and top margins follow the window's height-to-width ratio, and screen recording is
 * blocked between onStart and onStop.
 */
package com.hihonor.unifiedauthwidget.fullscreen.activity.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.hihonor.android.util.HwPCUtilsEx;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.LockPatternHelper;
import com.hihonor.unifiedauthwidget.common.utils.view.ColumnLayoutUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.ForbidScreenRecord;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.fullscreen.FullScreenAdjustUtils;
import com.hihonor.unifiedauthwidget.fullscreen.PadUiAdapter;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.OnPasswordCheckListener;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.PasswordPadInputCallback;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.PasswordTextChangeListener;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.NumPadController;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.NumTextController;
import com.hihonor.unifiedauthwidget.fullscreen.constant.AppLockAuthType;

/**
 * Base fragment whose subclasses supply the layout, title, hint and the check logic through the
 * abstract hooks. Lifecycle order matters here: onCreate sets mPasswordType, mPasswordAttr,
 * mTargetPasswordLen and mIsUseKeyboard, which onCreateView then passes to the controllers.
 */
public abstract class AbsPasswordFragment extends Fragment implements PasswordPadInputCallback,
        MultiWindowDelegate {
    /**
     * key of action bar state,<tt>true</tt> for hidden<tt>false</tt> for show
     */
    public static final String KEY_HIDE_ACTION_BAR = "hideBar";

    /**
     * key of blur background
     */
    public static final String KEY_BLUR_BACKGROUND = "blurBackground";

    /**
     * key of app name
     */
    public static final String KEY_APP_NAME = "appName";

    /**
     * key of the password carried by the pin finished message
     */
    public static final String KEY_LOCK_WORD = "lock_word";

    /**
     * msg id for pin password finished
     */
    public static final int MSG_INPUT_PASSWORD_PIN_FINISHED = 0;

    /**
     * msg id for password cancel
     */
    public static final int MSG_INPUT_PASSWORD_CANCEL = 2;

    /**
     * default max password length for password type pin four
     */
    public static final int MAX_PASSWORD_PIN4_LENGTH = 4;

    /**
     * default max password length for password type pin six
     */
    public static final int MAX_PASSWORD_PIN6_LENGTH = 6;

    /**
     * minimum aspect ratio for pad in window non fullscreen
     * 4 : 3
     */
    public static final float MIN_HEIGHT_WIDTH_RATIO = 4.0f / 3f;

    /**
     * minimum aspect ratio for pattern view in window non fullscreen
     * 3 : 2
     */
    public static final float PATTERN_MIN_HEIGHT_WIDTH_RATIO = 3 / 2f;


    public static final String TAG = "AbsPasswordFragment";

    /**
     * system property for get real lcd density
     */
    public static final String PROP_LCD_DENSITY = "ro.sf.real_lcd_density";

    /**
     * system property for get read only lcd density
     */
    public static final String PROP_RO_DENSITY = "ro.sf.lcd_density";

    /**
     * handler delay  time 100 ms
     */
    public static final int DELAY_TIME = 100;

    /**
     * longer delay 150 ms to finish fragment
     */
    public static final int FINISH_DELAY_TIME = 150;

    /**
     * shake phone time milleseconds
     */
    public static final int SHAKE_PHONE_MILLISECONDS = 35;

    /**
     * number pad maximum height occupation in window
     */
    public static final float NUM_PAD_MAX_HEIGHT_RATIO = 0.42f;

    /**
     * the flag for multi window
     */
    public boolean mIsMultiWindow = false;

    /**
     * Window mode reported by MultiWindowsUtils. It is set in onCreate and refreshed in
     * onConfigurationChanged, then read by shouldHideActionBar and updateTitleMarginIfNeeded.
     */
    public int mCurrentWindowMode;

    /**
     * application context
     */
    public Context mAppContext;

    /**
     * <tt>true</tt> for hidden for action bar
     */
    public boolean mIsActionBarHide = false;

    /**
     * the flag for blur background
     */
    public boolean mIsBlurTheme = false;

    /**
     * whether the window currently has focus
     */
    public volatile boolean mIsWindowFocused = false;

    /**
     * parameter about this auth mAuthenticationParams
     * please see more in see{@link AuthenticationParams}
     */
    public AuthenticationParams mAuthenticationParams;
    /**
     * decide whether or not to use the keyboard
     */
    public boolean mIsUseKeyboard = false;
    /**
     * password type from the authentication params
     */
    public int mPasswordType;
    /**
     * max password length for user input pin password
     */
    public int mTargetPasswordLen;
    /**
     * lock screen activity need show password
     * <tt>true</tt> for show password,<tt>false</tt>for hide password
     */
    public boolean mShouldShowPassword = false;
    /**
     * Root view inflated in onCreateView. isPinViewVisible and the margin helpers look up children
     * in it, so they must not run before onCreateView.
     */
    public View mView;
    /**
     * Controller for the on-screen number pad. It is created in onCreateView and stays null until
     * then, which is why each caller null-checks it.
     */
    public NumPadController mNumPadController;
    /**
     * Controller for the password text, error hint, forget-password link and pattern listener.
     * Most public helpers here return early while it is null.
     */
    public NumTextController mNumTextController;
    /**
     * Adapter that receives the blur, hide-bar and lock type settings and resizes the pattern
     * view.
     */
    public PadUiAdapter mPadUiAdapter;
    /**
     * Custom PIN type derived from the password attribute in parseBundleArgs. It decides the
     * target length for password type 1.
     */
    public AppLockAuthType.CustomType mCustomType = AppLockAuthType.CustomType.NONE;
    /**
     * Toolbar installed as the activity action bar in initHwToolbar.
     */
    public HwToolbar mHwToolbar;

    /**
     * the flag for PC scene
     */
    public boolean mIsPcMode = false;
    /**
     * Container around the toolbar. Its visibility is INVISIBLE, GONE or VISIBLE depending on
     * mIsActionBarHide and the current window ratio.
     */
    public View mToolbarContainer;

    /**
     * password attribute for lock screen
     */
    public int mPasswordAttr = 0;

    /**
     * Main-looper handler created in onCreate. It carries the pin-finished and delayed-cancel
     * messages.
     */
    public Handler mHandler;
    /**
     * Window attributes captured in onCreate and handed to ForbidScreenRecord in onStart and
     * onStop.
     */
    public WindowManager.LayoutParams mWindowParams;
    /**
     * Check listener registered on the text controller for every valid password type. It forwards
     * checked input to onInputPassword and handles cancel.
     */
    public OnPasswordCheckListener mOnLockScreenPwdCheck = new OnPasswordCheckListener() {
        @Override
        public void onCancel() {
            // For attribute 1 the keyboard is hidden first. The cancel then runs 150 ms later
            // through the handler instead of immediately.
            if (mPasswordAttr == 1) {
                showKeyboard(false, false);
                if (mHandler != null) {
                    // Any pending cancel is removed before posting, so repeated cancels within the
                    // delay trigger onLockScreenPasswordCancel only once.
                    mHandler.removeMessages(MSG_INPUT_PASSWORD_CANCEL);
                    mHandler.sendEmptyMessageDelayed(MSG_INPUT_PASSWORD_CANCEL, FINISH_DELAY_TIME);
                }
            } else {
                onLockScreenPasswordCancel();
            }
        }

        @Override
        public void onCheck(String pwd) {
            onInputPassword(pwd);
        }
    };

    /**
     * Runs on every text change. A target length of 6 or less counts as a number pad, so a 4-digit
     * PIN qualifies but the Integer.MAX_VALUE "no fixed length" does not. Attribute 2 also
     * refreshes the delete button under the blur theme.
     */
    public PasswordTextChangeListener mPadInputListener = () -> {
        boolean isNumPad = mTargetPasswordLen <= MAX_PASSWORD_PIN6_LENGTH;
        if (mIsBlurTheme && (isNumPad || mPasswordAttr == 2)) {
            updateDelButton();
        }
    };

    public abstract String getPasswordHint();

    public abstract int getPwdFragmentLayoutId();

    public abstract int getPwdFragmentTitleResId();

    /**
     * subClass need return whether or not show forget password view
     */
    public abstract boolean shouldShowForgetPwd();

    /**
     * input password entry
     *
     * @param inKey input pin password
     */
    public abstract void onInputPassword(String inKey);

    /**
     * lock screen input pattern
     *
     * @param inKey pattern key
     */
    public abstract void onInputPattern(String inKey);

    /**
     * subClass need return password type
     */
    public int getPasswordType() {
        // Default of 2 matches the lock-screen branch used in initExtendDataOnCreate.
        return 2;
    }

    public abstract void onLockScreenPasswordCancel();

    /**
     * clear password buffer
     */
    public void clearPasswordBuf() {
        // Called from onResume, so each time the screen returns the input starts empty and the
        // delete button is reset.
        if (mNumTextController == null) {
            return;
        }
        mNumTextController.clearPasswordInput(mIsUseKeyboard);
        updateDelButton();
    }

    /**
     * judge whether or not to show keyboard
     *
     * @param isShow whether show keyboard or not
     */
    public void showKeyboard(final boolean isShow, boolean needUpdatePin) {
        if (mNumTextController == null) {
            return;
        }
        // The keyboard is only requested while the PIN layout is visible. A show request with the
        // PIN view hidden becomes a hide.
        boolean numVisible = isShow && isPinViewVisible();
        mNumTextController.showKeyboard(numVisible, needUpdatePin);
    }


    public AppLockAuthType.CustomType getCustomType() {
        return mCustomType;
    }

    public void setEditTextEnabled(boolean isEnable) {
        if (mNumTextController == null) {
            return;
        }
        mNumTextController.setEditTextEnabled(isEnable);
    }

    /**
     * lock screen type from the system lock settings
     *
     * @return lock screen type
     */
    public int getLockScreenType() {
        // Reads the attribute from the system lock settings rather than from the fragment
        // arguments. For password type 2 this value replaces the parsed one in
        // initExtendDataOnCreate.
        return LockPatternHelper.getInstance(mAppContext).getPasswordAttr();
    }

    /**
     * overwrite to update pin error hint
     * including clear pin hint
     *
     * @param pwdHintMsg error hint message
     * @param needReset  need reset pin error hint view
     * @param showEyes   need show eyes
     */
    public void updatePasswordErrorHintMsg(String pwdHintMsg, boolean needReset, boolean showEyes) {
        if (mNumTextController == null) {
            return;
        }
        // needReset hides the error hint view. Otherwise attributes 1 and 2 show it only when
        // showEyes is true, and every other attribute always shows it.
        if (needReset) {
            mNumTextController.showPwdErrorHintView(false);
        } else {
            if (mPasswordAttr == 2
                    || mPasswordAttr == 1) {
                mNumTextController.showPwdErrorHintView(showEyes);
            } else {
                mNumTextController.showPwdErrorHintView(true);
            }
        }
        mNumTextController.showPasswordErrorHint(pwdHintMsg, needReset, showEyes);
    }

    /**
     * update the password hint message
     */
    public void updatePasswordHintMsg(String message) {
        if (mNumTextController == null) {
            return;
        }
        mNumTextController.updatePasswordHintMsg(message);

    }

    /**
     * overwrite to update forget password msg
     */
    public void updateForgetPasswordMsg(String msg,
                                           final View.OnClickListener listener) {
        if (mNumTextController == null) {
            return;
        }
        mNumTextController.updateForgetPasswordText(msg, listener);
    }

    /**
     * update delete button of input keyboard
     */
    public void updateDelButton() {
        // With a keyboard or a pattern (attribute 5) there is no pad delete button to update.
        if (mIsUseKeyboard || mPasswordAttr == 5) {
            return;
        }
        if (mNumTextController == null) {
            return;
        }
        if (mNumPadController == null) {
            return;
        }
        // The delete button text flag is true whenever any input exists. An empty password sets it
        // false.
        if (mNumTextController.isPasswordEmpty()) {
            mNumPadController.setDelBtnText(false);
        } else {
            mNumPadController.setDelBtnText(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Toolbar adjustment and window mode are refreshed before setButtonColumnLayout and the
        // margin update, which both depend on the new window state.
        MultiWindowsUtils.adjustHwToolbarInMultiWindow(getActivity(), mHwToolbar);
        mCurrentWindowMode = MultiWindowsUtils.getActivityWindowMode(getActivity());
        setButtonColumnLayout();
        // While the PIN layout is visible, the ratio-based margin logic handles the toolbar.
        // Otherwise a hidden bar simply keeps its container invisible.
        if (isPinViewVisible()) {
            updateTitleMarginIfNeeded(newConfig);
            return;
        }
        if (mIsActionBarHide) {
            mToolbarContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        mAppContext = activity.getApplicationContext();
        mCurrentWindowMode = MultiWindowsUtils.getActivityWindowMode(activity);
        mIsMultiWindow = MultiWindowsUtils.isMultiWindowMode(mCurrentWindowMode);
        // Arguments must be parsed before initExtendDataOnCreate, which reads mPasswordType and
        // mIsBlurTheme set there.
        parseBundleArgs(activity);
        // Without parameters the activity is asked to finish, but the rest of onCreate still runs
        // with default field values.
        if (mAuthenticationParams == null) {
            getActivity().finish();
        }
        initExtendDataOnCreate();
        initHandler();
        // The window attributes are kept so that onStart and onStop can toggle screen-record
        // blocking on the same params object.
        mWindowParams = activity.getWindow().getAttributes();
        mIsPcMode = HwPCUtilsEx.isPcCastMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(getPwdFragmentLayoutId(), container, false);
        Activity activity = getActivity();
        // Both controllers take the blur flag and the values derived in onCreate, so those must
        // already be final here.
        mNumPadController = new NumPadController(mAppContext, mView, this, mIsBlurTheme);
        mNumTextController = new NumTextController(activity, mPasswordType,
                mTargetPasswordLen, mPasswordAttr, mIsBlurTheme);
        mNumTextController.initViews(mView);
        // Hooking the change listener makes the delete-button state follow typed text under the
        // blur theme.
        mNumTextController.setPasswordTextChangeListener(mPadInputListener);
        initPadUiAdapter();
        initHwToolbar(mView, activity);
        initForgetPwdView();
        // Runs after the toolbar and pad adapter exist. It registers resize listeners and check
        // listeners per lock type, and may finish the activity for an unknown type.
        initExtendViewOnCreateView(mView);
        setButtonColumnLayout();
        return mView;
    }

    /**
     * sub class need init extend data or operation ,not like keyboard
     */
    public void initExtendDataOnCreate() {
        // Password type 1 takes its length from the custom PIN type. For example, PIN_SIX gives
        // length 6, and the keyboard is used unless the blur theme is on. The blur theme shows the
        // on-screen pad instead.
        if (mPasswordType == 1) {
            AppLockAuthType.CustomType customType = getCustomType();
            switch (customType) {
                case PIN_FOUR:
                    mTargetPasswordLen = MAX_PASSWORD_PIN4_LENGTH;
                    mIsUseKeyboard = !mIsBlurTheme;
                    break;
                case PIN_SIX:
                    mTargetPasswordLen = MAX_PASSWORD_PIN6_LENGTH;
                    mIsUseKeyboard = !mIsBlurTheme;
                    break;
                default:
                    // Integer.MAX_VALUE marks a password with no fixed length, and it also keeps
                    // mPadInputListener from treating the input as a number pad.
                    mTargetPasswordLen = Integer.MAX_VALUE;
                    mIsUseKeyboard = false;
                    break;
            }
        } else if (mPasswordType == 2) {
            // Password type 2 re-reads the system lock attribute. For example, attribute 3 yields
            // 4 digits and attribute 4 yields 6 digits; attribute 1 always uses the keyboard
            // regardless of theme.
            mPasswordAttr = getLockScreenType();
            switch (mPasswordAttr) {
                case 1:
                    mIsUseKeyboard = true;
                    mTargetPasswordLen = Integer.MAX_VALUE;
                    break;
                case 2:
                    mIsUseKeyboard = !mIsBlurTheme;
                    mTargetPasswordLen = Integer.MAX_VALUE;
                    break;
                case 3:
                    mTargetPasswordLen = MAX_PASSWORD_PIN4_LENGTH;
                    mIsUseKeyboard = !mIsBlurTheme;
                    break;
                case 4:
                    mTargetPasswordLen = MAX_PASSWORD_PIN6_LENGTH;
                    mIsUseKeyboard = !mIsBlurTheme;
                    break;
                default:
                    mIsUseKeyboard = false;
                    mTargetPasswordLen = Integer.MAX_VALUE;
            }
        } else {
            // Any other password type falls back to no keyboard and no length limit.
            // initExtendViewOnCreateView later finishes the activity for it.
            mIsUseKeyboard = false;
            mTargetPasswordLen = Integer.MAX_VALUE;
        }
    }

    /**
     * sub class need init extend view with right data  ,not like keyboard or pattern
     * need listener data checking
     */
    public void initExtendViewOnCreateView(View view) {
        if (mNumTextController == null) {
            return;
        }
        if (mPasswordType == 2) {
            // Attributes 2, 3 and 4 adjust the number pad on resize. Attribute 1 adjusts the
            // fullscreen button layout instead, and attribute 5 wires pattern detection to
            // onInputPattern. All four also set the check listener.
            switch (mPasswordAttr) {
                case 1:
                    registerFullscreenBtnLayoutAdjust(view);
                    mNumTextController.setPasswordCheckListener(mOnLockScreenPwdCheck);
                    break;
                case 2:
                    registerNumPadAdjustListener(view);
                    mNumTextController.setPasswordCheckListener(mOnLockScreenPwdCheck);
                    if (mIsBlurTheme) {
                        if (mNumPadController != null) {
                            // Under the blur theme the pad for attribute 2 is capped at 42% of the
                            // window height.
                            mNumPadController.setNumPadHeight(NUM_PAD_MAX_HEIGHT_RATIO);
                        }
                    }
                    break;
                case 5:
                    mNumTextController.setPatternDetectListener(this::onInputPattern);
                    mNumTextController.setPasswordCheckListener(mOnLockScreenPwdCheck);
                    break;
                case 3:
                case 4:
                    registerNumPadAdjustListener(view);
                    mNumTextController.setPasswordCheckListener(mOnLockScreenPwdCheck);
                    break;
                default:
                    break;
            }
        } else if (mPasswordType == 1) {
            registerNumPadAdjustListener(view);
            mNumTextController.setPasswordCheckListener(mOnLockScreenPwdCheck);
        } else {
            getActivity().finish();
            Logger.warn(TAG, "invalid password type finish");
        }
    }

    private void setButtonColumnLayout() {
        // Only attributes 1 and 2 have the column layout. It is reapplied on configuration change
        // so the column width follows the new window size.
        if ((mPasswordAttr == 2)
                || (mPasswordAttr == 1)) {
            HwColumnLinearLayout layout = mView.findViewById(R.id.column_lock_screen_layout);
            ColumnLayoutUtils.setConfigureColumn(getActivity(), layout);
        }
    }


    public void setNumPadStatus(boolean isVisible) {
        if (mNumPadController == null) {
            return;
        }
        mNumPadController.setNumPadVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public boolean isPinViewVisible() {
        // Looks up a child of mView, so calling it before onCreateView fails on a null root.
        return mView.findViewById(R.id.app_lock_pin_auth_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * adjust the number pad bottom margin or the activity height on resize
     *
     * @param view base view of the fragment
     */
    private void registerNumPadAdjustListener(View view) {
        // The blur theme keeps the window size and moves the pad by its bottom margin inside the
        // PIN layout. Otherwise the activity height is adjusted on resize.
        if (mIsBlurTheme) {
            LinearLayout numPadView = (LinearLayout) view.findViewById(R.id.ll_app_lock_password_input_numPad);
            FullScreenAdjustUtils.adjustResizeMarginBottom(getActivity(), numPadView,
                    (ViewGroup) view.findViewById(R.id.app_lock_pin_auth_layout));
        } else {
            FullScreenAdjustUtils.adjustResizeActivityHeight(getActivity());
        }
    }

    /**
     * adjust the fullscreen button layout bottom margin or the activity height on resize
     *
     * @param view base view of the fragment
     */
    private void registerFullscreenBtnLayoutAdjust(View view) {
        // Same choice as registerNumPadAdjustListener, applied to the button layout used with
        // attribute 1.
        if (mIsBlurTheme) {
            LinearLayout lockscreenNumpadLayout = (LinearLayout) view
                    .findViewById(R.id.applock_lockscreen_numpad_buttons_layout);
            ViewGroup pinViewGroup = (ViewGroup) view.findViewById(R.id.app_lock_pin_auth_layout);
            FullScreenAdjustUtils.adjustResizeMarginBottom(getActivity(), lockscreenNumpadLayout, pinViewGroup);
        } else {
            FullScreenAdjustUtils.adjustResizeActivityHeight(getActivity());
        }
    }

    /* parse fragment arguments
      *
      * @param activity start fragment
     */
    private void parseBundleArgs(Activity activity) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The bar-hidden flag is read even when the auth params bundle is missing. The other
            // fields keep their defaults in that case.
            mIsActionBarHide = bundle.getBoolean(KEY_HIDE_ACTION_BAR, false);
            Bundle authParams = bundle.getBundle("auth_params");
            if (authParams != null) {
                mAuthenticationParams = AuthenticationParams.parse(authParams);
            }
            if (mAuthenticationParams != null) {
                // Theme value 2 selects the blur theme, which turns off the keyboard for the PIN
                // types and enables the pad-specific layout adjustments.
                mIsBlurTheme = mAuthenticationParams.getTheme() == 2;
                mPasswordType = mAuthenticationParams.getPasswordType();
                mPasswordAttr = mAuthenticationParams.getPasswordAttr();
                // A custom PIN's lock attribute: 3 is four digits, 4 six digits.
                mCustomType = mPasswordAttr == 3 ? AppLockAuthType.CustomType.PIN_FOUR
                    : mPasswordAttr == 4 ? AppLockAuthType.CustomType.PIN_SIX : AppLockAuthType.CustomType.NONE;
            }
        }
    }

    /**
     * handler for pin finished and cancel messages on the main looper
     */
    private void initHandler() {
        // Messages are handled on the main looper. After the fragment is detached or being removed
        // they are dropped, so no subclass hook runs without an attached host.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isDetached() || isRemoving()) {
                    return;
                }
                switch (msg.what) {
                    case MSG_INPUT_PASSWORD_PIN_FINISHED:
                        Bundle bundle = msg.getData();
                        // A pin-finished message must carry the password under KEY_LOCK_WORD. A
                        // missing key passes null to onInputPassword.
                        String keyWord = bundle.getString(KEY_LOCK_WORD);
                        onInputPassword(keyWord);
                        break;
                    case MSG_INPUT_PASSWORD_CANCEL:
                        onLockScreenPasswordCancel();
                        break;
                    default:

                }
            }
        };
    }

    private void initHwToolbar(View view, Activity activity) {
        // The container starts INVISIBLE rather than GONE when the bar is hidden, so it still
        // reserves its layout space.
        mToolbarContainer = view.findViewById(R.id.applock_toolbar_container);
        mToolbarContainer.setVisibility(mIsActionBarHide ? View.INVISIBLE : View.VISIBLE);
        mHwToolbar = view.findViewById(R.id.app_lock_passwd_hwtoolbar);
        Drawable background = mHwToolbar.getBackground();
        // When the toolbar background is a plain color, the status bar takes the same color so the
        // top edge looks continuous.
        if (background.mutate() instanceof ColorDrawable) {
            int colorBackground = ((ColorDrawable) background.mutate()).getColor();
            mAppContext.getColor(android.R.color.transparent);
            activity.getWindow().setStatusBarColor(colorBackground);
        }
        MultiWindowsUtils.adjustHwToolbarInMultiWindow(activity, mHwToolbar);
        // The toolbar must be set as the action bar before getActionBar can return it for the
        // title and hide calls.
        activity.setActionBar(mHwToolbar);
        ActionBar mActionBar = activity.getActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(getPwdFragmentTitleResId());
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // The bar is hidden at creation when the current window is too short for its width,
            // using the same ratio test as on configuration change.
            if (shouldHideActionBar(getResources().getConfiguration())) {
                Logger.info(TAG, " initHwToolbar actionBar not show");
                mActionBar.hide();
            }
        }
        activity.setTitle(getPwdFragmentTitleResId());
    }

    private void initForgetPwdView() {
        if (mNumTextController == null) {
            return;
        }
        // The subclass decides whether the forget-password entry appears.
        mNumTextController.showForgetPassword(shouldShowForgetPwd());
    }

    private void initPadUiAdapter() {
        mPadUiAdapter = new PadUiAdapter(mAppContext, this, mView);
        mPadUiAdapter.setBlurTheme(mIsBlurTheme);
        mPadUiAdapter.setHideBar(mIsActionBarHide);
        mPadUiAdapter.setLockScreenType(mPasswordAttr);
    }

    /**
     * @return the condition for whether or not to hide actionbar
     */
    private boolean isNeedHideActionbar() {
        return mIsActionBarHide;
    }

    public void updateTitleMarginIfNeeded(Configuration newconfig) {
        // Only applies when the arguments asked for a hidden bar. Otherwise toolbar and margins
        // keep their inflated layout.
        if (!mIsActionBarHide) {
            return;
        }
        boolean needHide = shouldHideActionBar(newconfig);
        // In a short window the container is removed (GONE). Otherwise it stays INVISIBLE and
        // keeps its height.
        mToolbarContainer.setVisibility(needHide ? View.GONE : View.INVISIBLE);
        View  frameLayout = mView.findViewById(R.id.app_lock_pin_auth_layout);
        ViewGroup.LayoutParams lp = frameLayout.getLayoutParams();
        int toolbarEmptyHeight = 0;
        if (!isNeedHideActionbar()) {
            toolbarEmptyHeight = getDimenPx(R.dimen.applock_margin_top_to_toolbar_min);
        }
        // For any window mode other than 102, the reserved top space becomes the action bar
        // height.
        if (mCurrentWindowMode != 102) {
            toolbarEmptyHeight = ScreenUtil.getActionbarHeight(mAppContext);
        }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            // The reserved space applies only when the bar is hidden for ratio. A landscape blur
            // window uses its own landscape dimension, and a tall enough window gets zero margin.
            if (needHide) {
                if (newconfig.orientation == Configuration.ORIENTATION_LANDSCAPE && mIsBlurTheme) {
                    toolbarEmptyHeight = getDimenPx(R.dimen.applock_margin_top_to_toolbar_land);
                }
            } else {
                toolbarEmptyHeight = 0;
            }
            ((ViewGroup.MarginLayoutParams) lp).topMargin = toolbarEmptyHeight;
            frameLayout.setLayoutParams(lp);
        }
        // Attributes 1, 2 and 5 also move the password view. It takes a smaller multi-window
        // margin when the bar is hidden, and the pattern (5) takes its own minimum margin.
        if (mPasswordAttr == 2
                || mPasswordAttr == 1
                || mPasswordAttr == 5) {
            frameLayout = mView.findViewById(R.id.ll_app_lock_password_view);
            lp = frameLayout.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).topMargin = needHide
                        ? getDimenPx(R.dimen.applock_password_margintop_toolbar_multi_window)
                        : getDimenPx(R.dimen.applock_margin_top_to_toolbar);
                if (needHide && mPasswordAttr == 5) {
                    ((ViewGroup.MarginLayoutParams) lp).topMargin =
                            getDimenPx(R.dimen.pattern_margin_top_title_min);
                }
                frameLayout.setLayoutParams(lp);
            }
            adaptPatternSizeAndMarginIfNeeded(needHide, newconfig);
        }
    }

    private void adaptPatternSizeAndMarginIfNeeded(boolean needHide, Configuration newConfig) {
        // Runs only for a pattern lock with the hidden-bar argument. It shrinks the hint margin
        // and resizes the pattern to the new screen size.
        if (!mIsActionBarHide || mPasswordAttr != 5) {
            return;
        }
        //if lock screen authentication is pattern, when actionbar
        //be hidden, should adjust its size and margin
        View textView = mView.findViewById(R.id.app_lock_pin_auth_errorhint_text_view);
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = getDimenPx(needHide
                    ? R.dimen.hint_margin_top_pattern_min : R.dimen.hint_margin_top);
            textView.setLayoutParams(lp);
        }
        if (mPadUiAdapter != null) {
            // Screen dimensions come in dp from the configuration and are converted to pixels
            // before being passed to the adapter.
            mPadUiAdapter.setPatternSize(ScreenUtil.dip2px(newConfig.screenWidthDp),
                    ScreenUtil.dip2px(newConfig.screenHeightDp), 0.45f);
        }
    }

    /**
     * Returns 0 when the resource is missing, so callers end up with a zero margin instead of an
     * exception.
     */
    private int getDimenPx(int dimenResId) {
        try {
            return mAppContext.getResources().getDimensionPixelSize(dimenResId);
        } catch (Resources.NotFoundException e) {
            Logger.error(TAG, "dimenResId not found");
        }
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen recording is blocked while the fragment is started. onStop restores it with the
        // same window params.
        ForbidScreenRecord.forbidScreenRecord(getActivity(), mWindowParams);
        // Recomputed on every start. PIN_SIX gives 6, PIN_FOUR gives 4 and every other custom
        // type has no fixed length, as in initExtendDataOnCreate.
        if (mPasswordType == 1) {
            AppLockAuthType.CustomType customType = getCustomType();
            mTargetPasswordLen = customType == AppLockAuthType.CustomType.PIN_SIX
                    ? MAX_PASSWORD_PIN6_LENGTH : customType == AppLockAuthType.CustomType.PIN_FOUR
                    ? MAX_PASSWORD_PIN4_LENGTH : Integer.MAX_VALUE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNumTextController != null) {
            // The PIN edit view is refreshed with the length recomputed in onStart. Then the hint
            // is updated and the buffer is cleared, so input always starts empty on resume.
            mNumTextController.updatePinEditViewIfNeed(mView, mTargetPasswordLen);
        }
        updatePasswordHintMsg(getPasswordHint());
        clearPasswordBuf();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the block in onStart, re-allowing screen recording when the fragment stops.
        ForbidScreenRecord.agreeScreenRecord(getActivity(), mWindowParams);
    }

    private boolean shouldHideActionBar(Configuration newconfig) {
        int screenWidth = newconfig.screenWidthDp;
        int screenHeight = newconfig.screenHeightDp;
        Logger.info(TAG, "screenWidth=", screenWidth, " screenHeight=", screenHeight);
        // A zero width or height, for example before layout is known, never hides the bar and
        // avoids dividing by zero.
        if (screenHeight * screenWidth == 0) {
            return false;
        }
        boolean isLandscape = mAppContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        boolean isMultiWindowMode = MultiWindowsUtils.isMultiWindowMode(mCurrentWindowMode);
        // For example, 700 dp high by 600 dp wide gives a ratio of about 1.17, below 4/3, so the
        // bar is hidden. 1000 by 720 gives about 1.39, which hides it for a pattern (below 1.5)
        // but not for a pad.
        float ratio = screenHeight / (float) screenWidth;
        if (mPasswordAttr == 5) {
            return ratio < PATTERN_MIN_HEIGHT_WIDTH_RATIO;
        }
        // Besides the ratio test, a landscape multi-window also hides the bar for non-pattern
        // types.
        return ratio < MIN_HEIGHT_WIDTH_RATIO || (isLandscape && isMultiWindowMode);
    }

    /**
     * deal with delete data
     */
    @Override
    public void onDeleteAll() {
        // An empty password makes delete-all a no-op and leaves the delete button as it is.
        if (mNumTextController == null || mNumTextController.isPasswordEmpty()) {
            return;
        }
        mNumTextController.onDeleteAll();
        updateDelButton();
    }

    /**
     * deal with backspace data
     */
    @Override
    public void onPasswordBackspace() {
        if (mNumTextController == null) {
            return;
        }
        // Backspace on an empty password acts as the back key, leaving the screen unless the
        // activity is already finishing.
        if (mNumTextController.isPasswordEmpty()) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.onBackPressed();
            }
            return;
        }
        mNumTextController.onPasswordBackspace();
        updateDelButton();
    }

    /**
     * deal with number  input  ,add password according to keyboard state
     *
     * @param keyWord number :0~9
     */
    @Override
    public void onPasswordInput(int keyWord) {
        if (mNumTextController != null) {
            // The delete button is refreshed even when the controller is null; updateDelButton
            // itself returns early then.
            mNumTextController.onNumberPasswordInput(keyWord);
        }
        updateDelButton();
    }

    @Override
    public void onMultiWindowFocusChanged(boolean hasFocus) {
        // Volatile so that reads on other threads see the latest focus state set by the
        // multi-window callback.
        mIsWindowFocused = hasFocus;
    }

    public void shakePhone() {
        Object objService = mAppContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Returns without vibrating when the service is missing or is not a Vibrator.
        if (null == objService || !(objService instanceof Vibrator)) {
            return;
        }
        Vibrator vibrator = (Vibrator) mAppContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (null != vibrator) {
            // One short 35 ms pulse at the default amplitude gives haptic feedback for a wrong
            // input.
            vibrator.vibrate(VibrationEffect.createOneShot(SHAKE_PHONE_MILLISECONDS, VibrationEffect.DEFAULT_AMPLITUDE),
                    (AudioAttributes) null);
        }
    }

    public void showInputErrorAction() {
        if (mNumTextController == null) {
            return;
        }
        // The error animation comes first, then vibration, then a delete-button refresh, since the
        // error action may change the password text.
        mNumTextController.showInputErrorAction();
        shakePhone();
        updateDelButton();
    }
}
