/*
 * Checks a lock screen password or pattern supplied as plain text and reports the outcome through
 * a Response. authenticate validates the request bundle, stores it in mExtras, moves mState to
 * authenticating and hands the text to the shared LockPatternHelper along with
 * mPasswordCheckCallback. The helper then calls onChecked, which reports success or failure and
 * returns the state to idle. init and release move the state between idle and no_init, and cancel
 * marks it canceled so that a later onChecked reports nothing. Retry counts and lock times come
 * from the AppLockTimeKeeper selected by the current password attribute.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import coau.CountdownHolder;
import coau.TimeTick;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Authenticator;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;
import com.hihonor.unifiedauthwidget.common.authenticator.state.State;
import com.hihonor.unifiedauthwidget.common.authenticator.state.StateTransition;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.AppLockTimeKeeper;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.LockPatternHelper;
import com.hihonor.unifiedauthwidget.common.utils.password.AuthRetryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * 锁屏密码识别器
 *
 */
public class LockScreenPasswordAuthenticator implements Authenticator, AuthenticatorConstant {
    public static final String TAG = "LockScreenPasswordAuthenticator";

    // LockPatternUtilsEx 完整类路径
    public static final String LOCK_PATTERN_EX_CLASS = "com.hihonor.android.widget.LockPatternUtilsEx";

    /**
     * Shared helper obtained once in the constructor; it runs the checks and supplies the password
     * attribute and the enrolment test.
     */
    public final LockPatternHelper mLockPatternHelper;

    /**
     * 锁屏密码识别器的运行状态，初始为no_init
     */
    public final State mState = new State("no_init");

    /**
     * One callback instance is reused for every check, and it reads mState and mExtras of this
     * authenticator at the moment it is called.
     */
    public final PasswordCheckCallback mPasswordCheckCallback;

    public final Context mContext;

    public final Response mLockScreenPasswordAuthResponse;

    /**
     * Bundle of the latest request that passed validation; each accepted authenticate call
     * replaces it, and a success result carries it as extras.
     */
    public Bundle mExtras;

    /**
     * 锁屏密码校验结果回调
     *  - 参考 {@link LockScreenPasswordAuthenticator#mPasswordCheckCallback}
     */
    public class PasswordCheckCallback implements LockPatternHelper.OnCheckCallback {
        private PasswordCheckCallback() {
        }

        @Override
        public void onChecked(boolean matched, int throttleTimeout) {
            // Any state other than authenticating, for example canceled after cancel(), means the
            // outcome is not reported: the authenticator only returns to idle.
            if (!"authenticating".equals(getState())) {
                switchNextState("idle");
                return;
            }
            // Enters authenticated before reporting, so getState reads authenticated while the
            // response runs; idle is set only after the response returns.
            switchNextState("authenticated");
            if (matched) {
                // LockPatternHelper.onCheckCallback 回调，用于对外抛出response中onAuthenticateSucceeded（）接口
                mLockScreenPasswordAuthResponse.onAuthenticateSucceeded(new AuthenticationResult.Builder(
                        getType(), 0).setExtras(mExtras).build().getSuccessResult());
            } else {
                // 锁屏密码识别失败回调
                mLockScreenPasswordAuthResponse.onAuthenticateFailed(getType());
            }
            switchNextState("idle");
        }
    }

    public LockScreenPasswordAuthenticator(Context context, Response lockScreenPasswordAuthResponse) {
        mContext = context;
        mLockScreenPasswordAuthResponse = lockScreenPasswordAuthResponse;
        mLockPatternHelper = LockPatternHelper.getInstance(mContext);
        mPasswordCheckCallback = new PasswordCheckCallback();
    }

