/*
 * Tracks whether the keyguard is locked or dismissed, and whether the screen is on or off, and
 * passes these changes to registered callbacks on handlers they supply. It chooses V1 or V2 mode
 * once, at construction, from a Global setting. V1 watches a single integer setting; V2 watches
 * two string settings, one for keyguard state and one for auth type. Settings observers and a
 * post-screen-off check all feed handleKeyguardChange. That method keeps the shared mKeyguardState
 * current, drops repeated states, and fans each event out to callbacks. Registering the first
 * callback lazily starts the observers and the screen receiver, and release stops them.
 */
package com.hihonor.unifiedauthwidget.common.keyguard;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.LockPatternHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Normally reached through getInstance, but the constructor is also public, and each instance
 * starts its own HandlerThread.
 */
public class KeyguardNotifier {

    /**
     * Notify types record which observer produced a change: 1 is the V1 integer key, 2 the V2
     * keyguard-state key, 3 the V2 auth-type key. The dispatch methods branch on them.
     */
    public static final int NOTIFY_TYPE_V1_UNIFIED = 1;

    public static final int NOTIFY_TYPE_V2_KG_STATE = 2;

    public static final int NOTIFY_TYPE_V2_AUTH_TYPE = 3;

    /**
     * Read once in the constructor; if it equals UnlockTypeString.UNLOCK_NULL the V2 string keys
     * are used, otherwise the V1 integer key.
     */
    public static final String KEY_LOCK_INIT_NOTIFY = "keyguard_lock_init_notify";

    /**
     * Milliseconds within which the same auth type from the auth-type observer is dropped as a
     * repeat, measured with SystemClock.elapsedRealtime.
     */
    public static final long REPEAT_NOTIFY_INTERVAL = 100;

    public static final String TAG = "KeyguardNotifier";

    /**
     * Value of the V1 integer key that KeyguardChangeObserver ignores without notifying anyone.
     */
    public static final int INVALID_TYPE = -1;

    /**
     * Values stored in mKeyguardState; while it is UNKNOWN, isKeyguardLocked asks KeyguardManager
     * instead.
     */
    public static final int KG_STATE_DISMISS = -1;

    public static final int KG_STATE_LOCKED = 1;

    public static final int KG_STATE_UNKNOWN = 0;

    /**
     * V1 key holding an integer UnlockType; it is read with getInt, so a missing key throws
     * SettingNotFoundException, which onChange catches.
     */
    public static final String NOTIFY_KEY_UNLOCK_TYPE_V1 = "keyguard_lock_unlocktype_notify";

    // A string type value.
    public static final String NOTIFY_KEY_KG_STATE_V2 = "keyguard_lock_unlock_type_notify";

    // A string type value.
    public static final String NOTIFY_KEY_AUTH_TYPE_V2 = "keyguard_unlock_type_notify";

    // the userId of param
    public static final String USER_ID = "userId";

    /**
     * Guards lazy creation of sInstance in getInstance.
     */
    public static final Object CLASS_LOCK = new Object();

    public static KeyguardNotifier sInstance;

    /**
     * Guards the observer and receiver fields during registration and release, so concurrent
     * registrations create each system registration once.
     */
    public final Object mLock = new Object();

    /**
     * Last state applied by compareAndSetKeyguardState; it starts as UNKNOWN and release resets it
     * to UNKNOWN.
     */
    public final AtomicInteger mKeyguardState = new AtomicInteger(KG_STATE_UNKNOWN);

    // allow repeat register of callback
    public final ConcurrentHashMap<OnChangeCallback, Handler>
            mKeyguardCallbacks = new ConcurrentHashMap<>();

    /**
     * Screen listeners mapped to the handler each one is posted on; registering a listener again
     * replaces its handler.
     */
    public final ConcurrentHashMap<ScreenStateListener, Handler>
            mScreenCallbacks = new ConcurrentHashMap<>();

