/*
 * Runs the co-auth prompt from request to report. setUp creates HwAuthWidgetService, registers its
 * binder with the shadow application and gets HwAuthWidgetManager on a separate thread, where the
 * manager waits for its bind. Each test asks the manager for a prompt with PromptParameters, takes
 * the activity intent the service started, builds HwAuthWidgetActivity from it and acts on the
 * dialog it shows. What the activity reports goes to mUserInput, which puts one line per call in a
 * queue the tests poll. The tests cover the fragment for each auth type, remote credential input,
 * error and lockout texts, success and destroy, binding again after the service died, the cancel
 * paths and the switch from face to a credential.
 */
package com.hihonor.authwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hihonor.android.coauth.auth.RemotePasswordManager;
import com.hihonor.authwidget.fragment.VerifyFaceIdFragment;
import com.hihonor.authwidget.fragment.VerifyPasswordFragment;
import com.hihonor.authwidget.fragment.VerifyPatternFragment;
import com.hihonor.authwidget.fragment.VerifyPinFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * The co-auth prompt driven as AuthControlUiProcessor drives it: through
 * HwAuthWidgetManager, bound to HwAuthWidgetService, with the person acting on the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class HwAuthWidgetPromptTest {
    /**
     * Auth type bits; combined, as in FACE | PIN4, they ask for face with a 4-digit PIN behind it.
     */
    private static final long FACE = 32L;

    private static final long PIN4 = 2L;

    private static final long PIN6 = 4L;

    private static final long PATTERN = 8L;

    private static final long COMPLEX = 16L;

    /**
     * A blocking queue, because reports can come from the activity's executor threads; tests poll
     * it with a 2 s timeout.
     */
    private final BlockingQueue<String> mCallerCalls = new LinkedBlockingQueue<>();

    /**
     * Each callback becomes one line, "clean", "pincode", "retry" or "cancel" with its arguments,
     * so an assertion can compare the exact report.
     */
    private final IHwAuthWidgetServiceUserInput mUserInput = new IHwAuthWidgetServiceUserInput.Stub() {
        @Override
        public void onClean(long sessionId) {
            mCallerCalls.add("clean " + sessionId);
        }

        @Override
        public void onPincode(long sessionId, long authType, byte[] pin) {
            mCallerCalls.add("pincode " + sessionId);
        }

        @Override
        public void onRetry(long sessionId, long authType) {
            mCallerCalls.add("retry " + sessionId + " " + authType);
        }

        @Override
        public void onCanceled(long sessionId, long authType, int retCode) {
            mCallerCalls.add("cancel " + sessionId + " " + authType + " " + retCode);
        }
    };

    private Application mApp;

    private HwAuthWidgetService mService;

    /**
     * Written by engine threads, in setUp and in engineCallAfterTheServiceDied, and read on the
     * test thread after join.
     */
    private volatile HwAuthWidgetManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Drops any manager a previous test left and zeroes the session id and auth type the
        // service keeps in static state.
        HwAuthWidgetManager.deinitWidgetManager();
        HwAuthWidgetService.setCurrentAuthSessionId(0);
        HwAuthWidgetService.setAuthType(0);
        Intent bindIntent = new Intent(mApp, HwAuthWidgetService.class);
        mService = Robolectric.buildService(HwAuthWidgetService.class, bindIntent).create().get();
        // Tells the shadow application which binder to return for this intent, so the manager's
        // bind reaches mService.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(mApp, HwAuthWidgetService.class), mService.onBind(bindIntent));
        // The co-auth engine calls in from its own thread, where the manager waits for the bind.
        Thread engine = new Thread(() -> mManager = HwAuthWidgetManager.getInstance(mApp));
        engine.start();
        engine.join();
        // STATUS_OK shows the wait for the bind ended in a connection.
        assertEquals(HwAuthWidgetManager.ResultCode.STATUS_OK, mManager.mBindStatus);
    }

    @After
    public void tearDown() {
        // The 180 s clean-up timer must never fire on its own in a test.
        mService.mTimer.cancel();
        HwAuthWidgetManager.deinitWidgetManager();
    }

    @Test
    public void showsFacePinPasswordAndPatternPrompts() {
        // Session 1, face alone: the face fragment, the title and subtitle from the parameters,
        // and a visible face view.
        ActivityController<HwAuthWidgetActivity> face = show(1, FACE);
        assertTrue(face.get().mCurrentFragment instanceof VerifyFaceIdFragment);
        AlertDialog dialog = latestDialog();
        assertEquals("Verify", text(dialog, R.id.hwdialogpattern_title));
        assertEquals("Confirm it is you", text(dialog, R.id.hwdialogpattern_summary));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.face_view).getVisibility());
        // Each prompt is destroyed before the next is shown, so only one is alive at a time.
        face.pause().stop().destroy();

        long session = 2;
        // Sessions 2 and 3: PIN4 and PIN6 both give the PIN fragment, whose first input filter
        // caps the entry at 4 or 6 characters.
        for (long type : new long[] {PIN4, PIN6}) {
            ActivityController<HwAuthWidgetActivity> pin = show(session++, type);
            assertTrue(pin.get().mCurrentFragment instanceof VerifyPinFragment);
            EditText entry = latestDialog().findViewById(R.id.pin_password_entry);
            assertEquals(type == PIN4 ? 4 : 6, ((InputFilter.LengthFilter) entry.getFilters()[0]).getMax());
            assertTrue(entry.isEnabled());
            pin.pause().stop().destroy();
        }

        ActivityController<HwAuthWidgetActivity> password = show(session++, COMPLEX);
        assertTrue(password.get().mCurrentFragment instanceof VerifyPasswordFragment);
        assertTrue(latestDialog().findViewById(R.id.password_entry).isEnabled());
        password.pause().stop().destroy();

        // The last prompt, session 4, is a pattern and is left open.
        ActivityController<HwAuthWidgetActivity> pattern = show(session, PATTERN);
        assertTrue(pattern.get().mCurrentFragment instanceof VerifyPatternFragment);
        assertTrue(latestDialog().isShowing());
        assertTrue(latestDialog().findViewById(R.id.lockPattern).isEnabled());
    }

    @Test
    public void remoteInputerForwardsShowingInfoAndHandsEnteredCredentialsToPlatform() throws Exception {
        List<String> shown = new ArrayList<>();
        IShowingInfoCallback showingInfo = new IShowingInfoCallback.Stub() {
            @Override
            public void sendShowingInfo(int showingInfoType, Bundle info) {
                shown.add(showingInfoType + ":" + info.getInt("lockScreenType") + ":" + info.getInt("remainCount"));
            }
        };
        // 0 means the remote inputer was registered.
        assertEquals(0, mManager.registerRemotePasswordInputer(showingInfo));
        RemotePasswordManager platform = RemotePasswordManager.getInstance(mApp);
        Bundle info = new Bundle();
        info.putInt("lockScreenType", 3);
        info.putInt("remainCount", 4);
        // The platform's request with lockScreenType 3 and remainCount 4 reaches the callback as
        // one "type:lockScreenType:remainCount" line.
        assertTrue(platform.requestInput(1, info));
        assertEquals(List.of("1:3:4"), shown);

        // PIN: the credential goes out as soon as the sixth digit is typed.
        show(11, PIN6);
        EditText pin = latestDialog().findViewById(R.id.pin_password_entry);
        for (char digit : "123456".toCharArray()) {
            pin.append(String.valueOf(digit));
        }
        // The sixth digit alone sends the PIN; the dialog then shows the verifying text and
        // disables the field.
        assertEquals("123456", awaitPlatformInput(platform));
        assertEquals("Verifying…", text(latestDialog(), R.id.pin_error_text));
        assertFalse(pin.isEnabled());

        // Password: typed, then the confirm button.
        platform.requestInput(1, info);
        // Each later credential needs a fresh requestInput before it is entered.
        show(12, COMPLEX);
        AlertDialog passwordDialog = latestDialog();
        ((EditText) passwordDialog.findViewById(R.id.password_entry)).setText("secret12");
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("secret12", awaitPlatformInput(platform));

        // Pattern: drawn across the top row and down to the middle right cell.
        platform.requestInput(1, info);
        show(13, PATTERN);
        // The drawable pattern widget is the first child of the lockPattern container.
        View patternView = ((ViewGroup) latestDialog().findViewById(R.id.lockPattern)).getChildAt(0);
        drawPattern(patternView, new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 2}});
        // Numbering cells 1 to 9 row by row, (0,0), (0,1), (0,2) and (1,2) are 1, 2, 3 and 6, so
        // the platform receives "1236".
        assertEquals("1236", awaitPlatformInput(platform));

        mManager.unregisterRemotePasswordInputer();
        // Once unregistered, the platform's request is refused.
        assertFalse(platform.requestInput(1, info));
    }

    @Test
    public void showErrorWarnsAttemptsLeftLocksOutAndFaceFailureFallsBackToCredential() {
        show(21, PIN4);
        AlertDialog pinDialog = latestDialog();
        EditText entry = pinDialog.findViewById(R.id.pin_password_entry);
        entry.append("12");
        // Three tries left and no lockout: the warning names the count, clears the typed "12" and
        // leaves the field enabled.
        mManager.showError(21, PIN4, 3, 0L, new Bundle());
        idleMain();
        assertEquals("Incorrect. 3 attempts left", text(pinDialog, R.id.pin_error_text));
        assertEquals("", entry.getText().toString());
        assertTrue(entry.isEnabled());
        // No tries left and a 90000 ms lockout: the text shows 90 s as 2 minutes, and the field is
        // disabled.
        mManager.showError(21, PIN4, 0, 90_000L, new Bundle());
        idleMain();
        assertEquals("Too many attempts. Try again in 2 minutes", text(pinDialog, R.id.pin_error_text));
        assertFalse(entry.isEnabled());
        // The pattern names its lockout's own duration too.
        show(23, PATTERN);
        mManager.showError(23, PATTERN, 0, 90_000L, new Bundle());
        // The pattern dialog shows the same lockout text in its own error view, patten_error_text.
        idleMain();
        assertEquals("Too many attempts. Try again in 2 minutes", text(latestDialog(), R.id.patten_error_text));

        // Face with a 4-digit PIN behind it: a failure with attempts left lets the person tap the
        // face again; none left switches to the PIN under the fallback titles.
        HwAuthWidgetActivity activity = show(new PromptParameters.Builder().setAuthSessionId(22)
                .setAuthType(FACE | PIN4).setPackageName("com.example.caller").setTitleString("Verify")
                .setSubTitleString("Confirm it is you").setFallbackTitleString("Enter PIN")
                .setFallbackSubtitleString("Use the PIN of your phone").build()).get();
        AlertDialog faceDialog = latestDialog();
        // With two tries left after a face failure, the face icon becomes clickable for another
        // attempt.
        mManager.showError(22, FACE, 2, 0L, new Bundle());
        idleMain();
        assertEquals("Face not recognized. Tap the face icon to try again",
                text(faceDialog, R.id.fingerprint_error_text));
        assertTrue(faceDialog.findViewById(R.id.face_view).isClickable());
        // With none left, within 200 ms the face dialog closes and a PIN fragment with the
        // fallback title and a 4-character cap takes its place.
        mManager.showError(22, FACE, 0, 0L, new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(faceDialog.isShowing());
        assertTrue(activity.mCurrentFragment instanceof VerifyPinFragment);
        assertEquals("Enter PIN", text(latestDialog(), R.id.hwdialogpattern_title));
        assertEquals(4, ((InputFilter.LengthFilter) ((EditText) latestDialog()
                .findViewById(R.id.pin_password_entry)).getFilters()[0]).getMax());
    }

    @Test
    public void showSuccessClosesThePromptAndDestroyClosesItAndArmsCleanUp() throws Exception {
        HwAuthWidgetActivity pin = show(31, PIN6).get();
        // A success for session 30 is ignored while 31 is shown; only the matching session closes
        // the prompt.
        mManager.showSuccess(30, PIN6, new Bundle());
        idleMain();
        assertFalse(pin.isFinishing());
        mManager.showSuccess(31, PIN6, new Bundle());
        idleMain();
        assertTrue(pin.isFinishing());

        HwAuthWidgetActivity face = show(32, FACE).get();
        mManager.showSuccess(32, FACE, new Bundle());
        idleMain();
        // The success animation runs as the dialog is drawn; the host draws no frames by itself.
        View decor = latestDialog().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Two seconds of looper time let the animation end; the success text is set as a hint, and
        // the activity finishes with result code 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Face recognized", ((TextView) latestDialog().findViewById(R.id.fingerprint_error_text))
                .getHint().toString());
        assertTrue(face.isFinishing());
        assertEquals(0, shadowOf(face).getResultCode());

        HwAuthWidgetActivity pattern = show(33, PATTERN).get();
        // A destroy for a different session leaves the pattern prompt up.
        mManager.destroyPrompt(34, true);
        idleMain();
        assertFalse(pattern.isFinishing());
        // The time is taken before the matching destroy so the clean-up's scheduled time can be
        // measured against it.
        long now = System.currentTimeMillis();
        mManager.destroyPrompt(33, true);
        idleMain();
        assertTrue(pattern.isFinishing());
        // The clean-up is due 180 s later; run it here instead of waiting.
        assertTrue(mService.mTimerTask.scheduledExecutionTime() - now >= 179_000L);
        // The timer is cancelled before the task is run directly, so it cannot run a second time;
        // it must report clean for session 33 and kill the process, which ShadowProcess records.
        mService.mTimer.cancel();
        mCallerCalls.clear();
        mService.mTimerTask.run();
        assertEquals("clean 33", mCallerCalls.poll(2, TimeUnit.SECONDS));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void enginePromptAfterTheServiceDiedBindsAgainWithoutTimingOut() throws Exception {
        // A show made after the service died binds again, returns STATUS_OK, and the activity is
        // then started.
        int rc = engineCallAfterTheServiceDied(() -> mManager.showHwAuthPrompt(params(35, PIN6), mUserInput));
        assertEquals(HwAuthWidgetManager.ResultCode.STATUS_OK, rc);
        idleUntil(() -> shadowOf(mApp).getNextStartedActivity() != null);
    }

    @Test
    public void engineDestroyAfterTheServiceDiedIsNotReportedAsDone() throws Exception {
        // A destroy after the service died also leads to a new bind.
        int rc = engineCallAfterTheServiceDied(() -> mManager.destroyPrompt(36, true));
        // Bound again within the wait, but the destroy itself was not sent.
        assertEquals(HwAuthWidgetManager.ResultCode.STATUS_BIND_BINDED, rc);
    }

    /**
     * Leaves the manager as binderDied does (no service, unbound) and makes the call from an engine
     * thread, which waits for the new bind.
     */
    private int engineCallAfterTheServiceDied(IntSupplier call) throws InterruptedException {
        mManager.mHwAuthWidgetService = null;
        mManager.mBindStatus = HwAuthWidgetManager.ResultCode.STATUS_BIND_UNBINDED;
        // rc starts at Integer.MIN_VALUE, so a call that never ran cannot pass for a real result
        // code.
        int[] rc = {Integer.MIN_VALUE};
        // The call is made off the test thread, as the engine makes it; join waits until it
        // returns.
        Thread engine = new Thread(() -> rc[0] = call.getAsInt());
        engine.start();
        engine.join();
        return rc[0];
    }

    @Test
    public void cancelRetryAndTimeoutAreReportedToTheCaller() throws Exception {
        // Negative button: cancel with session 41, type 4 and code 2.
        ActivityController<HwAuthWidgetActivity> pin = show(41, PIN6);
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMain();
        assertEquals("cancel 41 4 2", mCallerCalls.poll(2, TimeUnit.SECONDS));
        assertTrue(pin.get().isFinishing());
        close(pin);

        ActivityController<HwAuthWidgetActivity> password = show(42, COMPLEX);
        // Back key on the password dialog: code 3, and the report is polled without idling the
        // looper.
        latestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("cancel 42 16 3", mCallerCalls.poll(2, TimeUnit.SECONDS));
        assertTrue(password.get().isFinishing());
        close(password);

        // Home: the system closes system dialogs, a broadcast only privileged senders reach.
        ActivityController<HwAuthWidgetActivity> pattern = show(43, PATTERN);
        // Sent with the signature-or-system permission, the broadcast reaches the prompt, which
        // cancels with code 1.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS),
                HwAuthWidgetActivity.HW_SIGNATURE_OR_SYSTEM);
        idleMain();
        assertEquals("cancel 43 8 1", mCallerCalls.poll(2, TimeUnit.SECONDS));
        assertTrue(pattern.get().isFinishing());
        close(pattern);

        // Retry by tapping the face after a failure; the prompt's own time limit then cancels.
        HwAuthWidgetActivity face = show(new PromptParameters.Builder().setAuthSessionId(44).setAuthType(FACE)
                .setPackageName("com.example.caller").setTitleString("Verify")
                .setSubTitleString("Confirm it is you").setMilliSecTimeOutToDestroy(30_000L).build()).get();
        // A face failure with two tries left makes the face tappable; tapping reports a retry with
        // type 32.
        mManager.showError(44, FACE, 2, 0L, new Bundle());
        idleMain();
        latestDialog().findViewById(R.id.face_view).performClick();
        assertEquals("retry 44 32", mCallerCalls.poll(2, TimeUnit.SECONDS));
        // After 29 s of looper time the prompt is still up; 2 s more pass its 30 s limit, and a
        // cancel with code 4 arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(face.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("cancel 44 32 4", mCallerCalls.poll(2, TimeUnit.SECONDS));
        assertTrue(face.isFinishing());
    }

    @Test
    public void pinTypePreparedEnablesUsePasswordAndUiStatusFollowsTheShownType() throws Exception {
        // With no prompt shown, the UI status is 0.
        assertEquals(0L, mManager.getUIStatus());
        // Type 64 opens on the face view, so the status reads FACE, and the positive button starts
        // disabled.
        HwAuthWidgetActivity activity = show(new PromptParameters.Builder().setAuthSessionId(51)
                .setAuthType(64L).setPackageName("com.example.caller").setTitleString("Verify")
                .setSubTitleString("Confirm it is you").build()).get();
        assertEquals(FACE, mManager.getUIStatus());
        AlertDialog dialog = latestDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Once a pattern is prepared for session 51 the positive button becomes enabled; that
        // happens off the test thread, so the looper is idled until it does.
        mManager.handlePinTypePrepared(51, PATTERN, "Draw pattern", "Use the pattern of your phone");
        idleUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // The click reports a retry with type 8; after 200 ms the pattern fragment with the given
        // title is shown, and the status follows it to PATTERN.
        assertEquals("retry 51 8", mCallerCalls.poll(2, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.mCurrentFragment instanceof VerifyPatternFragment);
        assertEquals("Draw pattern", text(latestDialog(), R.id.hwdialogpattern_title));
        assertEquals(PATTERN, mManager.getUIStatus());
    }

    /**
     * Destroys the activity and waits until its callbacks have gone out, so none reaches a later
     * check.
     */
    private void close(ActivityController<HwAuthWidgetActivity> controller) throws Exception {
        controller.pause().stop().destroy();
        // Waiting on an empty task in the activity's mExeService lets reports queued during
        // destroy go out before the queue is cleared, if that executor runs tasks in order.
        controller.get().mExeService.submit(() -> { }).get();
        mCallerCalls.clear();
    }

    private ActivityController<HwAuthWidgetActivity> show(long session, long type) {
        return show(params(session, type));
    }

    private static PromptParameters params(long session, long type) {
        return new PromptParameters.Builder().setAuthSessionId(session).setAuthType(type)
                .setPackageName("com.example.caller").setTitleString("Verify")
                .setSubTitleString("Confirm it is you").build();
    }

    /**
     * Asks the manager for the prompt and starts the activity the service asked for.
     */
    private ActivityController<HwAuthWidgetActivity> show(PromptParameters parameters) {
        // 0 is the manager's success return for a show.
        assertEquals(0, mManager.showHwAuthPrompt(parameters, mUserInput));
        Intent[] started = new Intent[1];
        // The activity is started off the test thread, so the intent is polled until it appears;
        // the array lets the lambda keep it.
        idleUntil(() -> (started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(HwAuthWidgetActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<HwAuthWidgetActivity> controller =
                Robolectric.buildActivity(HwAuthWidgetActivity.class, started[0]).setup();
        idleMain();
        return controller;
    }

    private String awaitPlatformInput(RemotePasswordManager platform) {
        idleUntil(() -> platform.getReceivedInput() != null);
        return new String(platform.getReceivedInput(), StandardCharsets.UTF_8);
    }

    private static void drawPattern(View view, int[][] cells) {
        // The view is split into a 3x3 grid inside its padding, and each touch lands at padding
        // plus (index + 0.5) times the cell size: in a 300 px wide view without padding, cells are
        // 100 px wide and column 2 is touched at x = 250.
        float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = view.getPaddingLeft() + cellWidth * (cells[i][1] + 0.5f);
            float y = view.getPaddingTop() + cellHeight * (cells[i][0] + 0.5f);
            // The first point is a DOWN and the rest are MOVEs 50 ms apart, all with the same down
            // time; the UP comes 10 ms after the last point, at the same place.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50L, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50L + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; work from the prompt's executor threads
     * arrives there.
     */
    private static void idleUntil(BooleanSupplier condition) {
        // If the condition already holds nothing runs; otherwise up to 300 rounds, about 3 s, each
        // idle the main looper and sleep 10 ms so other threads get real time before the next
        // check.
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 300 && !done; i++) {
            idleMain();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }
}
