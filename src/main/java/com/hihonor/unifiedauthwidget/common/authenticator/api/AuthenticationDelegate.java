/*
 * Bundles the timer and result callbacks with access to the host activity, its UI handler, window
 * mode and resume state.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.api;

import android.app.Activity;
import android.os.Handler;

import java.util.Optional;

public interface AuthenticationDelegate extends TimerCallback, Response {
    Optional<Activity> activity();

    Optional<Handler> uiHandler();

    int windowMode();

    boolean isResume();
}
