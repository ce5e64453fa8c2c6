/*
 * Drives the face-unlock screen. It binds the face views and sizes them to the window height,
 * wires the tap-to-retry areas, and reacts to face and fingerprint results by starting FaceView
 * animations, swapping in a result image and rewriting the hint text from plural strings.
 * mIsFaceAnimating records whether an animation is in progress: the start paths set it, and the
 * animation listeners or the lockout handlers clear it. A fingerprint failure starts a
 * three-second countdown that later restores the retry hint, and every result and countdown
 * handler cancels that timer before writing its own text. Subclasses supply the plural ids for the
 * fingerprint failure and face lockout messages.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.common.widget.FaceView;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.DoubleClickListener;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.OnFaceAnimEndListener;

/**
 * AbstractFaceViewController Activity View处理基类
 */
public abstract class AbstractFaceViewController extends AbstractViewController {

    /**
     * Tag passed to isViewBindWithLog and Logger so skipped calls can be traced to this
     * controller.
     */
    public static final String TAG = "AbstractFaceViewController";

    /**
     * How long the fingerprint failure tip stays before the retry hint is shown again, in milliseconds
     */
    public static final long THREE_SECOND_TIME_MILLIS = 3000;

    /**
     * Serves two purposes: it is the tick interval of PrintTipCountDown, and it is the divisor
     * that turns remaining milliseconds into seconds in getRemainedSecondsString.
     */
    public static final long COUNT_DOWN_INTERVAL = 1000;

    /**
     * Number of consecutive failures shown in the lockout prompts
     */
    public static final int FACE_MAXIMUM_FAILURES = 5;

    /**
     * Layout holding the face logo, its top margin is adjusted to the window height
     */
    public View mFaceLogoViewLayout;

    /**
     * Face view image view
     */
    public FaceView mFaceLockImage;

    /**
     * Result image shown after fingerprint success or lockout
     */
    public ImageView mLockResultImage;

    /**
     * Face identification hot spot area
     */
    public View mFaceRetryHotArea;

    /**
     * Face content view, adjusting the margin top size
     */
    public View mFaceContentView;

    /**
     * Toolbar hot area, clickable for face retry
     */
    public View mToolbarHotArea;

    /**
     * Face recognition interface top view
     */
    public View mFaceContentMarginView;

    /**
     * Set by onFaceAuthSuccess just before the success animation starts, and called when that
     * animation ends; it stays set until the next success replaces it.
     */
    public OnFaceAnimEndListener mOnFaceAnimEndListener = null;

    /**
     * Turned on when a face animation starts and off by the listeners' onAnimEnd or by either
     * lockout handler; isAnimating returns it.
     */
    public boolean mIsFaceAnimating = false;

    /**
     * Read by showFaceHintText: when false, the success hint is not shown and an error is logged
     * instead.
     */
    public boolean mIsFaceIdBind = false;

    /**
     * Countdown that restores the retry hint after a fingerprint failure tip
     */
    public PrintTipCountDown mPrintTipCountDown = null;

    /**
     * No setup of its own; views are looked up later in onBindViews.
     */
    public AbstractFaceViewController(Activity activityContext, AuthenticationParams authenticationParams) {
        super(activityContext, authenticationParams);
    }

    /**
     * Remaining time in seconds
     *
     * @param resources resources
     * @param remainingTime remaining time in milliseconds
     * @return Remaining time in seconds
     */
    private String getRemainedSecondsString(Resources resources, long remainingTime) {
        // Integer division truncates, so 4500 ms gives 4 seconds. The quantity argument below is
        // 0, so the plural form is chosen as if for zero, whatever the number of seconds.
        int seconds = (int) (remainingTime / COUNT_DOWN_INTERVAL);
        return resources.getQuantityString(R.plurals.applock_try_again_new, 0, seconds);
    }

