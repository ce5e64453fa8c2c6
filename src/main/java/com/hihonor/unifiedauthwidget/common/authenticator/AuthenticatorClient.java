/*
 * Coordinates authentication requests across authenticator types as a process-wide singleton. It
 * lazily creates one Authenticator per type and routes each Request through RequestDispatcher. A
 * request is started at once if the authenticator is ready, failed with a lockout error if no
 * attempts remain, queued behind a running authentication, or queued while a delayed WaitingTask
 * on the main-looper handler checks readiness again. Authenticator callbacks come back through
 * UnifiedAuthenticationResponse, which turns them into AuthenticationResult events for the
 * dispatcher's group and then posts a step that starts the next waiting request. Separately, when
 * no attempts remain, per-type countdown timers fan remaining-time ticks out to registered
 * TimerCallbacks.
 */
package com.hihonor.unifiedauthwidget.common.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import coau.TimeTick;

import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Authenticator;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;
import com.hihonor.unifiedauthwidget.common.authenticator.api.TimerCallback;
import com.hihonor.unifiedauthwidget.common.authenticator.impl.AuthenticatorFactory;
import com.hihonor.unifiedauthwidget.common.authenticator.request.Request;
import com.hihonor.unifiedauthwidget.common.authenticator.request.RequestDispatcher;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AuthenticatorClient the authenticator entry
 */
public class AuthenticatorClient implements AuthenticatorConstant {
    public static final String TAG = "AuthenticatorClient";

    public static final long COUNT_DOWN_INTERVAL = 1000L;

    public static final int DEFAULT_CODE = -1;

    /**
     * Milliseconds a not-ready authenticator is given before waiting requests fail with
     * ERROR_WAIT_TIMEOUT. RETRY_DELAY (200 ms) replaces it when the request params carry
     * fingerprintAuthType 1.
     */
    public static final int TIME_OUT_WAIT_READY = 2000;

    public static final int RETRY_DELAY = 200;

    /**
     * Serializes enqueueRequest and removeRequest, so the state check and the dispatcher update of
     * one call never interleave with the other. Response callbacks do not take this lock.
     */
    public final Object mRequestLock = new Object();

    /**
     * One authenticator per type, created on first use by authenticatorOf and released and cleared
     * only in release.
     */
    public final Map<AuthenticatorType, Authenticator> mAuthenticatorPool = new ConcurrentHashMap<>();

    /**
     * Holds at most one pending WaitingTask per type; startWait returns early while an entry
     * exists.
     */
    public final Map<AuthenticatorType, WaitingTask> mWaitingTasks = new ConcurrentHashMap<>();

    /**
     * Listeners for each type's countdown. Timer callbacks iterate over a copy, so a listener may
     * unregister while being notified.
     */
    public final Map<AuthenticatorType, HashSet<TimerCallback>> mTimeCallbacks = new ConcurrentHashMap<>();

    /**
     * The running countdown per type. An entry is removed when its timer finishes or when
     * clearCountDownTimer or release runs.
     */
    public final Map<AuthenticatorType, InnerCountDownTimer> mCountDownTimers = new ConcurrentHashMap<>();

    /**
     * Bound to the main looper, so WaitingTasks and the follow-up work posted after each result
     * run on the main thread. The same handler is handed to the dispatcher.
     */
    public final Handler mHandler;

    public final RequestDispatcher mDispatcher;

    public final Response mUnifiedAuthenticationResponse;

    public Context mAppContext;

    /**
     * get instance
     *
     * @return AuthenticatorClient
     */
    public static AuthenticatorClient getDefault() {
        return Holder.INSTANCE;
    }

    /**
     * InnerCountDownTimer
     */
    public class InnerCountDownTimer extends CountDownTimer {
        public final AuthenticatorType mType;

        /**
         * A single TimeTick instance reused for every tick, so callbacks receive the same object
         * with its time updated in place.
         */
        public final InnerTimeTickInfo mTimeTickInfo = new InnerTimeTickInfo();

