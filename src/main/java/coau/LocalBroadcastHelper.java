package coau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcasts that stay inside this process, between the prompt's service, activity and
 * fragments. One instance serves the application (so the whole process). A receiver
 * gets every intent its filter matches; delivery is always on the main thread, whatever thread
 * sends, and a receiver unregistered before delivery gets nothing.
 */
public class LocalBroadcastHelper {
    private static final String TAG = "LocalBroadcastHelper";

    private static LocalBroadcastHelper sInstance;

    private final Context mAppContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Map<BroadcastReceiver, List<IntentFilter>> mReceivers = new LinkedHashMap<>();

    private LocalBroadcastHelper(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Returns the application's bus, made on the first call.
     *
     * @param context any context of the app
     * @return the bus
     */
    public static synchronized LocalBroadcastHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new LocalBroadcastHelper(appContext);
        }
        return sInstance;
    }

    /**
     * Registers a receiver for the intents the filter matches; a receiver may be registered with
     * several filters.
     *
     * @param receiver the receiver
     * @param filter the filter
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.computeIfAbsent(receiver, key -> new ArrayList<>()).add(filter);
        }
    }

    /**
     * Removes a receiver with all its filters.
     *
     * @param receiver the receiver
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            mReceivers.remove(receiver);
        }
    }

    /**
     * Sends the intent to the receivers whose filters match it now; they get it on the main
     * thread with the application context.
     *
     * @param intent the intent
     * @return whether any receiver matched
     */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (mReceivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : mReceivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(mAppContext.getContentResolver(), intent, false, TAG) >= 0) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            CoAuthLogger.debug(TAG, "no receiver for " + intent.getAction());
            return false;
        }
        mHandler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                boolean isRegistered;
                synchronized (mReceivers) {
                    isRegistered = mReceivers.containsKey(receiver);
                }
                if (isRegistered) {
                    receiver.onReceive(mAppContext, intent);
                }
            }
        });
        return true;
    }
}
