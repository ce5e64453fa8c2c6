/*
 * Resizes and re-margins the views of an app-lock password screen for tablet-sized displays. The
 * constructor computes the bar height and caches the needed views of passwordView together with
 * their layout params. adaptLandscape and adaptPortrait edit those cached params (margins through
 * setPadCommonParams, widths as fractions of the screen width, pattern sizing when mPasswordAttr
 * is 5) and then push them back in doSetParamsToLayout. adaptLayoutHeight waits for a layout pass
 * to measure the top area and buttons, then caps the number-pad height at the space left over.
 * setLockScreenType and setBlurTheme should be called before the adapt methods, because those
 * methods read the fields they set.
 */
package com.hihonor.unifiedauthwidget.fullscreen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.common.widget.ThemeUtils;

/**
 * 平板UI适配
 */
public class PadUiAdapter {
    public static final String TAG = "PadUiAdapter";
    /**
     * Divisor used by getAdaptedMargin to share spare height among the margins of the upper half;
     * the divisor grows by one when the forgot-password text is shown.
     */
    public static final int UPPER_HALF_VIEW_NUMS = 3;
    /**
     * Used both as a multiplier (twice a dimension) and as the 2x2 pixel size of the fallback
     * params in transferLayout.
     */
    public static final int HALF_OR_DOUBLE = 2;
    /**
     * Sentinel from getAdaptedMargin; setPadCommonParams only applies margins greater than zero,
     * so -1 keeps the default margins.
     */
    public static final int NO_NEED_ADAPT = -1;
    public static final int SHOW_FORGOT_PWD_TEXT = 1;
    public static final int NO_FORGOT_PWD_TEXT = 0;
    public boolean mIsBarHidden;
    /**
     * When true, the adapt methods also widen the password input area to a fraction of the screen
     * width.
     */
    public boolean mIsBlurTheme;
    public Context mAppContext;
    public Fragment mFragment;

    /**
     * Read by adaptLandscape and adaptPortrait, where 5 triggers pattern sizing, and by
     * getAdaptedMargin, where only 1 or 2 are adapted on larger screenHeightResId values.
     */
    public int mPasswordAttr;

    // 顶部展示区
    public LinearLayout.LayoutParams mBottomDisplayParams;
    public RelativeLayout.LayoutParams mTopDisplayParams;
    public RelativeLayout.LayoutParams mLinBottomDisplayParams;

    // 密码输入区
    public RelativeLayout.LayoutParams mHintInputPasswordParams;
    public RelativeLayout.LayoutParams mInputPasswordParams;
    public RelativeLayout.LayoutParams mErrorHintParams;
    public RelativeLayout.LayoutParams mForgetPasswordParams;
    public RelativeLayout.LayoutParams mButtonsLayoutParams;

    /**
     * Action bar height plus status bar height, computed once in the constructor and counted as
     * the top of the content in getAdaptedMargin.
     */
    public int mBarHeight;
    public int mPwdTitleMarginTop;

    public LinearLayout mLayoutBottomDisplay;
    public RelativeLayout mLayoutTopDisplay;
    public LinearLayout mLinLayoutBottomDisplay;
    public TextView mTxtHintAppLockPassword;
    public LinearLayout mLinInputPassword;
    public TextView mErrorHintTextView;
    public TextView mTxtForgetPassword;
    public LinearLayout mButtonsLayout;
    public RelativeLayout mToolBarContainer;
    public RelativeLayout mPinLayout;
    public ViewGroup.MarginLayoutParams mPinLayoutParams;
    public View mPasswordView;

    public PadUiAdapter(Context appContext, Fragment fragment, View passwordView) {
        mAppContext = appContext;
        mPasswordView = passwordView;
        mFragment = fragment;
        mBarHeight = ScreenUtil.getActionbarHeight(appContext)
            + ScreenUtil.getStatusBarHeight(mAppContext);
        mPwdTitleMarginTop = mBarHeight;
        initViews();
    }

    /**
     * A matching params object is returned as the same instance the view holds, so later edits
     * change the view's real params; they are only laid out again after setLayoutParams in
     * doSetParamsToLayout. A mismatched type is logged and replaced by a detached 2x2 pixel
     * object.
     */
    private <T> RelativeLayout.LayoutParams transferLayout(T para) {
        if (para instanceof RelativeLayout.LayoutParams) {
            return (RelativeLayout.LayoutParams)para;
        } else {
            Logger.error(TAG, "IllegalArgumentException");
            return new RelativeLayout.LayoutParams(HALF_OR_DOUBLE, HALF_OR_DOUBLE);
        }
    }

