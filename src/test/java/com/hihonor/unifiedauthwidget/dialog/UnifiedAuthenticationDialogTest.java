/*
 * Robolectric tests that start UnifiedAuthenticationDialogActivity with an auth_params bundle
 * through start(). They act on the latest AlertDialog's views and buttons, and they read what the
 * activity broadcasts to the caller through sent(). The fake platform state (LockScreenState,
 * FingerprintManagerEx, FaceRecognizeManager) is reset before and after each test. The shared
 * AuthenticatorClient is released at both points as well. The requested biometric types are bit
 * flags that are ORed together. start destroys a finished activity before making the next one, and
 * tearDown destroys every activity that is still alive.
 */
package com.hihonor.unifiedauthwidget.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;
import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.widget.HwLockPatternViewEx;
import com.hihonor.android.widget.LockScreenState;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.utils.password.AppLockPwdUtils;
import com.hihonor.unifiedauthwidget.dialog.fragment.VerifyPasswordFragment;
import com.hihonor.unifiedauthwidget.dialog.fragment.VerifyPinFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The unified dialog started as ApkLockProxy starts it, with the person acting on
 * the dialog and the caller reading the result broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedAuthenticationDialogTest {
    /**
     * Every request carries this id; sent() asserts that each server broadcast echoes it.
     */
    private static final long AUTH_ID = 7L;

    /**
     * Permission the tests attach to the client broadcasts that they send to the dialog.
     */
    private static final String PERMISSION = "com.hihonor.permission.authwidget.USE_WIDGET_AUTH";

    /**
     * Biometric request bits, combined with OR; for example, FINGER | PIN = 5 asks for a
     * fingerprint with the password behind it.
     */
    private static final int PIN = 1;

    private static final int FACE = 2;

    private static final int FINGER = 4;

    /**
     * How sent() shows a successful password result: command, result code 0, auth type 1.
     */
    private static final String OK_PWD = "onAuthFinish 0 type 1";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every controller is kept so that tearDown can destroy earlier activities too, not only the
     * latest.
     */
    private final List<ActivityController<UnifiedAuthenticationDialogActivity>> started = new ArrayList<>();

    private ActivityController<UnifiedAuthenticationDialogActivity> controller;

    @Before
    public void setUp() {
        // The fake lock-screen, fingerprint and face state is cleared before each test sets its
        // own.
        LockScreenState.reset();
        FingerprintManagerEx.reset();
        FaceRecognizeManager.reset();
        // Read once when the class loads (BiometricApiManager.IS_SUPPORT_FACE_RECOGNITION).
        ShadowSystemProperties.override("ro.config.face_recognition", "true");
        // The process outlives a test here: the authenticators of an earlier test are dropped.
        GlobalContext.setContext(app);
        AuthenticatorClient.getDefault().release();
        // Lock-screen checks (AsyncTask) run at once; their answers still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // No authentication may stay running in the shared authenticator client.
        for (ActivityController<UnifiedAuthenticationDialogActivity> each : started) {
            // start already destroys finished activities, so only those still alive are taken down
            // here.
            if (!each.get().isDestroyed()) {
                each.pause().stop().destroy();
            }
        }
        AuthenticatorClient.getDefault().release();
        LockScreenState.reset();
        FingerprintManagerEx.reset();
        FaceRecognizeManager.reset();
    }

    @Test
    public void lockScreenPasswordWrongThenRight() {
        // An alphabetic lock-screen password, so the password fragment is shown.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        start(PIN, null);
        TextView error = view(R.id.password_error_info);
        type(R.id.password_entry, "abc999");
        confirm();
        // A wrong password shows the error text and sends nothing to the caller.
        assertEquals(app.getString(R.string.unified_authwidget_hint_pwd_error), error.getText().toString());
        assertEquals(Collections.emptyList(), sent());

        type(R.id.password_entry, "abc123");
        confirm();
        // The right password finishes the activity and sends exactly one success.
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList(OK_PWD), sent());
    }

    @Test
    public void lockScreenPasswordLocksOutThenCountsDown() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        start(PIN, null);
        TextView entry = view(R.id.password_entry);
        TextView error = view(R.id.password_error_info);
        // DEFAULT_MAX_RETRIES wrong tries in a row lock the entry out.
        for (int i = 0; i < LockScreenState.DEFAULT_MAX_RETRIES; i++) {
            type(R.id.password_entry, "abc999");
            confirm();
        }
        assertFalse(entry.isEnabled());
        // One second into the lockout, the countdown text reads 28 seconds left.
        idleFor(1);
        assertEquals(app.getResources().getQuantityString(R.plurals.unified_authwidget_lockout_remaining_second, 28, 28),
            error.getText().toString());
        // Thirty more seconds end the lockout, and the entry is enabled again.
        idleFor(30);
        assertTrue(entry.isEnabled());
        type(R.id.password_entry, "abc123");
        confirm();
        assertEquals(Arrays.asList(OK_PWD), sent());
    }

    @Test
    public void lockScreenPinOfFourAndSixDigits() {
        // A four-digit numeric credential selects the PIN fragment.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        start(PIN, null);
        assertTrue(controller.get().mCurrentFragment instanceof VerifyPinFragment);
        TextView error = view(R.id.pin_error_text);
        TextView entry = view(R.id.pin_password_entry);
        // IME Done on an empty PIN checks nothing.
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("", error.getText().toString());
        // A PIN is checked as soon as it reaches the credential's length, with no Done press; four
        // wrong digits show the PIN error.
        type(R.id.pin_password_entry, "1111");
        assertEquals(app.getString(R.string.unified_authwidget_hint_pin_error), error.getText().toString());
        type(R.id.pin_password_entry, "1234");
        // IME Done at the full length checks nothing again.
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // The right four digits finish the activity.
        assertTrue(controller.get().isFinishing());

        // With a six-digit credential, the check runs at six digits.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "123456");
        start(PIN, null);
        type(R.id.pin_password_entry, "123456");
        assertTrue(controller.get().isFinishing());
        // The broadcasts are never cleared, so both rounds' successes are listed in order.
        assertEquals(Arrays.asList(OK_PWD, OK_PWD), sent());
    }

    @Test
    public void customPinRoundTripAndForgot() {
        byte[] salt1 = "pepper".getBytes(StandardCharsets.UTF_8);
        byte[] salt2 = "salt".getBytes(StandardCharsets.UTF_8);
        Bundle custom = new Bundle();
        // Custom-PIN parameters: the caller, not the lock screen, checks the PIN. It gets the PIN
        // hashed with the two salts and 10 iterations.
        custom.putInt("auth_lockType", 1);
        custom.putInt("auth_lockAttr", 2);
        custom.putByteArray("custom_phaseSalt1", salt1);
        custom.putByteArray("custom_phaseSalt2", salt2);
        custom.putInt("custom_phaseIterationCount", 10);
        start(PIN, custom);
        TextView error = view(R.id.pin_error_text);
        type(R.id.pin_password_entry, "111111");
        // The last broadcast is the request for the caller to check the PIN. Its payload must
        // equal pbkdf2Encrypt of the typed PIN with the same salts and count.
        Intent process = last();
        assertEquals("onAuthProcess", process.getStringExtra("cmdName"));
        assertArrayEquals(AppLockPwdUtils.pbkdf2Encrypt("111111", salt1, salt2, 10),
            process.getByteArrayExtra("encryptPlaintext"));
        // A non-zero reply from the caller shows the PIN error; 0 finishes the activity.
        reply(1);
        assertEquals(app.getString(R.string.unified_authwidget_hint_pin_error), error.getText().toString());
        type(R.id.pin_password_entry, "123456");
        reply(0);
        assertTrue(controller.get().isFinishing());
        // The onAuthProcess broadcasts carry no resultCode extra, so sent() shows -1 for them.
        assertEquals(Arrays.asList("onAuthProcess -1", "onAuthProcess -1", OK_PWD), sent());

        start(PIN, custom);
        view(R.id.pin_forget_password).performClick();
        idle();
        // This round's entries start at index 3, after the three from the first round: 20000 from
        // forget-password, then the 10002 cancel.
        assertEquals(Arrays.asList("onAuthFinish 20000", "onAuthFinish 10002"), sent().subList(3, 5));
    }

    @Test
    public void lockScreenPatternWrongThenRight() throws Exception {
        // Pattern credential; the cells are numbered 1 to 9 row by row.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, "14789");
        start(PIN, null);
        TextView error = view(R.id.patten_error_text);
        // The first pattern is wrong and shows the pattern error; the second is correct and
        // finishes the activity.
        draw("1235");
        assertEquals(app.getString(R.string.unified_authwidget_hint_pattern_error), error.getText().toString());
        draw("14789");
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList(OK_PWD), sent());
    }

    @Test
    public void fingerprintFailsThenMatches() {
        // A device with one enrolled fingerprint, with the password as fallback.
        enrollFingerprint();
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        start(FINGER | PIN, null);
        TextView error = view(R.id.facefinger_error_text);
        finger(false);
        // A failed touch shows the retry hint.
        assertEquals(app.getString(R.string.unified_authwidget_hint_fp_retry_s1), error.getText().toString());
        finger(true);
        // The match reaches the caller only after looper time passes, so one second is idled.
        idleFor(1);
        assertEquals(Arrays.asList("onAuthFinish 0 type 4"), sent());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void faceMatches() {
        // Five enrolled faces; the success later carries templateId 5.
        FaceRecognizeManager.setEnrolledFaces(5);
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        start(FACE | PIN, null);
        // A face is presented and matches; the type 2 success arrives after two seconds of looper
        // time.
        assertTrue(FaceRecognizeManager.present(true));
        idleFor(2);
        assertEquals(Arrays.asList("onAuthFinish 0 type 2"), sent());
        assertEquals(5, last().getIntExtra("templateId", -1));

        // Five wrong faces lock face out: the password takes over, and the face animation's end finds no screen.
        shadowOf(app).clearBroadcastIntents();
        start(FACE | PIN, null);
        // Each round taps the face view, presents a face that does not match, and lets one second
        // pass.
        for (int i = 0; i < 5; i++) {
            view(R.id.face_view).performClick();
            FaceRecognizeManager.present(false);
            idleFor(1);
        }
        idleFor(2);
        // After the fifth failure, face is locked out and the password fragment replaces the face
        // screen.
        assertTrue(controller.get().mCurrentFragment instanceof VerifyPasswordFragment);
        type(R.id.password_entry, "abc123");
        confirm();
        assertEquals(Arrays.asList(OK_PWD), sent());
    }

    @Test
    public void usePasswordInsteadAndFingerprintLockout() {
        enrollFingerprint();
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        start(FINGER | PIN, null);
        // The positive button on the fingerprint screen switches to the password.
        confirm();
        idleFor(1);
        assertTrue(controller.get().mCurrentFragment instanceof VerifyPasswordFragment);
        type(R.id.password_entry, "abc123");
        confirm();
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList(OK_PWD), sent());

        // A locked-out fingerprint goes straight to the password.
        for (int i = 0; i < FingerprintManagerEx.MAX_FAILED_ATTEMPTS; i++) {
            FingerprintManagerEx.recordAttempt(false);
        }
        start(FINGER | PIN, null);
        idleFor(1);
        assertTrue(controller.get().mCurrentFragment instanceof VerifyPasswordFragment);
    }

    @Test
    public void inScreenFingerprintWithFace() {
        // The in-screen sensor bounds are given as four coordinates; with this sensor the dialog
        // is showing right after start.
        FingerprintManagerEx.setInScreenSensor(new int[] {440, 1900, 640, 2100});
        enrollFingerprint();
        FaceRecognizeManager.setEnrolledFaces(5);
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        start(FINGER | FACE | PIN, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A fingerprint match finishes the in-screen dialog.
        finger(true);
        idleFor(1);
        assertTrue(controller.get().isFinishing());

        // A sensor low on the screen gets the second dialog form; face is tried beside it.
        FingerprintManagerEx.setInScreenSensor(new int[] {440, 2300, 640, 2500});
        start(FINGER | FACE | PIN, null);
        // The second request is answered by face, so the results are type 4 from the first request
        // and then type 2.
        assertTrue(FaceRecognizeManager.present(true));
        idleFor(2);
        assertEquals(Arrays.asList("onAuthFinish 0 type 4", "onAuthFinish 0 type 2"), sent());
    }

    @Test
    public void cancelPaths() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        start(PIN, null);
        // A cancel for a different id is ignored and sends nothing.
        app.sendBroadcast(new Intent("com.hihonor.unifiedauthwidget.client").putExtra("cmdName", "callerCancel")
            .putExtra("authId", AUTH_ID + 1), PERMISSION);
        idle();
        assertEquals(Collections.emptyList(), sent());
        // A cancel with the right id ends the first request.
        app.sendBroadcast(new Intent("com.hihonor.unifiedauthwidget.client").putExtra("cmdName", "callerCancel")
            .putExtra("authId", AUTH_ID), PERMISSION);
        idle();

        start(PIN, null);
        // One back press, down and up, cancels once.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();

        start(PIN, null);
        // The negative button cancels the third request.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        start(PIN, null);
        // A close-system-dialogs broadcast cancels the fourth.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), "android.permission.INJECT_EVENTS");
        idle();
        // Each of the four cancel paths sends one 10002.
        assertEquals(Collections.nCopies(4, "onAuthFinish 10002"), sent());
    }

    @Test
    public void refusedRequests() {
        // No lock-screen credential: no type to verify with.
        start(PIN, null);
        // 10001 is sent when no credential is set, and the activity finishes at once.
        assertEquals("onAuthFinish 10001", sent().get(0));
        assertTrue(controller.get().isFinishing());

        // A fingerprint-only request on a device without fingerprints.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        shadowOf(app).clearBroadcastIntents();
        start(FINGER, null);
        // A fingerprint-only request without enrolled fingerprints is refused with 10000.
        assertEquals("onAuthFinish 10000", sent().get(0));
        assertTrue(controller.get().isFinishing());

        // Without a title, each fragment stops where its base refused the request.
        FaceRecognizeManager.setEnrolledFaces(5);
        Bundle untitled = new Bundle();
        // putAll copies this null over the default title that start sets.
        untitled.putString("auth_title", null);
        // Password only, and face with password; both must be refused with 10000.
        for (int type : new int[] {PIN, FACE | PIN}) {
            shadowOf(app).clearBroadcastIntents();
            start(type, untitled);
            assertEquals("onAuthFinish 10000", sent().get(0));
        }
    }

    private void start(int biometricType, Bundle extra) {
        // Android destroys a finished activity before the next request comes.
        if (controller != null && controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        // Default request parameters. The extra bundle is merged last, so its keys override them.
        Bundle params = new Bundle();
        params.putLong("auth_id", AUTH_ID);
        params.putString("auth_caller", "com.example.caller");
        params.putString("auth_title", "Unlock");
        params.putInt("auth_lockType", 2);
        params.putInt("auth_biometricType", biometricType);
        if (extra != null) {
            params.putAll(extra);
        }
        Intent intent = new Intent(app, UnifiedAuthenticationDialogActivity.class).putExtra("auth_params", params);
        // The activity is brought up to postCreate first; resume happens only if it has not
        // finished by then.
        controller = Robolectric.buildActivity(UnifiedAuthenticationDialogActivity.class, intent).create().start()
            .postCreate(null);
        // As Android does, an activity that finished while it started is not resumed.
        if (!controller.get().isFinishing()) {
            controller.resume().visible();
        }
        // Recorded for tearDown, including activities that finished during start.
        started.add(controller);
        // Runs what the activity posted while starting.
        idle();
    }

    private void enrollFingerprint() {
        // The system feature, hardware detection and one enrolled fingerprint together make a
        // usable sensor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
    }

    private ShadowFingerprintManager fingerprints() {
        // The ShadowFingerprintManager behind the app's FingerprintManager, used to enrol and to
        // fire results.
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    private void finger(boolean match) {
        // The attempt is recorded in the fake lockout counter as well as fired through the shadow,
        // so the two stay in step.
        FingerprintManagerEx.recordAttempt(match);
        if (match) {
            fingerprints().authenticationSucceeds();
        } else {
            fingerprints().authenticationFails();
        }
        idle();
    }

    private static AlertDialog dialog() {
        // The dialog the activity showed most recently; all view lookups go through it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static <T extends View> T view(int id) {
        // Fails the test with the id when the current dialog lacks the view.
        T view = dialog().findViewById(id);
        if (view == null) {
            fail("no view " + id + " on the dialog");
        }
        return view;
    }

    private static void confirm() {
        // Clicks the dialog's positive button and runs the looper.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(int id, String text) {
        TextView entry = view(id);
        // The screen has drawn the dialog before a person types (PinEditText lays out its circles in onDraw).
        View screen = dialog().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Setting the text runs the entry's watchers, which check a full-length PIN.
        entry.setText(text);
        idle();
    }

    /** Draws pattern cells 1..9 on the pattern view's platform view, as a finger would. */
    private static void draw(String cells) throws Exception {
        // The pattern view wraps a private platform LockPatternView, which is read through
        // reflection.
        Field inner = HwLockPatternViewEx.class.getDeclaredField("mLockPatternView");
        inner.setAccessible(true);
        LockPatternView patternView = (LockPatternView) inner.get(view(R.id.lockPattern));
        List<LockPatternView.Cell> pattern = new ArrayList<>();
        for (char c : cells.toCharArray()) {
            // Maps cells row by row: '4' gives (3 / 3, 3 % 3) = row 1, column 0, and '9' gives row
            // 2, column 2.
            pattern.add(LockPatternView.Cell.of((c - '1') / 3, (c - '1') % 3));
        }
        // Calls the pattern listener directly with the finished pattern instead of sending touch
        // events.
        Field listener = LockPatternView.class.getDeclaredField("mOnPatternListener");
        listener.setAccessible(true);
        ((LockPatternView.OnPatternListener) listener.get(patternView)).onPatternDetected(pattern);
        idle();
    }

    /** The caller's answer to onAuthProcess. */
    private void reply(int resultCode) {
        // Sent with the permission and the request's id, so the dialog accepts it.
        app.sendBroadcast(new Intent("com.hihonor.unifiedauthwidget.client").putExtra("cmdName", "customPinResult")
            .putExtra("authId", AUTH_ID).putExtra("resultCode", resultCode), PERMISSION);
        idle();
    }

    /** What the dialog told the caller so far: "cmdName resultCode [type authType]". */
    private List<String> sent() {
        List<String> results = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // 10003 is sent by every onDestroy; the manager has dropped the id by then.
            if ("com.hihonor.unifiedauthwidget.server".equals(intent.getAction())
                && intent.getIntExtra("resultCode", -1) != 10003) {
                // Every server broadcast must carry this test's request id.
                assertEquals(AUTH_ID, intent.getLongExtra("authId", -1));
                // A missing resultCode shows as -1. The auth type is appended only when present,
                // giving entries such as "onAuthFinish 0 type 4".
                results.add(intent.getStringExtra("cmdName") + " " + intent.getIntExtra("resultCode", -1)
                    + (intent.hasExtra("authType") ? " type " + intent.getIntExtra("authType", -1) : ""));
            }
        }
        return results;
    }

    private Intent last() {
        // The most recent broadcast of any action.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    private static void idle() {
        // Runs only the tasks that are due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the looper clock forward, so delayed tasks and countdowns run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
