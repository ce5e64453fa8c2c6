/*
 * Turns auth-intent and auth-cancel topic events into unified-auth widget activity starts and
 * broadcasts, and publishes the widget's outcomes back as AUTH_RESULT_TOPIC events. Intent events
 * are handed to the inherited execute, and startAuth runs there: it stores the optional PIN
 * checker under the auth id, builds the activity's auth params and starts a full-screen or dialog
 * activity as the current user. The AuthCallback registered in init reports widget progress. Its
 * onAuthProcess queues checkPin, which calls the stored checker once and then drops it, and
 * onAuthFinish drops it too. init must run before callbacks arrive, and stop unregisters the
 * receiver.
 */
package coau;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.content.ContextEx;
import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.coauthservice.coauthrespool.model.AuthProfileCharacteristic.AuthTypeEnum;
import com.hihonor.fusionauth.fusion.IFusionCallback;
import com.hihonor.fusionauth.fusion.InnerCallback;
import com.hihonor.unifiedauthwidget.common.HwUnifiedAuthWidgetManager;
import com.hihonor.unifiedauthwidget.common.UnifiedAuthToken;
import com.hihonor.unifiedauthwidget.common.UnifiedAuthenticationCallback;
import com.hihonor.unifiedauthwidget.dialog.UnifiedAuthenticationDialogActivity;
import com.hihonor.unifiedauthwidget.fullscreen.activity.UnifiedAuthenticationActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ApkLockProxy extends TopicSubscriber {
    /**
     * Static, so every instance shares it. It holds the auth id of the last auth whose AUTH_TYPES
     * included fingerprint on a device with an in-screen sensor. The next such auth sends code
     * 10002 for this id before replacing it. It starts at 0.
     */
    public static long lastInScreenAuthId;

    public Context context;

    /**
     * Overwritten on every startAuth with the current-or-self user, and reused for both
     * startActivityAsUser branches.
     */
    public UserHandle userHandle;

    /**
     * Keyed by auth id. An entry is added in startAuth and removed in checkPin after a check
     * call returns or throws RemoteException, or in onAuthFinish when the auth ends.
     */
    public Map<Long, InnerCallback> pinCheckers = new ConcurrentHashMap<>();

    /**
     * Set only by registerAuthReceiver, so unregisterAuthReceiver does nothing if init never ran.
     * stop does not reset it to null.
     */
    public UnifiedAuthenticationCallback authCallback;

    public ApkLockProxy(Context context) {
        // onTopicEvent dispatches on these two topic names.
        super(Arrays.asList("AUTH_INTENT_TOPIC", "AUTH_CANCEL_TOPIC"));
        this.context = context;
    }

    @Override
    public void init() {
        super.init();
        // Registers after the superclass init, so widget callbacks reach an already-initialised
        // subscriber.
        registerAuthReceiver();
    }

    @Override
    public void stop() {
        super.stop();
        unregisterAuthReceiver();
    }

    @Override
    public void onTopicEvent(KeyedEntry keyedEntry) {
        if (Objects.isNull(keyedEntry)) {
            return;
        }
        String topic = keyedEntry.getTopic();
        // 65535 marks an unmatched topic, and such topics fall into the invalid-topic log below.
        char c = 65535;
        // Switches on the hash first, and each case then confirms with equals, so a different
        // string with the same hash still stays unmatched.
        switch (topic.hashCode()) {
            case 1014563555:
                if (topic.equals("AUTH_INTENT_TOPIC")) {
                    c = 0;
                    break;
                }
                break;
            case 1314135105:
                if (topic.equals("AUTH_CANCEL_TOPIC")) {
                    c = 1;
                    break;
                }
                break;
        }
        if (c == 0) {
            // An intent-topic entry of any other type is dropped without a log.
            if (!(keyedEntry instanceof RestoredBundle)) {
                return;
            }
            handleAuthIntent((RestoredBundle) keyedEntry);
        } else if (c != 1) {
            CoAuthLogger.error("ApkLockProxy", "invalid topic");
        } else {
            // A cancel-topic entry that is not a PendingBundle is dropped the same way.
            if (!(keyedEntry instanceof PendingBundle)) {
                return;
            }
            handleCancelEvent((PendingBundle) keyedEntry);
        }
    }

    public final void registerAuthReceiver() {
        this.authCallback = new AuthCallback();
        HwUnifiedAuthWidgetManager.getInstance()
            .registerReceiver(this.context, this.authCallback);
    }

    public final void handleAuthIntent(RestoredBundle restoredBundle) {
        // getExtras is read inside the task, so it is read when execute runs the task and not at
        // dispatch.
        super.execute(() -> startAuth(restoredBundle.getExtras()));
    }

    public final void handleCancelEvent(PendingBundle pendingBundle) {
        // Runs on the dispatching thread, unlike the intent path. A missing AUTH_ID is ignored
        // without a log.
        Bundle extras = pendingBundle.getExtras();
        if (Objects.isNull(extras)) {
            CoAuthLogger.error("ApkLockProxy", "onAuthCancelEvent content is null");
            return;
        }
        if (extras.containsKey("AUTH_ID")) {
            long authId = extras.getLong("AUTH_ID");
            // Sends the same code 10002 that refreshInScreenFingerprintAuth sends for the previous
            // in-screen auth.
            HwUnifiedAuthWidgetManager.getInstance().sendBroadcast(authId, this.context,
                10002);
        }
    }

    /**
     * start auth
     *
     * @param bundle auth intent carrying auth
     */
    public final void startAuth(Bundle bundle) {
        CoAuthLogger.info("ApkLockProxy", "startAuth");
        if (Objects.isNull(bundle)) {
            CoAuthLogger.error("ApkLockProxy", "startAuth content is null");
            return;
        }

        // Bundle.getLong yields 0 when AUTH_ID is absent, so such a request proceeds under auth id
        // 0.
        long authId = bundle.getLong("AUTH_ID");
        // Runs before the new checker is stored and before setInputAuthId, so the previous
        // in-screen auth is signalled first.
        refreshInScreenFingerprintAuth(bundle, authId);

        // The checker is optional. Without it no entry is stored, and checkPin later does nothing
        // for this auth id.
        IBinder checker = bundle.getBinder("PIN_CHECKER");
        if (!Objects.isNull(checker)) {
            InnerCallback pinChecker = InnerCallback.Stub.asInterface(checker);
            // A second startAuth with the same id replaces the earlier checker.
            this.pinCheckers.put(authId, pinChecker);
            CoAuthLogger.info("ApkLockProxy", "startAuth add pinChecker authId = "
                + authId);
            CoAuthLogger.info("ApkLockProxy", "startAuth add pinChecker authId = "
                + AuthBundleUtil.toLogString(authId));
        }
        HwUnifiedAuthWidgetManager.getInstance().setInputAuthId(authId);
        Bundle authParams = buildAuthParams(bundle, authId);
        Class<?> clazz = resolveActivityClass(bundle);
        Intent startAuthIntent = new Intent(this.context, clazz);
        startAuthIntent.putExtra("auth_params", authParams);
        startAuthIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.userHandle = UserHandleEx.getCurrentOrSelfUserHandle();

        // WINDOW_MODE goes into the intent extras, not into authParams.
        if (bundle.containsKey("WINDOW_MODE")) {
            startAuthIntent.putExtra("WINDOW_MODE", bundle.getInt("WINDOW_MODE"));
        }
        if (bundle.containsKey("TASK_ID")) {
            int taskId = bundle.getInt("TASK_ID");
            // A non-zero TASK_ID inside authParams overrides the request's value. For example,
            // request 12 with params 0 launches into 12, and request 12 with params 7 launches
            // into 7.
            if (authParams.containsKey("TASK_ID")
                && authParams.getInt("TASK_ID") != 0) {
                taskId = authParams.getInt("TASK_ID");
                CoAuthLogger.info("ApkLockProxy", "Caller set taskId");
            }
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            // The options bundle replaces authParams as the start options in this branch.
            // authParams still reaches the activity through the auth_params extra.
            setHwLaunchTaskId(activityOptions, taskId, this.context);
            ContextEx.startActivityAsUser(this.context, startAuthIntent,
                activityOptions.toBundle(), this.userHandle);
        } else {
            // Without TASK_ID, authParams is passed as the start-options argument as well as the
            // extra.
            ContextEx.startActivityAsUser(this.context, startAuthIntent, authParams, this.userHandle);
        }
    }

    public final Class<?> resolveActivityClass(Bundle bundle) {
        Bundle uiConfig = null;
        // Falls back to full screen when UI_CONFIG is missing or null, and the getBoolean default
        // of true means only an explicit false selects the dialog activity.
        if (bundle.containsKey("UI_CONFIG")) {
            uiConfig = bundle.getBundle("UI_CONFIG");
        }
        if (Objects.isNull(uiConfig)) {
            return UnifiedAuthenticationActivity.class;
        }
        boolean isFullScreen = uiConfig.getBoolean("IS_FULL_SCREEN_MODE", true);
        CoAuthLogger.info("ApkLockProxy", "isFullScreen is " + isFullScreen);
        return isFullScreen ? UnifiedAuthenticationActivity.class
            : UnifiedAuthenticationDialogActivity.class;
    }

    public final Bundle buildAuthParams(Bundle dataBundle, long authId) {
        Bundle authParams = new Bundle();
        // A null request gives an empty bundle with no auth_id.
        if (Objects.isNull(dataBundle)) {
            CoAuthLogger.error("ApkLockProxy", "startAuth content is null");
            return authParams;
        }
        try {
            // An ArrayIndexOutOfBoundsException here only skips the auth types. The auth id, UI
            // config and PIN settings are still added.
            if (dataBundle.containsKey("AUTH_TYPES")) {
                int[] authTypes = dataBundle.getIntArray("AUTH_TYPES");
                if (Objects.nonNull(authTypes)) {
                    AuthBundleUtil.putAuthTypes(authParams, authTypes);
                }
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            CoAuthLogger.error("ApkLockProxy", "resolveBundle get authTypes error");
        }
        // The key here is lowercase auth_id, unlike the AUTH_ID key of the incoming bundle.
        authParams.putLong("auth_id", authId);
        if (dataBundle.containsKey("UI_CONFIG")) {
            Bundle uiConfig = dataBundle.getBundle("UI_CONFIG");
            if (Objects.nonNull(uiConfig)) {
                AuthBundleUtil.putUiConfig(authParams, uiConfig);
            }
        }
        Bundle customizedPin = null;
        if (dataBundle.containsKey("CUSTOMIZED_PIN")) {
            customizedPin = dataBundle.getBundle("CUSTOMIZED_PIN");
        }
        // Exactly one of the customized or default PIN settings is always written.
        if (Objects.nonNull(customizedPin)) {
            AuthBundleUtil.putCustomizedPin(authParams, customizedPin);
        } else {
            AuthBundleUtil.putDefaultPin(authParams);
        }

        return authParams;
    }

    public void broadcastAuthResult(ResultEvent resultEvent) {
        CoAuthLogger.info("ApkLockProxy", "broadcastAuthResult");
        // Used by onAuthFinish and checkPin, and both publish with AUTH_RESULT_TOPIC.
        super.publish(resultEvent);
    }

    public final void refreshInScreenFingerprintAuth(Bundle bundle, long authId) {
        // Does nothing on devices without an in-screen fingerprint sensor.
        if (!FingerprintManagerEx.hasFingerprintInScreen()) {
            return;
        }
        if (Objects.isNull(bundle) || !bundle.containsKey("AUTH_TYPES")) {
            CoAuthLogger.error("ApkLockProxy", "refreshInScreenFingerprintAuth param invalid");
            return;
        }
        try {
            int[] authTypes = bundle.getIntArray("AUTH_TYPES");
            if (Objects.isNull(authTypes)) {
                CoAuthLogger.error("ApkLockProxy", "refreshInScreenFingerprintAuth authType is null");
                return;
            }
            // Stops at the first fingerprint entry. For example, types {1, FINGERPRINT} with a
            // previous id of 5 and a new id of 9 send 10002 for 5, then store 9. On the first such
            // auth the signal goes to id 0.
            for (int index = 0; index < authTypes.length; index++) {
                if (authTypes[index] == AuthTypeEnum.FINGERPRINT.getValue()) {
                    CoAuthLogger.info("ApkLockProxy",
                        "refreshInScreenFingerprintAuth");
                    HwUnifiedAuthWidgetManager.getInstance().sendBroadcast(
                        ApkLockProxy.lastInScreenAuthId, this.context,
                        10002);
                    ApkLockProxy.lastInScreenAuthId = authId;
                    return;
                }
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            CoAuthLogger.error("ApkLockProxy", "refreshInScreenFingerprintAuth get authTypes error");
        }
    }

    public final void unregisterAuthReceiver() {
        if (Objects.nonNull(this.authCallback)) {
            // authCallback is left set, so a later call repeats the unregister.
            HwUnifiedAuthWidgetManager.getInstance().unRegisterReceiver(this.context);
        }
    }

    public static void setLaunchTaskId(ActivityOptions options, int taskId) {
        try {
            // Looked up reflectively on ActivityOptions. Every failure is only logged, and the
            // options then carry no launch task.
            Method method = ActivityOptions.class
                .getDeclaredMethod("setLaunchTaskId", int.class);
            method.invoke(options, taskId);
        } catch (NoSuchMethodException exception) {
            CoAuthLogger.error("ApkLockProxy", "setTaskId no such method");
        } catch (InvocationTargetException exception) {
            CoAuthLogger.error("ApkLockProxy", "setTaskId invocation target");
        } catch (IllegalAccessException exception) {
            CoAuthLogger.error("ApkLockProxy", "setTaskId illegal access");
        }
    }

    public static void setHwLaunchTaskId(ActivityOptions options, int taskId, Context context) {
        try {
            // Tries ActivityManagerEx.setLaunchTaskId(ActivityOptions, int, Context) first. Each
            // of the three reflection failures falls back to setLaunchTaskId on the options alone.
            Method systemMethod = ActivityManagerEx.class
                .getDeclaredMethod("setLaunchTaskId", ActivityOptions.class,
                    int.class, Context.class);
            systemMethod.invoke(options, options, taskId, context);
        } catch (NoSuchMethodException exception) {
            CoAuthLogger.error("ApkLockProxy", "setHwTaskId no such method");
            setLaunchTaskId(options, taskId);
        } catch (InvocationTargetException exception) {
            CoAuthLogger.error("ApkLockProxy", "setHwTaskId invocation target");
            setLaunchTaskId(options, taskId);
        } catch (IllegalAccessException exception) {
            CoAuthLogger.error("ApkLockProxy", "setHwTaskId illegal access");
            setLaunchTaskId(options, taskId);
        }
    }

    /**
     * Inner class, so its handlers reach the outer pinCheckers, context and execute.
     */
    public class AuthCallback implements UnifiedAuthenticationCallback {
        @Override
        public void onAuthFinish(int result, UnifiedAuthToken unifiedAuthToken) {
            CoAuthLogger.info("ApkLockProxy", "onAuthFinish result = " + result);
            Bundle bundle = new Bundle();
            // The template id is published as a string.
            bundle.putString("TEMPLATE_ID", String.valueOf(unifiedAuthToken.getTemplateId()));
            int auth = unifiedAuthToken.getAuthType();
            // Auth type 4 is reported as the FINGERPRINT value, and every other type passes
            // through unchanged.
            bundle.putInt("AUTH_TYPE",
                auth == 4
                    ? AuthTypeEnum.FINGERPRINT.getValue() : auth);
            long authId = unifiedAuthToken.getAuthId();
            // Dropping the checker here means a later checkPin for this id finds nothing and
            // publishes nothing.
            ApkLockProxy.this.pinCheckers.remove(authId);
            CoAuthLogger.info("ApkLockProxy", "onAuthFinish authId = "
                + AuthBundleUtil.toLogString(authId));
            bundle.putLong("AUTH_ID", authId);
            // The widget's result code is published unchanged with the template id, auth type and
            // auth id.
            ResultEvent resultEvent = new ResultEvent("AUTH_RESULT_TOPIC",
                result, bundle);
            broadcastAuthResult(resultEvent);
        }

        @Override
        public void onAuthProcess(int result, UnifiedAuthToken token) {
            CoAuthLogger.info("ApkLockProxy", "onAuthProcess here");
            // The PIN check is queued through the outer class's inherited execute rather than run
            // in the callback.
            ApkLockProxy.super.execute(() -> checkPin(token));
        }

        @Override
        public void onAuthStart(UnifiedAuthToken unifiedAuthToken) {
            CoAuthLogger.info("ApkLockProxy", "onAuthStart here");
            long authId = unifiedAuthToken.getAuthId();
            Bundle bundle = new Bundle();
            bundle.putLong("AUTH_ID", authId);
            // Looks up the fusion callback registered for this auth id. When there is none, the
            // start is not reported, and a RemoteException is only logged.
            IFusionCallback callback = FusionScheduler.callbacks.get(authId);
            if (!Objects.isNull(callback)) {
                try {
                    callback.onAuthStart(bundle);
                } catch (RemoteException exception) {
                    CoAuthLogger.error("ApkLockProxy", "RemoteException.");
                }
            }
        }
    }

    // 回调给Uauth鉴权接口信息
    public final void checkPin(UnifiedAuthToken unifiedAuthToken) {
        // The checker is looked up by the token's auth id. With no entry, neither a broadcast nor
        // a result event is produced.
        long authId = unifiedAuthToken.getAuthId();
        InnerCallback pinChecker = this.pinCheckers.get(authId);
        CoAuthLogger.info("ApkLockProxy", "checkPin authId =  " + AuthBundleUtil.toLogString(authId));

        if (Objects.nonNull(pinChecker)) {
            try {
                // Maps the checker's answer to 0 for true and -1 for false. The same code goes to
                // the widget broadcast and to the published result.
                int error = pinChecker.check(unifiedAuthToken.getEncryptPlaintext())
                    ? 0 : -1;
                HwUnifiedAuthWidgetManager.getInstance().sendBroadcast(authId, this.context, error);

                Bundle bundle = new Bundle();
                bundle.putLong("AUTH_ID", authId);
                ResultEvent resultEvent = new ResultEvent("AUTH_RESULT_TOPIC",
                    error, bundle);
                broadcastAuthResult(resultEvent);
                // Removed after one check, so a second onAuthProcess for this id does nothing. A
                // RemoteException also removes it, but sends nothing.
                this.pinCheckers.remove(authId);
            } catch (RemoteException exception) {
                CoAuthLogger.error("ApkLockProxy", "checkPin RemoteException");
                this.pinCheckers.remove(authId);
            }
        }
    }
}
