/*
 * Robolectric tests that feed AuthControlUiMessage objects to
 * AuthControlUiProcessor.processControlUiMsg. They check the prompt activity it starts, the
 * widget-service command broadcasts, the busy state and the result broadcast. setUp resets the
 * processor's static context and showing info and the widget manager, because they outlive a
 * single test. It also records every local "hwAuthWidgetServiceCommand" broadcast. settle drains
 * the main looper and the widget manager's callback job, so that effects queued by a message are
 * visible before the assertions read them.
 */
package com.hihonor.coauthservice.communication.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import coau.LocalBroadcastHelper;

import com.hihonor.authwidget.HwAuthWidgetActivity;
import com.hihonor.authwidget.HwAuthWidgetManager;
import com.hihonor.coauthservice.HiComModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The native UI control messages drive the co-auth prompt through the widget service, and the user's cancel comes
 * back as the result broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthControlUiProcessorTest {
    /**
     * Every message uses this session. Busy checks ask about SESSION + 1, so they test whether a
     * different session would find the UI taken.
     */
    private static final long SESSION = 77L;

    private Application app;

    /**
     * Widget commands in arrival order; tests read the first or the last entry.
     */
    private final List<Intent> widgetCommands = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before the service is built so that real services bind; tearDown clears it so it
        // cannot leak into other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(HiComModule.class).create().bind();
        // process-wide state outlives Robolectric's application of an earlier test
        AuthControlUiProcessor.myContext = new WeakReference<>(app);
        // A fresh showing-info object, so retry counts and lock types from an earlier test are not
        // carried over.
        AuthControlUiProcessor.showingInfo = new AuthControlUiProcessor.UiShowingInfo();
        // Drops any widget manager left by an earlier test before this test binds.
        HwAuthWidgetManager.deinitWidgetManager();
        LocalBroadcastHelper.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                widgetCommands.add(intent);
            }
        }, new IntentFilter("hwAuthWidgetServiceCommand"));
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * The message fields take text as UTF-8 bytes.
     */
    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only the action, the sub-type and the remaining attempts vary. The session, the 30000 ms
     * timeout and all title texts stay fixed, including the fallback titles that one test reads
     * back.
     */
    private static AuthControlUiMessage msg(int action, int subType, int remain) {
        AuthControlUiMessage msg = new AuthControlUiMessage();
        msg.setAuthWidgetAction(action);
        msg.setUiSessionId(SESSION);
        msg.setSubAuthType(subType);
        msg.setRemainAuthTimes(remain);
        msg.setAuthTimeOut(30000);
        msg.setMasterUdid(text("master-udid"));
        msg.setPackageName(text("com.example.caller"));
        msg.setTitleString(text("Unlock with this phone"));
        msg.setSubTitleString(text("Verify it is you"));
        msg.setLockOutGuidelines(text("Try again later"));
        msg.setFallbackTitleString(text("Use PIN"));
        msg.setFallbackSubTitleString(text("Enter the PIN"));
        return msg;
    }

    /** Lets the widget service bind and its connection callbacks run. */
    private void settle() throws Exception {
        // First run what the message posted to the main looper, such as the service binding.
        shadowOf(Looper.getMainLooper()).idle();
        HwAuthWidgetManager manager = HwAuthWidgetManager.getInstance(app);
        // The empty task is waited on so that the callback job has worked up to this point.
        manager.mCallbackJob.submit(() -> { }).get();
        // Runs anything those callbacks posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a prompt of the given sub-type, 3 attempts left, and lets it start. */
    private void showPrompt(int subType) throws Exception {
        // INIT_UI goes first and SHOW_START second; start is sent only to a UI that has been
        // initialised.
        AuthControlUiProcessor.processControlUiMsg(msg(AuthControlUiProcessor.INIT_UI, subType, 3));
        AuthControlUiProcessor.processControlUiMsg(msg(AuthControlUiProcessor.SHOW_START, subType, 3));
        settle();
    }

    private Intent startedPrompt() {
        // getNextStartedActivity removes the activity it returns, so each prompt can be read only
        // once.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(HwAuthWidgetActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void promptShownFailedAndCanceledByUser() throws Exception {
        showPrompt(AuthControlUiSwitchType.FACE);

        // A FACE sub-type starts the prompt with coauth type 0x20. SESSION + 1 now sees the UI
        // busy, while the owning session does not.
        assertEquals(0x20L, startedPrompt().getLongExtra("HwCoauthType", -1));
        assertTrue(AuthControlUiProcessor.getIsUiBusy(SESSION + 1));
        assertFalse(AuthControlUiProcessor.getIsUiBusy(SESSION));

        AuthControlUiProcessor.processControlUiMsg(
            msg(AuthControlUiProcessor.SHOW_FAIL, AuthControlUiSwitchType.FACE, 3));
        settle();
        Intent error = widgetCommands.get(widgetCommands.size() - 1);
        assertEquals("showError", error.getStringExtra("cmdName"));
        assertEquals(2, error.getIntExtra("remainTimes", -1));

        // the person cancels in the prompt
        AuthControlUiProcessor.widgetServiceUserInput.onCanceled(SESSION, 0x20L, 2);
        settle();
        assertFalse(AuthControlUiProcessor.getIsUiBusy(SESSION + 1));
        // The cancel reaches the caller on the client action; the first such broadcast is taken.
        Intent result = shadowOf(app).getBroadcastIntents().stream()
            .filter(intent -> "com.hihonor.coauthservice.client".equals(intent.getAction()))
            .findFirst().get();
        // The reason given by the user is passed through unchanged; the result code marks the
        // attempt as canceled.
        assertEquals(2, result.getIntExtra("CANCEL_REASON", -1));
        assertEquals(AuthControlUiProcessor.COAUTH_RET_AUTH_CANCEL, result.getIntExtra("RESULT_CODE", -1));

        // a face prompt with a PIN behind it opens under the message's fallback titles
        showPrompt(AuthControlUiSwitchType.FACE_TO_PIN_FOUR);
        // The message's fallback title "Use PIN" reaches the activity as an extra.
        assertEquals("Use PIN", startedPrompt().getStringExtra("coauthFallbackTitle"));
    }

    @Test
    public void pinPromptWaitsForTheRemoteLockType() throws Exception {
        // The message asks for a six-digit PIN with 5 attempts and sets the flag that a PIN check
        // is needed.
        AuthControlUiMessage init = msg(AuthControlUiProcessor.INIT_UI, AuthControlUiSwitchType.PIN_SIX, 5);
        init.setNeedPinAuth(AuthControlUiProcessor.NEED_PIN);
        AuthControlUiProcessor.processControlUiMsg(init);
        settle();
        AuthControlUiProcessor.processControlUiMsg(
            msg(AuthControlUiProcessor.SHOW_START, AuthControlUiSwitchType.PIN_SIX, 5));
        settle();
        // No prompt starts until the remote device reports its lock screen type.
        assertNull(shadowOf(app).getNextStartedActivity());

        // the lock screen type arrives from the remote password inputer: a 4-digit PIN, 3 attempts left
        Bundle info = new Bundle();
        info.putInt(AuthControlUiProcessor.KEY_LOCK_SCREEN_TYPE, AuthControlUiSwitchType.PIN_FOUR);
        info.putInt(AuthControlUiProcessor.KEY_REMAIN_COUNT, 3);
        // Code 0 with the lock type and the remaining count; both keys come from the processor's
        // own constants.
        AuthControlUiProcessor.iShowingInfoCallback.sendShowingInfo(0, info);
        settle();

        // the device's lock type, not the message's subtype, decides the prompt
        assertEquals(HwAuthWidgetManager.AuthType.AUTH_TYPE_COAUTH_PIN4, startedPrompt().getLongExtra("HwCoauthType", -1));
        // The retry count comes from the bundle (3), not from the message's 5.
        assertEquals(3, AuthControlUiProcessor.showingInfo.retryCountFromPin);
    }

    @Test
    public void successAndDestroyCloseThePromptAndFreeTheUi() throws Exception {
        // The success path: the prompt is shown, then success is reported.
        showPrompt(AuthControlUiSwitchType.FACE);
        AuthControlUiProcessor.processControlUiMsg(
            msg(AuthControlUiProcessor.SHOW_SUCCESS, AuthControlUiSwitchType.FACE, 3));
        settle();
        // showSuccess is the first widget command in this test, and success also frees the UI.
        assertEquals("showSuccess", widgetCommands.get(0).getStringExtra("cmdName"));
        assertFalse(AuthControlUiProcessor.getIsUiBusy(SESSION + 1));

        // Start and destroy are sent back to back before settling; the last command must still be
        // destroyPrompt, with the UI free.
        AuthControlUiProcessor.processControlUiMsg(
            msg(AuthControlUiProcessor.SHOW_START, AuthControlUiSwitchType.FACE, 3));
        AuthControlUiProcessor.processControlUiMsg(
            msg(AuthControlUiProcessor.SHOW_DESTROY, AuthControlUiSwitchType.FACE, 3));
        settle();
        assertEquals("destroyPrompt", widgetCommands.get(widgetCommands.size() - 1).getStringExtra("cmdName"));
        assertFalse(AuthControlUiProcessor.getIsUiBusy(SESSION + 1));
    }
}
