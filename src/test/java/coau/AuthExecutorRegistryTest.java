/*
 * Starts HiComModule under Robolectric and reaches the executor registry it hands out through
 * FaceRecognizeManager.getSecureRegistry, then registers and deregisters FakeExecutor instances.
 * Each registration is checked in three places: the messenger handed to the executor, the
 * ResourcePool entry keyed by the spec's eid string, and the CoAuthResPoolLibUtil record keyed by
 * the numeric eid. Access needs the USE_AUTH permission or the system flag on the caller's
 * package. Registering the same info a second time keeps the pool entry and swaps only its
 * processor.
 */
package coau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.hihonor.coauthservice.HiComModule;
import com.hihonor.coauthservice.coauthrespool.utils.CoAuthResPoolLibUtil;
import com.hihonor.coauthservice.pool.IExecutorRegistry;
import com.hihonor.facerecognition.FaceRecognizeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An executor registers with, and leaves, the registry the started service handed to the system face service.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthExecutorRegistryTest {
    /**
     * The permission a caller without the system flag needs; tests grant it on the shadow
     * application before registering.
     */
    static final String USE_AUTH = "com.hihonor.permission.coauth.USE_AUTH";

    private Application app;

    /**
     * Proxy over the registry binder fetched in setUp; a refused call reaches the test as a
     * RemoteException.
     */
    private IExecutorRegistry registry;

    /** The register info of a face collector. */
    public static Bundle faceCollector() {
        // A fresh Bundle on every call, so register, deregister and specOf never share one object
        // and the eid lookups must match by content.
        Bundle info = new Bundle();
        info.putInt("authType", 2);
        info.putInt("executorType", 1);
        // The ability value 3 is what the first test reads back through getExecAbility.
        info.putLong("ability", 3L);
        info.putByteArray("publicKey", new byte[] {4, 5});
        return info;
    }

    /** The spec the registry handed to the face service builds from the info. */
    public static ExecutorInfo.ExecutorSpec specOf(Bundle info) {
        // Lookups by eid below only find the registry's entry if this component and this info
        // yield the same eid the registry derives for the face service.
        return ExecutorInfo.ExecutorSpec.fromBundle(ComponentName.createRelative("SYSTEM", "FACE"), info);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service must be created and bound first, since the registry is the one the started
        // service handed over.
        Robolectric.buildService(HiComModule.class).create().bind();
        registry = IExecutorRegistry.Stub.asInterface(FaceRecognizeManager.getSecureRegistry());
    }

    @Test
    public void registerConnectsExecutorAndDeregisterRemovesIt() throws RemoteException {
        // Granted before register, so this test exercises only the accepted path.
        shadowOf(app).grantPermissions(USE_AUTH);
        FakeExecutor face = new FakeExecutor();
        ExecutorInfo.ExecutorSpec spec = specOf(faceCollector());

        // register returns RESPOOL_OK and has handed the executor its messenger before returning;
        // that same messenger object sits in the pool entry.
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, registry.register(faceCollector(), face));
        assertNotNull(face.messenger);
        assertSame(face.messenger, ResourcePool.get(spec.getEidString()).get().messenger);
        // The ability 3 from faceCollector comes back from the resource record found by eid.
        assertEquals(3, CoAuthResPoolLibUtil.selectAuthRes(spec.getEid()).getExecAbility());

        // A successful deregister removes both the resource record and the pool entry.
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, registry.deregister(faceCollector()));
        assertNull(CoAuthResPoolLibUtil.selectAuthRes(spec.getEid()));
        assertFalse(ResourcePool.get(spec.getEidString()).isPresent());
        // A second deregister finds nothing in the pool, and its rc comes back unchanged.
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_INPUT_PARAM_IS_INVALID, registry.deregister(faceCollector()));
    }

    @Test
    public void callerWithoutPermissionIsRefusedUnlessSystemApp() throws Exception {
        FakeExecutor face = new FakeExecutor();
        ExecutorInfo.ExecutorSpec spec = specOf(faceCollector());

        // Without the permission or the system flag both calls throw, and nothing is left behind:
        // no messenger for the executor and no resource record.
        assertThrows(RemoteException.class, () -> registry.register(faceCollector(), face));
        assertThrows(RemoteException.class, () -> registry.deregister(faceCollector()));
        assertNull(face.messenger);
        assertNull(CoAuthResPoolLibUtil.selectAuthRes(spec.getEid()));

        // a system app needs no permission
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // FLAG_SYSTEM is set on the app's own package and the package is installed again, because
        // calls here come from the app's own uid; USE_AUTH is never granted in this test.
        self.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(self);
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, registry.register(faceCollector(), face));
        assertNotNull(face.messenger);
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, registry.deregister(faceCollector()));
    }

    @Test
    public void registeringAgainKeepsTheEntryAndSwitchesToTheNewProcessor() throws RemoteException {
        shadowOf(app).grantPermissions(USE_AUTH);
        FakeExecutor first = new FakeExecutor();
        FakeExecutor second = new FakeExecutor();
        ExecutorInfo.ExecutorSpec spec = specOf(faceCollector());

        // The pool entry is read between the two registrations so the second one can be compared
        // against it.
        registry.register(faceCollector(), first);
        ExecutorInfo entry = ResourcePool.get(spec.getEidString()).get();
        registry.register(faceCollector(), second);

        // The second register keeps the same ExecutorInfo object, points its processor at second,
        // and hands second the very messenger first received.
        assertSame(entry, ResourcePool.get(spec.getEidString()).get());
        assertSame(second, entry.processor);
        assertSame(first.messenger, second.messenger);
        assertTrue(entry.isConnected());
        // The registration is removed at the end, as in the other tests, so the entry does not
        // outlive this test.
        registry.deregister(faceCollector());
    }
}
