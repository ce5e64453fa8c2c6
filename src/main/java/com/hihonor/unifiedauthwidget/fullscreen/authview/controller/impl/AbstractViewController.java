/*
 * Base controller for the full-screen authentication screen. It binds a biometric panel and a PIN
 * panel from one content view, switches which panel is visible, and places the title, hint text
 * and button rows according to window size and mode. bindAndInitViews must run first: it resolves
 * views through subclass-supplied ids, calls onBindViews, sets the bound flag, then calls
 * onInitViews. Many later methods return early while that flag is false. Configuration changes
 * recompute the window size, ratio and adjust-view flag in parseConfigurationParams, and
 * updateBioTitleMargin reads them. Side-fingerprint support is cached in a static string that
 * every instance shares and that is read lazily from a system property.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.RingAdjustUtils;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityCountdown;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.common.utils.view.ColumnLayoutUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.fullscreen.FullScreenAdjustUtils;
import com.hihonor.unifiedauthwidget.fullscreen.activity.UnifiedAuthenticationActivity;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.AuthViewController;

import java.util.Optional;

/**
 * 控制view的基类
 */
public abstract class AbstractViewController implements AuthViewController {
    public static final String TAG = "AbstractViewController";

    /**
     * Set from the window mode on init and on every configuration change. It feeds the adjust-view
     * decision and makes the global-layout margin listener skip its work.
     */
    public boolean mIsMultiWindow = false;

    public final Activity mActivity;

    public final Context mActivityContext;

    public final Context mAppContext;

    public final AuthenticatorClient mAuthClient;

    public final AccessibilityCountdown mAccessibilityCountdown = new AccessibilityCountdown();

    public View mContentView;

    public View mBiometricView;

    public View mPinView;

    public TextView mBioTitleTextView;

    public TextView mBioScanHintTextView;

    public TextView mBioErrorHintTextView;

    public Button mCancelButton;

    public Button mChangeToPinButton;

    public TextView mUseFingerTextView;

    public LinearLayout mUsePasswordButtonsLayout;

    /**
     * Stays false until bindAndInitViews has resolved the views and run onBindViews. Guarded
     * methods check it before touching view fields that would otherwise still be null.
     */
    public boolean mIsViewBind = false;

    public AuthenticationParams mAuthenticationParams;

    public int mPasswordType;

    /**
     * Fixed at construction and true when the host is a UnifiedAuthenticationActivity. In the
     * non-adjusted layout the toolbar container is then made INVISIBLE instead of VISIBLE.
     */
    public final boolean mIsActionbarHidden;

    public View mToolbarContainer;

    public int mLastToolbarContainerHeight;

    /**
     * Window height in pixels, converted from screenHeightDp by ScreenUtil.dip2px. It becomes
     * DEFAULT_HEIGHT when the configuration is missing or has a zero dimension.
     */
    public int mWindowHeight;

    public int mWindowWidth;

    /**
     * Height divided by width. A value below 1.6 counts as a short window in
     * parseConfigurationParams.
     */
    public float mWindowRatio;

    public final int mStatusBarHeight;

    /**
     * Recomputed by parseConfigurationParams. It is true only when the ratio is under 1.6 and the
     * window is either multi-window or landscape.
     */
    public boolean mIsNeedAdjustView = false;

    public int mWindowMode;

    public boolean mIsBlurTheme = false;

    public boolean mIsDeviceLandscape = false;

    public static final String RO_HW_FRONT_FP_NAVI = "msc.config.front_fp_navi";

    public static final boolean IS_SUPPORT_FP
            = SystemPropertiesEx.getBoolean(RO_HW_FRONT_FP_NAVI, false);

    /**
     * Static and shared by all controllers. While it still equals INVALID_PROP_VALUE, each
     * isSupportSideFp call reads the system property again.
     */
    public static String sPropSupportSideFp = "0";

    public static final String INVALID_PROP_VALUE = "0";

    public static final int SCALE_FACTOR_HALF = 2;

    public static final float NORMAL_ALPHA = 1.0f;

    public static final float SEMI_TRANSPARENT_ALPHA = 0.5f;

    public static final int HW_FP_TYPE_SUPPORT_SIDE_FP_ID = 0;

    public static final int HW_FP_TYPE_LEN = 4;

    public static final int SIDE_MASK = 2;

    public static final float FINGER_POS_THRESHOLD = 0.75f;

