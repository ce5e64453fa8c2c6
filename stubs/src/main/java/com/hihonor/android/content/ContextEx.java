/*
 * Stand-in for the vendor platform's com.hihonor.android.content.ContextEx (per-user context calls),
 * which is not available outside the device. It passes each call to the platform Context.
 */
package com.hihonor.android.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

/**
 * Starts activities and registers receivers on behalf of a given user.
 */
public class ContextEx {
    /**
     * Starts the activity for the given user.
     *
     * @param context caller context
     * @param intent activity intent
     * @param options launch options, may be null
     * @param user target user
     */
    public static void startActivityAsUser(Context context, Intent intent, Bundle options, UserHandle user) {
        context.startActivityAsUser(intent, options, user);
    }

    /**
     * Registers the receiver for broadcasts sent to the given user (or all users), from senders holding
     * the permission.
     *
     * @param context caller context
     * @param receiver receiver to register
     * @param user user whose broadcasts are received
     * @param filter actions to receive
     * @param broadcastPermission permission the sender must hold, may be null
     * @param scheduler handler to run the receiver on, null for the main thread
     * @return the first sticky intent matching the filter, or null
     */
    public static Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return context.registerReceiverAsUser(receiver, user, filter, broadcastPermission, scheduler);
    }
}
