/*
 * Bridges the native coauth_messenger library and the Java transport. The process methods queue
 * peer, client, keep-alive, connection and auth-count events on AUTH_WORK_QUEUE, and each is
 * handed to its matching native callback. The synchronized static methods send to peers or
 * clients, schedule timers, and look up package names and lock status. The library is loaded once
 * in the static initializer, and every process method checks isLoaded, so a failed load turns them
 * into logged no-ops.
 */
package com.hihonor.coauthservice.communication;

import android.text.TextUtils;

import coau.ClientSessionRegistry;
import coau.DeviceConnector;
import coau.LockStatusHelper;
import coau.LogUtil;
import coau.PeerChannel;
import coau.WorkQueue;

import com.hihonor.coauthservice.utils.Utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CoMessenger {
    public static final String TAG = "CoMessenger";

    public static final String LIB_NAME = "coauth_messenger";

    /**
     * Shared by every process method, startTimer and the self-delivery path of sendMsgToPeer, so
     * all of those native callbacks go through this one queue.
     */
    public static final WorkQueue AUTH_WORK_QUEUE = new WorkQueue(1);

    public static boolean isLoaded = false;

    static {
        try {
            System.loadLibrary(LIB_NAME);
            isLoaded = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            LogUtil.info(TAG, "loadLibrary coauth_messenger error: " + e.getMessage());
        }
    }

    public static synchronized void connectDevice(String deviceInfo) {
        DeviceConnector.connect(deviceInfo);
    }

    public static synchronized void releaseClient(int clientId) {
        LogUtil.info(TAG, "Start to release client = " + clientId);
        ClientSessionRegistry.release(clientId);
    }

    public static synchronized boolean deleteTimer(int timerId) {
        return AUTH_WORK_QUEUE.cancelTask(timerId);
    }

    /**
     * Returns 0 when bytes is null, or when the scheduled future is null or already done.
     * Otherwise it returns the future's hash code as the timer identifier. For example, a delay of
     * 500 runs nativeProcessTimerMsg(eventId, bytes) about 500 ms later. Unlike the process
     * methods, this one does not check isLoaded.
     */
    public static synchronized int startTimer(int eventId, int delay, byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        LogUtil.info(TAG, "startTimer: timerId = " + eventId + "millisecond = " + delay);
        ScheduledFuture<?> tmp = AUTH_WORK_QUEUE.schedule(() -> nativeProcessTimerMsg(eventId, bytes), delay,
            TimeUnit.MILLISECONDS);
        if (tmp == null || tmp.isDone()) {
            return 0;
        }
        return tmp.hashCode();
    }

    public static synchronized boolean notifyDevice(String targetDev, int eventId, String pkgName, int dev) {
        LogUtil.info(TAG, "Start to prepare " + Utils.anonymization(targetDev) + "pkg= " + pkgName);
        // eventId is turned into a string by Utils.ipInt2String before it reaches PeerChannel.
        return PeerChannel.notifyDevice(targetDev, Utils.ipInt2String(eventId), pkgName, dev);
    }

    /**
     * Falls back to "<UNKNOWN>" when no session exists for clientId or the session has no package
     * name, so the result is never null.
     */
    public static synchronized String getPackageName(int clientId) {
        String ret = ClientSessionRegistry.find(clientId)
            .flatMap(ClientSessionRegistry::getPackageName)
            .orElse("<UNKNOWN>");
        LogUtil.info(TAG, "Start to getPackageName = "  + clientId + " name = " + ret);
        return ret;
    }

    public static void processPeerMsg(String devInfo, byte[] bytes) {
        if (!isLoaded) {
            LogUtil.error(TAG, "Jni libs load error!");
            return;
        }

        // Null payloads are dropped silently after the load check, so nothing is queued.
        if (bytes == null) {
            return;
        }

        AUTH_WORK_QUEUE.submit(() -> nativeProcessPeerMsg(devInfo, bytes));
    }

    public static void processClientMsg(int clientId, byte[] bytes) {
        if (!isLoaded) {
            LogUtil.error(TAG, "Jni libs load error!");
            return;
        }

        if (bytes == null) {
            return;
        }

        AUTH_WORK_QUEUE.submit(() -> nativeProcessClientMsg(clientId, bytes));
    }

    public static void processKeepAlive() {
        if (!isLoaded) {
            LogUtil.error(TAG, "Jni libs load for keepAlive error!");
            return;
        }
        AUTH_WORK_QUEUE.submit(CoMessenger::nativeProcessKeepAlive);
    }

    public static void processConnectStateChanged(String connectedDeviceIpInt, int state, int type, int flag) {
        if (!isLoaded) {
            LogUtil.error(TAG, "Jni libs load error!");
            return;
        }

        if (connectedDeviceIpInt == null) {
            return;
        }

        AUTH_WORK_QUEUE.submit(() -> nativeProcessConnectTrigger(connectedDeviceIpInt, state, type, flag));
    }

    public static void processCoAuthCountMsg(int authService) {
        if (!isLoaded) {
            LogUtil.error(TAG, "Jni libs load for processCoAuthCountMsg error!");
            return;
        }

        // Only authService 1 is forwarded; any other value is logged and dropped.
        if (authService != 1) {
            LogUtil.error(TAG, "not expect authType!");
            return;
        }

        AUTH_WORK_QUEUE.submit(() -> nativeProcessAuthCount(authService));
    }

    /**
     * subType is only logged; the returned value is whatever LockStatusHelper reports.
     */
    public static synchronized int getIsLocked(int subType) {
        int lockStatus = LockStatusHelper.getLockStatus();
        LogUtil.info(TAG, "startCheck: strongAuthTracker = " + lockStatus + " contextId = " + subType);
        return lockStatus;
    }

    /**
     * Always returns 0. A null msg or an empty targetDevice sends nothing. A target matched by
     * Utils.isSelf is looped back into nativeProcessPeerMsg on the queue instead of going through
     * PeerChannel.
     */
    public static synchronized int sendMsgToPeer(String targetDevice, byte[] msg) {
        if (msg == null) {
            return 0;
        }

        if (!TextUtils.isEmpty(targetDevice)) {
            if (Utils.isSelf(targetDevice)) {
                AUTH_WORK_QUEUE.submit(() -> nativeProcessPeerMsg(targetDevice, msg));
            } else {
                PeerChannel.sendMessage(msg, targetDevice);
            }
        }
        return 0;
    }

    /**
     * Always returns 0; the message is dropped when msg is null or no session is registered for
     * clientId.
     */
    public static synchronized int sendMsgToClient(int clientId, byte[] msg) {
        if (msg == null) {
            return 0;
        }

        ClientSessionRegistry.find(clientId).ifPresent(session -> session.send(msg));
        return 0;
    }

    public static native void nativeProcessAuthCount(int type);

    public static native void nativeProcessClientMsg(int clientId, byte[] msg);

    public static native void nativeProcessPeerMsg(String targetDevice, byte[] msg);

    public static native void nativeProcessKeepAlive();

    public static native void nativeProcessTimerMsg(int eventId, byte[] msg);

    public static native void nativeProcessConnectTrigger(String ipInt, int connected, int dev, int type);
}