        /**
         * Volatile so that a flag written by tick and finish callbacks is visible to other threads
         * calling isTicking.
         */
        public volatile boolean mIsTicking = false;

        private InnerCountDownTimer(AuthenticatorType type, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mType = type;
        }

        public boolean isTicking() {
            return mIsTicking;
        }

        @Override
        public void onFinish() {
            // Clears the flag and removes this timer from the map first, so a later
            // registerTimerCallback starts a fresh timer. Biometric authenticators then get their
            // timeout reset before the listeners hear that the countdown finished.
            setTicking(false);
            mCountDownTimers.remove(mType);
            if (mType.isBiometric()) {
                Authenticator authenticator = authenticatorOf(mType);
                authenticator.resetTimeout();
            }
            // Copied so that a callback which unregisters inside onCountDownFinish does not modify
            // the set being iterated.
            HashSet<TimerCallback> timerCallbacks = new HashSet<>(mTimeCallbacks.get(mType));
            for (TimerCallback timerCallback : timerCallbacks) {
                timerCallback.onCountDownFinish(mType);
            }
        }

        @Override
        public void onTick(long totalTime) {
            setTicking(true);
            // totalTime is the milliseconds left until the countdown finishes.
            mTimeTickInfo.setTime(totalTime);
            HashSet<TimerCallback> timerCallbacks = new HashSet<>(mTimeCallbacks.get(mType));
            for (TimerCallback timerCallback : timerCallbacks) {
                timerCallback.onCountDownTick(mType, mTimeTickInfo);
            }
        }

        public void setTicking(boolean ticking) {
            mIsTicking = ticking;
        }

        public class InnerTimeTickInfo extends TimeTick {
            private InnerTimeTickInfo() {
            }

            @Override
            public void setTime(long time) {
                super.setTime(time);
            }
        }
    }

    /**
     * Holder
     */
    public static class Holder {
        /**
         * Holder idiom: INSTANCE is built when Holder is first initialized, on the first
         * getDefault call, and JVM class initialization makes that creation happen once.
         */
        public static final AuthenticatorClient INSTANCE = new AuthenticatorClient(GlobalContext.getContext());
    }

    private AuthenticatorClient(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
        mAppContext = context;
        // The dispatcher shares the main-looper handler. The single response object is later
        // handed to every authenticator the factory creates.
        mDispatcher = new RequestDispatcher(mHandler);
        mUnifiedAuthenticationResponse = new UnifiedAuthenticationResponse();
    }

    /**
     * authenticatorOf
     *
     * @param type type
     * @return Authenticator
     */
    public Authenticator authenticatorOf(AuthenticatorType type) {
        // Returns the cached authenticator. Otherwise it creates one wired to
        // mUnifiedAuthenticationResponse, so all of its callbacks come back to this client, and
        // caches it.
        if (mAuthenticatorPool.containsKey(type)) {
            return mAuthenticatorPool.get(type);
        } else {
            Authenticator authenticator = AuthenticatorFactory.genAuthenticator(type, mAppContext, mUnifiedAuthenticationResponse);
            mAuthenticatorPool.put(type, authenticator);
            return authenticator;
        }
    }