    /**
     * Counts screen-off broadcasts received while isKeyguardLocked is true. The V2 state observer
     * resets it to 0 on a new lock, and the post-screen-off check sets it to 1 when it is first to
     * see a lock. firstScreenOffWithKeyguardAuth tests for exactly 1.
     */
    public final AtomicInteger mScreenOffTimesAfterKeyguardLocked = new AtomicInteger();

    /**
     * Fixed at construction; selects which keys are observed and which dispatch path callbacks
     * take.
     */
    public final boolean mIsNotifyTypeV2;

    /**
     * Runs on the private HandlerThread; screen events and delayed keyguard rechecks execute here.
     * Null if that thread's looper was null.
     */
    public Handler mHandler;

    /**
     * Null when the service is missing or of another type; isKeyguardManagerLocked then reports
     * false.
     */
    public KeyguardManager mKeyguardManager;

    public PowerManager mPowerManager;

    /**
     * Observer for the V2 keyguard-state key, created only in V2 mode.
     */
    public ContentObserver mKeyguardStateObserver = null;

    /**
     * Observer for the V2 auth-type key, or for the V1 integer key in V1 mode.
     */
    public ContentObserver mKeyguardUnlockTypeObserver = null;

    /**
     * Non-null means screen broadcasts are registered; registration checks it under mLock.
     */
    public ScreenStateReceiver mScreenStateReceiver = null;

    public final Context mContext;

