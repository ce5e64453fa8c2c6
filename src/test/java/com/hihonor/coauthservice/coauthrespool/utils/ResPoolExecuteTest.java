/*
 * Exercises CoAuthResPoolLibUtil's execution calls against a FakeExecutor registered as the face
 * collector, through the registry that HiComModule hands to FaceRecognizeManager. setUp grants the
 * co-auth permission, creates and binds the module so the registry exists, registers the executor
 * and keeps its eid; tearDown deregisters it so tests stay independent. The tests check return
 * values, the order and bundle contents the executor saw, and results sent back through its
 * messenger. They also cover shared-memory transfer of a large payload and the failure values for
 * unknown or disconnected executors.
 */
package com.hihonor.coauthservice.coauthrespool.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import coau.AuthExecutorRegistryTest;
import coau.ExecutorConnection;
import coau.FakeExecutor;

import com.hihonor.coauthservice.HiComModule;
import com.hihonor.coauthservice.coauthrespool.model.AuthBeginMessage;
import com.hihonor.coauthservice.coauthrespool.model.AuthProcessMessage;
import com.hihonor.coauthservice.pool.IExecutorRegistry;
import com.hihonor.facerecognition.FaceRecognizeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The native pool's execution upcalls reach the registered executor, and the executor's results go back through
 * the messenger it was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class ResPoolExecuteTest {
    private final FakeExecutor face = new FakeExecutor();

    private IExecutorRegistry registry;

    private byte[] eid;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before binding, and the register lookup in HiComModuleTest
        // binds only services guarded by this permission.
        shadowOf(app).grantPermissions("com.hihonor.permission.coauth.USE_AUTH");
        Robolectric.buildService(HiComModule.class).create().bind();
        registry = IExecutorRegistry.Stub.asInterface(FaceRecognizeManager.getSecureRegistry());
        registry.register(AuthExecutorRegistryTest.faceCollector(), face);
        // This eid is the key for every execution call below; any other eid reaches no executor.
        eid = AuthExecutorRegistryTest.specOf(AuthExecutorRegistryTest.faceCollector()).getEid();
    }

    @After
    public void tearDown() throws Exception {
        registry.deregister(AuthExecutorRegistryTest.faceCollector());
    }

    /**
     * The test reads these values back from the executor's begin bundle: dstType as "dstType" and
     * para as "msgData".
     */
    private static AuthBeginMessage begin(long session) {
        AuthBeginMessage msg = new AuthBeginMessage();
        msg.setSession(session);
        msg.setDstType(2);
        msg.setPara(new byte[] {7});
        return msg;
    }

    /**
     * Session 11 and transNum 12 are what the executor records as "data:11/12".
     */
    private static AuthProcessMessage data(byte[] payload) {
        AuthProcessMessage msg = new AuthProcessMessage();
        msg.setSession(11);
        msg.setTransNum(12);
        msg.setData(payload);
        return msg;
    }

    @Test
    public void executionReachesExecutorAndResultsGoBack() throws Exception {
        // Setting answer to 5 makes each executor call return 5, so every pass-through result,
        // including getProperty's {5}, shows that the call reached the executor.
        face.answer = 5;
        assertEquals(5, CoAuthResPoolLibUtil.prepareExecute(eid, begin(10)));
        assertEquals(5, CoAuthResPoolLibUtil.beginExecute(eid, begin(11)));
        assertEquals(5, CoAuthResPoolLibUtil.executorRecvData(eid, data(new byte[] {1, 2})));
        assertEquals(5, CoAuthResPoolLibUtil.setProperty(eid, new byte[] {1}, new byte[] {2}));
        assertArrayEquals(new byte[] {5}, CoAuthResPoolLibUtil.getProperty(eid, new byte[] {1}));
        assertEquals(5, CoAuthResPoolLibUtil.endExecute(eid, 11));
        // Bundles are kept in call order, so index 1 is beginExecute's and index 2 is
        // executorRecvData's.
        assertEquals(Arrays.asList("prepare:10", "begin:11", "data:11/12", "set", "get", "end:11"), face.calls);
        assertEquals(2, face.bundles.get(1).getInt("dstType"));
        assertArrayEquals(new byte[] {7}, face.bundles.get(1).getByteArray("msgData"));
        assertArrayEquals(new byte[] {1, 2}, face.bundles.get(2).getByteArray("data"));

        Bundle result = new Bundle();
        result.putByteArray("msgData", new byte[] {0});
        // Results sent through the messenger the executor was handed come back as RESPOOL_OK, here
        // for session 11 opened by beginExecute.
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, face.messenger.sendResult(11, 2, 0, result));
        Bundle sent = new Bundle();
        sent.putByteArray("data", new byte[] {3});
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, face.messenger.sendData(11, 13, 2, 1, sent));
    }

    @Test
    public void largePayloadTravelsThroughSharedMemory() throws Exception {
        // The final byte is set to 42 so that a read which misses the tail fails the array
        // comparison.
        byte[] payload = new byte[204800];
        payload[204799] = 42;
        CoAuthResPoolLibUtil.executorRecvData(eid, data(payload));

        // At this size the bundle carries bigDataSize and a fileDescriptor instead of a "data"
        // array.
        Bundle got = face.bundles.get(0);
        assertFalse(got.containsKey("data"));
        assertEquals(payload.length, got.getInt("bigDataSize"));
        ParcelFileDescriptor fd = got.getParcelable("fileDescriptor");
        ByteBuffer read = ByteBuffer.allocate(payload.length);
        // read in place and left open: the executor hands the same descriptor back
        assertEquals(payload.length, new FileInputStream(fd.getFileDescriptor()).getChannel().read(read, 0));
        assertArrayEquals(payload, read.array());
        // the executor can send it back the same way
        assertEquals(CoAuthResPoolLibUtil.RESPOOL_OK, face.messenger.sendData(11, 13, 2, 1, got));
    }

    @Test
    public void unknownOrDisconnectedExecutorAndMissingResultsFail() throws Exception {
        // An eid that was never registered fails beginExecute with -803 and getProperty with an
        // empty array, and sendResult with a null result for session 1 returns -1.
        assertEquals(-803, CoAuthResPoolLibUtil.beginExecute(new byte[] {1}, begin(1)));
        assertEquals(0, CoAuthResPoolLibUtil.getProperty(new byte[] {1}, new byte[] {1}).length);
        assertEquals(-1, face.messenger.sendResult(1, 2, 0, null));

        // the executor's app went away: a non-volatile executor fails at once
        ExecutorConnection.obtain("SYSTEM").onServiceDisconnected(
            android.content.ComponentName.createRelative("SYSTEM", "FACE"));
        // The registered eid now fails with the same -803, and the executor records no call
        // because nothing reached it.
        assertEquals(-803, CoAuthResPoolLibUtil.beginExecute(eid, begin(1)));
        assertTrue(face.calls.isEmpty());
    }
}
