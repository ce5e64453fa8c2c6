/*
 * Drives the IFusion binder that HiComModule exposes, as a system-app caller would: start requests
 * open the dialog or full-screen authentication activity, the test enters a credential, and the
 * IFusionCallback writes each onAuthStart and onAuthResult as a line in heard. setUp resets the
 * static state of the fake platform classes, the widget manager and the authenticator client, then
 * binds a real service. tearDown releases FusionService and clears FusionScheduler.callbacks so no
 * auth id carries over. Android does not launch activities here: each test waits on the proxy
 * module's executor, takes the intent the module started and builds the activity from it. Other
 * tests cover template-id queries, a caller-side PIN checker and callers without the system flag.
 */
package coau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.hihonor.android.facerecognition.FaceRecognizeManager;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.widget.LockScreenState;
import com.hihonor.coauthservice.HiComModuleTest;
import com.hihonor.fusionauth.fusion.IFusion;
import com.hihonor.fusionauth.fusion.IFusionCallback;
import com.hihonor.fusionauth.fusion.ITemplateIdCallback;
import com.hihonor.fusionauth.fusion.InnerCallback;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.HwUnifiedAuthWidgetManager;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.utils.password.AppLockPwdUtils;
import com.hihonor.unifiedauthwidget.dialog.UnifiedAuthenticationDialogActivity;
import com.hihonor.unifiedauthwidget.fullscreen.activity.UnifiedAuthenticationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A system app binds HiComModule for the IFusion binder, starts, cancels and queries authentications;
 * the unified widget the service starts reports back to the caller's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class FusionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lines from the callback in arrival order; tests compare the whole list, so an extra or
     * missing event fails.
     */
    private final List<String> heard = new ArrayList<>();

    private IFusion fusion;

    /**
     * Writes "start id" or "result code id", adding " final" only when the bundle carries
     * TEMPLATE_ID, so tests can tell results with a template id from results without one.
     */
    private final IFusionCallback callback = new IFusionCallback.Stub() {
        @Override
        public void onAuthStart(Bundle bundle) {
            heard.add("start " + bundle.getLong("AUTH_ID"));
        }

        @Override
        public void onAuthResult(int result, Bundle bundle) {
            heard.add("result " + result + " " + bundle.getLong("AUTH_ID")
                + (bundle.containsKey("TEMPLATE_ID") ? " final" : ""));
        }
    };

    @Before
    public void setUp() {
        // Static fakes keep their state between tests in the same JVM, so each one is reset before
        // the service is bound.
        LockScreenState.reset();
        FingerprintManagerEx.reset();
        FaceRecognizeManager.reset();
        // Face support is switched on through the system property for every test.
        ShadowSystemProperties.override("ro.config.face_recognition", "true");
        // The screen is reported as interactive.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        GlobalContext.setContext(app);
        AuthenticatorClient.getDefault().release();
        // AsyncTask work runs inline on the thread that submits it, so its effects show after the
        // next looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing the singleton means the widget manager is created anew for this test.
        HwUnifiedAuthWidgetManager.sInstance = null;
        // The app is installed as a system app, and calls come from its own uid here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // Every test talks to the service only through this proxy.
        fusion = IFusion.Stub.asInterface(bindFusion());
    }

    @After
    public void tearDown() {
        // Besides releasing the service, the callback map keyed by auth id is emptied; the first
        // test checks that a final result removes its own entry.
        FusionService.instance.release();
        FusionScheduler.callbacks.clear();
    }

    private IBinder bindFusion() {
        // The property is set only around the bind and cleared in finally, so real-service binding
        // stays off for all other code even if the bind throws.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            return HiComModuleTest.bind(app, "com.hihonor.fusionauth.fusion.IFusion");
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /** A start request of the given types; the dialog form when fullScreen is false. */
    private static Bundle request(long authId, boolean fullScreen, int... types) {
        Bundle uiConfig = new Bundle();
        uiConfig.putString("TITLE", "Unlock");
        uiConfig.putString("CALLER", "com.example.caller");
        // This flag picks the activity the service starts: UnifiedAuthenticationActivity when
        // true, UnifiedAuthenticationDialogActivity when false, as the first test checks.
        uiConfig.putBoolean("IS_FULL_SCREEN_MODE", fullScreen);
        Bundle bundle = new Bundle();
        bundle.putLong("AUTH_ID", authId);
        // AUTH_TYPES carries every type passed in; all tests here pass only 1.
        bundle.putIntArray("AUTH_TYPES", types);
        bundle.putBundle("UI_CONFIG", uiConfig);
        return bundle;
    }

    /** Lets the proxy module's own thread finish, then launches the activity it asked Android to start. */
    private <T extends Activity> T launched(Class<T> cls) throws Exception {
        // The module starts the activity from its own executor thread, so the intent is only there
        // after drain; reading it earlier gives null and the assertion on its class fails.
        drain();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // setup takes the activity through its start-up lifecycle, and the idle afterwards runs
        // what it posted to the main looper.
        ActivityController<T> controller = Robolectric.buildActivity(cls, started).setup();
        idle();
        return controller.get();
    }

    /**
     * Submits an empty task to the APK_LOCK_PROXY module's executor and blocks until it has run,
     * so if that executor runs tasks in order, all earlier work has finished; the main looper then
     * runs whatever that work posted.
     */
    private void drain() throws Exception {
        ((TopicSubscriber) FusionService.instance.authManager.modules.get("APK_LOCK_PROXY")).executor
            .submit(() -> { }).get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(View field, String text) {
        // Draws the whole window once into a bitmap of at least 1x1, since createBitmap rejects a
        // zero size while the window has not been laid out; the draw happens before setText so any
        // drawing-time setup of the field has already run.
        View screen = field.getRootView();
        screen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
            Bitmap.Config.ARGB_8888)));
        ((TextView) field).setText(text);
        idle();
    }

    @Test
    public void startShowsDialogOrFullScreenAndDeliversTheResult() throws Exception {
        // The fake lock screen holds the alphabetic password abc123, so typing the same text is
        // the correct credential.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        // Auth id 14 in dialog form.
        fusion.start(request(14, false, 1), callback);
        Activity dialogActivity = launched(UnifiedAuthenticationDialogActivity.class);
        type(dialog().findViewById(R.id.password_entry), "abc123");
        // The positive button submits the typed password; the idle then carries the result to the
        // callback.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialogActivity.isFinishing());
        // The dialog path reports only the final result, with no start line, unlike the
        // full-screen request below.
        assertEquals(Arrays.asList("result 0 14 final"), heard);

        fusion.start(request(15, true, 1), callback);
        Activity screen = launched(UnifiedAuthenticationActivity.class);
        // 250 ms of looper time pass before typing, so delayed work the full-screen activity posts
        // at launch runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        type(screen.findViewById(R.id.password_entry), "abc123");
        // The end button of the password field submits; the 400 ms that follow let the result
        // travel back to the callback.
        screen.findViewById(R.id.app_lock_lockscreen_password_end).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("result 0 14 final", "start 15", "result 0 15 final"), heard);
        // Once the final result is delivered, FusionScheduler no longer holds a callback for auth
        // id 15.
        assertNull(FusionScheduler.callbacks.get(15L));
    }

    @Test
    public void cancelEndsTheWidgetWithUserCancel() throws Exception {
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC, "abc123");
        fusion.start(request(16, false, 1), callback);
        Activity dialogActivity = launched(UnifiedAuthenticationDialogActivity.class);
        Bundle cancel = new Bundle();
        cancel.putLong("AUTH_ID", 16);
        // A cancel names only the auth id.
        fusion.cancel(cancel);
        idle();
        assertTrue(dialogActivity.isFinishing());
        // The cancel produces a single final result with code 10002 and no start line.
        assertEquals(Arrays.asList("result 10002 16 final"), heard);
    }

    @Test
    public void queryAnswersEnrolledTemplateIdsOrFails() throws Exception {
        // With faces 5 and 9 enrolled, query type 2 answers those ids as strings.
        FaceRecognizeManager.setEnrolledFaces(5, 9);
        List<String> answers = new ArrayList<>();
        ITemplateIdCallback answer = new ITemplateIdCallback.Stub() {
            @Override
            public void onSuccess(String[] ids) {
                answers.add(Arrays.toString(ids));
            }

            @Override
            public void onFailed(int errorCode) {
                answers.add("failed " + errorCode);
            }
        };
        // Query type 4 fails with 10001 while no fingerprint hardware is reported; both answers
        // arrive after one idle, in the order asked.
        fusion.query(2, answer);
        fusion.query(4, answer);
        idle();
        assertEquals(Arrays.asList("[5, 9]", "failed 10001"), answers);

        // Hardware detected, two default fingerprints and the system feature together make query 4
        // succeed, with ids 0 and 1 as the third answer.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(2);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fusion.query(4, answer);
        idle();
        assertEquals("[0, 1]", answers.get(2));
    }

    @Test
    public void customPinIsCheckedByTheCallersChecker() throws Exception {
        // The expected value is the PBKDF2 result of 123456 with these two salts and 10
        // iterations; the bundle below hands the dialog the same salts and count, so the dialog
        // must derive the same bytes from the same PIN.
        byte[] salt1 = "pepper".getBytes(StandardCharsets.UTF_8);
        byte[] salt2 = "salt".getBytes(StandardCharsets.UTF_8);
        byte[] good = AppLockPwdUtils.pbkdf2Encrypt("123456", salt1, salt2, 10);
        List<String> checked = new ArrayList<>();
        InnerCallback checker = new InnerCallback.Stub() {
            @Override
            public boolean check(byte[] encryptPlaintext) {
                checked.add(new String(encryptPlaintext, StandardCharsets.UTF_8));
                return Arrays.equals(good, encryptPlaintext);
            }
        };
        Bundle pin = new Bundle();
        pin.putInt("LOCK_ATTR", 2);
        pin.putByteArray("SALT1", salt1);
        pin.putByteArray("SALT2", salt2);
        pin.putInt("ITERATION_COUNT", 10);
        Bundle bundle = request(17, false, 1);
        bundle.putBundle("CUSTOMIZED_PIN", pin);
        // The checker goes over as a binder in the start bundle, and the service calls back
        // through it to check the typed PIN.
        bundle.putBinder("PIN_CHECKER", checker.asBinder());
        fusion.start(bundle, callback);
        Activity dialogActivity = launched(UnifiedAuthenticationDialogActivity.class);

        // Only six digits are typed and no button is pressed; the check has finished once drain
        // returns.
        type(dialog().findViewById(R.id.pin_password_entry), "123456");
        drain();
        assertEquals(Arrays.asList(new String(good, StandardCharsets.UTF_8)), checked);
        assertTrue(dialogActivity.isFinishing());
        // Two results arrive: first one without a template id, then the final one.
        assertEquals(Arrays.asList("result 0 17", "result 0 17 final"), heard);
    }

    @Test
    public void callsFromAppsThatAreNotSystemAreIgnored() throws Exception {
        // Uid 12345 holds only a package without FLAG_SYSTEM, so the start is dropped and no
        // activity is started.
        startFromApp(12345, "com.example.other", 0, 18);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void systemAppUnderASharedUserIdIsAnswered() throws Exception {
        // The uid gets a shared-user name with a ":uid" suffix; the system package under that uid
        // is still found and the dialog is started.
        shadowOf(app.getPackageManager()).setNameForUid(12346, "com.example.shared:12346");
        startFromApp(12346, "com.example.system", ApplicationInfo.FLAG_SYSTEM, 19);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    /** An installed app with these flags, alone under its uid, asks for the dialog. */
    private void startFromApp(int uid, String packageName, int flags, long authId) throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        PackageInfo caller = new PackageInfo();
        caller.packageName = packageName;
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.packageName = packageName;
        caller.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(caller);
        // The calling uid is changed only for the start and restored in finally, so drain and
        // later calls run again as the app's own uid.
        ShadowBinder.setCallingUid(uid);
        try {
            fusion.start(request(authId, false, 1), callback);
        } finally {
            ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
        // drain is needed before the callers check for a started activity, because the start comes
        // from the module's thread.
        drain();
    }
}
