package com.hihonor.authwidget;

/**
 * What the person did on the prompt, reported back to the prompt's caller.
 */
interface IHwAuthWidgetServiceUserInput {
    void onClean(long sessionId);

    void onPincode(long sessionId, long authType, in byte[] pin);

    void onRetry(long sessionId, long authType);

    void onCanceled(long sessionId, long authType, int retCode);
}