    public static final long IN_SCREEN_FAIL_ICON_SHOW_DELAY = 1000;

    public static final float ROUND_FACTOR = 0.5f;

    public static final int DEFAULT_HEIGHT = 2880;

    public static final float TEXT_ENABLE_ALPHA = 1.0f;

    public static final float TEXT_DISABLE_ALPHA = 0.38f;

    /**
     * Theme dimension in pixels, resolved once in the constructor. updateButtonsLayoutMargin uses
     * it as the upper bound for the bottom margin.
     */
    public int mBottomFixedMargin = 0;

    public static final int DENSITY_DEFAULT_HEIGHT = 2880;

    /**
     * Assignment order matters: mActivity must be set before isAuthLaunchAppActivity reads it, and
     * mAppContext before initFixBottomMargin uses its display metrics.
     */
    public AbstractViewController(Activity activity, AuthenticationParams authenticationParams) {
        mActivity = activity;
        mActivityContext = activity;
        mAuthenticationParams = authenticationParams;
        mIsActionbarHidden = isAuthLaunchAppActivity();
        mAppContext = mActivityContext.getApplicationContext();
        mAuthClient = AuthenticatorClient.getDefault();
        mStatusBarHeight = ScreenUtil.getStatusBarHeight(mActivityContext);
        initFixBottomMargin();
    }

    /**
     * With hwAuthType 1 it formats the subclass's title string with accessAppName. Any other value
     * returns the subclass's lock title, which takes no argument.
     */
    private String getAccessHint(int hwAuthType, String accessAppName) {
        Resources res = mActivityContext.getResources();
        int mHwAuthType = 1;
        if (hwAuthType == mHwAuthType) {
            return res.getString(accessAppTitleStringId(), accessAppName);
        } else {
            return res.getString(accessAppLockTitleStringId());
        }
    }

    private void initFixBottomMargin() {
        TypedValue typedValue = new TypedValue();
        // 主题中的底部固定边距属性
        mActivity.getTheme().resolveAttribute(33620173, typedValue, true);
        Logger.info(TAG, typedValue);
        // Converts the resolved dimension to a pixel size using the application's display metrics.
        mBottomFixedMargin = TypedValue.complexToDimensionPixelSize(typedValue.data,
                ScreenUtil.getDisplayMetrics(mAppContext));
    }

    /**
     * Reads the comma-separated property and keeps the first field only when there are exactly
     * four fields. For example, "2,0,0,0" stores "2". An empty or differently shaped value leaves
     * the cache at "0", so a later call reads the property again.
     */
    private void initSystemPropHwFpType() {
        String fp = SystemPropertiesEx.get("msc.config.fp_type", "");
        int fpNumLen = 4;
        if (fp != null && fp.length() > 0) {
            String[] segment = fp.split(",");
            if (segment.length == fpNumLen) {
                sPropSupportSideFp = segment[0];
                Logger.info(TAG, "hw_fp_type power_fp=", sPropSupportSideFp);
            }
        }
    }

    @Override
    public final void bindAndInitViews(View contentView, AuthenticationParams authenticationParams) {
        mContentView = contentView;
        mPasswordType = authenticationParams.getPasswordType();
        mPinView = findViewById(contentView, pinViewLayoutResId());
        // The biometric panel may still be a ViewStub. It is inflated here so the child lookups
        // below search the real layout.
        mBiometricView = inflateViewIfNeed(contentView, biometricViewLayoutResId());
        mBioTitleTextView = findViewById(mBiometricView, bioTitleResId());
        mBioScanHintTextView = findViewById(mBiometricView, bioScanHintResId());
        mBioErrorHintTextView = findViewById(mBiometricView, bioErrorHintResId());
        mUsePasswordButtonsLayout = findViewById(
                mBiometricView, usePasswordButtonsLayoutResId(false));
        mChangeToPinButton = findViewById(mBiometricView, R.id.app_lock_change_to_pin_btn);
        mCancelButton = findViewById(mBiometricView, R.id.app_lock_cancel_btn);
        // This child is looked up in the PIN panel, not the biometric panel.
        mUseFingerTextView = findViewById(mPinView, R.id.applock_click_use_fingerprint);
        mToolbarContainer = findViewById(mContentView, R.id.applock_toolbar_container);

        // The subclass hook runs before the bound flag is set, so guarded methods called from it
        // return early. onInitViews runs after the flag is set, when the guards pass.
        onBindViews(contentView);
        mIsViewBind = true;
        onInitViews();
    }

