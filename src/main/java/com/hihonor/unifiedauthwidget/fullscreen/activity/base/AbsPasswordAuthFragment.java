/*
 * Base fragment for password authentication that counts failed attempts through an
 * AppLockTimeKeeper and locks input once no chances remain. A wrong entry goes through
 * promptPasswordInputFailed to increasePasswordRetry. That method either shows the
 * remaining-chance hint or locks the pad and starts two countdowns. The first is a system lock
 * CountDownTimer driven by the keeper's remaining lock time. The second is a local countdown
 * supplied by subclasses, whose ticks arrive through the LockTimeListener callbacks. While the
 * system countdown runs those callbacks are ignored, and lock checks are skipped until
 * initTimeKeeper (called in onCreate and onResume) has set a keeper.
 */
package com.hihonor.unifiedauthwidget.fullscreen.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;

import coau.LockTimeListener;
import coau.TimeTick;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityCountdown;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.AppLockTimeKeeper;
import com.hihonor.unifiedauthwidget.common.utils.password.AuthRetryUtils;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 认证密码Fragment基类
 */
public abstract class AbsPasswordAuthFragment extends AbsPasswordFragment implements LockTimeListener {
    public static final String TAG = "AbsPasswordAuthFragment";

    //全局错误计数时间管理
    public AppLockTimeKeeper mTimeKeeper = null;

    // 系统锁屏剩余时间倒计时任务
    public final AtomicBoolean mIsInCountDownProgress = new AtomicBoolean(false);

    /**
     * The running system lock countdown, or null. It is reused while non-null and set to null when
     * cancelled or finished; mIsInCountDownProgress tells whether start has been called on it.
     */
    public LockScreenCountDown mCountDownTimer = null;

    public AccessibilityCountdown mAccessibilityCountdown = new AccessibilityCountdown();

    /**
     * Set on the first onResume and never cleared here, so only the first resume clears the error
     * hint in resumeDefaultComponentAttr.
     */
    public AtomicBoolean mIsResumed = new AtomicBoolean(false);

    /**
     * True between onResume and onPause; it gates showing the keyboard after a lock ends and
     * accessibility announcements of the remaining time.
     */
    public AtomicBoolean mIsResuming = new AtomicBoolean(false);

    /**
     * True while a lockout countdown is running; it stops onMultiWindowFocusChanged from starting
     * the lock again.
     */
    public AtomicBoolean mIsCountDownTicking = new AtomicBoolean(false);

