/*
 * Declares routing of a request, with a flag to force it, and delivery of an event code with its
 * result for that request.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.api;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.request.Request;

public interface Dispatcher {
    void dispatchRequest(Request request, boolean forceDispatch);

    void dispatchResult(int event, Request request, AuthenticationResult result);
}