    /**
     * Each findViewById result is dereferenced at once, so every id looked up here must exist in
     * passwordView. The two fields set under instanceof checks stay null when the parent type
     * differs, and the adapt and height methods write to them without a check.
     */
    private void initViews() {
        mTopDisplayParams = transferLayout(
            (mLayoutTopDisplay = mPasswordView.findViewById(R.id.applock_password_display_layout))
                .getLayoutParams());
        mLinBottomDisplayParams = transferLayout(
            (mLinLayoutBottomDisplay = mPasswordView
                .findViewById(R.id.ll_app_lock_password_input_numPad)).getLayoutParams());
        if ((mLayoutBottomDisplay = mPasswordView
            .findViewById(R.id.app_lock_password_input_numPad)).getLayoutParams()
            instanceof LinearLayout.LayoutParams) {
            mBottomDisplayParams = (LinearLayout.LayoutParams)mLayoutBottomDisplay
                .getLayoutParams();
        }

        mHintInputPasswordParams = transferLayout(
            (mTxtHintAppLockPassword = mPasswordView.findViewById(
                R.id.app_lock_pin_auth_hint_text_view)).getLayoutParams());
        mInputPasswordParams = transferLayout(
            (mLinInputPassword = mPasswordView.findViewById(R.id.ll_app_lock_password_view))
                .getLayoutParams());
        mForgetPasswordParams = transferLayout(
            (mTxtForgetPassword = mPasswordView.findViewById(R.id.password_forget))
                .getLayoutParams());

        mErrorHintParams = transferLayout((mErrorHintTextView = mPasswordView
            .findViewById(R.id.app_lock_pin_auth_errorhint_text_view)).getLayoutParams());
        mButtonsLayoutParams = transferLayout(
            (mButtonsLayout = mPasswordView.findViewById(
                R.id.applock_lockscreen_numpad_buttons_layout)).getLayoutParams());
        mToolBarContainer =
            mPasswordView.findViewById(R.id.applock_toolbar_container);
        if ((mPinLayout = mPasswordView
            .findViewById(R.id.app_lock_pin_auth_layout)).getLayoutParams()
            instanceof ViewGroup.MarginLayoutParams) {
            mPinLayoutParams = (ViewGroup.MarginLayoutParams)mPinLayout.getLayoutParams();
        }
    }

    private void setPadCommonParams(Configuration configuration, boolean flagAnswerQuestion,
        int screenHeightResId) {
        // Defaults are set before the null check, so even a null configuration leaves these
        // margins reset; the dimension id is given as a raw number.
        mTopDisplayParams.topMargin = getDimenPx(34472222);
        mInputPasswordParams.topMargin = getDimenPx(R.dimen.applock_password_margintop_toolbar);
        mErrorHintParams.topMargin = getDimenPx(R.dimen.hint_margin_top);
        mForgetPasswordParams.topMargin = getDimenPx(R.dimen.hint_margin_top);
        if (configuration == null) {
            Logger.error(TAG, "Invalid configuration");
            return;
        }
        boolean landScape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int margin = getAdaptedMargin(flagAnswerQuestion, landScape, screenHeightResId);
        int doubleEditMinHeight = HALF_OR_DOUBLE * getDimenPx(34472234);
        // A positive margin means the content did not fit. The input area then moves down by twice
        // one dimension plus another, and the forget and error-hint texts get the evenly shared
        // margin.
        if (margin > 0) {
            mInputPasswordParams.topMargin = doubleEditMinHeight
                + getDimenPx(34472223);
            mForgetPasswordParams.topMargin = margin;
            mErrorHintParams.topMargin = margin;
        }
    }