    /**
     * updateFaceRetryClick
     *
     * @param isClickable isClickable
     */
    public void updateFaceRetryClick(boolean isClickable) {
        // The bound view fields are dereferenced below without null checks, so nothing is touched
        // until the views are bound.
        if (!isViewBind()) {
            return;
        }

        mBioTitleTextView.setClickable(isClickable);
        mBioErrorHintTextView.setClickable(isClickable);
        mFaceLockImage.setClickable(isClickable);
        mFaceRetryHotArea.setClickable(isClickable);
        mFaceContentView.setClickable(isClickable);

        // This field is assigned only in initToolbarArea, for the app-launch activity, so it can
        // be null here.
        if (mToolbarHotArea != null) {
            mToolbarHotArea.setClickable(isClickable);
        }

        AccessibilityHelper accessibilityHelper = AccessibilityHelper.getInstance(mAppContext);
        // Accessibility importance changes only while a screen reader is on: face image and hot
        // area are hidden from the reader while retry is disabled, and exposed again when it is
        // enabled.
        if (accessibilityHelper.isScreenReaderEnable()) {
            int importantForAccessibility =
                    isClickable ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO;
            mFaceLockImage.setImportantForAccessibility(importantForAccessibility);
            mFaceRetryHotArea.setImportantForAccessibility(importantForAccessibility);
            // The retry description is set only when enabling; disabling leaves the last
            // description in place.
            if (isClickable) {
                mFaceLockImage.setContentDescription(
                        mAppContext.getString(R.string.app_lock_face_error_click_retry_new));
            }
        }
    }

    @Override
    public void setDefaultBiometricView(boolean isFirstEnroll) {
        // Any default biometric view starts with retry taps disabled; isFirstEnroll is not used.
        updateFaceRetryClick(false);
    }

    @Override
    public void updateFaceCountDownText(int countDownSeconds) {
        if (!isViewBindWithLog(TAG, "updateFaceCountDownText")) {
            return;
        }

        // Cancels any pending fingerprint tip timer, whose onFinish would otherwise overwrite this
        // countdown text.
        cancelPrintTipCountDown();
        Resources resources = getActivityResources();
        // The "try again" text is nested as the second format argument of the lockout plural,
        // after FACE_MAXIMUM_FAILURES. For example, 5 and the text built from 30 seconds become
        // one message.
        String hitText = resources.getQuantityString(R.plurals.applock_try_again_new, 0, countDownSeconds);
        String finalErrorStr = resources.getQuantityString(
                faceLockoutPluralsId(),
                0, FACE_MAXIMUM_FAILURES, hitText);
        // Resource id 0 plus a literal string is the pattern used wherever the text is built
        // locally rather than taken from a single resource.
        updateHintText(0, finalErrorStr, true, false);
        // Announces only while the biometric view is shown; sendAnnouncementEventIfTick receives
        // the seconds and decides per tick whether to speak.
        if (isBioViewVisible()) {
            mAccessibilityCountdown.sendAnnouncementEventIfTick(mAppContext, countDownSeconds, finalErrorStr);
        }
    }

    @Override
    public void updateFingerprintCountDownText(int countDownSeconds) {
        if (!isViewBindWithLog(TAG, "updateFingerprintCountDownText")) {
            return;
        }

        cancelPrintTipCountDown();
        String hitText = getActivityResources()
                .getQuantityString(R.plurals.applock_try_again_new, 0, countDownSeconds);
        // Unlike the face countdown, this always uses the combined finger-and-face locked plural,
        // not the subclass's faceLockoutPluralsId.
        String finalErrorStr = getActivityResources()
                .getQuantityString(R.plurals.applock_finger_and_face_error_locked_new, 0, FACE_MAXIMUM_FAILURES,
                        hitText);
        updateHintText(0, finalErrorStr, true, false);
        if (isBioViewVisible()) {
            mAccessibilityCountdown.sendAnnouncementEventIfTick(mAppContext, countDownSeconds, finalErrorStr);
        }
    }

