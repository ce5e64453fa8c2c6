package coau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Short name of the application's {@link LocalBroadcastHelper}: every call reaches the same bus.
 */
public final class s0 {
    private final LocalBroadcastHelper mHelper;

    private s0(LocalBroadcastHelper helper) {
        mHelper = helper;
    }

    /**
     * Returns the bus.
     *
     * @param context any context of the app
     * @return the bus
     */
    public static s0 a(Context context) {
        return new s0(LocalBroadcastHelper.getInstance(context));
    }

    /**
     * Registers a receiver, see {@link LocalBroadcastHelper#registerReceiver}.
     *
     * @param receiver the receiver
     * @param filter the filter
     */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        mHelper.registerReceiver(receiver, filter);
    }

    /**
     * Unregisters a receiver, see {@link LocalBroadcastHelper#unregisterReceiver}.
     *
     * @param receiver the receiver
     */
    public void a(BroadcastReceiver receiver) {
        mHelper.unregisterReceiver(receiver);
    }

    /**
     * Sends an intent, see {@link LocalBroadcastHelper#sendBroadcast}.
     *
     * @param intent the intent
     * @return whether any receiver matched
     */
    public boolean a(Intent intent) {
        return mHelper.sendBroadcast(intent);
    }
}
