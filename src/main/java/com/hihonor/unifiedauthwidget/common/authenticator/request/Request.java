package com.hihonor.unifiedauthwidget.common.authenticator.request;

import android.os.Bundle;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;
import com.hihonor.unifiedauthwidget.common.authenticator.state.State;
import com.hihonor.unifiedauthwidget.common.authenticator.state.StateTransition;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

import java.security.SecureRandom;

/**
 * Request 请求类，表示识别器的识别请求。
 * <p>
 * 每一条请求任务都有一个随机编号 {@code mId}。
 * <p>
 * 当创建{@code Request}请求对象时，便会进入{@code init}状态，之后经历状态流转动作，最终进入{@code finished}或{@code canceled}状态。
 *
 */
public final class Request implements AuthenticatorConstant {
    public static final String TAG = "Request";

    /**
     * Shared by all requests. Ids are random, not sequential, so they may repeat or be negative.
     */
    public static final SecureRandom RANDOM = new SecureRandom();
    /**
     * {@code mId}请求对象的随机编号
     */
    public final int mId;

    /**
     * {@code mType}请求对象指定的认证类型
     */
    public final AuthenticatorType mType;

    /**
     * {@code mIsSticky}请求对象是否常驻：
     * 若为true，则识别结果分发后请求仍保留；
     * 若为false，则识别结果分发后请求切换至{@code finished}状态
     */
    public final boolean mIsSticky;

    /**
     * {@code mParams}表示本次认证请求的参数
     */
    public Bundle mParams;

    /**
     * 此认证请求指定的{@code Response}认证回调
     */
    public final Response mAuthenticationResponse;

    /**
     * {@code mState}表示当前认证请求的状态
     */
    public final State mState;

    /**
     * {@code Request}取消请求动作，即“取消识别”接口
     */
    public void cancel() {
        // Goes through StateTransition, so cancelling from a state it does not allow is only
        // logged and changes nothing.
        switchNextState("canceled");
    }

    /**
     * 获取请求编号
     *
     * @return 随机生成的请求编号
     */
    public int getId() {
        return mId;
    }

    /**
     * 获取请求参数
     *
     * @return 发起本次请求时指定的请求参数
     */
    public Bundle getParams() {
        return mParams;
    }

    /**
     * 获取请求回调
     *
     * @return 发起本次请求时指定的请求回调
     */
    public Response getResponse() {
        return mAuthenticationResponse;
    }

    /**
     * 获取请求类型
     *
     * @return 请求的认证类型
     */
    public AuthenticatorType getType() {
        return mType;
    }

    /**
     * 当前是否为取消状态
     *
     * @return  true 取消状态
     *          false 非取消状态
     */
    public boolean isCanceled() {
        return "canceled".equals(mState.getStateName());
    }

    /**
     * 当前是否为运行状态
     *
     * @return  true 运行状态
     *          false 非运行状态
     */
    public boolean isRunning() {
        return "running".equals(mState.getStateName());
    }

    /**
     * 当前请求是否常驻
     *
     * @return  true 常驻
     *          false 非常驻
     */
    public boolean isSticky() {
        return mIsSticky;
    }

    /**
     * 当前是否为等待状态
     *
     * @return  true 等待状态
     *          false 非等待状态
     */
    public boolean isWaiting() {
        return "wait".equals(mState.getStateName());
    }

    /**
     * 调用{@code StateTransition}状态切换方法，切换认证请求状态
     *
     * @param nextState 即将切换状态名
     */
    public void switchNextState(String nextState) {
        // The transition result is only logged. A refused transition leaves mState unchanged, and
        // the caller is not told.
        Logger.info(TAG, this, " switchNextState: (", mState.getStateName(),
                ") --> (", nextState, ") success:", StateTransition.transitRequestState(mState, nextState));
    }

    public Request(
            AuthenticatorType type,
            Response response,
            boolean isSticky,
            Bundle params) {
        mType = type;
        mAuthenticationResponse = response;
        mParams = params;
        // Drawn once per request. toString prints it through SecurityUtility.printRequestId, not
        // as a plain number.
        mId = RANDOM.nextInt();
        mIsSticky = isSticky;
        // Every request starts in "init". The dispatcher moves it to "wait" or "running" when it
        // is added to a pool.
        mState = new State("init");
    }

    @Override
    public String toString() {
        return "{" +
                "Type = " + mType +
                ", Id = " + SecurityUtility.printRequestId(mId) + "}";
    }
}