    /**
     * Each system service is kept only if it has the expected type. The mode is read once, so a
     * later change of the init key does not switch this instance.
     */
    public KeyguardNotifier(Context context) {
        if (context.getSystemService(Context.KEYGUARD_SERVICE) instanceof KeyguardManager) {
            mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
        if (context.getSystemService(Context.POWER_SERVICE) instanceof PowerManager) {
            mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        mContext = context;
        String lockInit = Settings.Global.getString(mContext.getContentResolver(),
                KEY_LOCK_INIT_NOTIFY);
        // Calling equals on the constant makes an absent (null) setting select V1 rather than
        // throw.
        boolean isNotifyTypeV2 = UnlockTypeString.UNLOCK_NULL.equals(lockInit);
        mIsNotifyTypeV2 = isNotifyTypeV2;
        Logger.info(TAG, "registerKeyguardChangeCallback isNotifyTypeV2=", isNotifyTypeV2);
        // getLooper waits until the started thread has prepared its looper; it returns null only
        // if the thread is no longer alive.
        HandlerThread thread = new HandlerThread("KeyguardNotifier-thread");
        thread.start();
        Looper looper = thread.getLooper();
        if (looper != null) {
            mHandler = new Handler(looper);
        }
    }

    /**
     * Only the first caller's context is kept; later calls get the same instance whatever context
     * they pass.
     */
    public static KeyguardNotifier getInstance(Context context) {
        synchronized (CLASS_LOCK) {
            if (sInstance == null) {
                sInstance = new KeyguardNotifier(context);
            }
            return sInstance;
        }
    }

    /**
     * the key value: keyguard_unlock_type_notify
     * get string value from db. convert as int.
     */
    public static int getKeyguardAuthTypeValue(Context context) {
        // A null context yields UNKNOWN without reading settings.
        if (context == null) {
            return UnlockType.UNKNOWN;
        }
        String authTypeString = Settings.Global.getString(context.getContentResolver(),
                NOTIFY_KEY_AUTH_TYPE_V2);
        return KeyguardNotifier.convertTypeString2Int(authTypeString);
    }

    /**
     * Adds or replaces the callback's handler, then under mLock lazily registers the observers and
     * screen receiver. The first registration therefore starts all monitoring, and later ones
     * reuse it. Returns false only for null arguments. Observers are built with a null Handler, so
     * onChange runs on the thread that delivers content notifications, not on mHandler.
     */
    public boolean registerKeyguardChangeCallback(OnChangeCallback callback, Handler handler) {
        if (callback == null || handler == null) {
            Logger.warn(TAG, "add callback failed: callback or handler is null.");
            return false;
        }
        mKeyguardCallbacks.put(callback, handler);
        synchronized (mLock) {
            if (mKeyguardUnlockTypeObserver == null) {
                int type = isNotifyTypeV2() ? NOTIFY_TYPE_V2_AUTH_TYPE : NOTIFY_TYPE_V1_UNIFIED;
                mKeyguardUnlockTypeObserver = new KeyguardChangeObserver(mContext, null, type);
                String unlockTypeKey = isNotifyTypeV2()
                        ? NOTIFY_KEY_AUTH_TYPE_V2 : NOTIFY_KEY_UNLOCK_TYPE_V1;
                mContext.getContentResolver()
                        .registerContentObserver(Settings.Global.getUriFor(unlockTypeKey), true,
                                mKeyguardUnlockTypeObserver);
            }
            // Only V2 needs the state observer; in V1 the single integer key carries both locks
            // and unlocks.
            if (isNotifyTypeV2() && mKeyguardStateObserver == null) {
                mKeyguardStateObserver = new KeyguardChangeObserver(mContext, null,
                        NOTIFY_TYPE_V2_KG_STATE);
                mContext.getContentResolver()
                        .registerContentObserver(Settings.Global.getUriFor(NOTIFY_KEY_KG_STATE_V2),
                                true, mKeyguardStateObserver);
            }
            // Keyguard tracking needs screen events as well, because the post-screen-off check
            // reports locks through handleKeyguardChange.
            if (mScreenStateReceiver == null) {
                registerScreenObserver();
            }
            return true;
        }
    }

    /**
     * Removing a callback never unregisters observers or the receiver, even when none remain; only
     * release does that.
     */
    public void unregisterKeyguardChangeCallback(OnChangeCallback callback) {
        if (callback == null) {
            return;
        }
        mKeyguardCallbacks.remove(callback);
    }

    /**
     * Same null rules as keyguard registration, but only the screen receiver is started, not the
     * settings observers.
     */
    public boolean registerScreenListener(ScreenStateListener callback, Handler handler) {
        if (callback == null || handler == null) {
            Logger.warn(TAG, "add callback failed: callback or handler is null.");
            return false;
        }
        mScreenCallbacks.put(callback, handler);
        // active screen observer: do not care the registration state, here must return true
        synchronized (mLock) {
            if (mScreenStateReceiver == null) {
                registerScreenObserver();
            }
            return true;
        }
    }

    public void unregisterScreenListener(ScreenStateListener callback) {
        if (callback == null) {
            return;
        }
        mScreenCallbacks.remove(callback);
    }

    /**
     * Clears both callback maps and the cached state, then unregisters each system registration in
     * its own try block, so one failure does not skip the rest. The fields are set back to null so
     * a later register call recreates them. The screen-off counter is left as it is.
     */
    public void release() {
        mScreenCallbacks.clear();
        mKeyguardCallbacks.clear();
        mKeyguardState.set(KG_STATE_UNKNOWN);
        synchronized (mLock) {
            try {
                if (mScreenStateReceiver != null) {
                    mContext.unregisterReceiver(mScreenStateReceiver);
                    mScreenStateReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "unregister receiver failed");
            }
            try {
                if (mKeyguardStateObserver != null) {
                    mContext.getContentResolver().unregisterContentObserver(mKeyguardStateObserver);
                    mKeyguardStateObserver = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "unregister observer failed");
            }
            try {
                if (mKeyguardUnlockTypeObserver != null) {
                    mContext.getContentResolver()
                            .unregisterContentObserver(mKeyguardUnlockTypeObserver);
                    mKeyguardUnlockTypeObserver = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "unregister unlock type observer failed");
            }
        }
    }

    /**
     * Uses the cached state once any change has been applied; KeyguardManager is asked only while
     * the cache is UNKNOWN, which is at start and after release.
     */
    public boolean isKeyguardLocked() {
        if (mKeyguardState.get() == KG_STATE_UNKNOWN) {
            return isKeyguardManagerLocked();
        } else {
            return mKeyguardState.get() == KG_STATE_LOCKED;
        }
    }

    public boolean isNotifyTypeV2() {
        return mIsNotifyTypeV2;
    }

    /**
     * True only when exactly one screen-off has been counted in the current lock and the auth-type
     * key holds a recognised type; an empty or unknown string converts to UNKNOWN.
     */
    public boolean firstScreenOffWithKeyguardAuth() {
        return mScreenOffTimesAfterKeyguardLocked.get() == 1
                && getKeyguardAuthTypeValue(mContext) != UnlockType.UNKNOWN;
    }

    /**
     * The empty value maps to UNKNOWN in getKeyguardAuthTypeValue, and the auth-type observer
     * skips it through TextUtils.isEmpty.
     */
    public void clearKeyguardAuthTypeValue() {
        Settings.Global.putString(mContext.getContentResolver(),
                NOTIFY_KEY_AUTH_TYPE_V2, "");
    }

    /**
     * Stores the new state in every case through getAndSet; the result only says whether it
     * differs from the previous one. Example: with LOCKED stored, passing LOCKED returns false,
     * while passing DISMISS stores it and returns true.
     */
    private boolean compareAndSetKeyguardState(int state) {
        if (mKeyguardState.getAndSet(state) == state) {
            Logger.info(TAG, "set kgState=", state, " repeatedly, curr km=",
                    isKeyguardManagerLocked());
            return false;
        }
        return true;
    }

    private boolean isKeyguardManagerLocked() {
        return mKeyguardManager != null ? mKeyguardManager.isKeyguardLocked() : false;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread of the context's process.
     */
    private void registerScreenObserver() {
        mScreenStateReceiver = new ScreenStateReceiver(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mScreenStateReceiver, filter);
    }

    /**
     * Common path from the observers and the screen-off check to callbacks. It sorts unlockType
     * into lock, unlock, cover or invalid, updates mKeyguardState, returns early when a state
     * repeats, and otherwise hands each callback to handleCallbackInner.
     */
    private void handleKeyguardChange(int userId, int unlockType, int notifyType) {
        Logger.info(TAG, "handleKeyguardChange unlockType:", unlockType, " notifyType=", notifyType);
        // A known lock cancels any pending post-screen-off recheck and resets its retry count.
        if (unlockType == UnlockType.LOCK_WITH_PWD || unlockType == UnlockType.LOCK_WITHOUT_PWD) {
            // notify when keyguard locked
            if (mScreenStateReceiver != null) {
                mScreenStateReceiver.removeCheckState();
                mScreenStateReceiver.mTryCheckTimes.set(0);
            }
            // Drops a second report of the same lock, such as when an observer and the screen-off
            // check both report it.
            if (!compareAndSetKeyguardState(KG_STATE_LOCKED)) {
                return;
            }
        } else if (unlockType >= UnlockType.UNLOCK_LOCK_SCREEN_PWD
                && unlockType <= UnlockType.UNLOCK_LOCK_SCREEN_NO_PWD) {
            // notify when unlock keyguard
            if (isNotifyTypeV2()) {
                // The numeric range 0x08 to 0x100 also takes in fingerprint, face, other and
                // custom-password values. In V2 only state notifications update the cache and can
                // be dropped as repeats; auth-type notifications in this range always reach
                // callbacks.
                if (notifyType == NOTIFY_TYPE_V2_KG_STATE
                        && !compareAndSetKeyguardState(KG_STATE_DISMISS)) {
                    return;
                }
            } else {
                // In V1 the state is updated, but a repeat is still delivered, so V1 callbacks see
                // every unlock write.
                compareAndSetKeyguardState(KG_STATE_DISMISS);
            }
        } else if (unlockType == UnlockType.COVER_SCREEN_OPEN
                || unlockType == UnlockType.COVER_SCREEN_CLOSE) {
            // notify when cover screen on/off(reuse the other params of keyguard callback)
            if (!compareAndSetKeyguardState(
                    isKeyguardManagerLocked() ? KG_STATE_LOCKED : KG_STATE_DISMISS)) {
                // Cover events carry no lock state of their own, so the state comes from
                // KeyguardManager; if it is unchanged, nothing is delivered.
                return;
            }
        } else {
            // UNKNOWN, which comes from a null or unrecognised string, ends here without touching
            // state.
            Logger.warn(TAG, "invalid unlock type:" + unlockType);
            return;
        }

        if (mKeyguardCallbacks.isEmpty()) {
            return;
        }
        // Iterating a ConcurrentHashMap tolerates callbacks being added or removed during the
        // loop.
        for (Map.Entry<OnChangeCallback, Handler> entry : mKeyguardCallbacks.entrySet()) {
            handleCallbackInner(entry.getValue(), entry.getKey(), userId, unlockType, notifyType);
        }
    }

    /**
     * In V2, auth-type notifications run at once on the observer's thread for callbacks whose
     * needNotifyAuthDirectly returns true. Everything else is posted to the callback's own
     * handler, and V1 always posts.
     */
    private void handleCallbackInner(Handler handler, OnChangeCallback callback,
            int userId, int unlockType, int notifyType) {
        if (handler == null || callback == null) {
            return;
        }
        if (isNotifyTypeV2()) {
            if (!callback.needNotifyAuthDirectly() || notifyType != NOTIFY_TYPE_V2_AUTH_TYPE) {
                handler.post(
                        () -> handleKeyguardCallbackForV2(userId, unlockType, callback, notifyType));
            } else {
                handleKeyguardCallbackForV2(userId, unlockType, callback, notifyType);
            }
        } else {
            handler.post(() -> handleKeyguardCallback(userId, unlockType, callback));
        }
    }

    /**
     * for v2 only
     */
    private void handleKeyguardCallbackForV2(int userId, int unlockType, OnChangeCallback callback,
            int notifyType) {
        // The state is read when this runs, not when the call was posted. So if a dismiss
        // overtakes a posted lock before the handler runs, onDismiss is called. isSupportAnimation
        // is true only for LOCK_WITH_PWD, which means cover events report false.
        if (notifyType == NOTIFY_TYPE_V2_KG_STATE) {
            if (mKeyguardState.get() == KG_STATE_LOCKED) {
                boolean isSupportAnimation = unlockType == UnlockType.LOCK_WITH_PWD;
                callback.onLocked(userId, isSupportAnimation);
            } else {
                callback.onDismiss(unlockType, null, userId);
            }
        } else if (notifyType == NOTIFY_TYPE_V2_AUTH_TYPE) {
            // Receives whatever type got this far, including lock values read from the auth-type
            // key.
            callback.onAuthenticated(unlockType, null, userId);
        }
    }

    /**
     * for v1 only
     */
    private void handleKeyguardCallback(int userId, int unlockType, OnChangeCallback callback) {
        // Only these five types reach callbacks. UNLOCK_LOCK_SCREEN_NO_PWD, UNLOCK_OTHER,
        // UNLOCK_CUSTOM_PWD and the cover values pass handleKeyguardChange but produce no call.
        switch (unlockType) {
            case UnlockType.LOCK_WITH_PWD:
                callback.onLocked(userId, true);
                break;
            case UnlockType.LOCK_WITHOUT_PWD:
                callback.onLocked(userId, false);
                break;
            case UnlockType.UNLOCK_LOCK_SCREEN_PWD:
            case UnlockType.UNLOCK_FINGERPRINT:
            case UnlockType.UNLOCK_FACE:
                callback.onDismiss(unlockType, null, userId);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on mHandler and copies the map, so the loop works on a snapshot and listeners added
     * during dispatch wait for the next event.
     */
    private void handleScreenChange(int screenAction) {
        if (!mScreenCallbacks.isEmpty()) {
            HashMap<ScreenStateListener, Handler> listenerMap =
                    new HashMap<>(mScreenCallbacks);
            for (Map.Entry<ScreenStateListener, Handler> entry : listenerMap.entrySet()) {
                Handler handler = entry.getValue();
                ScreenStateListener listener = entry.getKey();
                if (handler == null || listener == null) {
                    continue;
                }
                handler.post(() -> handleScreenListener(screenAction, listener));
            }
        }
    }

    /**
     * ScreenStateReceiver passes only SCREEN_ON and SCREEN_OFF.
     */
    private void handleScreenListener(int screenAction, ScreenStateListener callback) {
        switch (screenAction) {
            case UnlockType.SCREEN_ON:
                callback.onScreenOn();
                break;
            case UnlockType.SCREEN_OFF:
                callback.onScreenOff();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true in every case.
     */
    public static boolean isSupportKeyguardNotifier() {
        return true;
    }

    /**
     * unlock type converter
     *
     * @return int
     */
    public static int convertTypeString2Int(String unlockType) {
        // Null is handled before the switch, because switching on a null String throws
        // NullPointerException.
        if (unlockType == null) {
            return UnlockType.UNKNOWN;
        }
        int resType = UnlockType.UNKNOWN;
        switch (unlockType) {
            case UnlockTypeString.LOCK_WITH_PASSWORD:
                resType = UnlockType.LOCK_WITH_PWD;
                break;
            case UnlockTypeString.LOCK_NO_PASSWORD:
                resType = UnlockType.LOCK_WITHOUT_PWD;
                break;
            case UnlockTypeString.UNLOCK_SCREEN_PASSWORD:
                resType = UnlockType.UNLOCK_LOCK_SCREEN_PWD;
                break;
            case UnlockTypeString.UNLOCK_SCREEN_NO_PASSWORD:
                resType = UnlockType.UNLOCK_LOCK_SCREEN_NO_PWD;
                break;
            // Smart and other unlocks both map to UNLOCK_OTHER. UNLOCK_NULL and the occluded
            // strings are not listed, so they become UNKNOWN.
            case UnlockTypeString.UNLOCK_SMART:
            case UnlockTypeString.UNLOCK_OTHER:
                resType = UnlockType.UNLOCK_OTHER;
                break;
            case UnlockTypeString.UNLOCK_FINGERPRINT:
                resType = UnlockType.UNLOCK_FINGERPRINT;
                break;
            case UnlockTypeString.UNLOCK_FACE:
                resType = UnlockType.UNLOCK_FACE;
                break;
            case UnlockTypeString.COVER_SCREEN_OPEN:
                resType = UnlockType.COVER_SCREEN_OPEN;
                break;
            case UnlockTypeString.COVER_SCREEN_CLOSE:
                resType = UnlockType.COVER_SCREEN_CLOSE;
                break;
            default:
                break;
        }
        return resType;
    }

    /**
     * This class passes null for every Bundle argument. onLocked and onDismiss come from
     * lock-state changes; onAuthenticated comes only in V2, from the auth-type key.
     */
    public interface OnChangeCallback {
        void onDismiss(int unlockType, Bundle bundle, int userId);

        void onLocked(int user, boolean isSupportAnimation);

        void onAuthenticated(int type, Bundle bundle, int user);

        /**
         * Whether auth type notifications are delivered directly on the notifying thread.
         *
         * @return true: the callback is invoked directly for auth type notifications;
         * false: the callback is posted to the handler registered with it.
         */
        boolean needNotifyAuthDirectly();
    }

    /**
     * Called on the handler given at registration, after the event has first passed through
     * mHandler.
     */
    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }

    /**
     * One instance watches each key, and mNotifyType decides which key onChange reads and which
     * notify type it forwards. Every forwarded event uses user id 0.
     */
    public class KeyguardChangeObserver extends ContentObserver {

        public final Context mContext;

        public final int mNotifyType;

        /**
         * Last auth type seen and the time it was seen, for isRepeatNotifyAuthType; volatile so
         * values are visible across the threads that deliver notifications.
         */
        public volatile long mLastAuthType;

        public volatile long mLastAuthTypeNotifiedTime;

        public KeyguardChangeObserver(Context context, Handler handler, int type) {
            super(handler);
            mContext = context;
            mNotifyType = type;
        }

        /**
         * Example: type 0x10 arrives at 1000 ms and again at 1050 ms. The gap of 50 is under 100,
         * so it is a repeat and the stored time stays 1000. At 1120 ms the gap is 120, so it is
         * not a repeat and both fields update. A different type is never a repeat.
         */
        private boolean isRepeatNotifyAuthType(int authType) {
            if (authType == mLastAuthType && SystemClock.elapsedRealtime()
                    - mLastAuthTypeNotifiedTime < REPEAT_NOTIFY_INTERVAL) {
                return true;
            }
            mLastAuthType = authType;
            mLastAuthTypeNotifiedTime = SystemClock.elapsedRealtime();
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
                String unlockType;
                switch (mNotifyType) {
                    case NOTIFY_TYPE_V1_UNIFIED:
                        // getInt throws when the key is absent, and the catch below only logs that
                        // case.
                        int type = Settings.Global.getInt(mContext.getContentResolver(),
                                NOTIFY_KEY_UNLOCK_TYPE_V1);
                        if (type != INVALID_TYPE) {
                            handleKeyguardChange(0, type, mNotifyType);
                        }
                        break;
                    case NOTIFY_TYPE_V2_KG_STATE:
                        unlockType = Settings.Global.getString(mContext.getContentResolver(),
                                NOTIFY_KEY_KG_STATE_V2);
                        if (TextUtils.isEmpty(unlockType)) {
                            break;
                        }
                        Logger.info(TAG, "onChange state");
                        int resType = convertTypeString2Int(unlockType);
                        boolean isLocked =
                                resType == UnlockType.LOCK_WITH_PWD || resType == UnlockType.LOCK_WITHOUT_PWD;
                        // Evaluated before handleKeyguardChange updates the cache, so it compares
                        // against the previous state.
                        boolean isNewlyLocked = !isKeyguardLocked() && isLocked;
                        // reset count when keyguard changes to locked
                        if (isNewlyLocked) {
                            // Begins a new lock period: the screen-off count restarts and the
                            // earlier auth type is cleared, so it cannot count toward this lock.
                            mScreenOffTimesAfterKeyguardLocked.set(0);
                            clearKeyguardAuthTypeValue();
                        }
                        handleKeyguardChange(0, resType, mNotifyType);
                        break;
                    case NOTIFY_TYPE_V2_AUTH_TYPE:
                        unlockType = Settings.Global.getString(mContext.getContentResolver(),
                                NOTIFY_KEY_AUTH_TYPE_V2);
                        if (TextUtils.isEmpty(unlockType)) {
                            break;
                        }
                        Logger.info(TAG, "onChange authType");
                        int authType = convertTypeString2Int(unlockType);
                        // Drops the same auth type arriving again within REPEAT_NOTIFY_INTERVAL.
                        if (isRepeatNotifyAuthType(authType)) {
                            break;
                        }
                        handleKeyguardChange(0, authType, mNotifyType);
                        break;
                    default:
                        break;
                }
            } catch (Settings.SettingNotFoundException e) {
                Logger.error(TAG, "settings not found exception");
            }
        }
    }

    /**
     * Passes screen broadcasts to listeners through mHandler, and after screen off polls
     * KeyguardManager for a lock on a timer. mTryCheckTimes counts the rechecks and is reset
     * whenever polling ends or a lock is reported.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        /**
         * Delay in milliseconds before each recheck.
         */
        public static final int DELAY_TIME = 150;

        /**
         * Rechecks scheduled while the screen stays non-interactive stop once mTryCheckTimes
         * reaches this value, and the count then returns to 0.
         */
        public static final int MAX_TIMES = 5;

        public final Context mContext;

        public final AtomicInteger mTryCheckTimes = new AtomicInteger();

        /**
         * One shared runnable, so a single removeCallbacks cancels every pending recheck.
         */
        public Runnable mCheckKeyguardAction = () -> {
            checkKeyguardStateAfterScreenOff();
        };

        public ScreenStateReceiver(Context context) {
            mContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Logger.error(TAG, "onReceive intent is null");
                return;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Logger.info(TAG, "screen off");
                // Counted on the broadcast thread, before the check posted below runs.
                if (isKeyguardLocked()) {
                    Logger.info(TAG, "screen off times after keyguard locked:",
                            mScreenOffTimesAfterKeyguardLocked.incrementAndGet());
                }
                // Listener dispatch and the first lock check run on mHandler; a recheck is
                // scheduled if no lock is seen.
                mHandler.post(() -> {
                    handleScreenChange(UnlockType.SCREEN_OFF);
                    // get keyguard state after screen off
                    if (!checkKeyguardStateAfterScreenOff()) {
                        // check again a moment later if keyguard is not locked yet
                        mHandler.postDelayed(mCheckKeyguardAction, DELAY_TIME);
                    }
                });
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Logger.info(TAG, "screen on");
                mHandler.post(() -> handleScreenChange(UnlockType.SCREEN_ON));
            }
        }

        /**
         * Returns true when KeyguardManager already reports a lock. In that case it derives the
         * lock type from whether a password or pattern is set and clears any stale auth type. If
         * the cache was not yet locked, it marks this as the lock's first screen-off. It then
         * reports the lock as a V2 state event, in V1 mode too. If there is no lock yet and the
         * screen is non-interactive, it reschedules itself; an interactive screen ends polling.
         */
        private boolean checkKeyguardStateAfterScreenOff() {
            // Cancels other pending rechecks, so at most the one this call may schedule remains.
            removeCheckState();

            boolean isInteractive =
                    mPowerManager != null ? mPowerManager.isInteractive() : false;
            // onReceive screen off, km may be true now
            if (isKeyguardManagerLocked()) {
                Logger.info(TAG, "checkKeyguardStateAfterScreenOff locked");
                boolean hasPwd = LockPatternHelper.getInstance(mContext).hasPasswordOrPatternLock();
                int unlockType = hasPwd ? UnlockType.LOCK_WITH_PWD : UnlockType.LOCK_WITHOUT_PWD;
                // The auth type is kept only when the lock was already cached and this is its
                // first counted screen-off. For example, count 1 with LOCKED cached keeps it,
                // while count 2 clears it.
                if (!isKeyguardLocked() || !firstScreenOffWithKeyguardAuth()) {
                    clearKeyguardAuthTypeValue();
                }
                // Set to 1 rather than 0 because onReceive did not count this screen-off, since
                // the cache did not yet know about the lock.
                if (!isKeyguardLocked()) {
                    mScreenOffTimesAfterKeyguardLocked.set(1);
                }
                handleKeyguardChange(0, unlockType, NOTIFY_TYPE_V2_KG_STATE);
                mTryCheckTimes.set(0);
                return true;
            } else if (!isInteractive) {
                // Example: after four failed rechecks the count is 4, so this one schedules a
                // fifth and makes it 5. The next failure sees 5, schedules nothing and resets to
                // 0.
                if (mTryCheckTimes.getAndIncrement() < MAX_TIMES) {
                    mHandler.postDelayed(mCheckKeyguardAction, DELAY_TIME);
                } else {
                    mTryCheckTimes.set(0);
                }
            } else {
                // An interactive screen ends the polling.
                mTryCheckTimes.set(0);
            }
            return false;
        }

        /**
         * Also called by handleKeyguardChange when an observer reports a lock.
         */
        private void removeCheckState() {
            mHandler.removeCallbacks(mCheckKeyguardAction);
        }
    }
}