    /**
     * enqueueRequest
     *
     * @param request request
     */
    public void enqueueRequest(Request request) {
        AuthenticatorType type = request.getType();
        synchronized (mRequestLock) {
            // The request is marked "init" before any routing, whichever branch below handles it.
            request.switchNextState("init");
            Authenticator authenticator = authenticatorOf(type);
            // With isEnQueue true, the readiness check first calls init on an authenticator in
            // "no_init" or "lockout" state. The branch order matters: a ready authenticator starts
            // the request at once; zero remaining attempts fails it immediately; a running
            // authentication only queues it.
            if (isReadyToAuth(authenticator, true)) {
                requestNewAuthenticate(authenticator, request, true);
            } else if (isRemainingNumLocked(authenticator)) {
                onAuthenticatorLockout(request, type);
            } else if (isAuthenticating(type)) {
                // Simultaneous-capable authenticators take the request with true, the same flag a
                // started request gets; otherwise it is queued with false until the current
                // authentication ends.
                if (authenticator.canUseCredentialSimultaneously()) {
                    mDispatcher.dispatchRequest(request, true);
                } else {
                    mDispatcher.dispatchRequest(request, false);
                }
            } else {
                Logger.info(TAG, authenticator, " not ready! To wait 2s.");
                mDispatcher.dispatchRequest(request, false);
                Bundle parms = request.getParams();
                if (parms != null) {
                    // Bundle.getInt returns 0 for a missing key, so params without
                    // fingerprintAuthType wait 2000 ms. Value 1 waits only 200 ms.
                    int fingerprintAuthType = parms.getInt("fingerprintAuthType");
                    if (fingerprintAuthType == 1) {
                        startWait(type, RETRY_DELAY);
                        Logger.info(TAG, authenticator, "To wait " + RETRY_DELAY + "ms");
                    } else {
                        startWait(type, TIME_OUT_WAIT_READY);
                        Logger.info(TAG, authenticator, "To wait " + TIME_OUT_WAIT_READY + "ms");
                    }
                } else {
                    Logger.info(TAG, authenticator, " bundle is null");
                    startWait(type, TIME_OUT_WAIT_READY);
                }
            }
        }
    }

    /**
     * getEnrolledIds
     *
     * @param type type
     * @return List
     */
    public List<Integer> getEnrolledIds(AuthenticatorType type) {
        return authenticatorOf(type).getEnrolledIds();
    }

    /**
     * getRemainingNum
     *
     * @param type type
     * @return int
     */
    public int getRemainingNum(AuthenticatorType type) {
        return authenticatorOf(type).getRemainingNum();
    }

    /**
     * registerTimerCallback
     *
     * @param type     - authenticatorType
     * @param callback - TimerCallback
     */
    public void registerTimerCallback(AuthenticatorType type, TimerCallback callback) {
        Authenticator authenticator = authenticatorOf(type);
        // Registration proceeds only when no attempts remain. Otherwise the callback immediately
        // receives onCountDownCancel(type, 0) and no timer is started.
        if (!addTimerCallback(authenticator, type, callback)) {
            return;
        }
        InnerCountDownTimer timer = mCountDownTimers.get(type);
        // A ticking timer reads the callback set on every tick, so the newly added callback is
        // served without a second timer.
        if (timer != null && timer.isTicking()) {
            Logger.info(TAG, "registerTimerCallback already exist ticking");
            return;
        } else if (timer != null) {
            // A timer that exists but is not ticking is cancelled and replaced, so the countdown
            // restarts from the authenticator's current remaining time.
            timer.cancel();
            mCountDownTimers.remove(type);
        }
        startNewCountDownTimer(authenticator);
    }

    /**
     * unregisterTimerCallback
     *
     * @param type     authenticatorType
     * @param callback TimerCallback
     */
    public void unregisterTimerCallback(AuthenticatorType type, TimerCallback callback) {
        // Does nothing for a type that never had callbacks registered.
        HashSet<TimerCallback> timeCallbacks = mTimeCallbacks.get(type);
        if (timeCallbacks != null) {
            timeCallbacks.remove(callback);
        }
    }

    /**
     * removeRequest
     *
     * @param request request
     */
    public void removeRequest(Request request) {
        AuthenticatorType type = request.getType();
        // Runs under the same lock as enqueueRequest, so a removal cannot interleave with a
        // request being routed for the same client.
        synchronized (mRequestLock) {
            mDispatcher.removeRequest(request);
            cancelAuthIfNeed(type);
        }
    }

