/*
 * Runs the full-screen authentication activity under Robolectric. Each test puts a lock-screen
 * credential and biometric enrolment into static fakes and shadows, builds the activity with an
 * auth_params bundle, and acts on its views or fires sensor callbacks. It then advances the paused
 * main looper by fixed milliseconds. Results are read from views, from finishing state and from
 * the server-action broadcasts, which sent() condenses to lines such as "onAuthFinish 41 0 type 8
 * template 0". Every built controller goes into mStarted, and tearDown destroys any still alive
 * before resetting the fakes.
 */
package com.hihonor.unifiedauthwidget.fullscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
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
import com.hihonor.unifiedauthwidget.fullscreen.activity.UnifiedAuthenticationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The full-screen unified widget, started as ApkLockProxy starts it, with the person
 * acting on its views and the result read from the broadcasts it sends to the widget manager.
 */
@RunWith(RobolectricTestRunner.class)
// A package of its own (it has no classes) gives this class its own sandbox: the widget reads the face and
// multi-window feature properties into static finals once per class loader, with the values set below.
@Config(instrumentedPackages = "com.hihonor.unifiedauthwidget.fullscreen.sandbox")
public class UnifiedAuthenticationActivityTest {
    /**
     * Action carried by every session broadcast. sent() skips all other actions, such as the
     * client-action replies the tests send themselves.
     */
    private static final String SERVER = "com.hihonor.unifiedauthwidget.server";

    /**
     * Used as the receiver permission of reply(), so only receivers holding it get the custom PIN
     * verdict.
     */
    private static final String WIDGET_PERMISSION = "com.hihonor.permission.authwidget.USE_WIDGET_AUTH";

    /**
     * Passed in each intent as auth_id and expected back as authId, which is why every sent() line
     * contains 41.
     */
    private static final long AUTH_ID = 41L;

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Filled by build() and by tests that build a controller directly, so tearDown can reach every
     * activity a test started.
     */
    private final List<ActivityController<UnifiedAuthenticationActivity>> mStarted = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before any test builds the activity, so the values are in place when the widget
        // first reads them.
        ShadowSystemProperties.override("ro.config.face_recognition", "true");
        ShadowSystemProperties.override("msc.config.multiwindow_optimization", "true");
        // Starts each test with the screen on; the last test shows a screen-off broadcast making
        // the widget leave.
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(true);
        // Declares fingerprint hardware only; whether fingers are enrolled is set per test through
        // fingerprints().
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // The process outlives a test here: the authenticators of an earlier test are dropped.
        GlobalContext.setContext(mApp);
        AuthenticatorClient.getDefault().release();
        // The pattern check (AsyncTask) runs at once; its answer still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Leaves no authentication running in the shared authenticator client.
        for (ActivityController<UnifiedAuthenticationActivity> controller : mStarted) {
            // Skips activities a test already destroyed, like the refused one in the last test;
            // finished but undestroyed ones still go through pause, stop and destroy.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // These fakes keep static state across tests in the same class loader, so each is reset
        // here.
        LockScreenState.reset();
        FaceRecognizeManager.reset();
        FingerprintManagerEx.reset();
    }

    @Test
    public void faceMatchFinishesWithFaceAfterTheAnimation() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        FaceRecognizeManager.setEnrolledFaces(7);
        // Lock type 2 checks the lock-screen credential; biometric type 2 asks for the face.
        Activity activity = start(2, 2, null);
        // The start broadcast is sent during setup, before any input.
        assertEquals("[onAuthStart 41]", sent());

        // A stranger's face is refused; a tap on the face image tries again. Success waits for the animation.
        assertTrue(FaceRecognizeManager.present(false));
        // Lets the refusal settle before the tap asks for a new attempt.
        idle(900);
        activity.findViewById(R.id.app_face_lock_image).performClick();
        idle(900);
        assertTrue(FaceRecognizeManager.present(true));
        idle(100);
        assertFalse(activity.isFinishing());
        // Finishing comes within 1300 ms of the match. Template 7 is the value given to
        // setEnrolledFaces, and type 32 marks a face result.
        idle(1200);
        assertEquals("[onAuthStart 41, onAuthFinish 41 0 type 32 template 7]", sent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fingerprintMismatchHintsThenMatchFinishesWithFingerprint() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        // Biometric type 4 asks for the fingerprint.
        Activity activity = start(2, 4, null);

        // One recorded miss followed by the shadow's failure callback; the hint then reports 4
        // attempts left.
        FingerprintManagerEx.recordAttempt(false);
        fingerprints().authenticationFails();
        idle(500);
        assertEquals("Fingerprint not recognized. Clean your finger and the sensor. 4 attempts left",
                text(activity, R.id.app_lock_finger_scan_error_hint));
        assertFingerprintMatchFinishes(activity);
    }

