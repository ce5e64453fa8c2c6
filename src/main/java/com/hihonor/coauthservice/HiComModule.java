/*
 * Entry service for the co-auth stack. onCreate initializes the shared modules once per service
 * instance, and onBind hands out one of two binders chosen by the intent action. The fusion action
 * gets the FusionService singleton with no further setup. Any other action first wires up client
 * messaging, the peer link receiver, the self-binding helper and the resource manager, then
 * returns the client messenger's binder.
 */
package com.hihonor.coauthservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import coau.CoAuthLogger;
import coau.CoAuthModule;
import coau.ClientMessageReceiver;
import coau.ResourceManager;
import coau.CoAuthInitializer;
import coau.FusionService;
import coau.PeerLinkReceiver;

import com.hihonor.coauthservice.communication.widget.AuthControlUiProcessor;
import com.hihonor.coauthservice.utils.Utils;
import com.hihonor.fusionauth.fusion.IFusion;

public class HiComModule extends Service {
    public static final String TAG = "HiComModule";

    /**
     * Unused: clients bound to this service receive the client Messenger's binder.
     */
    public static final IBinder HICOM_BINDER = null;

    @Override
    public IBinder onBind(Intent intent) {
        Context context = getApplicationContext();
        // The constant is on the left of equals, so a null action falls through to the messenger
        // path instead of throwing.
        if (IFusion.class.getName().equals(intent.getAction())) {
            return FusionService.getInstance(context);
        }
        ClientMessageReceiver.attach(context);
        PeerLinkReceiver peerLinkReceiver = PeerLinkReceiver.getInstance(context);
        peerLinkReceiver.register();
        IdmHicomModule.bindSelf(context);
        CoAuthLogger.debug(TAG, "peer link status = " + peerLinkReceiver.getStatus());
        ResourceManager.getInstance().init(context);
        ResourceManager.getInstance().startWithoutComponent();
        return ClientMessageReceiver.instance.messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init();
        CoAuthModule.init(this);
        AuthControlUiProcessor.init(getApplicationContext());
        CoAuthInitializer.init(getApplicationContext());
    }
}