    /**
     * Clears the progress flag even when no timer exists, so onTimeTick and onTimeFinish stop
     * deferring to the system countdown.
     */
    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            Logger.info(TAG, "LockScreenCountDown unregisterTimerCallback");
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mIsInCountDownProgress.set(false);
    }

    private void increasePasswordRetry() {
        if (mTimeKeeper != null) {
            // addErrorCount records the failure and returns the chances left. A result of 3 shows
            // the error hint with 3 formatted for the current locale, while 0 locks input and
            // starts both countdowns.
            int remainingChance = mTimeKeeper.addErrorCount();
            //是否出现失败次数过多场景
            if (remainingChance == 0) {
                onPasswordLockout(true);
                startPasswordCountdown();
            } else {
                String errorMsg = mAppContext.getString(
                    R.string.app_lock_passwd_error,
                    NumberFormat.getInstance().format(remainingChance));
                updatePasswordErrorHintMsg(errorMsg, false, false);
            }
        } else {
            Logger.error(TAG, "getRemainingChance mTimeKeeper is null");
        }
    }

    /**
     * 判断是否需要全量恢复
     * @param isTimeTick 倒计时是否结束
     */
    private void resumeDefaultComponentAttr(boolean isTimeTick) {
        // The number pad is enabled only when no keyboard is in use and the password attribute is
        // not 5.
        setNumPadStatus(!mIsUseKeyboard && (mPasswordAttr != 5));
        setEditTextEnabled(true);
        Logger.info(TAG, "isTimeTick: ", isTimeTick, " mIsResumed: ", mIsResumed.get());
        // On later resumes the last error hint stays visible; it is cleared only on the first
        // resume or when a countdown ends.
        if (!mIsResumed.get() || isTimeTick) {
            updatePasswordErrorHintMsg(null, true, false);
        }
        updatePasswordHintMsg(getPasswordHint());
    }

    private void startPasswordCountdown() {
        startSystemLockCountDown();
        startLocalPasswordCountDown();
        mIsCountDownTicking.set(true);
    }

    private void startSystemLockCountDown() {
        // Only the system countdown is skipped for password type 1; startPasswordCountdown still
        // starts the local one.
        if (mTimeKeeper == null || mPasswordType == 1) {
            return;
        }
        long remainLockedElapseTime = mTimeKeeper.getRemainLockedTime();
        Logger.info(TAG, "startSystemLockCountDown: ", remainLockedElapseTime);
        if (remainLockedElapseTime > 0) {
            // A remaining time of 30000 ms gives a 30-second timer that ticks once per second. An
            // existing timer is reused and is not started again while already running.
            if (mCountDownTimer == null) {
                mCountDownTimer = new LockScreenCountDown(remainLockedElapseTime,
                        1000L);
            }
            if (!mIsInCountDownProgress.get()) {
                Logger.info(TAG, "mCountDownTimer start");
                mCountDownTimer.start();
                mIsInCountDownProgress.set(true);
            }
        } else if (mIsInCountDownProgress.get() && remainLockedElapseTime == 0L) {
            cancelCountDownTimer();
        }
    }

    public abstract void startLocalPasswordCountDown();

    public abstract void cancelLocalPasswordCountDown();

    /**
     * Returns true after locking input and starting the countdowns when the keeper has no chances
     * left; onResume uses the result to keep input blocked.
     */
    public boolean checkAndStartPasswordCountdown() {
        if (mTimeKeeper == null) {
            Logger.warn(TAG, "checkAndStartPasswordCountdown mTimekeeper = null");
            return false;
        }
        int remainingChance = mTimeKeeper.getRemainingChance();
        Logger.info(TAG, "checkAndStartPasswordCountdown, remainChange:", remainingChance,
                " passwordType:", mPasswordType);
        if (remainingChance <= 0) {
            //失败次数过多, 并处于锁定倒计时状态
            onPasswordLockout(true);
            startPasswordCountdown();
            return true;
        }
        return false;
    }

    /**
     * Creates the keeper only once. Type 1 uses a fixed key, type 2 uses a key derived from the
     * password attribute, and any other type leaves it null.
     */
    public void initTimeKeeper() {
        if (mTimeKeeper != null) {
            return;
        }
        if (mPasswordType == 1) {
            mTimeKeeper = AppLockTimeKeeper.getTimeKeeper(mAppContext, "_AUTH_LOCK_WORD")
                .orElse(null);
        } else if (mPasswordType == 2) {
            mTimeKeeper = AppLockTimeKeeper.getTimeKeeper(mAppContext,
                    AuthRetryUtils.getLockScreenSuffix(mPasswordAttr)).orElse(null);
        } else {
            Logger.warn(TAG, "init time keeper password type is invalid");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTimeKeeper();
    }

    @Override
    public void onDestroy() {

        cancelCountDownTimer();
        cancelLocalPasswordCountDown();
        mIsCountDownTicking.set(false);

        super.onDestroy();
    }

    @Override
    public void onMultiWindowFocusChanged(boolean hasFocus) {
        super.onMultiWindowFocusChanged(hasFocus);
        // The lock is checked again only when focus returns and no countdown is already ticking,
        // so a running countdown is never restarted.
        if (!hasFocus || mIsCountDownTicking.get()) {
            return;
        }
        checkAndStartPasswordCountdown();
    }

    /**
     * 密码可用， 锁屏倒计时和本地倒计时都结束的情况下
     */
    public void onPasswordAvailable() {
        // The keyboard is shown only between onResume and onPause and only while the PIN view is
        // visible.
        if (!mIsResuming.get() || !isPinViewVisible()) {
            return;
        }
        showKeyboard(mIsUseKeyboard);
    }

    /**
     * 密码验证锁定状态
     */
    public void onPasswordLockout(boolean lockout) {
        clearPasswordBuf();
        setNumPadStatus(false);
        setEditTextEnabled(false);
        showKeyboard(false);
    }

    @Override
    public void onPause() {
        showKeyboard(false);
        mIsResuming.set(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsResuming.set(true);

        initTimeKeeper();

        // If the lock is still active, input stays blocked; otherwise the default input state is
        // restored with isTimeTick false.
        boolean needBlockInteraction = checkAndStartPasswordCountdown();
        if (!needBlockInteraction) {
            resumeDefaultComponentAttr(false);
        }
        mIsResumed.set(true);
    }

    @Override
    public void onTimeFinish() {
        Logger.info(TAG, "onTimeFinish called");
        if (mIsInCountDownProgress.get()) {
            // 如果系统锁屏倒计时任务未结束，则等待系统锁屏的倒计时任务结束时再恢复
            Logger.info(TAG, "onTimeFinish: LockScreen countDown start");
            return;
        }
        // Runs only once the local countdown ends with no system countdown pending: it restores
        // input, stops the local countdown and resets the accessibility remaining time.
        resumeDefaultComponentAttr(true);
        cancelLocalPasswordCountDown();
        mIsCountDownTicking.set(false);
        mAccessibilityCountdown.resetOriginRemainTime();
        //密码可用
        onPasswordAvailable();
    }

    @Override
    public void onTimeTick(TimeTick timeTick) {
        if (mIsInCountDownProgress.get()) {
            // 如果系统锁屏倒计时任务未结束，则等待系统锁屏的倒计时任务结束时再恢复
            Logger.info(TAG, "onTimeTick: LockScreen countDown start");
            return;
        }

        // Shows the remaining lock time as the error hint; accessibility announcements are sent
        // only while the fragment is resumed.
        String text = AuthRetryUtils.getRemainingLockoutTime(mAppContext, timeTick);
        updatePasswordErrorHintMsg(text, false, true);

        if (mIsResuming.get()) {
            mAccessibilityCountdown.sendAnnouncementEventIfTick(mAppContext, timeTick, text);
        }
    }

    public void promptPasswordInputFailed() {
        Logger.info(TAG, "promptPasswordInputFailed");
        showInputErrorAction();
        increasePasswordRetry();
    }


    /**
     * 验证成功返回前端结果
     */
    public void setResultOk() {
        // Typed input is cleared before the activity check, so it is cleared even when the
        // fragment has no activity and no result is set.
        clearPasswordBuf();
        Activity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }
        parentActivity.setResult(Activity.RESULT_OK);
        parentActivity.finish();
    }

    @Override
    public boolean shouldShowForgetPwd() {
        return mShouldShowPassword;
    }

    public void showKeyboard(boolean show) {
        Logger.info(TAG, "showKeyboard");
        // With no keeper or no chances left the keyboard is hidden, whatever show asks for.
        if (mTimeKeeper != null && mTimeKeeper.getRemainingChance() > 0) {
            showKeyboard(mIsUseKeyboard, show);
        } else {
            showKeyboard(false, false);
        }
    }

    /**
     * 应用锁计时器
     */
    public class LockScreenCountDown extends CountDownTimer {

        public LockScreenCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // 应用锁倒计时任务结束时才能刷新界面，不能判断个人计时任务是否结束
            Logger.info(TAG, "LockScreenCountDown onCountDownFinish");
            resumeDefaultComponentAttr(true);
            cancelLocalPasswordCountDown();
            // Nulling the timer and clearing both flags lets a later lockout create a fresh timer,
            // and lets onTimeTick handle local ticks again.
            mCountDownTimer = null;
            mIsInCountDownProgress.set(false);
            mIsCountDownTicking.set(false);
            //密码可用
            onPasswordAvailable();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Logger.info(TAG, "LockScreenCountDown onCountDownTick");
            // Wraps the remaining milliseconds in the keeper's tick type so the same formatter
            // used by onTimeTick builds the hint text.
            AppLockTimeKeeper.AppLockTimeTickInfo timeTick = new AppLockTimeKeeper.AppLockTimeTickInfo();
            timeTick.setTime(millisUntilFinished);
            String text = AuthRetryUtils.getRemainingLockoutTime(mAppContext, timeTick);
            updatePasswordErrorHintMsg(text, false, true);
        }
    }
}
