/*
 * Wraps a bound connection to HwAuthWidgetService in a process-wide singleton so callers can show,
 * update and dismiss an authentication prompt through blocking calls. The constructor binds at
 * once. Binding callbacks run on a private single-thread executor and set the service interface
 * and a status code in shared volatile fields. Each public call takes mServiceLock and forwards to
 * the remote interface; if no service is present it starts a reconnect and returns a ResultCode
 * status. A prompt requested while unbound is kept as one pending record and replayed when the
 * connection callback fires.
 */
package com.hihonor.authwidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.hihonor.authwidget.util.HwLogUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HwAuthWidgetManager {

    /**
     * Cancel Reason Definitions
     */
    public static class CancelReason {
        /**
         * The five reasons are distinct ints from 1 to 5.
         */
        public static final int REASON_HOMEKEY = 1;

        public static final int REASON_CANCEL = 2;

        public static final int REASON_BACKKEY = 3;

        public static final int REASON_TIMEOUT = 4;

        public static final int REASON_UNKNOWN = 5;
    }

    /**
     * AuthType Definitions
     */
    public static class AuthType {
        /**
         * None Type
         */
        public static final long AUTH_TYPE_NONE = 0x00000000L;

        /**
         * Pin Number Type
         */
        public static final long AUTH_TYPE_COAUTH_NUM = 0x00000001L;

        /**
         * Pin 4 Type
         */
        public static final long AUTH_TYPE_COAUTH_PIN4 = 0x00000002L;

        /**
         * Pin 6 Type
         */
        public static final long AUTH_TYPE_COAUTH_PIN6 = 0x00000004L;

        /**
         * Pattern Type
         */
        public static final long AUTH_TYPE_COAUTH_PATTERN = 0x000000008L;

        /**
         * Complex Type
         */
        public static final long AUTH_TYPE_COAUTH_COMPLEX = 0X000000010L;

        /**
         * FaceID Type
         */
        public static final long AUTH_TYPE_COAUTH_FACEID = 0x00000020L;

        /**
         * FaceID + Pin Number Type
         */
        public static final long AUTH_TYPE_COAUTH_FACEID_PINNUM = 0x00000021L;

        /**
         * FaceID + Pin 4 Type
         */
        public static final long AUTH_TYPE_COAUTH_FACEID_PIN4 = 0x00000022L;

        /**
         * FaceID + Pin 6 Type
         */
        public static final long AUTH_TYPE_COAUTH_FACEID_PIN6 = 0x00000024L;

        /**
         * FaceID + Pattern
         */
        public static final long AUTH_TYPE_COAUTH_FACEID_PATTERN = 0x00000028L;

        /**
         * FaceID + Complex
         */
        public static final long AUTH_TYPE_COAUTH_FACEID_COMPLEX = 0x00000030L;

        /**
         * FaceID TBD PIN Type
         */
        public static final long AUTH_TYPE_COAUTH_FACEID_PINTBD = 0x00000040L;
    }

    /**
     * Bind states are negative and STATUS_OK is 0, so mBindStatus can hold any of them. A fully
     * connected service leaves it at STATUS_OK. STATUS_BIND_BINDED is set briefly in
     * onServiceConnected before the death link is made, and reconnectForDroppedCall also reports
     * it.
     */
    public static class ResultCode {
        /**
         * auth widget service is not connected
         */
        public static final int STATUS_BIND_UNBINDED = -1;

        /**
         * auth widget service is connected
         */
        public static final int STATUS_BIND_BINDED = -2;

        /**
         * auth widget service is connecting
         */
        public static final int STATUS_BIND_BINDING = -3;

        /**
         * can't connect to auth widget service
         */
        public static final int STATUS_BIND_FAILED = -4;

        /**
         * remote call to auth widget service failed
         */
        public static final int STATUS_REJECTED = -5;

        public static final int STATUS_OK = 0;
    }

    /**
     * HwAuthPromptRecord is created when showHwAuthPrompt called at the service
     * unbinded status, and can be executed at the service binded status
     */
    public static class HwAuthPromptRecord {
        /**
         * Only one record is kept at a time. A second showHwAuthPrompt while unbound replaces the
         * first record, so the earlier prompt is never replayed.
         */
        public PromptParameters parameters;

        public IHwAuthWidgetServiceUserInput userInput;

        /**
         * Records are built only inside showHwAuthPrompt, from the exact arguments that call could
         * not deliver.
         */
        private HwAuthPromptRecord(PromptParameters parameters, IHwAuthWidgetServiceUserInput userInput) {
            this.parameters = parameters;
            this.userInput = userInput;
        }
    }

    public static final String TAG = "HwAuthWidgetManager";

    /**
     * This is the latch wait in milliseconds, applied only when connecting off the main thread.
     */
    public static final int WAIT_LOCK_TIME = 500;

    /**
     * A single countDown in onServiceConnected releases the waiting caller.
     */
    public static final int LATCH_COUNT = 1;

    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully published manager.
     */
    public static volatile HwAuthWidgetManager sHwAuthWidgetManager = null;

    public Context mContext;

    public volatile IHwAuthWidgetService mHwAuthWidgetService = null;

    /**
     * bindService receives this executor, so every ServiceConnection callback, and any
     * pending-prompt replay, runs on this one thread rather than the caller's.
     */
    public final ExecutorService mCallbackJob = Executors.newSingleThreadExecutor();

    /**
     * Written by the binding thread, by connection callbacks and by timeout handling, without a
     * common lock; the death and disconnect callbacks are the only writers that hold mServiceLock.
     */
    public volatile int mBindStatus = ResultCode.STATUS_BIND_UNBINDED;

    public volatile HwAuthPromptRecord mPendingPromptRecord = null;

    /**
     * Holds the connection handed to bindService so releaseBinding can unbind that same object.
     */
    private volatile ServiceConnection mServiceConnection = null;

    /**
     * Held around every remote call and around the clearing in the death and disconnect callbacks,
     * so the service cannot be nulled between a call's null check and its use.
     */
    public Lock mServiceLock = new ReentrantLock();

    public HwAuthWidgetManager(Context context) {
        mContext = context;
        // Off the main thread this blocks for up to 500 ms. On the main thread it returns at once,
        // so the service is normally still null at the check below.
        connectHwAuthWidgetService();
        if (mHwAuthWidgetService == null) {
            HwLogUtil.i(TAG, "HwAuthWidgetService has not been connected yet");
        }
    }

    /**
     * Drops the singleton reference, unbinds the service and stops the callback thread. The next
     * getInstance builds a new manager, which binds again.
     */
    public static synchronized void deinitWidgetManager() {
        HwLogUtil.i(TAG, "deinitWidgetManager");
        HwAuthWidgetManager manager = sHwAuthWidgetManager;
        // The reference is cleared before releasing, so a later getInstance builds a new manager
        // instead of returning this one with its executor shut down.
        sHwAuthWidgetManager = null;
        if (manager != null) {
            manager.releaseBinding();
        }
    }

    private void releaseBinding() {
        // The connection is taken and cleared first, so a second release finds null and does not
        // unbind twice.
        ServiceConnection connection = mServiceConnection;
        mServiceConnection = null;
        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered; here that is logged and ignored.
                mContext.unbindService(connection);
            } catch (IllegalArgumentException e) {
                HwLogUtil.e(TAG, "HwAuthWidgetService was not bound");
            }
        }
        // After shutdown the executor accepts no new tasks, so this instance cannot take new
        // binding callbacks.
        mCallbackJob.shutdown();
    }

    /**
     * must use singleton to get HwAuthWidget manager
     */
    public static HwAuthWidgetManager getInstance(Context context) {
        // Double-checked locking. Once an instance exists, the context argument is ignored, and a
        // null context returns null only when no instance exists yet.
        if (sHwAuthWidgetManager == null) {
            synchronized (HwAuthWidgetManager.class) {
                if (context == null) {
                    return null;
                }
                if (sHwAuthWidgetManager == null) {
                    HwLogUtil.i(TAG, "init sHwAuthWidgetManager");
                    // The application context is stored, not the caller's context.
                    sHwAuthWidgetManager = new HwAuthWidgetManager(context.getApplicationContext());
                }
            }
        }
        return sHwAuthWidgetManager;
    }

    private int connectHwAuthWidgetService() {
        // A present service short-circuits with STATUS_BIND_BINDED even though mBindStatus may
        // read STATUS_OK.
        if (mHwAuthWidgetService != null) {
            return ResultCode.STATUS_BIND_BINDED;
        }

        // Only STATUS_BIND_UNBINDED starts a bind. BINDING, FAILED, BINDED or OK with a null
        // service are returned unchanged without a new attempt.
        if (mBindStatus == ResultCode.STATUS_BIND_UNBINDED) {
            // On a worker thread the latch makes the call wait. For example, a connection after
            // 120 ms returns STATUS_OK (0), and none within 500 ms returns STATUS_BIND_FAILED
            // (-4). On the main thread it returns STATUS_BIND_BINDING (-3), or FAILED if
            // bindService refused.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                CountDownLatch countDownLatch = new CountDownLatch(LATCH_COUNT);
                ServiceConnection serviceConnection = getServiceConnection(countDownLatch);
                waitToGetServiceBinded(serviceConnection, countDownLatch, WAIT_LOCK_TIME);
            } else {
                ServiceConnection serviceConnection = getServiceConnection(null);
                waitToGetServiceBinded(serviceConnection, null, 0);
            }
        }

        return mBindStatus;
    }

    /**
     * Binds again for a call that found no service. The call was not made, so a connection made
     * within the wait reports STATUS_BIND_BINDED rather than STATUS_OK.
     */
    private int reconnectForDroppedCall() {
        int status = connectHwAuthWidgetService();
        // Maps a 0 to -2 so callers of a dropped call never see STATUS_OK. Other codes, such as -4
        // after a timeout, pass through.
        return status == ResultCode.STATUS_OK ? ResultCode.STATUS_BIND_BINDED : status;
    }

    private ServiceConnection getServiceConnection(final CountDownLatch countDownLatch) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                HwLogUtil.i(TAG, "onServiceConnected");
                // The interface is published before the death link, so a locked call can use it at
                // once, even if linkToDeath later fails.
                mHwAuthWidgetService = IHwAuthWidgetService.Stub.asInterface(service);
                mBindStatus = ResultCode.STATUS_BIND_BINDED;
                try {
                    service.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            HwLogUtil.e(TAG, "binderDied");
                            mServiceLock.lock();
                            mHwAuthWidgetService = null;
                            mBindStatus = ResultCode.STATUS_BIND_UNBINDED;
                            mServiceLock.unlock();
                        }
                    }, 0);
                    // STATUS_OK is reached only after linkToDeath succeeds. A later failure of the
                    // latch wait can still overwrite it with FAILED if the timeout fires first.
                    mBindStatus = ResultCode.STATUS_OK;

                    if (countDownLatch != null) {
                        // If linkToDeath throws, this line is skipped. A waiting caller then sits
                        // out the full timeout and reports STATUS_BIND_FAILED, and the pending
                        // prompt is left in place.
                        countDownLatch.countDown();
                    }
                    // Replays the prompt queued while unbound, after the latch is released so a
                    // waiting caller holding mServiceLock can finish and let this call take it.
                    if (mPendingPromptRecord != null) {
                        HwLogUtil.i(TAG, "execute pending task");
                        // Runs on the callback executor thread and goes through the locked public
                        // path. If the service is null again, the prompt is queued anew before the
                        // field is cleared below.
                        showHwAuthPrompt(mPendingPromptRecord.parameters,
                                mPendingPromptRecord.userInput);
                        mPendingPromptRecord = null;
                    }
                } catch (RemoteException ex) {
                    mHwAuthWidgetService = null;
                    HwLogUtil.e(TAG, "RemoteException when call binder linkToDeath");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                HwLogUtil.i(TAG, "onServiceDisconnected");
                // The lock makes the clearing wait for any in-flight call, so that call finishes
                // with the interface it checked.
                mServiceLock.lock();
                mHwAuthWidgetService = null;
                mBindStatus = ResultCode.STATUS_BIND_UNBINDED;
                mServiceLock.unlock();
            }
        };
    }

    private void waitToGetServiceBinded(ServiceConnection serviceConnection,
                                        CountDownLatch countDownLatch, long timeout) {
        try {
            Intent intent = new Intent(mContext, HwAuthWidgetService.class);
            // Status and connection are set before bindService, because the callback may fire on
            // the executor before bindService returns.
            mBindStatus = ResultCode.STATUS_BIND_BINDING;
            mServiceConnection = serviceConnection;
            HwLogUtil.i(TAG, "start bind service");
            boolean isBindSuccess = mContext.bindService(intent, Context.BIND_AUTO_CREATE, mCallbackJob, serviceConnection);

            // A refused bind does not skip the latch. Off the main thread the call still waits the
            // full 500 ms, then sets FAILED again.
            if (!isBindSuccess) {
                mBindStatus = ResultCode.STATUS_BIND_FAILED;
                HwLogUtil.e(TAG, "fail to bind HwAuthWidgetService");
            }

            if (countDownLatch != null) {
                // Waits for the countDown in onServiceConnected. The callback runs on
                // mCallbackJob, so the wait does not block its own delivery.
                boolean lockSuccess = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);

                if (!lockSuccess) {
                    HwLogUtil.e(TAG, "wait HwAuthWidgetService connection timeout");
                    mBindStatus = ResultCode.STATUS_BIND_FAILED;
                }
            }
        } catch (SecurityException e) {
            // bindService throws SecurityException when the caller may not bind the service.
            mBindStatus = ResultCode.STATUS_BIND_FAILED;
            HwLogUtil.e(TAG, "can't find HwAuthWidgetService or has no permission to access it");
        } catch (InterruptedException e) {
            // await throws on interrupt and clears the thread's interrupt status.
            mBindStatus = ResultCode.STATUS_BIND_FAILED;
            HwLogUtil.e(TAG, "can't wait service connection, interrupted");
        }
    }

    /**
     * Returns STATUS_OK on success and STATUS_REJECTED on RemoteException. With no service, the
     * request is dropped and the bind status from a reconnect attempt is returned, never STATUS_OK.
     * The other one-shot calls below follow the same pattern.
     */
    public int destroyPrompt(long sessionId, boolean isRetry) {
        int rc = ResultCode.STATUS_OK;
        // The lock is held through the reconnect as well, so a dropped call can keep other calls
        // waiting for up to the 500 ms bind wait.
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    mHwAuthWidgetService.destroy(sessionId, isRetry);
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call destroy");
                }
            } else {
                HwLogUtil.e(TAG, "service disconnected when call destroy");
                rc = reconnectForDroppedCall();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }

    /**
     * The result mixes two ranges: the service's own value, or a ResultCode widened to long, such
     * as -5 after a RemoteException or -3 while binding.
     */
    public long getUIStatus() {
        long rc = ResultCode.STATUS_OK;
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    rc = mHwAuthWidgetService.getUIStatus();
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call getUIStatus");
                }
            } else {
                HwLogUtil.e(TAG, "service disconnected when call getUIStatus");
                rc = reconnectForDroppedCall();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }

    /**
     * Forwards pinType, pattern and bundle unchanged; nothing here checks them against the
     * AuthType flags.
     */
    public int handlePinTypePrepared(long pinType, long sessionId, String pattern, String bundle) {
        int rc = ResultCode.STATUS_OK;
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    mHwAuthWidgetService.handlePinTypePrepared(pinType, sessionId, pattern, bundle);
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call handlePinTypePrepared");
                }
            } else {
                HwLogUtil.e(TAG, "service disconnected when call handlePinTypePrepared");
                rc = reconnectForDroppedCall();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }

    /**
     * The callback is passed straight to the service; it is not stored, so it is not registered
     * again after a reconnect.
     */
    public int registerRemotePasswordInputer(IShowingInfoCallback shownDataCallback) {
        int rc = ResultCode.STATUS_OK;
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    mHwAuthWidgetService.registerRemotePasswordInputer(shownDataCallback);
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call registerRemotePasswordInputer");
                }
            } else {
                HwLogUtil.e(TAG, "service disconnected when call registerRemotePasswordInputer");
                rc = reconnectForDroppedCall();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }

    /**
     * Same locked forward-or-reconnect path; a dropped error display is not queued for replay.
     */
    public int showError(long actualAuthType, long latencyMills, int fingerId, long sessionId,
                         Bundle bundle) {
        int rc = ResultCode.STATUS_OK;
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    mHwAuthWidgetService.showError(actualAuthType, latencyMills, fingerId, sessionId, bundle);
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call showError");
                }
            } else {
                HwLogUtil.e(TAG, "service disconnected when call showError");
                rc = reconnectForDroppedCall();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }

    public int showHwAuthPrompt(PromptParameters parameters, IHwAuthWidgetServiceUserInput userInput) {
        // Validation runs before the lock is taken, so invalid parameters never reach the service
        // or the pending record.
        PromptParameters.Builder.checkParametersValid(parameters);
        int rc = ResultCode.STATUS_OK;
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    mHwAuthWidgetService.showHwAuthPrompt(parameters, userInput);
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call showHwAuthPrompt");
                }
            } else {
                HwLogUtil.e(TAG, "service not prepared when call showHwAuthPrompt");
                // The only call that queues work. Unlike the others it returns the raw connect
                // status, so on a worker thread a connection within the wait gives 0. The replay
                // then blocks on mServiceLock in the callback thread until this call unlocks, and
                // the prompt shows just after this method returns.
                mPendingPromptRecord = new HwAuthPromptRecord(parameters, userInput);
                rc = connectHwAuthWidgetService();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }

    /**
     * Same pattern as destroyPrompt; toUnlock and bundle are passed through unchanged.
     */
    public int showSuccess(long toUnlock, long sessionId, Bundle bundle) {
        int rc = ResultCode.STATUS_OK;
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    mHwAuthWidgetService.showSuccess(toUnlock, sessionId, bundle);
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call showSuccess");
                }
            } else {
                HwLogUtil.e(TAG, "service disconnected when call showSuccess");
                rc = reconnectForDroppedCall();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }

    /**
     * Same pattern as destroyPrompt; with no service there is nothing to unregister remotely, and
     * the result is the reconnect status.
     */
    public int unregisterRemotePasswordInputer() {
        int rc = ResultCode.STATUS_OK;
        mServiceLock.lock();

        try {
            if (mHwAuthWidgetService != null) {
                try {
                    mHwAuthWidgetService.unregisterRemotePasswordInputer();
                } catch (RemoteException e) {
                    rc = ResultCode.STATUS_REJECTED;
                    HwLogUtil.e(TAG, "RemoteException occurs when call unregisterRemotePasswordInputer");
                }
            } else {
                HwLogUtil.e(TAG, "service disconnected when call unregisterRemotePasswordInputer");
                rc = reconnectForDroppedCall();
            }
        } finally {
            mServiceLock.unlock();
        }

        return rc;
    }
}
