package com.hihonor.fusionauth.fusion;

import android.os.Bundle;

/**
 * The caller's callback for one authentication started through IFusion.start. Both bundles
 * carry AUTH_ID.
 */
interface IFusionCallback {
    void onAuthStart(in Bundle bundle);

    /**
     * The result of the authentication (0 on success), as published on AUTH_RESULT_TOPIC.
     */
    void onAuthResult(int result, in Bundle bundle);
}
