package com.hihonor.authwidget;

import android.os.Bundle;
import com.hihonor.authwidget.IHwAuthWidgetServiceUserInput;
import com.hihonor.authwidget.IShowingInfoCallback;
import com.hihonor.authwidget.PromptParameters;

/**
 * The co-auth prompt service: shows, updates and closes the prompt.
 */
interface IHwAuthWidgetService {
    void showHwAuthPrompt(in PromptParameters promptParameters, IHwAuthWidgetServiceUserInput userInput);

    void showError(long sessionId, long authType, int remainTimes, long timeKeeper, in Bundle extra);

    void showSuccess(long sessionId, long authType, in Bundle extra);

    void registerRemotePasswordInputer(IShowingInfoCallback showingInfoCallBack);

    void unregisterRemotePasswordInputer();

    void destroy(long sessionId, boolean fromAA);

    void handlePinTypePrepared(long sessionId, long authType, String fallbackTitle, String fallbackSubTitle);

    long getUIStatus();
}
