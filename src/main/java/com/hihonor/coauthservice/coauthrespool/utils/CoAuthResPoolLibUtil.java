/*
 * Java side of the native coauthrespool library. init loads it once, and the Wrapper methods log
 * native failure codes and return them unchanged. The add and delete wrappers also reject a null
 * argument with RESPOOL_INPUT_PARAM_IS_NULL before any native call. The execute and property
 * methods forward straight to ExecutorDispatch. The native methods declared here resolve against
 * the library that init loads, and results come back as the RESPOOL_ integer codes, with 0 meaning
 * success.
 */
package com.hihonor.coauthservice.coauthrespool.utils;

import android.util.Log;

import coau.ExecutorDispatch;

import com.hihonor.coauthservice.coauthrespool.model.AuthBeginMessage;
import com.hihonor.coauthservice.coauthrespool.model.AuthEndMessage;
import com.hihonor.coauthservice.coauthrespool.model.AuthProcessMessage;
import com.hihonor.coauthservice.coauthrespool.model.AuthResItem;

import java.util.Objects;

public final class CoAuthResPoolLibUtil {
    /**
     * Status codes shared with the native pool; RESPOOL_OK is the only success value, and the
     * wrappers compare native results against it and against RESPOOL_NOT_READY.
     */
    public static final int RESPOOL_OK = 0;
    public static final int RESPOOL_RWLOCK_INIT_ERROR = -101;
    public static final int RESPOOL_INPUT_PARAM_IS_NULL = -102;
    public static final int RESPOOL_INPUT_PARAM_IS_INVALID = -103;
    public static final int RESPOOL_NOT_READY = -104;
    public static final int RESPOOL_MALLOC_ERROR = -105;

    public static final String LIB_NAME = "coauthrespool";
    public static final String TAG = "CoAuthResPoolLibUtil";


    /**
     * Set by init; once true, later init calls return at once without loading again.
     */
    public static boolean isInited = false;

    /**
     * Synchronized so concurrent first calls load the library only once. A failed load is logged
     * rather than thrown and leaves isInited false, so a later call tries again.
     */
    public static synchronized boolean init() {
        if(isInited) {
            return true;
        }
        try {
            System.loadLibrary(LIB_NAME);
            isInited = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "Jni loadLibrary ERR: " + e.getMessage());
            isInited = false;
        }
        return isInited;
    }

    /**
     * A null item returns RESPOOL_INPUT_PARAM_IS_NULL without any native call. RESPOOL_NOT_READY
     * is returned without logging, so a native -104 comes back silently while -105 is logged and
     * then returned.
     */
    public static int addAuthResWrapper(AuthResItem item) {
        if (Objects.isNull(item)) {
            Log.e(TAG, "addAuthResWrapper: item is null.");
            return RESPOOL_INPUT_PARAM_IS_NULL;
        }

        int res = addAuthRes(item);
        if (res != RESPOOL_OK && res != RESPOOL_NOT_READY) {
            Log.e(TAG, "addAuthResWrapper: call native method addAuthRes failed: " + res);
        }
        return res;
    }

    /**
     * Same contract as addAuthResWrapper, keyed by the executor id bytes.
     */
    public static int deleteAuthResWrapper(byte[] executorId) {
        if (Objects.isNull(executorId)) {
            Log.e(TAG, "deleteAuthResWrapper: executorId is null.");
            return RESPOOL_INPUT_PARAM_IS_NULL;
        }

        int res = deleteAuthRes(executorId);
        if (res != RESPOOL_OK && res != RESPOOL_NOT_READY) {
            Log.e(TAG, "deleteAuthResWrapper: call native method deleteAuthRes failed: " + res);
        }
        return res;
    }

    /**
     * Any nonzero native result is logged here, including RESPOOL_NOT_READY, unlike the add and
     * delete wrappers; the code is returned unchanged.
     */
    public static int executorSendResultWrapper(AuthEndMessage msg) {
        if (Objects.isNull(msg)) {
            Log.e(TAG, "executorSendResultWrapper: msg is null");
        }

        int res = executorSendResult(msg);
        if (res != 0) {
            Log.e(TAG, "executorSendResultWrapper: native method executorSendResult returned " + res);
        }
        return res;
    }

    /**
     * Logs and returns the native result the same way as executorSendResultWrapper.
     */
    public static int executorSendDataWrapper(AuthProcessMessage msg) {
        if (Objects.isNull(msg)) {
            Log.e(TAG, "executorSendDataWrapper: msg is null");
        }

        int res = executorSendData(msg);
        if (res != 0) {
            Log.e(TAG, "executorSendDataWrapper: native method executorSendResult returned " + res);
        }
        return res;
    }

    public static native int addAuthRes(AuthResItem authItem);

    public static native int deleteAuthRes(byte[] executorId);

    public static native AuthResItem selectAuthRes(byte[] userId);

    public static native void authResReady();

    public static native int executorSendResult(AuthEndMessage endMsg);

    public static native int executorSendData(AuthProcessMessage envelope);


    /**
     * The remaining methods delegate to ExecutorDispatch with no checks or logging, so argument
     * handling and result codes come from there.
     */
    public static int beginExecute(byte[]  executorId, AuthBeginMessage authBeginMsg) {
        return ExecutorDispatch.beginExecute(executorId, authBeginMsg);
    }

    public static int prepareExecute(byte[]  executorId, AuthBeginMessage authBeginMsg) {
        return ExecutorDispatch.prepareExecute(executorId, authBeginMsg);
    }

    public static int executorRecvData(byte[]  executorId, AuthProcessMessage dataMsg) {
        return ExecutorDispatch.executorRecvData(executorId, dataMsg);
    }

    public static int endExecute(byte[]  executorId, long sessionId) {
        return ExecutorDispatch.endExecute(executorId, sessionId);
    }

    public static int setProperty(byte[]  executorId, byte[] key, byte[] value) {
        return ExecutorDispatch.setProperty(executorId, key, value);
    }

    public static byte[] getProperty(byte[]  executorId, byte[] key) {
        return ExecutorDispatch.getProperty(executorId, key);
    }
}