    @Override
    public void updateView() {

    }

    @Override
    public void onInitViews() {
        // The toolbar hot area is resolved before updateFaceRetryClick, so it is disabled along
        // with the other retry targets.
        super.onInitViews();
        initToolbarArea();
        updateFaceRetryClick(false);
        mBiometricView.setClickable(false);
        // Layout sizing runs last, once views and toolbar visibility are set up.
        selfAdjustIfNeed();
    }

    private void initFaceContentViewMargin() {
        int marginTop = getDimenPixel(R.dimen.applock_margin_top_to_toolbar);
        marginLayoutParams(mFaceContentMarginView).ifPresent(layoutParams -> {
            // When the view needs adjusting, the spacer collapses to zero height instead of
            // keeping the toolbar margin.
            layoutParams.height = isNeedAdjustView() ? 0 : marginTop;
            mFaceContentMarginView.setLayoutParams(layoutParams);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, int lastScreenOrientation) {
        super.onConfigurationChanged(newConfig, lastScreenOrientation);
        // The super call runs first, even when views are unbound; only the sizing below depends on
        // binding.
        if (!isViewBindWithLog(TAG, "onConfigurationChanged")) {
            return;
        }
        // Sizing is recomputed after a configuration change because it is derived from the window
        // height.
        selfAdjustIfNeed();
    }

    private void initFaceImageSizeAndMargin() {
        int faceSize = getDimenPixel(R.dimen.face_layout_size);
        int faceLogoTopMargin = getDimenPixel(R.dimen.applock_finger_guide_image_margin_top);
        // The face image is capped at 20% of the window height. With a 300 px size: a 1200 px
        // window gives min(300, 240) = 240, and a 2000 px window keeps 300.
        int faceImageWidthHeight = (int) Math.min(faceSize, mWindowHeight * 0.2f);

        marginLayoutParams(mFaceLogoViewLayout).ifPresent(layoutParams -> {
            // The 7% cap on the top margin applies only when adjusting; a 1000 px window limits
            // the margin to 70 px.
            layoutParams.topMargin = isNeedAdjustView() ? (int) Math.min(faceLogoTopMargin, mWindowHeight * 0.07f)
                    : faceLogoTopMargin;
            mFaceLogoViewLayout.setLayoutParams(layoutParams);
        });

        marginLayoutParams(mFaceLockImage).ifPresent(layoutParams -> {
            // Only the height of the face image is forced; the result image below gets the same
            // value for both width and height.
            layoutParams.height = faceImageWidthHeight;
            mFaceLockImage.setLayoutParams(layoutParams);
        });

        marginLayoutParams(mLockResultImage).ifPresent(layoutParams -> {
            layoutParams.height = faceImageWidthHeight;
            layoutParams.width = faceImageWidthHeight;
            mLockResultImage.setLayoutParams(layoutParams);
        });
    }

    private void selfAdjustIfNeed() {
        // No face layout sizing happens while the PIN view is showing.
        if (isPinViewVisible()) {
            return;
        }
        initFaceContentViewMargin();
        initFaceImageSizeAndMargin();
    }

    @Override
    public void bindDoubleClickScreenListener(DoubleClickListener doubleClickListener) {
        if (!isViewBindWithLog(TAG, "bindDoubleClickScreenListener")) {
            return;
        }
        mFaceLockImage.setOnClickListener(doubleClickListener.getSingleClickListener());
        mBioErrorHintTextView.setOnClickListener(doubleClickListener.getSingleClickListener());
        // Face image and error hint always take a single click. The other retry areas use the
        // double-click listener itself, except with a screen reader, where one activation must be
        // enough to retry.
        View.OnClickListener faceRetryHotAreaOnClickListener = doubleClickListener;
        AccessibilityHelper accessibilityHelper = AccessibilityHelper.getInstance(mAppContext);
        if (accessibilityHelper.isScreenReaderEnable()) {
            faceRetryHotAreaOnClickListener = doubleClickListener.getSingleClickListener();
        }
        mFaceRetryHotArea.setOnClickListener(faceRetryHotAreaOnClickListener);

        mBioTitleTextView.setOnClickListener(faceRetryHotAreaOnClickListener);
        mFaceContentView.setOnClickListener(faceRetryHotAreaOnClickListener);
        if (mToolbarHotArea != null) {
            mToolbarHotArea.setOnClickListener(faceRetryHotAreaOnClickListener);
        }
    }

    @Override
    public void bindUseFingerprintListener(View.OnClickListener onClickListener) {
        // The use-fingerprint text view may be absent, in which case the listener is dropped.
        if (mUseFingerTextView != null) {
            mUseFingerTextView.setOnClickListener(onClickListener);
        }
    }

    @Override
    public FaceView faceImageView() {
        return mFaceLockImage;
    }

    private void initToolbarArea() {
        // Only for the app-launch activity with bound views: the toolbar is hidden but the
        // container stays as a transparent area with a visible hot area, and the whole container
        // is removed when adjusting.
        if (isAuthLaunchAppActivity() && isViewBind()) {
            mToolbarContainer.setBackgroundColor(
                    mActivityContext.getColor(android.R.color.transparent));

            View toolbar = findViewById(mToolbarContainer, R.id.app_lock_passwd_hwtoolbar);
            toolbar.setVisibility(View.INVISIBLE);

            mToolbarHotArea = findViewById(mToolbarContainer, R.id.toolbar_hotarea);
            mToolbarHotArea.setVisibility(View.VISIBLE);

            mToolbarContainer.setVisibility(isNeedAdjustView() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onBindViews(View v) {
        // All lookups are scoped to mBiometricView, except the margin view, which is looked up
        // inside mFaceContentView; that view must therefore be assigned first. The v parameter is
        // not used.
        mFaceLockImage = (FaceView) findViewById(mBiometricView, R.id.app_face_lock_image);
        mLockResultImage = (ImageView) findViewById(mBiometricView, R.id.app_lock_result_image);
        mFaceRetryHotArea = findViewById(mBiometricView, R.id.face_retry_hotarea);
        mFaceContentView = findViewById(mBiometricView, R.id.applock_face_content_view);
        mFaceLogoViewLayout = findViewById(mBiometricView, R.id.app_face_lock_layout);
        mFaceContentMarginView = findViewById(mFaceContentView, R.id.applock_face_content_view_margin_top_view);
    }

    @Override
    public View fingerprintImageView() {
        // This layout has no fingerprint image, so callers receive null.
        return null;
    }

    /**
     * Success animation listener: it shows the success hint when the animation starts and forwards
     * its end to the stored listener.
     */
    public final FaceView.FaceDetectedAnimListener mFaceAnimSuccessListener = new FaceView.FaceDetectedAnimListener() {
        @Override
        public void onAnimStart() {
            mIsFaceAnimating = true;
            showFaceHintText();
        }

        @Override
        public void onAnimEnd() {
            mIsFaceAnimating = false;
            if (mOnFaceAnimEndListener != null) {
                mOnFaceAnimEndListener.onAnimEnd();
            }
        }
    };

    private void showFaceHintText() {
        if (mIsFaceIdBind) {
            updateHintText(R.string.applock_face_recognize_success, null, false, true);
        } else {
            Logger.error(TAG, "The face id doesn't bind appLock");
        }
    }

    @Override
    public void onFaceAuthSuccess(OnFaceAnimEndListener onFaceAnimEndListener, AuthenticationResult.SuccessResult ignore) {
        if (!isViewBindWithLog(TAG, "onFaceAuthSuccess")) {
            return;
        }
        cancelPrintTipCountDown();
        // The listener is stored before the animation starts so onAnimEnd can reach it.
        mOnFaceAnimEndListener = onFaceAnimEndListener;
        // 2: face success animation
        mFaceLockImage.startAnimation(2, mFaceAnimSuccessListener, true);
        // Set immediately so isAnimating reports true even before onAnimStart is called back.
        mIsFaceAnimating = true;
    }

    public final FaceView.FaceDetectedAnimListener mFaceAnimFailedListener = new FaceView.FaceDetectedAnimListener() {
        @Override
        public void onAnimStart() {
            mIsFaceAnimating = true;
            // Multi-window always uses the _new retry text; otherwise the _new text is used only
            // when a screen reader is on.
            if (!mIsMultiWindow) {
                int resId = R.string.app_lock_face_error_click_retry;
                AccessibilityHelper accessibilityHelper = AccessibilityHelper.getInstance(mAppContext);
                if (accessibilityHelper.isScreenReaderEnable()) {
                    resId = R.string.app_lock_face_error_click_retry_new;
                }
                updateHintText(resId, null, true, true);
            } else {
                updateHintText(R.string.app_lock_face_error_click_retry_new, null, true, true);
            }
        }

        @Override
        public void onAnimEnd() {
            mIsFaceAnimating = false;
        }
    };

    @Override
    public void onFaceAuthFailed() {
        if (!isViewBindWithLog(TAG, "onFaceAuthFailed")) {
            return;
        }
        cancelPrintTipCountDown();

        // 3: face retry animation
        mFaceLockImage.startAnimation(3, mFaceAnimFailedListener, true);
        mIsFaceAnimating = true;
        // After a face failure the retry areas become clickable, so a tap starts another attempt.
        updateFaceRetryClick(true);
    }

    @Override
    public void onFingerprintAuthSuccess(AuthenticationResult.SuccessResult result) {
        if (!isViewBindWithLog(TAG, "onFingerprintAuthSuccess")) {
            return;
        }

        cancelPrintTipCountDown();
        showFingerprintHintText(result);

        // The face image is hidden in favor of a check-mark result image; the blur theme picks the
        // white variant.
        mFaceLockImage.setVisibility(View.INVISIBLE);
        mLockResultImage.setVisibility(View.VISIBLE);
        mLockResultImage.setImageResource(mIsBlurTheme ? R.drawable.ic_touchid_ic_ok_white :
                R.drawable.ic_touchid_ic_ok);
    }

    @Override
    public void onFingerprintAuthFailed() {
        if (!isViewBindWithLog(TAG, "onFingerprintAuthFailed")) {
            return;
        }

        cancelPrintTipCountDown();
        Resources resources = getActivityResources();
        // The remaining attempt count is used three times: to choose the plural id, as the
        // quantity and as the format argument.
        int remainingNum = mAuthClient.getRemainingNum(AuthenticatorType.FINGERPRINT);
        updateHintText(
                0,
                resources.getQuantityString(fingerprintFailedPluralsId(remainingNum), remainingNum, remainingNum),
                true, true);
        // After three seconds PrintTipCountDown replaces this failure text with the retry hint,
        // unless another handler cancels it first.
        startPrintTipCountDown();
    }

    @Override
    public void onFingerprintAuthLockout() {
        if (!isViewBindWithLog(TAG, "onFingerprintAuthLockout")) {
            return;
        }

        cancelPrintTipCountDown();
        // Lockout shows the prohibit image in place of the face image, with a white variant for
        // the blur theme.
        mFaceLockImage.setVisibility(View.INVISIBLE);
        mLockResultImage.setVisibility(View.VISIBLE);
        mLockResultImage.setImageResource(mIsBlurTheme ? R.drawable.ic_verify_prohibit_white : R.drawable.ic_verify_prohibit);

        Resources resources = getActivityResources();
        // Remaining lockout time is read in milliseconds and converted to whole seconds for the
        // message.
        String hintText = getRemainedSecondsString(resources,
                mAuthClient.getRemainingTime(AuthenticatorType.FINGERPRINT));

        String errorStr = resources.getQuantityString(
                        R.plurals.applock_finger_and_face_error_locked_new, 0, FACE_MAXIMUM_FAILURES, hintText);

        updateHintText(0, errorStr, true, false);
        // Lockout disables retry taps and clears the animation flag, ending any retry in progress.
        updateFaceRetryClick(false);
        mIsFaceAnimating = false;
    }

    @Override
    public void onFaceAuthLockout() {
        if (!isViewBindWithLog(TAG, "onFaceAuthLockout")) {
            return;
        }
        cancelPrintTipCountDown();
        Resources resources = getActivityResources();

        // Same message shape as the fingerprint lockout, but with the face remaining time and the
        // subclass's plural id.
        String hintText = getRemainedSecondsString(resources, mAuthClient.getRemainingTime(AuthenticatorType.FACE));
        String hintTextStr = resources.getQuantityString(
                faceLockoutPluralsId(), 0, FACE_MAXIMUM_FAILURES, hintText);

        updateHintText(0, hintTextStr, true, false);
        updateFaceRetryClick(false);
        mIsFaceAnimating = false;
    }

    @Override
    public boolean isAnimating() {
        return mIsFaceAnimating;
    }

    @Override
    public int bioTitleResId() {
        // The title, scan hint and error hint ids all refer to views with finger-scan ids, which
        // this face controller reuses.
        return R.id.app_lock_finger_scan_title;
    }

    @Override
    public int bioScanHintResId() {
        return R.id.app_lock_finger_scan_hint;
    }

    @Override
    public int bioErrorHintResId() {
        return R.id.app_lock_finger_scan_error_hint;
    }

    @Override
    public int pinViewLayoutResId() {
        return R.id.app_lock_pin_auth_layout;
    }

    @Override
    public int usePasswordButtonsLayoutResId(boolean isLoraExclusiveScreen) {
        // The same layout id is returned whatever the value of isLoraExclusiveScreen.
        return R.id.applock_usepassword_bottom_layout;
    }

    /**
     * Number of consecutive fingerprint failures
     *
     * @param remainingNum remaining attempts
     * @return the num of fingerprintFailed prompt
     */
    public abstract int fingerprintFailedPluralsId(int remainingNum);

    /**
     * Number of consecutive Face recognition failures
     *
     * @return the num of FaceLockout prompt
     */
    public abstract int faceLockoutPluralsId();

    /**
     * Restores the retry hint when the countdown finishes
     */
    public class PrintTipCountDown extends CountDownTimer {
        /**
         * This inner class is not static, so it calls the controller's updateHintText and reads
         * mIsMultiWindow at finish time.
         */
        public PrintTipCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long restTime) {

        }

        @Override
        public void onFinish() {
            // Restores the retry hint, with the _new variant in multi-window, the same choice as
            // the failure animation.
            if (!mIsMultiWindow) {
                updateHintText(R.string.app_lock_face_error_click_retry, null, true, false);
            } else {
                updateHintText(R.string.app_lock_face_error_click_retry_new, null, true, false);
            }
        }
    }

    /**
     * Cancels the pending print tip countdown
     */
    public final void cancelPrintTipCountDown() {
        if (mPrintTipCountDown != null) {
            // Cancelling keeps the reference; a later start replaces it with a new timer.
            mPrintTipCountDown.cancel();
        }
    }

    /**
     * PrintTip CountDown Task start
     */
    public final void startPrintTipCountDown() {
        // The reference is replaced without cancelling the old timer, so callers cancel first, as
        // onFingerprintAuthFailed does.
        mPrintTipCountDown = new PrintTipCountDown(THREE_SECOND_TIME_MILLIS, COUNT_DOWN_INTERVAL);
        mPrintTipCountDown.start();
    }
}
