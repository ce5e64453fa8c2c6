/*
 * Binds, with auto-create, to the service that answers a fixed action inside this package. A
 * static flag, flipped by the connection callbacks, records whether that connection is live and
 * stops repeat binds once it is.
 */
package com.hihonor.coauthservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import coau.CoAuthLogger;
import coau.IntentUtils;

public class IdmHicomModule {
    public static final String TAG = "IdmHicomModule";
    public static final String HICOM_INTENT_ACTION =
            "com.hihonor.coauthservice.identitymgr.HiComModule";
    public static final String PACKAGE_NAME = "com.hihonor.coauthservice";

    /**
     * Becomes true only in onServiceConnected and false again on disconnect, so it stays false
     * between the bind request and the connection callback. A second bindSelf call in that window
     * issues another bind.
     */
    public static boolean isBinded = false;

    public static void bindSelf(Context context) {
        if (context == null) {
            CoAuthLogger.error(TAG, "bindSelf: context is null!");
            return;
        }
        CoAuthLogger.info(TAG, "start to bind IdmHicomModule");
        if (isBinded) {
            CoAuthLogger.info(TAG, "IdmHicomModule already start");
            return;
        }
        Intent intent = new Intent(HICOM_INTENT_ACTION);
        intent.setPackage(PACKAGE_NAME);
        // If the action cannot be resolved to an explicit component, the Optional is empty and no
        // bind is attempted; nothing is logged here in that case.
        IntentUtils.getExplicitIntent(context, intent).ifPresent((finalIntent) -> {
            context.bindService(finalIntent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    isBinded = true;
                    CoAuthLogger.info(TAG, "IdmHicomModule bindSelf onServiceConnected");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    isBinded = false;
                    CoAuthLogger.info(TAG, "IdmHicomModule bindSelf onServiceDisconnected");
                }
            }, Context.BIND_AUTO_CREATE);
        });
    }
}