    public void adaptLayoutHeight(final Configuration config) {
        // Views report height 0 before their first layout, so the num-pad height is computed in a
        // global-layout callback rather than right away.
        mPasswordView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int topDisplayHeight = mLayoutTopDisplay.getHeight();
                    int buttonLayoutHeight = mButtonsLayout.getHeight();
                    if (mButtonsLayout.getVisibility() == View.VISIBLE) {
                        // With the buttons visible, both heights must be measured; otherwise only
                        // the top area is needed. The listener is removed before setNumPadHeight
                        // so that the relayout caused by setLayoutParams does not run it again.
                        if (topDisplayHeight > 0 && buttonLayoutHeight > 0) {
                            mPasswordView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                            setNumPadHeight(config);
                        }
                    } else if (topDisplayHeight > 0) {
                        mPasswordView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setNumPadHeight(config);
                    }
                }
            });
    }

    public void adaptLandscape(Configuration configuration, boolean flagAnswerQuestion,
        int screenHeightResId) {
        setPadCommonParams(configuration, flagAnswerQuestion, screenHeightResId);
        // The num pad gets 40% of the screen width, for example 400 px of a 1000 px wide screen.
        // Its height starts at 0 until setNumPadHeight replaces it after layout.
        int maxWidth = (int)(ScreenUtil.dip2px(configuration.screenWidthDp) * 0.4f);
        mBottomDisplayParams.width = maxWidth;
        mBottomDisplayParams.height = 0;
        if (mIsBlurTheme) {
            mInputPasswordParams.width = maxWidth;
        }
        // This replaces whatever setPadCommonParams chose for the error hint, including an adapted
        // margin.
        mErrorHintParams.topMargin = getDimenPx(R.dimen.hint_margin_top_land);
        // setPatternSize sets the input area width to the full window width, which overrides the
        // blur-theme width set just above.
        if (mPasswordAttr == 5) {
            doAdaptPattern(ScreenUtil.dip2px(configuration.screenWidthDp),
                ScreenUtil.dip2px(configuration.screenHeightDp));
        }
        doSetParamsToLayout();
    }

    public void adaptPortrait(Configuration configuration, boolean flagAnswerQuestion,
        int screenHeightResId) {
        setPadCommonParams(configuration, flagAnswerQuestion, screenHeightResId);
        // Portrait uses 75% of the width for the num pad. With the blur theme the input area gets
        // 60%, but not when ThemeUtils.IS_TAH is set and full-screen mode is off.
        int maxWidth = (int)(ScreenUtil.dip2px(configuration.screenWidthDp) * 0.75f);
        mBottomDisplayParams.width = maxWidth;
        mBottomDisplayParams.height = 0;
        if (mIsBlurTheme) {
            if (!ThemeUtils.IS_TAH || ThemeUtils.isTahFullScreenMode()) {
                mInputPasswordParams.width = (int)(ScreenUtil.dip2px(configuration.screenWidthDp)
                    * 0.6f);
            }
        }
        if (mPasswordAttr == 5) {
            doAdaptPattern(ScreenUtil.dip2px(configuration.screenWidthDp),
                ScreenUtil.dip2px(configuration.screenHeightDp));
        }
        doSetParamsToLayout();
    }

    public void adaptPcMode(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void setLockScreenType(int passwordAttr) {
        mPasswordAttr = passwordAttr;
    }

    private void doAdaptPattern(int winWidthPx, int winHeightPx) {
        // 多窗口模式下，窗口模式为102时隐藏ActionBar，否则显示
        boolean supportMultiWindow = MultiWindowsUtils.isSupportMultiWindow();
        // getActivity can return null while the fragment is detached; the action bar handling is
        // then skipped, but the pattern is still sized.
        Activity activity = mFragment.getActivity();
        if (supportMultiWindow && activity != null) {
            int type = MultiWindowsUtils.getActivityWindowMode(activity);
            boolean bRegularMultiWindow = (type == 102);
            ActionBar actionBar = activity.getActionBar();
            // Hide and show are called only when the bar's state actually has to change.
            if (bRegularMultiWindow && actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
            }
            if (!bRegularMultiWindow && actionBar != null && !actionBar.isShowing()) {
                actionBar.show();
            }
        }
        setPatternSize(winWidthPx, winHeightPx, 0.45f);
    }

    private int getDimenPx(int dimenResId) {
        try {
            // A missing resource yields 0, so the affected margin or height collapses to zero
            // instead of throwing.
            return mAppContext.getResources().getDimensionPixelSize(dimenResId);
        } catch (Resources.NotFoundException e) {
            Logger.error(TAG, "dimenResId not found");
            return 0;
        }
    }

    /**
     * 计算数字键盘可用的最大高度
     *
     * @param config config
     * @return maxHeight
     */
    private int getMaxNumPadHeight(Configuration config) {
        int tempHeight = getDimenPx(R.dimen.applock_numpad_margin_top);
        int windowHeight;

        // With the navigation bar shown, only the num-pad top margin is removed from the root
        // height. Otherwise both that margin and the navigation bar height are removed. For
        // example, a root of 1600 with a margin of 40 and a bar of 48 gives 1560 or 1512.
        if (FullScreenAdjustUtils.isNavigationBarShown(mAppContext)) {
            windowHeight = mPasswordView.getRootView().getHeight();
        } else {
            windowHeight = mPasswordView.getRootView().getHeight() - tempHeight;
            tempHeight = getNavigationBarHeight();
        }
        int maxHeight;
        int avtivityHeight = windowHeight - tempHeight;
        int toolBarHeight = mToolBarContainer.getHeight();
        int topHeight = mLayoutTopDisplay.getHeight();
        int numButtonHeight = mButtonsLayout.getHeight();
        // The measured heights and the margins of the toolbar (unless GONE), the pin layout, the
        // top display, the buttons (only when visible) and the bottom container are subtracted.
        // For example, 1560 - 100 - 500 - 200 - 60 = 700. The result is not clamped and can be
        // negative.
        if (mButtonsLayout.getVisibility() == View.VISIBLE) {
            if (mToolBarContainer.getVisibility() != View.GONE) {
                maxHeight = (avtivityHeight - toolBarHeight - mPinLayoutParams.topMargin - mPinLayoutParams.bottomMargin)
                    - topHeight - numButtonHeight
                    - mTopDisplayParams.topMargin
                    - mTopDisplayParams.bottomMargin - mButtonsLayoutParams.topMargin
                    - mButtonsLayoutParams.bottomMargin - mLinBottomDisplayParams.topMargin
                    - mLinBottomDisplayParams.bottomMargin;
            } else {
                maxHeight = (avtivityHeight - mPinLayoutParams.topMargin - mPinLayoutParams.bottomMargin)
                    - topHeight - numButtonHeight
                    - mTopDisplayParams.topMargin
                    - mTopDisplayParams.bottomMargin - mButtonsLayoutParams.topMargin
                    - mButtonsLayoutParams.bottomMargin - mLinBottomDisplayParams.topMargin
                    - mLinBottomDisplayParams.bottomMargin;
            }
        } else {
            if (mToolBarContainer.getVisibility() != View.GONE) {
                maxHeight = (avtivityHeight - toolBarHeight - mPinLayoutParams.topMargin - mPinLayoutParams.bottomMargin)
                    - topHeight
                    - mTopDisplayParams.topMargin
                    - mTopDisplayParams.bottomMargin - mLinBottomDisplayParams.topMargin
                    - mLinBottomDisplayParams.bottomMargin;
            } else {
                maxHeight = (avtivityHeight - mPinLayoutParams.topMargin - mPinLayoutParams.bottomMargin)
                    - topHeight
                    - mTopDisplayParams.topMargin
                    - mTopDisplayParams.bottomMargin - mLinBottomDisplayParams.topMargin
                    - mLinBottomDisplayParams.bottomMargin;
            }
        }
        return maxHeight;
    }

    private void doSetParamsToLayout() {
        mLayoutTopDisplay.setLayoutParams(mTopDisplayParams);
        mLinLayoutBottomDisplay.setLayoutParams(mLinBottomDisplayParams);
        mLayoutBottomDisplay.setLayoutParams(mBottomDisplayParams);
        mTxtHintAppLockPassword.setLayoutParams(mHintInputPasswordParams);
        mLinInputPassword.setLayoutParams(mInputPasswordParams);
        mTxtForgetPassword.setLayoutParams(mForgetPasswordParams);
        mErrorHintTextView.setLayoutParams(mErrorHintParams);
    }

    public void setBlurTheme(boolean isBlurTheme) {
        mIsBlurTheme = isBlurTheme;
    }

    public void setHideBar(boolean hideBar) {
        mIsBarHidden = hideBar;
    }

    /**
     * 设置数字键盘高度，不超过可用的最大高度
     *
     * @param configuration configuration
     */
    private void setNumPadHeight(Configuration configuration) {
        // Despite its name, marginTop holds the preferred num-pad height. The smaller of it and
        // the available space is used, so 800 against 700 gives 700.
        int marginTop = getDimenPx(R.dimen.applock_numpad_port_height);
        int maxHeight = getMaxNumPadHeight(configuration);
        if (marginTop > maxHeight) {
            mBottomDisplayParams.height = maxHeight;
        } else {
            mBottomDisplayParams.height = marginTop;
        }
        mLayoutBottomDisplay.setLayoutParams(mBottomDisplayParams);
    }

    private int getNavigationBarHeight() {
        Resources resources = mAppContext.getResources();
        String dimen = "dimen";
        // getIdentifier returns 0 when the platform does not define the resource, and the app's
        // own dimension is used instead.
        int barResourceId = resources.getIdentifier("navigation_bar_height", dimen,
            "android");
        int height = 0;
        if (barResourceId > 0) {
            height = resources.getDimensionPixelSize(barResourceId);
        } else {
            height = resources.getDimensionPixelSize(R.dimen.navigationbar_height);
        }
        return height;
    }

    /**
     * 设置图案区域大小
     *
     * @param winWidthPx winWidthPx
     * @param winHeightPx winHeightPx
     * @param proportion proportion
     */
    public void setPatternSize(int winWidthPx, int winHeightPx, float proportion) {
        // A view width of 0 leaves the params untouched.
        int viewWidth = MultiWindowsUtils.getViewWidth(mAppContext, winWidthPx);
        if (viewWidth == 0) {
            Logger.error(TAG, "getViewWidth is 0");
            return;
        }
        // The height is the given share of the window height, limited to the view width. For
        // example, 1200 * 0.45 = 540 against a view width of 800 gives 540, and against 500 gives
        // 500.
        int viewHeight = (int)(winHeightPx * proportion);
        // 高度不超过视图宽度
        mInputPasswordParams.height = viewHeight < viewWidth ? viewHeight : viewWidth;
        mInputPasswordParams.width = winWidthPx;

        doSetParamsToLayout();
    }

    /**
     * 计算需要调整的上边距
     *
     * @param flagAnswerQuestion flagAnswerQuestion
     * @param landScape landScape
     * @param screenHeightResId screenHeightResId
     * @return 调整后的边距，无需调整时返回NO_NEED_ADAPT
     */
    private int getAdaptedMargin(boolean flagAnswerQuestion, boolean landScape,
        int screenHeightResId) {
        // The estimated height of the content plus the num-pad height is compared with the screen
        // height. When the total is larger, the room left over is split evenly among the
        // adjustable margins.
        int screenHeightPx = ScreenUtil.getDisplayMetrics(mAppContext).heightPixels;
        // 锁定文字高度
        int lockTextHeight = getDimenPx(34472222);
        // 密码框上边距
        int pwdEditTextMarginTop = HALF_OR_DOUBLE
            * getDimenPx(34472234);
        // 锁定文字与密码框间距
        int pwdContentMarginTop =
            getDimenPx(R.dimen.applock_password_margintop_toolbar);
        // 密码框高度
        int pwdEditTextHeight = getDimenPx(R.dimen.edittext_min_height);
        // 流程指导文字高度
        int hintHeight = getDimenPx(34472236);
        // 流程指导文字高度间距
        int hintMarginTop = getDimenPx(R.dimen.hint_margin_top);
        // 忘记密码文字间距
        int forgetMarginTop = getDimenPx(R.dimen.hint_margin_top);
        // 忘记密码文字高度
        int forgetHeight = getDimenPx(34472236);
        // 数字键盘高度
        int buttonsHeight = (int)(screenHeightPx * (landScape ? 0.45f : 0.42f));
        // 加上导航栏高度
        buttonsHeight += getNavigationBarHeight();
        // 密码内容区域高度
        int contentHeight = mBarHeight + lockTextHeight
            + pwdContentMarginTop + pwdEditTextHeight + (flagAnswerQuestion ?
            (forgetMarginTop + forgetHeight) : 0) + hintMarginTop + hintHeight;

        // For small screenHeightResId values every password type is adapted, and the
        // forgot-password height counts only when flagAnswerQuestion is set. For example, 400 px
        // of spare room is split by 4 (giving 100) with the forgot text, or by 3 (giving 133 by
        // integer division) without it.
        if (screenHeightResId <= 6) {
            if (contentHeight + buttonsHeight > screenHeightPx) {
                int canUseHeight = screenHeightPx
                    - buttonsHeight
                    - mPwdTitleMarginTop
                    - pwdEditTextMarginTop
                    - pwdEditTextHeight
                    - hintHeight
                    - (flagAnswerQuestion ? forgetHeight : 0);
                if (canUseHeight > 0) {
                    return canUseHeight / (UPPER_HALF_VIEW_NUMS + (flagAnswerQuestion ?
                        SHOW_FORGOT_PWD_TEXT : NO_FORGOT_PWD_TEXT));
                }
            }
        } else {
            // Above 6 only types 1 and 2 are adapted, the forgot-password text is never counted,
            // and the divisor is always 3.
            if (mPasswordAttr == 2
                || mPasswordAttr == 1) {
                if (contentHeight + buttonsHeight > screenHeightPx) {
                    int canUseHeight = screenHeightPx
                        - buttonsHeight
                        - mPwdTitleMarginTop
                        - pwdEditTextMarginTop
                        - pwdEditTextHeight
                        - hintHeight;
                    // When nothing is left over, no margin is returned and the defaults stay.
                    if (canUseHeight > 0) {
                        return canUseHeight / UPPER_HALF_VIEW_NUMS;
                    }
                }
            }
        }

        return NO_NEED_ADAPT;
    }
}