    /**
     * release
     */
    public void release() {
        // Stops the dispatcher, then removes pending WaitingTasks from the handler before
        // releasing the authenticators, so no wait fires against a cleared pool. Afterwards
        // authenticatorOf creates fresh authenticators on demand.
        mDispatcher.release();
        for (WaitingTask waitingTask : mWaitingTasks.values()) {
            mHandler.removeCallbacks(waitingTask);
        }
        mWaitingTasks.clear();
        for (Map.Entry<AuthenticatorType, Authenticator> entry : mAuthenticatorPool.entrySet()) {
            entry.getValue().release();
        }
        mAuthenticatorPool.clear();
        mTimeCallbacks.clear();
        for (Map.Entry<AuthenticatorType, InnerCountDownTimer> entry : mCountDownTimers.entrySet()) {
            entry.getValue().cancel();
        }
        mCountDownTimers.clear();
    }

    private void cancelAuthIfNeed(AuthenticatorType type) {
        boolean isExecuted = mDispatcher.existExecuteRequests(type);
        boolean isWaiting = mDispatcher.existWaitRequests(type);
        Authenticator authenticator = authenticatorOf(type);
        // With no request of this type left, executing or waiting, the authenticator is cancelled.
        if (!isExecuted && !isWaiting) {
            Logger.info(TAG, "Cancel ", authenticator);
            authenticator.cancel();
        }
        // While still authenticating, executing requests keep it running. With nothing queued it
        // is cancelled. With only waiting requests, a simultaneous-capable authenticator moves
        // them into execution.
        if (isAuthenticating(type)) {
            if (isExecuted) {
                Logger.info(TAG, "cancelAuthIfNeed but existExecuteRequests in:", authenticator);
            } else if (!isWaiting) {
                Logger.info(TAG, "authenticating but no requests! Cancel ", authenticator);
                Authenticator au = authenticatorOf(type);
                au.cancel();
            } else {
                if (authenticator.canUseCredentialSimultaneously()) {
                    Logger.info(TAG, "cancelAuthIfNeed but existWaitRequests in:", authenticator);
                    mDispatcher.dispatchWaitToExecute(type, true);
                }
            }
        }
    }

    private void startWait(AuthenticatorType type, long delay) {
        // Only the first wait per type is scheduled. For example, a 200 ms request arriving while
        // a 2000 ms wait is pending keeps the 2000 ms delay.
        if (mWaitingTasks.containsKey(type)) {
            return;
        }
        Logger.info(TAG, "start wait=", type);
        WaitingTask waitingTask = new WaitingTask(type);
        mWaitingTasks.put(type, waitingTask);
        mHandler.postDelayed(waitingTask, delay);
    }

    private void cancelWait(AuthenticatorType type) {
        WaitingTask waitingTask = mWaitingTasks.get(type);
        if (waitingTask != null) {
            Logger.info(TAG, "cancel wait=", type);
            mHandler.removeCallbacks(waitingTask);
            mWaitingTasks.remove(type);
        }
    }

    /**
     * getRemainingTime
     *
     * @param type type
     * @return long
     */
    public long getRemainingTime(AuthenticatorType type) {
        Authenticator authenticator = authenticatorOf(type);
        return authenticator.getRemainingTime();
    }

    /**
     * hasEnrolledData
     *
     * @param type type
     * @return boolean
     */
    public boolean hasEnrolledData(AuthenticatorType type) {
        Authenticator authenticator = authenticatorOf(type);
        return authenticator.hasEnrolledData();
    }

    /**
     * resetTimeout
     *
     * @param type authenticatorType
     */
    public void resetTimeout(AuthenticatorType type) {
        Authenticator authenticator = authenticatorOf(type);
        authenticator.resetTimeout();
    }

    /**
     * UnifiedAuthenticationResponse
     */
    public class UnifiedAuthenticationResponse implements Response {
        private UnifiedAuthenticationResponse() {
        }