    @Override
    public void bindListeners(String password, View.OnClickListener changeToPinListener,
            View.OnClickListener cancelListener) {
        if (!isViewBindWithLog(TAG, "bindListeners")) {
            return;
        }
        mChangeToPinButton.setOnClickListener(changeToPinListener);
        mCancelButton.setOnClickListener(cancelListener);
        // Reapplies the title from the params held since construction, not from the params passed
        // to bindAndInitViews.
        mBioTitleTextView.setText(mAuthenticationParams.getTitle());
    }

    /**
     * 计算指纹位置，返回 {左边距, 上边距}
     */
    public final int[] calculateFingerprintMargin(
            int topOffset,
            int screenLogoSize,
            int fingerprintPosX,
            int fingerprintPosY,
            float scale
    ) {
        Logger.info(TAG, "screenLogoSize= ", screenLogoSize);
        int halfLogoSize = screenLogoSize / SCALE_FACTOR_HALF;
        // Adding 0.5 before the int cast rounds positive products to the nearest pixel. Example:
        // posY 2000, scale 1.0, logo 200 and topOffset 100 give 2000 - 100 - 100 = 1800.
        int topMargin = (int) (fingerprintPosY * scale + ROUND_FACTOR) - halfLogoSize - topOffset;
        Rect ringRect = RingAdjustUtils.getDisplaySafeInsets();
        int leftMargin;
        // When the ring adapter is active, the left safe inset is also subtracted. Example: posX
        // 540 with logo 200 gives 440, minus ringRect.left.
        if (RingAdjustUtils.IS_RING && RingAdjustUtils.isStartRingAdapter()) {
            Logger.info(TAG, "is Ring and safety margin :", ringRect.left);
            leftMargin = (int) (fingerprintPosX * scale + ROUND_FACTOR) - halfLogoSize - ringRect.left;
        } else {
            leftMargin = (int) (fingerprintPosX * scale + ROUND_FACTOR) - halfLogoSize;
        }
        Logger.info(TAG, "marginTop=", topMargin, " marginLeft=", leftMargin);
        return new int[]{leftMargin, topMargin};
    }

    /**
     * 切换到生物识别的View
     */
    @Override
    public void changeToBiometricView() {
        if (!isViewBindWithLog(TAG, "changeToBiometricView")) {
            return;
        }
        mPinView.setVisibility(View.GONE);
        mBiometricView.setVisibility(View.VISIBLE);
    }

    /**
     * 切换到PIN码的View
     */
    @Override
    public void changeToPinView() {
        if (!isViewBindWithLog(TAG, "changeToPinView")) {
            return;
        }
        mPinView.setVisibility(View.VISIBLE);
        mBiometricView.setVisibility(View.GONE);
    }

    /**
     * The result type is inferred at the call site, so assigning the view to an incompatible type
     * fails there with ClassCastException.
     */
    public final <T extends View> T findViewById(View parent, int resId) {
        return parent.findViewById(resId);
    }

    public final Resources getActivityResources() {
        return mActivityContext.getResources();
    }

    /**
     * 获取资源
     */
    public final Resources getAppResources() {
        return mAppContext.getResources();
    }

