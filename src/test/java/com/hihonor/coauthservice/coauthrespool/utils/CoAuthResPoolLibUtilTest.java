package com.hihonor.coauthservice.coauthrespool.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import coau.AuthExecutorRegistry;
import coau.ExecutorInfo;
import coau.ResourceManager;
import coau.ResourcePool;

import com.hihonor.coauthservice.coauthrespool.model.AuthResItem;
import com.hihonor.coauthservice.pool.IExecutorProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J4: an executor registered through the registry binder lands in the native resource pool
 * (libcoauthrespool, built from stubs/native) and leaves it on deregister.
 */
@RunWith(RobolectricTestRunner.class)
public class CoAuthResPoolLibUtilTest {
    @Test
    public void registerAddsExecutorToPoolAndDeregisterRemovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.hihonor.permission.coauth.USE_AUTH");
        ResourceManager.getInstance().init(app);
        AuthExecutorRegistry registry = AuthExecutorRegistry.createFromName("FACE");
        Bundle info = new Bundle();
        info.putInt("authType", 2);
        info.putInt("executorType", 1);
        info.putLong("ability", 7L);
        info.putByteArray("publicKey", new byte[] {1, 2});
        ExecutorInfo.ExecutorSpec spec = ExecutorInfo.ExecutorSpec.fromBundle(registry.componentName, info);

        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, registry.register(info, new IExecutorProcessor.Default()));
        AuthResItem added = CoAuthResPoolLibUtil.selectAuthRes(spec.getEid());
        assertEquals(2, added.getAuthType());
        assertEquals(1, added.getExecType());
        assertEquals(7, added.getExecAbility());
        assertTrue(ResourcePool.get(spec.getEidString()).isPresent());

        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, registry.deregister(info));
        assertNull(CoAuthResPoolLibUtil.selectAuthRes(spec.getEid()));
        assertFalse(ResourcePool.get(spec.getEidString()).isPresent());
        // A second deregister finds nothing in the pool, and its rc comes back unchanged.
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_INPUT_PARAM_IS_INVALID, registry.deregister(info));
    }
}