    /**
     * 调用{@code mState}对象的switchNextState(...)状态切换方法，切换锁屏密码识别器运行状态
     *
     * @param nextState 即将切换状态名
     */
    private void switchNextState(String nextState) {
        StateTransition.transitAuthenticatorState(mState, nextState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authenticate(int errorCodeDescription, Bundle extraData) {
        // Both plainText and authToken must be non-empty. A missing bundle or key reports
        // ERROR_PARAM_INVALID through the response and returns false before mState or mExtras
        // change.
        if (extraData == null  ||TextUtils.isEmpty(extraData.getString("plainText"))){
            mLockScreenPasswordAuthResponse.onAuthenticateError(getType(), ERROR_PARAM_INVALID);
            Logger.error(TAG, "not contains plain text or empty");
            return false;
        }

        // authToken is only checked for presence; it stays inside mExtras and is not passed to the
        // helper.
        if (TextUtils.isEmpty(extraData.getString("authToken"))) {
            mLockScreenPasswordAuthResponse
                    .onAuthenticateError(getType(), ERROR_PARAM_INVALID);
            Logger.error(TAG, "not contains token");
            return false;
        }

        mExtras = extraData;

        LockPatternHelper lockPatternHelper = LockPatternHelper.getInstance(mContext);
        int passwordAttr = lockPatternHelper.getPasswordAttr();
        // The state must be authenticating before the check starts, because onChecked discards
        // outcomes that arrive in any other state.
        switchNextState("authenticating");

        // 密码属性为5时按图案校验，否则按密码校验
        if (passwordAttr == 5) {
            mLockPatternHelper.checkPattern(extraData.getString("plainText"), mPasswordCheckCallback);
        } else {
            mLockPatternHelper.checkPassword(extraData.getString("plainText"), mPasswordCheckCallback);
        }
        // true means the check was started, not that it matched; the match result arrives through
        // onChecked.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canUseCredentialSimultaneously() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cancel() {
        // Sets the name directly instead of using switchNextState, and a check still in progress
        // then ends in idle with no response call.
        mState.setStateName("canceled");
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @implNote {@code getEnrolledIds()} 对于锁屏密码识别器来说，即不存在录入动作，更不存在单个录入项的概念，
     * 故该方法默认对锁屏密码识别器无意义
     */
    @Override
    public List<Integer> getEnrolledIds() {
        return new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRemainingNum() {
        // Looks up the time keeper keyed by the suffix for the current password attribute; 0 when
        // no keeper exists.
        return AppLockTimeKeeper.getTimeKeeper(mContext
                            , AuthRetryUtils.getLockScreenSuffix(mLockPatternHelper.getPasswordAttr()))
                        .map(AppLockTimeKeeper::getRemainingChance).orElse(0);
    }

    /**
     * 若已无剩余重试次数，返回计时器的剩余锁定时间；否则返回原始计时器的剩余时间
     *
     * @return 锁屏密码识别器的剩余锁时间
     */
    @Override
    public long getRemainingTime() {
        Optional<AppLockTimeKeeper> lockTimeKeeper = AppLockTimeKeeper.getTimeKeeper(mContext
                , AuthRetryUtils.getLockScreenSuffix(mLockPatternHelper.getPasswordAttr()));
        int remainAllowedRetryCount = lockTimeKeeper.map(AppLockTimeKeeper::getRemainAllowedRetryCount).orElse(0);
        // With no keeper the count defaults to 0, so this branch runs and its lookup also yields
        // 0.
        if (remainAllowedRetryCount == 0) {
            // 若被停用，则剩余停用时间等于计时器的剩余时间
            return lockTimeKeeper.map(AppLockTimeKeeper::getRemainLockedTime).orElse(0L);
        } else {
            // 若未被停用，则返回原始计时器的剩余时间
            return lockTimeKeeper.map(AppLockTimeKeeper::getOriginTimeKeeper)
                    .map(CountdownHolder::getTimeTick)
                    .map(TimeTick::getMillisUntilFinished)
                    .orElse(0L);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getState() {
        return mState.getStateName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticatorType getType() {
        return AuthenticatorType.LOCK_SCREEN_PWD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasEnrolledData() {
        return mLockPatternHelper.hasPasswordOrPatternLock();
    }

    /**
     * 1. 初始化的锁屏密码识别器，初始状态为{@code no_init}
     * <p>
     * 2. 判断设备是否存在锁屏密码或图案，若存在则将锁屏密码识别器状态切换至{@code idle}，否则保持{@code no_init}状态
     *
     * {@inheritDoc}
     */
    @Override
    public void init() {
        mState.setStateName(
                mLockPatternHelper.hasPasswordOrPatternLock() ?
                "idle" :
                "no_init");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // Resets to no_init unconditionally, so init must run again to get back to idle.
        mState.setStateName("no_init");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetTimeout() {
        AuthRetryUtils.resetPasswordTimeKeeper(2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return TAG;
    }
}