    @Test
    public void inScreenSensorInMultiWindowScansBehindTheMaskWindow() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        FingerprintManagerEx.setInScreenSensor(new int[] {440, 1900, 640, 2100});
        ActivityController<UnifiedAuthenticationActivity> controller =
                Robolectric.buildActivity(UnifiedAuthenticationActivity.class, intent(2, 4, null));
        mStarted.add(controller);
        // Set before setup() so the activity is created in split mode. ActivityManagerEx then
        // reports window mode 100.
        shadowOf(controller.get()).setInMultiWindowMode(true);
        Activity activity = controller.setup().get();
        idle(250);

        // In a split window the PIN shows first; "use fingerprint" lays the mask window over it.
        View useFingerprint = activity.findViewById(R.id.applock_click_use_fingerprint);
        assertEquals(View.VISIBLE, useFingerprint.getVisibility());
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(WindowManager.class));
        // Counted before the click, so the assertion checks that exactly one window, the mask, is
        // added.
        int shown = windows.getViews().size();
        useFingerprint.performClick();
        idle(500);
        assertEquals(shown + 1, windows.getViews().size());
        assertFingerprintMatchFinishes(activity);
    }

    @Test
    public void faceWithInScreenSensorHidesTheSensorInLandscape() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        FaceRecognizeManager.setEnrolledFaces(7);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        FingerprintManagerEx.setInScreenSensor(new int[] {440, 1900, 640, 2100});
        // Biometric type 6 offers both face and fingerprint, as 2 | 4, so the sensor image shows
        // in portrait.
        ActivityController<UnifiedAuthenticationActivity> controller = build(2, 6, null);
        idle(250);
        Activity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_lock_finger_scan_image).getVisibility());

        RuntimeEnvironment.setQualifiers("+land");
        // Qualifiers alone do not reach the activity; configurationChange() delivers the landscape
        // configuration to it.
        controller.configurationChange();
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.app_lock_finger_scan_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_lock_inscreen_finger_scan_hint).getVisibility());
        assertFingerprintMatchFinishes(activity);
    }

    @Test
    public void lockScreenPinCountsWrongTriesThenUnlocks() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        // Biometric type 1 offers the credential alone.
        Activity activity = start(2, 1, null);

        // A four-digit PIN is submitted when its last digit arrives, with no confirm click. The
        // count shows 4 tries left after one miss.
        type(activity, R.id.applock_input_pwd_pin, "0000");
        assertEquals("Incorrect password. Attempts remaining: 4", errorHint(activity));
        idle(1000); // the wrong PIN is shaken off and cleared
        type(activity, R.id.applock_input_pwd_pin, "1234");
        idle(400);
        // Type 8 marks a credential result. Template 0 is reported because no biometric template
        // is involved.
        assertEquals("[onAuthStart 41, onAuthFinish 41 0 type 8 template 0]", sent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockScreenPasswordLocksOutAfterFiveWrongTries() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        Activity activity = start(2, 1, null);

        for (int i = 0; i < 5; i++) {
            type(activity, R.id.password_entry, "wrong" + i);
            // Unlike the PIN, an alphabetic password needs the confirm button to be submitted.
            activity.findViewById(R.id.app_lock_lockscreen_password_end).performClick();
            idle(100);
        }
        assertTrue(errorHint(activity), errorHint(activity).startsWith("Try again in"));
        assertFalse(activity.findViewById(R.id.password_entry).isEnabled());
        // The countdown runs out and the field takes input again.
        idle(31_000);
        assertTrue(activity.findViewById(R.id.password_entry).isEnabled());
        assertEquals("", errorHint(activity));
        // Neither the wrong tries nor the lockout sends a finish broadcast.
        assertEquals("[onAuthStart 41]", sent());
    }

    @Test
    public void lockScreenPatternUnlocks() throws Exception {
        // Cells are numbered 1 to 9 row by row, so 1, 4, 7 runs down the left column and 8, 9
        // along the bottom row.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, "14789");
        // At xxhdpi one dp is 3 px, so 200 dp gives a 600 px wide window.
        RuntimeEnvironment.setQualifiers("w200dp-h800dp-xxhdpi");
        ActivityController<UnifiedAuthenticationActivity> controller = build(2, 1, null);
        idle(250);
        Activity activity = controller.get();

        // Resized on a dense screen, the pattern area is the window width (630 px) less two 24 dp paddings.
        RuntimeEnvironment.setQualifiers("+w210dp");
        controller.configurationChange();
        idle(100);
        // 210 dp × 3 = 630 px, and 24 dp × 3 = 72 px per padding, so the height is 486 px.
        assertEquals(630 - 2 * 72, activity.findViewById(R.id.ll_app_lock_password_view).getLayoutParams().height);
        drawPattern(activity.findViewById(R.id.applock_input_pwd_pattern), "14789");
        idle(400);
        assertEquals("[onAuthStart 41, onAuthFinish 41 0 type 8 template 0]", sent());
    }

    @Test
    public void customPinIsHashedSentWithItsAuthIdAndAcceptedOnTheReply() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        Bundle custom = new Bundle();
        custom.putByteArray("custom_phaseSalt1", new byte[] {1, 2, 3});
        custom.putByteArray("custom_phaseSalt2", new byte[] {4, 5, 6});
        custom.putInt("custom_phaseIterationCount", 10);
        Activity activity = start(2, 1, custom);

        type(activity, R.id.applock_input_pwd_pin, "2580");
        // The hashed PIN goes out as onAuthProcess; no finish is sent until the caller replies.
        Intent process = lastBroadcast();
        assertEquals("onAuthProcess", process.getStringExtra("cmdName"));
        assertEquals(AUTH_ID, process.getLongExtra("authId", -1));
        // The same salts and iteration count as the bundle must give the same bytes.
        assertArrayEquals(AppLockPwdUtils.pbkdf2Encrypt("2580", new byte[] {1, 2, 3}, new byte[] {4, 5, 6}, 10),
                process.getByteArrayExtra("encryptPlaintext"));

        // Result code 0 accepts, and the widget then finishes with a credential result (type 8).
        reply(0);
        assertEquals("[onAuthStart 41, onAuthProcess 41, onAuthFinish 41 0 type 8 template 0]", sent());

        // The caller's own PIN (type 1), its length from the lock attribute: six digits accepted, four refused.
        custom.putInt("auth_lockAttr", 4);
        // The same custom bundle is reused. putAll copied its entries into the earlier intent's
        // params, so changing the lock attribute here does not alter that intent.
        Activity six = start(1, 1, custom);
        type(six, R.id.applock_input_pwd_pin, "123456");
        assertArrayEquals(AppLockPwdUtils.pbkdf2Encrypt("123456", new byte[] {1, 2, 3}, new byte[] {4, 5, 6}, 10),
                lastBroadcast().getByteArrayExtra("encryptPlaintext"));
        reply(0);
        assertTrue(six.isFinishing());
        custom.putInt("auth_lockAttr", 3);
        Activity four = start(1, 1, custom);
        type(four, R.id.applock_input_pwd_pin, "1111");
        // A four-digit PIN is still hashed and sent; the refusal comes from reply(-1), not from a
        // local check.
        assertEquals("onAuthProcess", lastBroadcast().getStringExtra("cmdName"));
        reply(-1);
        assertFalse(four.isFinishing());
    }

    @Test
    public void refusesFaceWithoutEnrolmentAndLeavesOnHomeOrScreenOff() {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, "1234");
        // Built without idling, since the refusal happens during setup: face is asked for with no
        // faces enrolled.
        ActivityController<UnifiedAuthenticationActivity> refused = build(2, 2, null);
        assertTrue(refused.get().isFinishing());
        assertEquals(10001, shadowOf(refused.get()).getResultIntent().getIntExtra("errorCode", 0));
        refused.destroy();
        // The finish broadcast (code 10002) appears only after destroy, and no start broadcast is
        // ever sent.
        assertEquals("[onAuthFinish 41 10002]", sent());

        for (String action : new String[] {Intent.ACTION_CLOSE_SYSTEM_DIALOGS, Intent.ACTION_SCREEN_OFF}) {
            Activity activity = start(2, 1, null);
            // Both broadcasts carry the homekey reason; only the close-dialogs one stands for a
            // home press.
            mApp.sendBroadcast(new Intent(action).putExtra("reason", "homekey"), "android.permission.INJECT_EVENTS");
            // Runs only what is already due, which is enough to deliver the broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, activity.isFinishing());
            // Either action makes the widget leave by starting the home screen.
            assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }
    }

    /**
     * The 250 ms idle lets delayed startup work run. Tests that need the controller, or the state
     * right after setup, call build() instead.
     */
    private Activity start(int lockType, int biometricType, Bundle extra) {
        Activity activity = build(lockType, biometricType, extra).get();
        idle(250);
        return activity;
    }

    private ActivityController<UnifiedAuthenticationActivity> build(int lockType, int biometricType, Bundle extra) {
        ActivityController<UnifiedAuthenticationActivity> controller =
                Robolectric.buildActivity(UnifiedAuthenticationActivity.class, intent(lockType, biometricType, extra));
        mStarted.add(controller);
        // setup() takes the activity through create, start, resume and visible in one call.
        return controller.setup();
    }

    private Intent intent(int lockType, int biometricType, Bundle extra) {
        Bundle params = new Bundle();
        params.putLong("auth_id", AUTH_ID);
        params.putString("auth_caller", "com.example.caller");
        params.putString("auth_title", "Open Example");
        params.putInt("auth_lockType", lockType);
        params.putInt("auth_biometricType", biometricType);
        params.putInt("auth_theme", 1);
        if (extra != null) {
            // Added last, so keys in extra replace the base ones of the same name.
            params.putAll(extra);
        }
        return new Intent(mApp, UnifiedAuthenticationActivity.class).putExtra("auth_params", params);
    }

    /** The caller's verdict on the custom PIN. */
    private void reply(int resultCode) {
        mApp.sendBroadcast(new Intent("com.hihonor.unifiedauthwidget.client").putExtra("cmdName", "customPinResult")
                .putExtra("resultCode", resultCode), WIDGET_PERMISSION);
        // Lets the verdict reach the activity and any finish that follows.
        idle(400);
    }

    private static void idle(long millis) {
        // Advances the looper clock and runs the tasks due by then. Calls add up, so a test's
        // idles form one timeline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void type(Activity activity, int id, String text) {
        // The screen draws the PIN field (its circles) before anyone types into it.
        View field = activity.findViewById(id);
        // Views that were never laid out have zero size, and Bitmap.createBitmap throws on a zero
        // width or height, hence the minimum of 1.
        field.draw(new Canvas(Bitmap.createBitmap(Math.max(1, field.getWidth()), Math.max(1, field.getHeight()),
                Bitmap.Config.ARGB_8888)));
        ((TextView) field).setText(text);
        // Lets text watchers and any submit they trigger run before the caller asserts.
        idle(100);
    }

    private static String errorHint(Activity activity) {
        return text(activity, R.id.app_lock_pin_auth_errorhint_text_view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ShadowFingerprintManager fingerprints() {
        // Shadow of the application's fingerprint service, used to set enrolled fingers and fire
        // authentication callbacks.
        return Shadow.extract(mApp.getSystemService(FingerprintManager.class));
    }

    /** A matching finger ends the full screen with a fingerprint result. */
    private void assertFingerprintMatchFinishes(Activity activity) {
        // Shared by three tests. Each expects only the start and one fingerprint finish, so a
        // caller must not have sent any other session broadcast.
        FingerprintManagerEx.recordAttempt(true);
        fingerprints().authenticationSucceeds();
        idle(400);
        // Robolectric's fingerprint result carries no Fingerprint, so no template id (-1).
        assertEquals("[onAuthStart 41, onAuthFinish 41 0 type 16 template -1]", sent());
        assertTrue(activity.isFinishing());
    }

    /** The session broadcasts sent so far, one short line each. */
    private String sent() {
        List<String> lines = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            // Broadcasts of other actions are left out, including the tests' own replies.
            if (!SERVER.equals(intent.getAction())) {
                continue;
            }
            // An intent without authId shows as -1. onAuthStart carries neither a result code nor
            // an auth type, so its line ends after the id.
            String line = intent.getStringExtra("cmdName") + " " + intent.getLongExtra("authId", -1);
            if (intent.hasExtra("resultCode")) {
                line += " " + intent.getIntExtra("resultCode", -1);
            }
            if (intent.hasExtra("authType")) {
                line += " type " + intent.getIntExtra("authType", -1) + " template "
                        + intent.getIntExtra("templateId", -1);
            }
            lines.add(line);
        }
        // List.toString joins the lines as "[a, b]", the form the assertions compare against.
        return lines.toString();
    }

    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        // Returns the newest broadcast of any action; it throws if nothing was broadcast.
        return intents.get(intents.size() - 1);
    }

    /** Draws cells 1..9 (row by row) on the platform view inside the pattern view. */
    private static void drawPattern(View patternView, String cells) throws Exception {
        // The platform pattern view is held in a private field, so reflection reaches it.
        Field inner = HwLockPatternViewEx.class.getDeclaredField("mLockPatternView");
        inner.setAccessible(true);
        LockPatternView view = (LockPatternView) inner.get(patternView);
        List<LockPatternView.Cell> pattern = new ArrayList<>();
        for (char c : cells.toCharArray()) {
            // c - '1' gives 0 to 8; dividing by 3 gives the row and the remainder gives the
            // column. For example, '8' gives 7, which is row 2, column 1.
            pattern.add(LockPatternView.Cell.of((c - '1') / 3, (c - '1') % 3));
        }
        // The listener is called directly with the whole pattern, so no touch gestures are
        // simulated.
        Field listener = LockPatternView.class.getDeclaredField("mOnPatternListener");
        listener.setAccessible(true);
        ((LockPatternView.OnPatternListener) listener.get(view)).onPatternDetected(pattern);
    }
}
