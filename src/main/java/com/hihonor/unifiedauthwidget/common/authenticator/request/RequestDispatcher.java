/*
 * Routes recognition requests between two per-type pools and delivers their results on the main
 * handler. dispatchRequest with false parks a new request in the wait pool in state wait.
 * dispatchWaitToExecute later takes waiting requests out and dispatches them again with true,
 * which moves them to the executing pool in state running. When an authenticator produces an
 * event, dispatchEventToGroup passes it to the executing group of that type, and the group calls
 * dispatchResult for each running request, which posts the matching Response method to
 * mMainHandler.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.request;

import android.os.Bundle;
import android.os.Handler;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Dispatcher;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Response;

import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 将识别结果通过请求组分发给所有上报的请求
 *
 */
public class RequestDispatcher implements Dispatcher, AuthenticatorConstant {

    /***
     * 运行中的认证请求池
     */
    public Map<AuthenticatorType, RequestGroup> mExecutingRequestsPool
            = new ConcurrentHashMap<>(2);

    /***
     * 等待队列
     */
    public Map<AuthenticatorType, RequestGroup> mWaitedRequestsPool
            = new ConcurrentHashMap<>(2);

    /**
     * Every response callback is posted here, so callbacks run on this handler's thread rather
     * than on the caller's thread.
     */
    public final Handler mMainHandler;

    public RequestDispatcher(Handler mainHandler) {
        mMainHandler = mainHandler;
    }

    private void dispatchNewRequest(Request request, boolean isWaited) {
        // The group is created on first use for this type and pool.
        RequestGroup requestGroup = requestGroupOf(request.getType(), isWaited);
        // 按目标请求池设置请求状态
        request.switchNextState(isWaited ? "wait" : "running");
        requestGroup.add(request);
    }

    /**
     * True only when the group exists and holds at least one running or waiting request; a group
     * holding only finished or canceled requests counts as empty.
     */
    private boolean hasTargetRequests(AuthenticatorType type, boolean isWaited) {
        Map<AuthenticatorType, RequestGroup> pool = isWaited ? mWaitedRequestsPool : mExecutingRequestsPool;

        RequestGroup requestGroups = pool.get(type);

        return requestGroups != null && !requestGroups.isEmpty();
    }

    private RequestGroup requestGroupOf(AuthenticatorType type, boolean isWaited) {
        Map<AuthenticatorType, RequestGroup> pool = isWaited ? mWaitedRequestsPool : mExecutingRequestsPool;

        // Groups are created here and dropped only by release, so even a lookup such as
        // peekFirstExecuteRequest leaves an empty group behind.
        if (pool.get(type) == null) {
            pool.put(type, new RequestGroup(this));
        }

        return pool.get(type);
    }

    /**
     * Events are matched by the result's type and go only to the executing pool, so waiting
     * requests never see them; with no live group the event is dropped.
     */
    public void dispatchEventToGroup(int errorCode, AuthenticationResult authenticationResult) {
        RequestGroup requests = mExecutingRequestsPool.get(authenticationResult.getType());
        if (requests == null || requests.isEmpty()) {
            return;
        }
        requests.handleEvents(errorCode, authenticationResult);
    }

    @Override
    public void dispatchRequest(Request request, boolean isFromWaitRequestPool) {
        // The flag is inverted: a request coming from the wait pool goes into the executing pool
        // as running, while any other request is parked in the wait pool as wait.
        dispatchNewRequest(request, !isFromWaitRequestPool);
    }

    @Override
    public void dispatchResult(int errorCode, Request request, AuthenticationResult authenticationResult) {
        final Response response = request.getResponse();
        final AuthenticatorType type = request.getType();

        switch (errorCode) {
            case EVENT_SUCCEEDED:
                // Each case captures what it needs before posting, because the callback runs later
                // on the main handler.
                mMainHandler.post(() -> response.onAuthenticateSucceeded(authenticationResult.getSuccessResult()));
                break;
            case EVENT_ERROR:
                mMainHandler.post(() -> response.onAuthenticateError(type, authenticationResult.getErrorCode()));
                break;
            case EVENT_FAILED:
                mMainHandler.post(() -> response.onAuthenticateFailed(type));
                break;
            case EVENT_CANCELED:
                mMainHandler.post(() -> response.onAuthenticateCanceled(type));
                break;
            case EVENT_ACQUIRE_INFO:
                // For acquire events the code comes from the int extra acquireInfo, and 0 is sent
                // when extras are null or lack the key.
                Bundle bundle = authenticationResult.getExtras();
                mMainHandler.post(() -> response.onAuthenticationAcquired(
                        type, bundle != null ? bundle.getInt("acquireInfo", 0) : 0));
                break;
            // Any other code is ignored and no callback is made.
            default:
        }
    }

    public Optional<Request> dispatchWaitToExecute(AuthenticatorType type, boolean isAll) {
        RequestGroup requests = mWaitedRequestsPool.get(type);
        if (requests == null || requests.isEmpty()) {
            return Optional.empty();
        }

        // 取出第一个等待中的请求并返回
        Request firstRequest = null;
        // Polls the group's own deque, so every polled entry leaves the wait pool, including
        // entries skipped for not being in the wait state.
        Deque<Request> requestDeque = requests.getRequests();
        while (!requestDeque.isEmpty()) {
            Request request = requestDeque.poll();
            if (request == null || !request.isWaiting()) {
                continue;
            }
            if (firstRequest == null) {
                firstRequest = request;
            }
            // 从等待池移入运行池
            dispatchRequest(request, true);

            // With isAll false only the first waiting request is moved; with true all of them move
            // but only the first is returned. Example: [X canceled, Y wait, Z wait] with isAll
            // false drops X, moves Y and returns it, and leaves Z waiting.
            if (!isAll) {
                break;
            }
        }
        if (firstRequest != null) {
            return Optional.of(firstRequest);
        }

        return Optional.empty();
    }

    public boolean existExecuteRequests(AuthenticatorType authenticatorType) {
        return hasTargetRequests(authenticatorType, false);
    }

    public boolean existWaitRequests(AuthenticatorType authenticatorType) {
        return hasTargetRequests(authenticatorType, true);
    }

    /**
     * Creates an empty executing group if none exists; the head is returned whatever its state.
     */
    public Optional<Request> peekFirstExecuteRequest(AuthenticatorType type) {
        RequestGroup requestGroup = requestGroupOf(type, false);
        return requestGroup.peekFirst();
    }

    /**
     * Drops both pools without changing the state of the requests they held.
     */
    public void release() {
        mExecutingRequestsPool.clear();
        mWaitedRequestsPool.clear();
    }

    /**
     * A request may sit in either pool depending on its stage, so both are searched.
     */
    public void removeRequest(Request request) {
        RequestGroup requests = mExecutingRequestsPool.get(request.getType());
        if (requests != null) {
            requests.remove(request);
        }
        requests = mWaitedRequestsPool.get(request.getType());
        if (requests != null) {
            requests.remove(request);
        }
    }

}
