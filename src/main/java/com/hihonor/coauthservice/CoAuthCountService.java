/*
 * Stub bound service: creating it or binding to it only logs an unsupported-platform error, and
 * onBind returns null, so a binding client receives no binder.
 */
package com.hihonor.coauthservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import coau.CoAuthLogger;

public class CoAuthCountService extends Service {
    private static final String TAG = "CoAuthCountService";

    @Override
    public IBinder onBind(Intent intent) {
        CoAuthLogger.error(TAG, "coauth unSupported qcom platform");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CoAuthLogger.error(TAG, "coauth unSupported qcom platform");
    }
}
