/*
 * Tracks one remote authentication executor in a pool. ExecutorSpec turns a registration Bundle
 * into typed fields and a SHA-256 id, and ExecutorInfo pairs that spec with the executor's binder
 * processor and a messenger keyed by the id. Each remote operation holds lock and calls
 * ensureConnected. For a volatile executor, that queues a latch release in pendingTasks, asks
 * ResourceManager to re-register the component, and waits up to three seconds. onConnected drains
 * the queue after handing over the messenger, and onDisconnected clears the processor and the
 * queue.
 */
package coau;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.android.os.Build;
import com.hihonor.coauthservice.pool.IExecutorProcessor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ExecutorInfo {
    private static final String TAG = "RES_POOL|ExecutorInfo";
    /**
     * The int operations return this code when the executor cannot be reached or the binder call
     * throws.
     */
    private static final int WRONG_STATE = -803;
    public static final String UDID = Build.getUDID();

    public final ExecutorSpec info;
    public ExecutorMessenger messenger;
    public IExecutorProcessor processor;
    /**
     * Work to run when the executor next connects; access is guarded by synchronizing on the list
     * itself, not on lock.
     */
    public LinkedList<Runnable> pendingTasks = new LinkedList<>();
    /**
     * Held across each remote call so that operations on one executor run one at a time, including
     * the up-to-three-second wait in ensureConnected.
     */
    public final Object lock = new Object();

    public ExecutorInfo(IExecutorProcessor processor, ExecutorSpec info) {
        this.processor = processor;
        this.info = info;
        // The messenger is keyed by the Base64 form of the eid, so info should already carry its
        // eid; a spec without one gives the empty string.
        this.messenger = new ExecutorMessenger(info.getEidString());
    }

    public static String getUdid() {
        return UDID;
    }

    /**
     * ExecutorSpec
     */
    public static class ExecutorSpec {
        private static final String KEY_AUTH_TYPE = "authType";
        private static final String KEY_EXECUTOR_TYPE = "executorType";
        private static final String KEY_SECURE_LEVEL = "secureLevel";
        private static final String KEY_ABILITY = "ability";
        private static final String KEY_PROFILE_SERVICE_ID = "profileServiceId";
        private static final String KEY_GROUP_ID = "groupId";
        private static final String KEY_PUBLIC_KEY = "publicKey";
        private static final String KEY_VOLATILE = "volatile";
        private static final String KEY_DEVICE_ID = "deviceId";

        private static final String EXECUTOR_COLLECTOR = "COLLECTOR";
        private static final String EXECUTOR_VERIFIER = "VERIFIER";
        private static final String AUTH_PIN = "PIN";
        private static final String AUTH_FACE = "FACE";
        private static final String UNKNOWN = "UNKNOWN";

        private static final boolean VOLATILE_DEFAULT = true;

        public ComponentName componentName;
        public String profileServiceId;
        public int authType;
        public int executorType;
        public byte[] publicKey;
        public long ability;
        public boolean isVolatile;
        public byte[] eid;
        public String deviceId;

        /**
         * A null component leaves the field null. getComponent then returns an empty
         * ComponentName, while componentOf and describe still see null.
         */
        public ExecutorSpec(ComponentName componentName) {
            if (componentName != null) {
                this.componentName = componentName;
            }
        }

        public static ComponentName componentOf(ExecutorSpec info) {
            return info.componentName;
        }

        public int getAuthType() {
            return authType;
        }

        public ComponentName getComponent() {
            return componentName == null ? new ComponentName("", "") : componentName;
        }

        public byte[] getEid() {
            return this.eid == null ? new byte[0] : this.eid;
        }

        public String getEidString() {
            if (this.eid == null) {
                return "";
            }
            // Uses flag 0, Android's default Base64 mode; a 32-byte SHA-256 eid gives 44
            // characters of encoded data.
            return Base64.encodeToString(this.eid, 0);
        }

        public int getExecutorType() {
            return executorType;
        }

        public byte[] getPublicKey() {
            return (publicKey == null) ? new byte[0] : publicKey;
        }

        public boolean isVolatile() {
            return isVolatile;
        }

        @Override
        public String toString() {
            return describe();
        }

        /**
         * Builds and caches the name on first call unless the bundle supplied one. Types 1 and 2
         * map to names and anything else maps to UNKNOWN, so authType 2 with executorType 1 gives
         * coAuthFACECOLLECTOR- followed by the component's text. Since toString calls this,
         * logging a spec also fills profileServiceId.
         */
        public String describe() {
            if (profileServiceId == null) {
                final String authTypeStr = this.authType == 1 ? AUTH_PIN : UNKNOWN;
                final String authTypeStr2 = this.authType == 2 ? AUTH_FACE : authTypeStr;
                final String executorTypeStr = this.executorType == 1 ? EXECUTOR_COLLECTOR : UNKNOWN;
                final String executorTypeStr2 = this.executorType == 2 ? EXECUTOR_VERIFIER : executorTypeStr;
                this.profileServiceId = "coAuth" + authTypeStr2 + executorTypeStr2 + "-" + this.componentName;
            }
            return profileServiceId;
        }

        public long getAbility() {
            return ability;
        }

        /**
         * Each field is set only when its key is present, so missing keys leave Java defaults:
         * types and ability 0, isVolatile false, and null id, device and key. A null bundle gives
         * a spec with no eid.
         */
        public static ExecutorSpec fromBundle(ComponentName componentName, Bundle bundle) {
            if (Objects.isNull(bundle)) {
                LogUtil.error(TAG, "fromBundle component or bundle is null");
                return new ExecutorSpec(componentName);
            }

            ExecutorSpec executorSpec = new ExecutorSpec(componentName);
            if (bundle.containsKey(KEY_AUTH_TYPE)) {
                executorSpec.authType = bundle.getInt(KEY_AUTH_TYPE, 0);
            }

            if (bundle.containsKey(KEY_EXECUTOR_TYPE)) {
                executorSpec.executorType = bundle.getInt(KEY_EXECUTOR_TYPE, 0);
            }

            if (bundle.containsKey(KEY_SECURE_LEVEL)) {
                bundle.getInt(KEY_SECURE_LEVEL, 0);
            }

            if (bundle.containsKey(KEY_ABILITY)) {
                executorSpec.ability = bundle.getLong(KEY_ABILITY, 0);
            }

            if (bundle.containsKey(KEY_VOLATILE)) {
                executorSpec.isVolatile = bundle.getBoolean(KEY_VOLATILE, VOLATILE_DEFAULT);
            }

            if (bundle.containsKey(KEY_PROFILE_SERVICE_ID)) {
                executorSpec.profileServiceId = bundle.getString(KEY_PROFILE_SERVICE_ID, null);
            }

            if (bundle.containsKey(KEY_GROUP_ID)) {
                bundle.getString(KEY_GROUP_ID, null);
            }

            if (bundle.containsKey(KEY_DEVICE_ID)) {
                // The local UDID is used only when the key is present but holds a null value.
                executorSpec.deviceId = bundle.getString(KEY_DEVICE_ID, getUdid());
            }

            try {
                if (bundle.containsKey(KEY_PUBLIC_KEY)) {
                    executorSpec.publicKey = bundle.getByteArray(KEY_PUBLIC_KEY);
                }
            } catch (ArrayIndexOutOfBoundsException ae) {
                LogUtil.error(TAG, "fromBundle: exception when getting byte array from bundle");
                return executorSpec;
            }

            // The hash input comes from describe(), so a bundle-supplied profileServiceId replaces
            // the generated name in the eid.
            executorSpec.eid = executorSpec.computeEid(executorSpec.describe());
            return executorSpec;
        }

        /**
         * Returns an already-set eid unchanged; otherwise it hashes description, a bar and
         * deviceId as UTF-8 with SHA-256 into 32 bytes. An empty description gives an empty array,
         * and an unset deviceId enters the text as null.
         */
        public final byte[] computeEid(String executorDescription) {
            if (this.eid != null) {
                return this.eid;
            }
            if (!TextUtils.isEmpty(executorDescription)) {
                String eidSrc = executorDescription + "|" + this.deviceId;
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    return digest.digest(eidSrc.getBytes(StandardCharsets.UTF_8));
                } catch (NoSuchAlgorithmException noe) {
                    LogUtil.error(TAG, "generate eid fail, for NoSuchAlgorithmException");
                }
            }
            return new byte[0];
        }
    }

    /**
     * onConnected, send pending message
     *
     * @param processor processor binder
     */
    public void onConnected(IExecutorProcessor processor) {
        // The new processor is stored before onMessengerReady, so isConnected turns true. Queued
        // tasks then run in order on this thread, which wakes callers waiting in ensureConnected.
        // If onMessengerReady throws, the queue is left as is and those callers time out.
        LogUtil.info(TAG, "ExecutorInfo connected: " + info.getEidString());
        this.processor = processor;
        try {
            processor.onMessengerReady(this.messenger);
            Runnable r;
            LogUtil.debug(TAG, "connected: saved msg to send count = " + pendingTasks.size());
            while (!pendingTasks.isEmpty()) {
                // Only the poll is synchronized; tasks added while draining make the list
                // non-empty again and are run before the loop ends.
                synchronized (pendingTasks) {
                    r = pendingTasks.poll();
                }
                if (r != null) {
                    r.run();
                }
            }
        } catch (RemoteException RE) {
            LogUtil.error(TAG, "connected failed: onMessengerReady");
        }
    }

    public ComponentName getComponentName() {
        return this.info.getComponent();
    }

    public boolean isConnected() {
        // Reads the field once so a concurrent onDisconnected cannot null it between the two
        // checks; a dead binder counts as disconnected.
        IInterface current = this.processor;
        return current != null && current.asBinder().isBinderAlive();
    }

    public void onDisconnected() {
        LogUtil.info(TAG, "executor onDisConnected: " + this.info.toString());
        // Clearing drops latch releases queued by ensureConnected, so their callers wait out the
        // three seconds and get false.
        this.processor = null;
        synchronized (this.pendingTasks) {
            this.pendingTasks.clear();
        }
    }

    public final boolean ensureConnected() {
        if (isConnected()) {
            return true;
        }
        // Only volatile executors are re-registered on demand; a dead non-volatile one fails at
        // once.
        if (!this.info.isVolatile()) {
            LogUtil.warn(TAG, "dealWith: " + this.info.toString() + " failed for Executor not alive");
            return false;
        }

        // ask the pool to re-register the executor and wait up to 3 seconds for it to connect
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The release is queued before the re-register request so that a connection arriving right
        // after the request still finds it.
        synchronized (pendingTasks) {
            pendingTasks.add(countDownLatch::countDown);
        }
        ResourceManager.getInstance().notifyExecutorsToRegister(ExecutorInfo.ExecutorSpec.componentOf(this.info));
        try {
            // True only if onConnected ran the release within three seconds; a timeout or an
            // interrupt gives false.
            return countDownLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            return false;
        }
    }

    /**
     * The processor of a connected executor, read once so that a disconnect after the check cannot
     * null it under the call; null when the executor is not connected.
     */
    private IExecutorProcessor connectedProcessor() {
        return ensureConnected() ? this.processor : null;
    }

    /**
     * Forwards to the remote processor under lock and returns the processor's own code, or
     * WRONG_STATE when no connected processor is found or the binder call throws. setProperty,
     * beginExecute, endExecute and receiveData below follow the same pattern with their own
     * arguments.
     */
    public int prepareExecute(long opId, byte[] execProp, final Bundle opOptions) {
        synchronized (lock) {
            IExecutorProcessor current = connectedProcessor();
            if (current == null) {
                return WRONG_STATE;
            }

            try {
                return current.prepareExecute(opId, execProp, opOptions);
            } catch (RemoteException re) {
                LogUtil.error(TAG, "prepareExecute: " + re.getMessage());
                return WRONG_STATE;
            }
        }
    }

    public int setProperty(final Bundle props) {
        synchronized (lock) {
            IExecutorProcessor current = connectedProcessor();
            if (current == null) {
                return WRONG_STATE;
            }

            try {
                return current.setProperty(props);
            } catch (RemoteException re) {
                LogUtil.error(TAG, "setProperty: " + re.getMessage());
                return WRONG_STATE;
            }
        }
    }

    public int beginExecute(long srcOpId, byte[] dstExecProp, final Bundle parameters) {
        synchronized (lock) {
            IExecutorProcessor current = connectedProcessor();
            if (current == null) {
                return WRONG_STATE;
            }

            try {
                return current.beginExecute(srcOpId, dstExecProp, parameters);
            } catch (RemoteException re) {
                LogUtil.error(TAG, "beginExecute: " + re.getMessage());
                return WRONG_STATE;
            }
        }
    }

    public int endExecute(final long opId, final Bundle results) {
        synchronized (lock) {
            IExecutorProcessor current = connectedProcessor();
            if (current == null) {
                return WRONG_STATE;
            }

            try {
                return current.endExecute(opId, results);
            } catch (RemoteException re) {
                LogUtil.error(TAG, "endExecute: " + re.getMessage());
                return WRONG_STATE;
            }
        }
    }

    public int receiveData(long srcOpId, long oppositeOpId, int partnerExecutorType, int level,
                           final Bundle messages) {
        synchronized (lock) {
            IExecutorProcessor current = connectedProcessor();
            if (current == null) {
                return WRONG_STATE;
            }

            try {
                return current.receiveData(srcOpId, oppositeOpId, partnerExecutorType, level, messages);
            } catch (RemoteException re) {
                LogUtil.error(TAG, "receiveData: " + re.getMessage());
                return WRONG_STATE;
            }
        }
    }

    /**
     * Unlike the int operations, failure here returns an empty Bundle, so callers see the same
     * result as a processor that reports no properties.
     */
    public Bundle getProperty(final Bundle parameters) {
        synchronized (lock) {
            IExecutorProcessor current = connectedProcessor();
            if (current == null) {
                return new Bundle();
            }

            try {
                return current.getProperty(parameters);
            } catch (RemoteException re) {
                LogUtil.error(TAG, "getProperty: " + re.getMessage());
                return new Bundle();
            }
        }
    }

}
