package com.hihonor.fusionauth.fusion;

import android.os.Bundle;
import com.hihonor.fusionauth.fusion.IFusionCallback;
import com.hihonor.fusionauth.fusion.ITemplateIdCallback;

/**
 * Fusion authentication API for system apps: start or cancel an authentication and query the
 * enrolled template ids of one auth type.
 */
interface IFusion {
    void start(in Bundle bundle, IFusionCallback callback);

    void cancel(in Bundle bundle);

    void query(int authType, ITemplateIdCallback callback);
}
