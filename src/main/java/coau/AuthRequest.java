package coau;

import android.os.Bundle;

import com.hihonor.fusionauth.fusion.IFusionCallback;

/**
 * A start request of the fusion API: the request bundle and the caller's callback.
 */
public class AuthRequest {
    public final Bundle bundle;

    public final IFusionCallback callback;

    public AuthRequest(Bundle bundle, IFusionCallback callback) {
        this.bundle = bundle;
        this.callback = callback;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public IFusionCallback getCallback() {
        return this.callback;
    }
}
