package com.hihonor.coauthservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import coau.AuthExecutorRegistry;
import coau.ClientMessageReceiver;
import coau.CoAuthModule;
import coau.CommandScheduler;
import coau.ResourceManager;

import com.hihonor.coauthservice.coauthrespool.utils.CoAuthResPoolLibUtil;
import com.hihonor.coauthservice.communication.CoMessenger;
import com.hihonor.coauthservice.communication.EngineQueueProbe;
import com.hihonor.coauthservice.communication.widget.AuthControlUiProcessor;
import com.hihonor.facerecognition.FaceRecognizeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A client binds HiComModule as Android would; the service starts its engine, binds itself, discovers executors
 * and hands out its client Messenger. Client messages over that Messenger open a session and reach the messenger
 * engine, and the engine's replies reach the client.
 */
@RunWith(RobolectricTestRunner.class)
public class HiComModuleTest {
    static final String USE_AUTH = "com.hihonor.permission.coauth.USE_AUTH";

    static final String START_REG = "hihonor.security.startreg";

    private final ComponentName executor = new ComponentName("com.example.face", "com.example.face.RegService");

    private final ComponentName unguarded = new ComponentName("com.example.other", "com.example.other.RegService");

    private Application app;

    @Before
    public void setUp() {
        System.setProperty("robolectric.bindRealServices", "true");
        IdmHicomModule.isBinded = false;
        FaceRecognizeManager.registerSecureRegistryCallback(null);
        app = RuntimeEnvironment.getApplication();
        addRegisterService(executor, USE_AUTH);
        addRegisterService(unguarded, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private void addRegisterService(ComponentName component, String permission) {
        ServiceInfo info = shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        info.permission = permission;
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(START_REG));
    }

    /** Binds the app's service by an action and returns the binder the client got. */
    public static IBinder bind(Context context, String action) {
        List<IBinder> got = new ArrayList<>();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                got.add(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        return got.get(0);
    }

    private long boundTo(ComponentName component) {
        return shadowOf(app).getAllStartedServices().stream()
            .filter(intent -> component.equals(intent.getComponent()))
            .count();
    }

    @Test
    public void bindStartsEngineDiscoversExecutorsAndHandsOutMessenger() throws Exception {
        IBinder binder = bind(app, IdmHicomModule.HICOM_INTENT_ACTION);

        assertSame(ClientMessageReceiver.instance.messenger.getBinder(), binder);
        assertTrue(CoAuthModule.initialized && AuthControlUiProcessor.isLoaded && CoAuthResPoolLibUtil.isInited
            && CoMessenger.isLoaded);
        // the service bound itself through its own action
        assertTrue(IdmHicomModule.isBinded);
        // only the register service guarded by the co-auth permission is bound (once per onBind: the client's
        // intent and the self-bind's explicit one)
        assertTrue(boundTo(executor) > 0);
        assertEquals(0, boundTo(unguarded));
        // the system face service got the executor registry
        assertTrue(FaceRecognizeManager.getSecureRegistry() instanceof AuthExecutorRegistry);
        // the peer keep-alive ticks
        CommandScheduler.scheduler.submit(() -> { }).get();
        assertTrue(CommandScheduler.tickCount > 0);
    }

    @Test
    public void registerBroadcastRebindsOnlyTheNamedPackage() {
        bind(app, IdmHicomModule.HICOM_INTENT_ACTION);
        long before = boundTo(executor);
        Looper respool = ResourceManager.getInstance().handler.getLooper();

        app.sendBroadcast(new Intent(START_REG).putExtra("package", executor.getPackageName()), USE_AUTH);
        app.sendBroadcast(new Intent(START_REG), USE_AUTH);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(respool).idle();

        // each onBind registered a receiver of its own, so the one request may bind more than once
        assertTrue(boundTo(executor) > before);
        assertEquals(0, boundTo(unguarded));
    }

    private final List<byte[]> replies = new ArrayList<>();

    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
        replies.add(reply.getData().getByteArray("msg"));
        return true;
    }));

    /** Sends a client message as the app of the given uid would, through the binder the service handed out. */
    private void sendAs(int uid, IBinder binder, Messenger replyTo, byte[] bytes) throws RemoteException {
        Message msg = Message.obtain();
        msg.replyTo = replyTo;
        Bundle data = new Bundle();
        data.putByteArray("msg", bytes);
        msg.setData(data);
        ShadowBinder.setCallingUid(uid);
        try {
            new Messenger(binder).send(msg);
        } finally {
            ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clientMessageOpensSessionReachesEngineAndGetsReply() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(12345, "com.example.client");
        IBinder binder = bind(app, IdmHicomModule.HICOM_INTENT_ACTION);

        try (EngineQueueProbe engine = new EngineQueueProbe()) {
            sendAs(12345, binder, client, new byte[] {1, 2, 3});
            assertEquals(1, engine.handed());
        }
        int sid = client.hashCode();
        assertEquals("com.example.client", CoMessenger.getPackageName(sid));
        // the engine answers the session
        assertEquals(0, CoMessenger.sendMsgToClient(sid, new byte[] {9}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        assertArrayEquals(new byte[] {9}, replies.get(0));
    }

    @Test
    public void messagesWithoutReplyToOrAfterReleaseGoNowhere() throws Exception {
        IBinder binder = bind(app, IdmHicomModule.HICOM_INTENT_ACTION);
        try (EngineQueueProbe engine = new EngineQueueProbe()) {
            sendAs(12345, binder, null, new byte[] {1});
            assertEquals(0, engine.handed());
        }

        sendAs(12345, binder, client, new byte[] {1});
        int sid = client.hashCode();
        // a caller whose uid names no package is still served, under a placeholder name
        assertEquals("<NULL>", CoMessenger.getPackageName(sid));
        CoMessenger.releaseClient(sid);
        assertEquals("<UNKNOWN>", CoMessenger.getPackageName(sid));
        assertEquals(0, CoMessenger.sendMsgToClient(sid, new byte[] {9}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.isEmpty());
    }
}
