/*
 * Stub service whose constructor runs Utils.init and whose onCreate and onBind only log an
 * unsupported-platform error. onBind returns null, so a binding client gets no binder.
 */
package com.hihonor.coauthservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import coau.CoAuthLogger;

import com.hihonor.coauthservice.utils.Utils;

public class ScheduleService extends Service {
    private static final String TAG = "ScheduleService";

    public ScheduleService() {
        Utils.init();
    }

    @Override
    public IBinder onBind(Intent intent) {
        CoAuthLogger.error(TAG, "coauth unSupportedqcomplatform");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CoAuthLogger.error(TAG, "coauth unSupportedqcomplatform");
    }
}
