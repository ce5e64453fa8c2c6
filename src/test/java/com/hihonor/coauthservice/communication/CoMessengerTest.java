/*
 * Robolectric tests for CoMessenger's static upcalls and for the peer-link broadcasts that carry
 * peer traffic back into the engine. setUp makes sure a device id can be read and starts
 * HiComModule. Each test can open an EngineQueueProbe to hold the engine's work queue and count
 * the tasks handed to it. Outgoing traffic is checked through the broadcast intents that the
 * shadow application records.
 */
package com.hihonor.coauthservice.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import coau.ClientSessionRegistry;
import coau.PeerChannel;

import com.hihonor.coauthservice.HiComModule;
import com.hihonor.coauthservice.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The messenger engine's upcalls into CoMessenger (peer messages, notices, timers, sessions, lock state) and the
 * peer link receiver that feeds peer traffic back into the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class CoMessengerTest {
    /**
     * A fixed id that differs from self, so any message addressed to it counts as remote traffic.
     */
    private static final String PEER = "peer-device-udid";

    private Application app;

    /**
     * Filled in setUp from Utils.getUdid(); the tests use it both as the sender id and as the
     * loopback target.
     */
    private String self;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // When no id can be read, ro.serialno is overridden first; self then takes whatever
        // Utils.getUdid returns after that.
        if (android.text.TextUtils.isEmpty(Utils.getUdid())) {
            ShadowSystemProperties.override("ro.serialno", "self-device-udid");
        }
        self = Utils.getUdid();
        // The service has to be running before a probe opens, because the probe waits on the
        // keep-alive tick that startup schedules.
        Robolectric.buildService(HiComModule.class).create().bind();
    }

    /**
     * Reads every broadcast recorded since the test started, keeps only those with the given
     * action, and keeps them in send order.
     */
    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
            .filter(intent -> action.equals(intent.getAction()))
            .collect(Collectors.toList());
    }

    @Test
    public void upcallsReachPeerChannelTimersSessionsAndLockState() throws Exception {
        // try-with-resources releases the held queue even if an assertion fails inside the block.
        try (EngineQueueProbe engine = new EngineQueueProbe()) {
            // a message for this device loops back into the engine; one for a peer goes out on the channel
            assertEquals(0, CoMessenger.sendMsgToPeer(self, new byte[] {1}));
            assertEquals(0, CoMessenger.sendMsgToPeer(PEER, new byte[] {2}));
            // Only the self-addressed message is queued for the engine: one task. The peer message
            // leaves as a broadcast and adds nothing to the queue.
            assertEquals(1, engine.handed());
        }
        Intent msg = sent(PeerChannel.ACTION_PEER_MSG).get(0);
        assertEquals(PEER, msg.getStringExtra("target"));
        assertEquals(self, msg.getStringExtra("device"));
        assertArrayEquals(new byte[] {2}, msg.getByteArrayExtra("msg"));

        assertTrue(CoMessenger.notifyDevice(PEER, 0x0100A8C0, "com.example.caller", 1));
        // connectDevice takes JSON with a UDID field; it causes the second link broadcast, which
        // is addressed to that device.
        CoMessenger.connectDevice("{\"UDID\":\"" + PEER + "\"}");
        List<Intent> links = sent(PeerChannel.ACTION_PEER_LINK);
        // Exactly two link broadcasts, in call order: first from notifyDevice, then from
        // connectDevice.
        assertEquals(2, links.size());
        assertEquals("192.168.0.1", links.get(0).getStringExtra("ip"));
        assertTrue(links.get(0).getStringExtra("config").contains("\"p2pIpAddr\":\"192.168.0.1\""));
        assertEquals(PEER, links.get(1).getStringExtra("target"));

        // A zero id would mean no timer was made. Sixty seconds is long enough that the timer
        // cannot fire during the test.
        int timer = CoMessenger.startTimer(3, 60_000, new byte[] {3});
        assertNotEquals(0, timer);
        assertTrue(CoMessenger.deleteTimer(timer));
        // The id is gone after the first delete, so a second delete reports false.
        assertFalse(CoMessenger.deleteTimer(timer));

        // Session 41 is registered with a null second argument; only its package name is checked.
        ClientSessionRegistry.register(41, null, "com.example.client");
        assertEquals("com.example.client", CoMessenger.getPackageName(41));
        CoMessenger.releaseClient(41);
        // After the session is released, the lookup falls back to the placeholder name.
        assertEquals("<UNKNOWN>", CoMessenger.getPackageName(41));

        // getIsLocked follows the shadow KeyguardManager's locked flag: 1 when locked, 0 when not.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        assertEquals(1, CoMessenger.getIsLocked(0));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        assertEquals(0, CoMessenger.getIsLocked(0));
    }

    @Test
    public void peerLinkReceiverFeedsOnlyTrafficForThisDevice() throws Exception {
        EngineQueueProbe engine = new EngineQueueProbe();
        Intent forMe = new Intent(PeerChannel.ACTION_PEER_MSG).putExtra("device", PEER).putExtra("target", self)
            .putExtra("msg", new byte[] {5});
        // A copy of forMe that differs only in its target, so the receiver must drop it.
        Intent forOther = new Intent(forMe).putExtra("target", "another-device");
        Intent link = new Intent(PeerChannel.ACTION_PEER_LINK).putExtra("device", PEER).putExtra("target", self)
            .putExtra("ip", "192.168.0.2").putExtra("state", 1);
        app.sendBroadcast(forMe, PeerChannel.PERMISSION);
        app.sendBroadcast(forOther, PeerChannel.PERMISSION);
        app.sendBroadcast(link, PeerChannel.PERMISSION);
        // Broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // Two tasks reach the engine: the message for this device and the link event. The one for
        // another device adds none.
        assertEquals(2, engine.handed());
        engine.close();
    }

    @Test
    public void emptyTargetsAndPayloadsAreDropped() throws Exception {
        try (EngineQueueProbe engine = new EngineQueueProbe()) {
            // An empty target and a null payload both return 0 without queueing anything.
            assertEquals(0, CoMessenger.sendMsgToPeer("", new byte[] {1}));
            assertEquals(0, CoMessenger.sendMsgToPeer(PEER, null));
            // A null payload makes no timer, so the returned id is 0.
            assertEquals(0, CoMessenger.startTimer(4, 10, null));
            CoMessenger.processPeerMsg(PEER, null);
            assertEquals(0, engine.handed());
        }
        // None of the dropped sends produced a peer-message broadcast.
        assertTrue(sent(PeerChannel.ACTION_PEER_MSG).isEmpty());
    }
}
