/*
 * Holds the requests of one authenticator type for RequestDispatcher in arrival order.
 * handleEvents passes a result to each running request through the dispatcher's dispatchResult,
 * then rebuilds the deque so that only sticky running requests remain.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.request;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.api.AuthenticatorConstant;
import com.hihonor.unifiedauthwidget.common.authenticator.api.Dispatcher;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * 同一认证类型的请求组，由{@link RequestDispatcher}持有。
 * <p>
 * 请求组中存在{@code running}或{@code wait}状态的请求时视为非空。
 * <p>
 * 分发识别结果时，将结果通知给每一个处于{@code running}状态的请求结点：  <br>
 * sticky 请求保留在请求组中  <br>
 * 其余请求切换至{@code finished}状态并移出请求组
 */
public final class RequestGroup implements AuthenticatorConstant {

    public final Dispatcher mDispatcher;

    public final Deque<Request> mRequestsDeque = new ArrayDeque<>();

    /**
     * isEmpty relies on this check, so finished or canceled entries do not make the group count as
     * live.
     */
    private boolean isRequestValid() {
        for (Request request : mRequestsDeque) {
            if (request.isRunning() || request.isWaiting()) {
                return true;
            }
        }
        return false;
    }

    public RequestGroup(Dispatcher dispatcher) {
         mDispatcher = dispatcher;
    }

    public void add(Request request) {
        mRequestsDeque.add(request);
    }

    public Deque<Request> getRequests() {
        return mRequestsDeque;
    }

    public void handleEvents(int errorCode, AuthenticationResult authenticationResult) {
        // Works on a copy so that the live deque can be cleared and rebuilt after the loop.
        // Example: [A running sticky, B running, C wait] sends the result to A and B, finishes B
        // and leaves [A].
        Deque<Request> finalDeque = new ArrayDeque<>();
        Deque<Request> copyDeque = new ArrayDeque<>(mRequestsDeque);
        Request request;
        while (!copyDeque.isEmpty()) {
            request = copyDeque.poll();
            if (request == null || !request.isRunning()) {
                continue;
            }
            mDispatcher.dispatchResult(errorCode, request, authenticationResult);
            if (request.isSticky()) {
                finalDeque.add(request);
                continue;
            }
            request.switchNextState("finished");
        }
        // Clearing also drops waiting entries such as C, not just the finished ones.
        mRequestsDeque.clear();
        // copyDeque每一个需要处理的请求处理已过一遍，只有sticky的请求会被留下来，之后重放回mRequestsDeque
        if (!finalDeque.isEmpty()) {
            mRequestsDeque.addAll(finalDeque);
        }
    }

    public boolean isEmpty() {
        return mRequestsDeque.isEmpty() || !isRequestValid();
    }

    /**
     * Returns the head regardless of its state.
     */
    public Optional<Request> peekFirst() {
        Request request = mRequestsDeque.peek();
        if (request == null) {
            return Optional.empty();
        }
        return Optional.of(request);
    }

    public void remove(Request request) {
        // Removes only the first occurrence, found with equals; Request does not override equals,
        // so matching is by identity.
        if (mRequestsDeque.isEmpty()) {
            return;
        }
        mRequestsDeque.remove(request);
    }
}
