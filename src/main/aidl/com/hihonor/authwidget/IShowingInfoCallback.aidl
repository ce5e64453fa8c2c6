package com.hihonor.authwidget;

import android.os.Bundle;

/**
 * Receives what the remote password inputer is to show (lockScreenType, remainCount).
 */
interface IShowingInfoCallback {
    void sendShowingInfo(int showingInfoType, in Bundle showingInfo);
}
