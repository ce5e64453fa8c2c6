/*
 * Serves the executor registry binder interface. register and deregister both check the caller's
 * permission through ResourceManager and parse the bundle into an ExecutorSpec bound to this
 * registry's component name. They then add or delete the executor in the native resource pool
 * through CoAuthResPoolLibUtil, and change ResourcePool only when that native call returns 0. Null
 * input or a failed permission check throws RemoteException, while an unparseable spec returns
 * -803 and a native failure returns its code.
 */
package coau;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import com.hihonor.coauthservice.coauthrespool.model.AuthResItem;
import com.hihonor.coauthservice.coauthrespool.utils.CoAuthResPoolLibUtil;
import com.hihonor.coauthservice.pool.IExecutorProcessor;
import com.hihonor.coauthservice.pool.IExecutorRegistry;
import com.hihonor.coauthservice.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

public class AuthExecutorRegistry extends IExecutorRegistry.Stub {
    /**
     * Stays null when the constructor receives null, and fromBundle is then called with null.
     */
    public ComponentName componentName;

    public AuthExecutorRegistry(ComponentName componentName) {
        if (Objects.isNull(componentName)) {
            return;
        }
        this.componentName = componentName;
    }

    public static AuthExecutorRegistry create(ComponentName componentName) {
        return new AuthExecutorRegistry(componentName);
    }

    /**
     * ComponentName.createRelative prefixes a class name that starts with a dot with the package,
     * so ".X" becomes "SYSTEM.X".
     */
    public static AuthExecutorRegistry createFromName(String componentName) {
        // use "SYSTEM" to generate a fake ComponentName object
        return new AuthExecutorRegistry(ComponentName.createRelative("SYSTEM", componentName));
    }

    @Override
    public int register(final Bundle bundle, final IExecutorProcessor iExecutorProcessor)
        throws RemoteException {
        CoAuthLogger.info("RES_POOL|AuthExecutorRegistry", "register: start register");
        // register validates its arguments before checking permission, while deregister checks
        // permission first.
        if (Objects.isNull(bundle)) {
            throw new RemoteException("info is null, required at least one info");
        }

        if (iExecutorProcessor == null) {
            throw new RemoteException("processor is null, required at least one processor");
        }

        // checkPermission
        if (!ResourceManager.getInstance().hasCallingPermission()) {
            throw new RemoteException("register: checkPermission failed");
        }

        ExecutorInfo.ExecutorSpec executorSpec = ExecutorInfo.ExecutorSpec.fromBundle(this.componentName, bundle);
        // A bundle that yields no spec is answered with -803, with no native call and no pool
        // change.
        if (Objects.isNull(executorSpec)) {
            CoAuthLogger.error("RES_POOL|AuthExecutorRegistry",
                "register: register failed with null executor meta data");
            return -803;
        }

        // build AuthResItem for native authService
        AuthResItem authResItem = buildAuthRes(executorSpec);
        CoAuthLogger.info("RES_POOL|AuthExecutorRegistry",
            "register: start to addAuthRes in c++ domain");
        int rc = CoAuthResPoolLibUtil.addAuthResWrapper(authResItem);
        // cleanUp runs right after the native call whatever rc is, and the item is not used
        // afterwards.
        authResItem.cleanUp();
        CoAuthLogger.info("RES_POOL|AuthExecutorRegistry",
            "register: result of addAuthResWrapper is " + rc);

        // The processor is recorded only when the native call succeeded. The caller receives rc
        // unchanged.
        if (rc != 0) {
            return rc;
        }
        // Reached only when rc is 0, so a processor is never recorded for an executor the native
        // pool rejected.
        ResourcePool.createOrUpdate(executorSpec, iExecutorProcessor);
        return rc;
    }

    @Override
    public int deregister(final Bundle bundle) throws RemoteException {
        CoAuthLogger.info("RES_POOL|AuthExecutorRegistry",
            "deregister: start deregister");
        if (!ResourceManager.getInstance().hasCallingPermission()) {
            throw new RemoteException("deregister: checkPermission failed");
        }

        if (Objects.isNull(bundle)) {
            throw new RemoteException("info is null, required at least one info");
        }

        ExecutorInfo.ExecutorSpec executorSpec = ExecutorInfo.ExecutorSpec
            .fromBundle(this.componentName, bundle);

        // if executorSpec is null, the eid may be null too
        if (Objects.isNull(executorSpec) || Objects.isNull(executorSpec.getEid())) {
            // A missing spec or a missing executor id both give -803 before any native call.
            CoAuthLogger.error("RES_POOL|AuthExecutorRegistry",
                "deregister: deregister failed with null executor meta data");
            return -803;
        }

        // delete AuthRes for native authService
        int rc = CoAuthResPoolLibUtil.deleteAuthResWrapper(executorSpec.getEid());
        CoAuthLogger.info("RES_POOL|AuthExecutorRegistry",
            "deregister: deleteAuthRes errorCode: " + rc);

        if (rc != 0) {
            CoAuthLogger.error("RES_POOL|AuthExecutorRegistry",
                "onCoAuthResPoolClicked: deleteAuthRes failed. rc: " + rc);
            // On a native failure the ResourcePool entry is kept.
            return rc;
        }

        CoAuthLogger.info("RES_POOL|AuthExecutorRegistry",
            "executorSecureUnregisterEx success!");
        // Removes the entry by the string form of the executor id.
        ResourcePool.remove(executorSpec.getEidString());
        return rc;
    }


    /**
     * build authResItem with authResInfo
     *
     * @param authResInfo authResInfo
     * @return authResItem
     */
    public final AuthResItem buildAuthRes(ExecutorInfo.ExecutorSpec authResInfo) {
        if (Objects.isNull(authResInfo)) {
            // A null spec gives an empty item rather than null.
            return new AuthResItem();
        }

        AuthResItem authResItem = new AuthResItem();
        authResItem.setExecutorId(authResInfo.getEid());
        // The group id is always null.
        authResItem.setGroupId(null);
        // The device id is the UTF-8 bytes of the udid. A null udid is logged and gives an empty
        // array, and the item is still built.
        authResItem.setSecRegDeviceId(Optional.ofNullable(Utils.getUdid())
            .map(s -> s.getBytes(StandardCharsets.UTF_8))
            .orElseGet(() -> {
                CoAuthLogger.error("RES_POOL|AuthExecutorRegistry",
                    "Utils getUdid return null, cannot process!");
                return new byte[0];
            })
        );

        authResItem.setAuthType(authResInfo.getAuthType());
        authResItem.setExecType(authResInfo.getExecutorType());
        // The ability is cast to int before it goes into the item.
        authResItem.setExecAbility((int) authResInfo.getAbility());
        authResItem.setPublicKey(authResInfo.getPublicKey());

        CoAuthLogger.info("RES_POOL|AuthExecutorRegistry",
            "assembleAuthResItem: authResItem: " + authResItem);
        return authResItem;
    }
}