        @Override
        public void onAuthenticateCanceled(AuthenticatorType type) {
            cancelWait(type);
            AuthenticationResult result = new AuthenticationResult.Builder(type, 2).build();
            mDispatcher.dispatchEventToGroup(EVENT_CANCELED, result);
            // Posted rather than called directly, so the next waiting request starts only after
            // the current event dispatch has completed on the main thread.
            mHandler.post(() -> handleWaitRequestsIfNeed(type));
        }

        @Override
        public void onAuthenticateError(AuthenticatorType type, int errorCode) {
            handleAuthError(type, errorCode);
        }

        @Override
        public void onAuthenticateFailed(AuthenticatorType type) {
            cancelWait(type);
            AuthenticationResult result = new AuthenticationResult.Builder(type, 1).build();
            mDispatcher.dispatchEventToGroup(EVENT_FAILED, result);
            mHandler.post(() -> handleWaitRequestsIfNeed(type));
        }

        @Override
        public void onAuthenticateSucceeded(AuthenticationResult.SuccessResult successResult) {
            // A null result is only logged, so the pending wait and the waiting requests are left
            // untouched.
            if (successResult == null) {
                Logger.error(TAG, "result null");
                return;
            }
            AuthenticatorType type = successResult.getType();
            cancelWait(type);
            // The two-argument constructor skips Builder's checks, so the outer result keeps
            // mReqId 0 and null extras, and the biometric id comes from the SuccessResult itself.
            AuthenticationResult result = new AuthenticationResult(type, successResult);
            mDispatcher.dispatchEventToGroup(EVENT_SUCCEEDED, result);
            mHandler.post(() -> handleWaitRequestsIfNeed(type));
        }

        @Override
        public void onAuthenticationAcquired(AuthenticatorType type, int acquireInfo) {
            Bundle bundle = new Bundle();
            // Acquire info is broadcast in the extras under "acquireInfo". No wait cancellation or
            // follow-up runs, since the authentication continues.
            bundle.putInt("acquireInfo", acquireInfo);

            AuthenticationResult result = new AuthenticationResult.Builder(type, 4)
                    .setExtras(bundle).build();
            mDispatcher.dispatchEventToGroup(EVENT_ACQUIRE_INFO, result);
        }

        private void handleAuthError(AuthenticatorType type, int errorCode) {
            AuthenticationResult result = new AuthenticationResult.Builder(type, 3)
                    .setErrorCode(errorCode).build();
            // ERROR_NOT_INIT is retried instead of reported. ERROR_TIME_OUT cancels the
            // authenticator before reporting. ERROR_LOCK_OUT moves waiting requests into execution
            // first, so they also receive the error. Unlike the other terminal callbacks, errors
            // neither cancel the wait nor post handleWaitRequestsIfNeed.
            switch (errorCode) {
                case ERROR_NOT_INIT:
                    reinitAndRetry(type, result);
                    break;
                case ERROR_TIME_OUT:
                    authenticatorOf(type).cancel();
                    mDispatcher.dispatchEventToGroup(EVENT_ERROR, result);
                    break;
                case ERROR_LOCK_OUT:
                    mDispatcher.dispatchWaitToExecute(type, true);
                    mDispatcher.dispatchEventToGroup(EVENT_ERROR, result);
                    break;
                case ERROR_CANCELED:
                    mDispatcher.dispatchEventToGroup(EVENT_ERROR, result);
                    break;
                default:
                    mDispatcher.dispatchEventToGroup(EVENT_ERROR, result);
            }
        }