    /**
     * 获取像素
     */
    public final int getDimenPixel(int id) {
        // A missing dimension resource yields 0 instead of throwing.
        try {
            return getAppResources().getDimensionPixelSize(id);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /**
     * When the id names a ViewStub, the stub is inflated and the inflated view is returned. If
     * inflate throws IllegalStateException, which happens when the stub has no parent, the same id
     * is looked up again. When nothing has that id, the result is null.
     */
    public final View inflateViewIfNeed(View parent, int resId) {
        View view;
        try {
            ViewStub viewStub = findViewById(parent, resId);
            view = viewStub != null ? viewStub.inflate() : findViewById(parent, resId);
        } catch (IllegalStateException e) {
            view = findViewById(parent, resId);
        }
        return view;
    }

    public final boolean isAuthLaunchAppActivity() {
        return mActivity instanceof UnifiedAuthenticationActivity;
    }

    public final boolean isBioViewVisible() {
        return mBiometricView != null && mBiometricView.getVisibility() == View.VISIBLE;
    }

    public final boolean isLand() {
        return getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isNeedAdjustView() {
        return mIsNeedAdjustView;
    }

    public final boolean isPinViewVisible() {
        return mPinView != null && mPinView.getVisibility() == View.VISIBLE;
    }

    /**
     * Tests the bit with value 2 in the cached number. "2" or "3" gives true, and "0" or "1" gives
     * false. Text that is not a number is logged and gives false.
     */
    public final boolean isSupportSideFp() {
        if (INVALID_PROP_VALUE.equals(sPropSupportSideFp)) {
            initSystemPropHwFpType();
        }
        int pfType = 2;

        try {
            return (Integer.parseInt(sPropSupportSideFp) & pfType) != 0;
        } catch (NumberFormatException e) {
            Logger.error(TAG, "number format catch exception");
            return false;
        }
    }

    public final boolean isViewBind() {
        return mIsViewBind;
    }

    /**
     * Logs the caller's method name when unbound, so skipped calls leave a trace.
     */
    public final boolean isViewBindWithLog(String tag, String methodName) {
        if (mIsViewBind) {
            return true;
        }
        Logger.error(tag, methodName + ":view unbind!");
        return false;
    }

    /**
     * Returns empty for a null view or for layout params without margins, so callers' ifPresent
     * blocks are skipped without error.
     */
    public final Optional<ViewGroup.MarginLayoutParams> marginLayoutParams(View view) {
        if (view == null) {
            return Optional.empty();
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return Optional.of((ViewGroup.MarginLayoutParams) lp);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig, final int windowMode) {
        if (!isViewBindWithLog(TAG, "onConfigurationChanged")) {
            return;
        }
        // Must come before parseConfigurationParams, which reads mIsMultiWindow when deciding
        // mIsNeedAdjustView. updateBioTitleMargin then acts on the result.
        mWindowMode = windowMode;
        mIsMultiWindow = MultiWindowsUtils.isMultiWindowMode(windowMode);
        parseConfigurationParams(newConfig);
        updateBioTitleMargin();
        setAutoSizeGroupColumn(mActivity, mBiometricView, usePasswordButtonsLayoutResId(false));
    }

    /**
     * 初始化view
     */
    public void onInitViews() {
        mBioTitleTextView.setText(mAuthenticationParams.getTitle());
        mBioScanHintTextView.setText(mAuthenticationParams.getHint());
        // The window mode is resolved before parsing the configuration for the same reason as in
        // onConfigurationChanged.
        mWindowMode = MultiWindowsUtils.getActivityWindowMode(mActivity);
        mIsMultiWindow = MultiWindowsUtils.isMultiWindowMode(mWindowMode);
        setAutoSizeGroupColumn(mActivity, mBiometricView, usePasswordButtonsLayoutResId(false));
        // Uses mIsBlurTheme as it stands at this point: half alpha when true, full alpha
        // otherwise.
        setHintTextAlpha(mBioScanHintTextView);
        parseConfigurationParams(getActivityResources().getConfiguration());
        updateBioTitleMargin();
    }

    public final void parseConfigurationParams(Configuration newConfig) {
        // A null configuration, or a zero width or height, makes the product 0. Both sizes then
        // fall back to DEFAULT_HEIGHT and adjustment is turned off, while mWindowRatio and
        // mIsDeviceLandscape keep their previous values.
        if (newConfig == null || newConfig.screenWidthDp * newConfig.screenHeightDp == 0) {
            mWindowHeight = DEFAULT_HEIGHT;
            mWindowWidth = DEFAULT_HEIGHT;
            mIsNeedAdjustView = false;
            return;
        }
        mWindowHeight = ScreenUtil.dip2px(newConfig.screenHeightDp);
        mWindowWidth = ScreenUtil.dip2px(newConfig.screenWidthDp);
        mIsDeviceLandscape = isLand();
        // Examples: a 1080x1920 window gives 1.78, so no adjustment. A 2340x1080 landscape window
        // gives 0.46, so it adjusts. A 1080x1500 multi-window gives 1.39, so it also adjusts.
        mWindowRatio = mWindowHeight * 1.0f / mWindowWidth;
        boolean isLessThanRatio = mWindowRatio < 1.6f;
        mIsNeedAdjustView = isLessThanRatio && (mIsMultiWindow || mIsDeviceLandscape);
    }

    public final void registerUsePasswordLayoutListener(View mCurrentView, boolean supportFace) {
        // With face support it registers the self-adjusting margin listener. Otherwise, and only
        // for a ViewGroup, it passes the fixed bottom-layout view and its container to
        // FullScreenAdjustUtils.
        if (supportFace) {
            registerUsePasswordMarginLayoutListenerForV2();
        } else {
            if (mCurrentView instanceof ViewGroup) {
                ViewGroup container = ((ViewGroup) mCurrentView);
                LinearLayout usePasswordLayout = mCurrentView.findViewById(R.id.applock_usepassword_bottom_layout);
                FullScreenAdjustUtils.adjustResizeMarginBottom(mActivity, usePasswordLayout, container);
            }
        }
    }

    /**
     * The three margins are read once, at registration. The listener then runs on every layout
     * pass and writes params only when the target margin differs, because each setLayoutParams
     * requests another layout and would otherwise loop.
     */
    public final void registerUsePasswordMarginLayoutListenerForV2() {
        if (!isViewBind()) {
            return;
        }
        int marginBottomDefault = getDimenPixel(R.dimen.usepassword_layout_bottom_margin_default);
        int marginBottomPortrait = getDimenPixel(R.dimen.usepassword_layout_bottom_margin);
        int marginBottomPortraitBigText = getDimenPixel(R.dimen.usepassword_layout_bottom_margin_bigtextmode);
        mUsePasswordButtonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (mIsMultiWindow) {
                Logger.info(TAG, "setUsePasswordLayoutMarginBottom not set");
                return;
            }
            marginLayoutParams(mUsePasswordButtonsLayout).ifPresent(marginLayoutParams -> {
                int marginBottom;
                // Landscape always uses the default margin. In portrait a vertical button row uses
                // the big-text margin and a horizontal one uses the portrait margin.
                if (mUsePasswordButtonsLayout.getOrientation() == LinearLayout.VERTICAL) {
                    marginBottom = isLand() ? marginBottomDefault : marginBottomPortraitBigText;
                } else {
                    marginBottom = isLand() ? marginBottomDefault : marginBottomPortrait;
                }
                if (marginBottom != marginLayoutParams.bottomMargin) {
                    marginLayoutParams.bottomMargin = marginBottom;
                    mUsePasswordButtonsLayout.setLayoutParams(marginLayoutParams);
                }
            });
        });
    }

    /**
     * Acts only when the id resolves to an HwColumnLinearLayout. It sets column type 2, then lets
     * ColumnLayoutUtils apply the activity's column configuration.
     */
    public final void setAutoSizeGroupColumn(Activity activity, View content, int usePasswordButtonsId) {
        if (content == null || activity == null) {
            return;
        }
        HwColumnLinearLayout columnLinearLayout = content.findViewById(usePasswordButtonsId);
        if (columnLinearLayout != null) {
            int mGroupColumnType = 2;
            columnLinearLayout.setColumnType(mGroupColumnType);
            ColumnLayoutUtils.setConfigureColumn(activity, columnLinearLayout);
        }
    }

    public final void setHintTextAlpha(TextView bioHintTextView) {
        if (bioHintTextView != null) {
            bioHintTextView.setAlpha(mIsBlurTheme ? SEMI_TRANSPARENT_ALPHA : NORMAL_ALPHA);
        }
    }

    /**
     * Puts the scan-success string in the scan-hint view, not the error view, and always announces
     * it for accessibility.
     */
    public final void showFingerprintHintText(final AuthenticationResult.SuccessResult result) {
        updateHintText(R.string.applock_fingerprint_scan_success, null, false, true);
    }

    @Override
    public void showUseFingerprintButton(boolean visible, boolean enable) {
        if (mUseFingerTextView != null) {
            // Visibility and enabled state are set independently, so a visible link can be
            // disabled and drawn at 0.38 alpha.
            mUseFingerTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
            mUseFingerTextView.setEnabled(enable);
            mUseFingerTextView.setAlpha(enable ? TEXT_ENABLE_ALPHA : TEXT_DISABLE_ALPHA);
        }
    }

    public final void updateBioTitleMargin() {
        if (!isViewBind()) {
            return;
        }
        // Does nothing while the PIN panel shows, leaving the toolbar and title margin unchanged
        // until a later call made with the biometric panel visible.
        if (isPinViewVisible()) {
            return;
        }
        if (isNeedAdjustView()) { // 隐藏标题栏，修改标题位置
            mToolbarContainer.setVisibility(View.GONE);
            marginLayoutParams(mBioTitleTextView).ifPresent(marginLayoutParams -> {
                // Example: window height 2000 gives 440. With the status-bar deduction of 100 it
                // becomes 340, and the result never drops below 0.
                int originTopMargin = (int) (mWindowHeight * 0.22f);
                // 窗口模式 102 时扣除状态栏高度
                marginLayoutParams.topMargin = mWindowMode == 102
                        ? Math.max(0, originTopMargin - mStatusBarHeight)
                        : originTopMargin;
                mBioTitleTextView.setLayoutParams(marginLayoutParams);
            });
        } else {
            // In the normal layout the toolbar returns and the title's top margin is reset to 0.
            mToolbarContainer.setVisibility(mIsActionbarHidden ? View.INVISIBLE : View.VISIBLE);
            marginLayoutParams(mBioTitleTextView).ifPresent(marginLayoutParams -> {
                marginLayoutParams.topMargin = 0;
                mBioTitleTextView.setLayoutParams(marginLayoutParams);
            });
        }
    }

    public final void updateButtonsLayoutMargin(View parent, int resId) {
        if (!isViewBind()) {
            return;
        }
        View buttonsLayout = findViewById(parent, resId);
        // The bind guard means onInitViews has already set mWindowHeight. Example: a fixed margin
        // of 120 with height 2000 gives min(120, 100) = 100, and height 3000 gives 120.
        int mButtonsLayoutMarginBottom = (int) Math.min(mBottomFixedMargin, mWindowHeight * 0.05f);
        marginLayoutParams(buttonsLayout).ifPresent(marginLayoutParams -> {
            Logger.info(TAG, "updateButtonsLayoutMargin ", mButtonsLayoutMarginBottom);
            marginLayoutParams.bottomMargin = mButtonsLayoutMarginBottom;
            buttonsLayout.setLayoutParams(marginLayoutParams);
        });
    }

    public final boolean isFingerPosCloseToBottom(int fingerPosY, int fingerIconH) {
        // Returns false instead of dividing by zero. Example: position 1800 with icon height 2400
        // gives a ratio of 0.75, which is true.
        if (fingerIconH == 0) {
            return false;
        }
        return fingerPosY * 1.0f / fingerIconH >= FINGER_POS_THRESHOLD;
    }

    /**
     * 更新提示文本，并按需发送无障碍播报
     */
    public final void updateHintText(int errorResId, String errorHint, boolean isSetError, boolean isAnnounce) {
        if (!isViewBindWithLog(TAG, "updateHintText")) {
            return;
        }
        // Only one of the two hint views is shown: the error view when isSetError is true,
        // otherwise the scan view. The text goes into the view that is shown.
        TextView bioHintTextView = mBioScanHintTextView;
        int scanHintVisible = View.VISIBLE;
        int errorHintVisible = View.GONE;
        if (isSetError) {
            scanHintVisible = View.GONE;
            bioHintTextView = mBioErrorHintTextView;
            errorHintVisible = View.VISIBLE;
        }
        mBioScanHintTextView.setVisibility(scanHintVisible);
        mBioErrorHintTextView.setVisibility(errorHintVisible);

        // A nonzero resource id takes precedence over errorHint. With id 0, the errorHint string
        // is used for both display and announcement.
        if (errorResId != 0) {
            bioHintTextView.setText(errorResId);
        } else {
            bioHintTextView.setText(errorHint);
        }
        if (isAnnounce) {
            String text = (errorResId != 0) ? getAppResources().getString(errorResId) : errorHint;
            AccessibilityHelper.getInstance(mAppContext).sendAnnouncementEvent(text);
        }
    }

    /**
     * Called from bindAndInitViews after the base views are resolved and before the bound flag is
     * set.
     */
    public abstract void onBindViews(View contentView);

    public abstract int bioErrorHintResId();

    public abstract int bioScanHintResId();

    public abstract int bioTitleResId();

    public abstract int biometricViewLayoutResId();

    public abstract int pinViewLayoutResId();

    /**
     * The base class always passes false when resolving this id.
     */
    public abstract int usePasswordButtonsLayoutResId(boolean supportAuth);

    public abstract int accessAppTitleStringId();

    public abstract int accessAppLockTitleStringId();

    @Override
    public boolean shouldCheckOneHandMode() {
        return false;
    }

    @Override
    public boolean isSupportUseFingerprintButton() {
        return false;
    }
}