        private void reinitAndRetry(AuthenticatorType type, AuthenticationResult result) {
            Authenticator authenticator = authenticatorOf(type);
            // After init, waiting requests are promoted: all of them when simultaneous use is
            // allowed, otherwise only if nothing is already executing.
            authenticator.init();
            if (authenticator.canUseCredentialSimultaneously()) {
                mDispatcher.dispatchWaitToExecute(type, true);
            } else if (!mDispatcher.existExecuteRequests(type)) {
                mDispatcher.dispatchWaitToExecute(type, false);
            } else {
                Logger.info(TAG, "exist execute requests but not simultaneous");
            }
            // Re-authenticates the first executing request with isNewRequest false, so the
            // dispatcher is not updated. If that fails, the group receives the original
            // ERROR_NOT_INIT result.
            mDispatcher.peekFirstExecuteRequest(type).ifPresent(request -> {
                if (!requestNewAuthenticate(authenticator, request, false)) {
                    mDispatcher.dispatchEventToGroup(EVENT_ERROR, result);
                }
            });
        }
    }

    private void onAuthenticatorLockout(Request request, AuthenticatorType type) {
        // Marks the request finished and delivers the LOCK_OUT result only to this request,
        // without starting the authenticator.
        request.switchNextState("finished");
        AuthenticationResult result = new AuthenticationResult.Builder(type, 3)
                .setErrorCode(ERROR_LOCK_OUT).build();
        mDispatcher.dispatchResult(3, request, result);
    }

    private boolean addTimerCallback(Authenticator authenticator, AuthenticatorType type, TimerCallback callback) {
        if (authenticator.getRemainingNum() > 0) {
            Logger.warn(TAG, "addTimerCallback remaining num > 0");
            callback.onCountDownCancel(type, 0);
            return false;
        }
        // getOrDefault plus put stores a new set the first time; later calls add to the stored
        // set, and adding the same callback twice keeps one entry.
        HashSet<TimerCallback> timeCallbacks = mTimeCallbacks.getOrDefault(type, new HashSet<>());
        if (timeCallbacks != null) {
            timeCallbacks.add(callback);
            mTimeCallbacks.put(type, timeCallbacks);
        }
        return true;
    }

    private void startNewCountDownTimer(Authenticator authenticator) {
        long remainingTime = authenticator.getRemainingTime();
        InnerCountDownTimer timer = new InnerCountDownTimer(authenticator.getType(), remainingTime, COUNT_DOWN_INTERVAL);
        mCountDownTimers.put(authenticator.getType(), timer);
        // Marked ticking before start so that an immediate second registerTimerCallback sees a
        // running timer. Then onTick is called synchronously: with 30000 ms remaining, callbacks
        // get 30000 at once and later ticks about every 1000 ms.
        timer.setTicking(true);
        timer.start();
        timer.onTick(remainingTime);
    }

    /**
     * clearCountDownTimer
     *
     * @param type type
     */
    public void clearCountDownTimer(AuthenticatorType type) {
        // The callback set is emptied but kept in the map, so later registrations reuse it.
        InnerCountDownTimer timer = mCountDownTimers.get(type);
        if (timer != null) {
            mCountDownTimers.remove(type);
            timer.cancel();
        }
        HashSet<TimerCallback> timerCallbacks = mTimeCallbacks.get(type);
        if (timerCallbacks != null) {
            timerCallbacks.clear();
        }
    }

    private void validateAuthenticatorState(Authenticator authenticator, boolean isEnQueue) {
        // Only an enqueue calls init on a "lockout" or "no_init" authenticator. Checks made while
        // draining or waiting leave the state as it is.
        String state = authenticator.getState();
        if ("lockout".equals(state)) {
            validateLockout(authenticator, isEnQueue);
        } else if (isEnQueue && "no_init".equals(state)) {
            authenticator.init();
        }
    }

    private void validateLockout(Authenticator authenticator, boolean isEnQueue) {
        if (isEnQueue) {
            authenticator.init();
        }
    }

    private boolean isReadyToAuth(Authenticator authenticator, boolean isEnQueue) {
        validateAuthenticatorState(authenticator, isEnQueue);
        String state = authenticator.getState();
        // "no_init" counts as ready only when not enqueuing, because the enqueue path has just
        // tried init. "lockout" counts as ready in both cases. For example, "authenticating"
        // returns false, which sends enqueueRequest to its queueing branches.
        return "authenticated".equals(state)
                || "canceled".equals(state)
                || "idle".equals(state)
                || (!isEnQueue && "no_init".equals(state))
                || "lockout".equals(state);
    }

    private boolean isRemainingNumLocked(Authenticator authenticator) {
        // Only exactly zero remaining attempts counts as locked.
        return authenticator.getRemainingNum() == 0;
    }

    private boolean isAuthenticating(AuthenticatorType type) {
        Authenticator au = authenticatorOf(type);
        return "authenticating".equals(au.getState());
    }

    private void handleWaitRequestsIfNeed(AuthenticatorType type) {
        Authenticator authenticator = authenticatorOf(type);
        // Checked with isEnQueue false, so readiness is tested without calling init. The request
        // chosen by dispatchWaitToExecute gets init if needed just before authenticate. On
        // failure, ERROR_CANCELED goes out through the normal error path and the authenticator is
        // released.
        boolean isReady = isReadyToAuth(authenticator, false);
        if (isReady && mDispatcher.existWaitRequests(type)) {
            Logger.info(TAG, "Exist wait requests to dispatchResult");
            mDispatcher.dispatchWaitToExecute(type, authenticator.canUseCredentialSimultaneously())
                    .ifPresent(request -> {
                        validateAuthenticatorState(authenticator, true);
                        if (!requestNewAuthenticate(authenticator, request, false)) {
                            mUnifiedAuthenticationResponse.onAuthenticateError(type, ERROR_CANCELED);
                            authenticator.release();
                        }
                    });
        } else {
            Logger.info(TAG, "isReadyToAuth=", isReady, " type=", type);
        }
    }

    /**
     * With isNewRequest false, the caller handles dispatch and only the outcome is returned. For a
     * new request, success registers it with dispatchRequest(true). Failure cancels it and
     * delivers result code 2 with an empty AuthenticationResult.
     */
    private boolean requestNewAuthenticate(Authenticator authenticator, Request request, boolean isNewRequest) {
        boolean result = authenticator.authenticate(request.getId(), request.getParams());
        Logger.info(TAG, "requestNewAuthenticate ", authenticator, result ? " successfully" : " failed");
        if (!isNewRequest) {
            return result;
        }
        if (result) {
            mDispatcher.dispatchRequest(request, true);
        } else {
            request.cancel();
            AuthenticationResult authResult = new AuthenticationResult(request.getType());
            mDispatcher.dispatchResult(2, request, authResult);
        }
        return result;
    }

    /**
     * WaitingTask
     */
    public class WaitingTask implements Runnable {
        public final AuthenticatorType mAuthType;

        private WaitingTask(AuthenticatorType type) {
            mAuthType = type;
        }

        @Override
        public void run() {
            // Removes its own map entry first, so a later enqueue can schedule a new wait.
            cancelWait(mAuthType);
            Authenticator authenticator = authenticatorOf(mAuthType);
            Logger.info(TAG, "waiting for ", authenticator, " end");
            boolean isReady = isReadyToAuth(authenticator, false);
            if (isReady) {
                Logger.info(TAG, authenticator, " isReady");
                handleWaitRequestsIfNeed(mAuthType);
            } else {
                Logger.warn(TAG, authenticator + " still not ready, error canceled!");
                // Still not ready after the delay: waiting requests move into execution first, so
                // the ERROR_WAIT_TIMEOUT broadcast reaches them, and then the authenticator is
                // released.
                mDispatcher.dispatchWaitToExecute(mAuthType, true);
                AuthenticationResult result = new AuthenticationResult.Builder(mAuthType, 3)
                        .setErrorCode(ERROR_WAIT_TIMEOUT).build();
                mDispatcher.dispatchEventToGroup(EVENT_ERROR, result);
                authenticator.release();
            }
        }
    }
}
