/*
 * A bound service that shows and drives an authentication prompt in HwAuthWidgetActivity on behalf
 * of a binder client. showHwAuthPrompt starts the activity with every prompt field as an extra.
 * Later calls (error, success, PIN type ready, destroy) reach the activity as local broadcasts
 * with action "hwAuthWidgetServiceCommand" and a "cmdName" extra. Static session id and auth type
 * are shared by all instances: a request with the same non-zero session and type only swaps the
 * user-input binder. For remote PIN entry, registration starts co-auth and installs pwdInputer,
 * whose callback later receives plaintext from "hwAuthWidgetRemotepinCommand" broadcasts; destroy
 * arms a timer that cleans up and kills the process.
 */
package com.hihonor.authwidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import coau.LocalBroadcastHelper;

import com.hihonor.android.coauth.auth.RemotePasswordManager;
import com.hihonor.authwidget.util.HwLogUtil;
import com.hihonor.authwidget.util.SecurityUtility;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * HwAuthWidgetService
 */
public class HwAuthWidgetService extends Service {
    public static final String TAG = "HwAuthWidgetService";

    /**
     * Upper bound in milliseconds that internalRegisterInputer blocks waiting for the initCoAuth
     * callback before returning anyway.
     */
    public static final int INIT_COAUTH_TIME_OUT = 3000;

    /**
     * One count, matching the single initCoAuth callback that releases the latch.
     */
    public static final int LATCH_COUNT = 1;

    /**
     * 180 * 1000 = 180000 ms, so the process is killed three minutes after the last destroy unless
     * a new prompt cancels the task first.
     */
    public static final int DESTROY_PROCESS_DELAY = 180 * 1000;

    /**
     * 100 ms wait, on a separate thread, before the follow-up broadcasts in
     * internalPinTypePrepared and internalShowDirectLock are sent.
     */
    public static final int MILLIS_DELAY = 100;

    /**
     * Static, so every service instance and the static getters see the same value; set only when
     * the activity is launched, and compared by destroy and the change-only check.
     */
    public static long sCurrentAuthSessionId;

    /**
     * Written only through setAuthType; while it stays 0 handleUserInputChangeOnly can never
     * match.
     */
    public static long sAuthType;

    /**
     * Stays null until a client registers an inputer, which makes unregistering before that a
     * no-op.
     */
    public RemotePasswordManager mRemotePasswordManager = null;

    /**
     * Latest callback handed over by requestInput; each new request overwrites it and nothing
     * clears it.
     */
    public RemotePasswordManager.IInputCallback mPwdInputCallback = null;

    /**
     * Most recent user-input binder; the kill tasks call onClean on it before ending the process.
     */
    public IHwAuthWidgetServiceUserInput mUserInput = null;

    public Timer mTimer = new Timer();

    /**
     * Initial placeholder task; timerDetect cancels and replaces it before anything is scheduled,
     * and its body matches the task built there.
     */
    public TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            try {
                if (mUserInput != null) {
                    // A RemoteException from the client is only logged, so the process kill below
                    // still happens.
                    mUserInput.onClean(getCurrentAuthSessionId());
                }
            } catch (RemoteException e) {
                HwLogUtil.e(TAG, "onClean RemoteException");
            }
            Process.killProcess(Process.myPid());
        }
    };

    public IShowingInfoCallback mShowingInfoCallback = null;

    /**
     * Registered in onCreate for "hwAuthWidgetRemotepinCommand" and forwards entered PIN text to
     * the pending co-auth input callback.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HwLogUtil.i(TAG, "HwAuthWidgetService mReceiver onReceive");
            if (intent == null) {
                HwLogUtil.e(TAG, "mReceiver onReceive intent null");
                return;
            }
            String content = intent.getStringExtra("keyPlaintext");
            // If the "keyPlaintext" extra is missing or no request is pending, the input is
            // dropped silently.
            if (mPwdInputCallback != null && content != null) {
                HwLogUtil.i(TAG, "sendResult to remotepin");
                // Text goes over as UTF-8 bytes, e.g. "1234" becomes four bytes 0x31 to 0x34.
                mPwdInputCallback.sendResult(content.getBytes(StandardCharsets.UTF_8));
            }
        }
    };

    /**
     * Installed with RemotePasswordManager inside the initCoAuth callback; each requestInput it
     * receives starts one remote PIN entry.
     */
    public RemotePasswordManager.IPasswordInputer pwdInputer = new RemotePasswordManager.IPasswordInputer() {
        @Override
        public void requestInput(int showingInfoType, Bundle showingInfo,
                RemotePasswordManager.IInputCallback callback) {
            HwLogUtil.i(TAG, "Received requestInput.");
            // Showing info is forwarded before the callback check, so the client still gets it
            // when callback is null.
            sendShowingInfo(showingInfoType, showingInfo);
            if (callback == null) {
                HwLogUtil.e(TAG, "Bundle or callback is null.");
                return;
            }
            mPwdInputCallback = callback;
        }
    };

    /**
     * The binder has to ride inside a Bundle because Intent extras cannot hold an IBinder
     * directly; the activity reads it back under "userInputReceiver".
     */
    private Intent buildActivityIntent(
            PromptParameters promptParameters, IHwAuthWidgetServiceUserInput userInput) {
        Intent intent = new Intent(getApplicationContext(), HwAuthWidgetActivity.class);
        intent.putExtra("HwCoauthType", promptParameters.getAuthType());
        intent.putExtra(
                "coauthCallingPkgName", promptParameters.getPackageName());
        intent.putExtra("coauthTitle", promptParameters.getTitleString());
        intent.putExtra("coauthSubtitle", promptParameters.getSubTitleString());
        intent.putExtra(
                "coauthFallbackTitle", promptParameters.getFallbackTitleString());
        intent.putExtra(
                "coauthFallbackSubtitle",
                promptParameters.getFallbackSubtitleString());
        intent.putExtra("reservedArgs", promptParameters.getReservedArgs());
        intent.putExtra("remainTimes", promptParameters.getRemainTimesBeforeLock());
        intent.putExtra("timeKeeper", promptParameters.getTimeLastsNextUnlockable());
        intent.putExtra(
                "keyLockWarningString",
                promptParameters.getLockOutGuidelines());
        intent.putExtra(
                "keyTimeOutToDestroy", promptParameters.getMilliSecTimeOutToDestroy());
        Bundle rcvBundle = new Bundle();
        rcvBundle.putBinder("userInputReceiver", userInput.asBinder());
        intent.putExtra("userInputReceiver", rcvBundle);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses a
        // running instance rather than stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * getAuthType
     *
     * @return long
     */
    public static long getAuthType() {
        return sAuthType;
    }

    /**
     * getCurrentAuthSessionId
     *
     * @return long
     */
    public static long getCurrentAuthSessionId() {
        return sCurrentAuthSessionId;
    }

    /**
     * Returns true when the request is for the prompt already showing, and then only broadcasts
     * the new user-input binder instead of restarting the activity. Example: current session 42
     * with type 1 and input 42/1 gives a "hwAuthWidgetActionCommand" broadcast and true; input
     * 43/1, or any zero id or type, gives false.
     */
    private boolean handleUserInputChangeOnly(
            PromptParameters promptParameters, IHwAuthWidgetServiceUserInput userInput) {
        long currentAuthSessionId = getCurrentAuthSessionId();
        long inputAuthSessionId = promptParameters.getAuthSessionId();
        long currentAuthType = getAuthType();
        long inputAuthType = promptParameters.getAuthType();
        HwLogUtil.i(
                TAG, "input " + SecurityUtility.printRequestId(inputAuthSessionId) + "," + inputAuthType);
        HwLogUtil.i(
                TAG, "current " + SecurityUtility.printRequestId(currentAuthSessionId) + "," + currentAuthType);
        // Zero session id or auth type means "nothing showing", so a fresh state never counts as a
        // match.
        if (inputAuthSessionId == currentAuthSessionId
                && inputAuthSessionId != 0
                && currentAuthType != 0
                && currentAuthType == inputAuthType) {
            Intent intent = new Intent(getApplicationContext(), HwAuthWidgetActivity.class);
            Bundle rcvBundle = new Bundle();
            rcvBundle.putBinder("userInputReceiver", userInput.asBinder());
            intent.putExtra("userInputReceiver", rcvBundle);
            intent.setAction("hwAuthWidgetActionCommand");
            LocalBroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * Synchronized with internalShowHwAuthPrompt so a destroy and a new prompt cannot interleave
     * their reads and writes of the session id. A stale sessionId is ignored entirely, without
     * even arming the timer.
     */
    private synchronized void internalDestroy(long sessionId, boolean isFinished) {
        if (sessionId != getCurrentAuthSessionId()) {
            HwLogUtil.e(TAG, "destroy failed, input sessionId = " + SecurityUtility.printRequestId(sessionId));
            return;
        }
        // The activity is closed only when isFinished is set, but the kill timer below is armed in
        // both cases.
        if (isFinished) {
            Intent intent = new Intent();
            intent.setAction("hwAuthWidgetServiceCommand");
            intent.putExtra("cmdName", "destroyPrompt");
            LocalBroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        timerDetect();
        HwLogUtil.i(TAG, "destroy, isFinishActivity is " + isFinished);
    }

    private void internalPinTypePrepared(
            long sessionId, long authType, String fallbackTitle, String fallbackSubTitle) {
        Intent intent = new Intent();
        intent.setAction("hwAuthWidgetServiceCommand");
        intent.putExtra("cmdName", "pinTypePrepared");
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("HwCoauthType", authType);
        intent.putExtra("coauthFallbackTitle", fallbackTitle);
        intent.putExtra("coauthFallbackSubtitle", fallbackSubTitle);
        // Runs on a new thread so the binder call returns at once; the broadcast follows about 100
        // ms later.
        Executors.newSingleThreadExecutor()
                .execute(
                        () -> {
                            try {
                                Thread.sleep(MILLIS_DELAY);
                            } catch (InterruptedException e) {
                                HwLogUtil.e(TAG, "pinTypePrepared broadcast interrupted");
                            }
                            HwLogUtil.i(TAG, "handlePinTypePrepared");
                            LocalBroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(intent);
                        });
    }

    /**
     * Blocks the calling binder thread for up to 3000 ms until initCoAuth reports back. The
     * showing-info callback is stored first so a requestInput arriving right after registration
     * can already forward to it.
     */
    private void internalRegisterInputer(IShowingInfoCallback getShowingInfoCallback) {
        HwLogUtil.i(TAG, "registerRemotePasswordInputer.");
        mShowingInfoCallback = getShowingInfoCallback;
        CountDownLatch cdl = new CountDownLatch(LATCH_COUNT);
        mRemotePasswordManager = RemotePasswordManager.getInstance(getApplicationContext());
        mRemotePasswordManager.initCoAuth(
                result -> {
                    if (result != 0) {
                        HwLogUtil.e(TAG, "InitCoAuth failed!");
                    }
                    // The inputer is registered even when initCoAuth reports a non-zero (failed)
                    // result.
                    mRemotePasswordManager.registerPasswordInputer(pwdInputer);
                    cdl.countDown();
                });
        try {
            // The await result is ignored: on timeout the method returns and registration may
            // still happen later when the callback fires.
            cdl.await(INIT_COAUTH_TIME_OUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            HwLogUtil.e(TAG, "CountDownLatch InterruptedException.");
        }
    }

    /**
     * Lockout path: starts the activity, then about 100 ms later broadcasts showError carrying the
     * remaining-times and unlock-time values from the same parameters.
     */
    private void internalShowDirectLock(
            PromptParameters promptParameters, IHwAuthWidgetServiceUserInput userInput) {
        Intent intent = buildActivityIntent(promptParameters, userInput);
        // Session id is recorded before the activity starts, so a destroy for this session is
        // honoured from now on.
        setCurrentAuthSessionId(promptParameters.getAuthSessionId());
        getApplication().startActivity(intent);
        Executors.newSingleThreadExecutor()
                .execute(
                        () -> {
                            try {
                                Thread.sleep(MILLIS_DELAY);
                            } catch (InterruptedException e) {
                                HwLogUtil.e(TAG, "showerror broadcast interrupted");
                            }
                            internalShowError(
                                    promptParameters.getAuthType(),
                                    promptParameters.getRemainTimesBeforeLock(),
                                    promptParameters.getTimeLastsNextUnlockable(),
                                    promptParameters.getReservedArgs());
                        });
    }

    /**
     * Only broadcasts; the session id given to the binder showError is not part of the message.
     */
    private void internalShowError(
            long authType, int remainTimes, long timeKeeper, Bundle extra) {
        Intent intent = new Intent();
        intent.setAction("hwAuthWidgetServiceCommand");
        intent.putExtra("cmdName", "showError");
        intent.putExtra("HwCoauthType", authType);
        intent.putExtra("remainTimes", remainTimes);
        intent.putExtra("timeKeeper", timeKeeper);
        intent.putExtra("reservedArgs", extra);
        HwLogUtil.i(TAG, "showError");
        LocalBroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Binder entry for showing a prompt. checkParametersValid may throw, and a null userInput
     * throws IllegalArgumentException back to the caller before any state changes.
     */
    private synchronized void internalShowHwAuthPrompt(
            PromptParameters promptParameters, IHwAuthWidgetServiceUserInput userInput) {
        PromptParameters.Builder.checkParametersValid(promptParameters);
        if (userInput == null) {
            throw new IllegalArgumentException("user input should not be null");
        }
        // Cancels a kill task armed by an earlier destroy, so the process is not killed under the
        // new prompt.
        mTimerTask.cancel();
        mUserInput = userInput;
        // Lockout is checked before the change-only test, so remainTimes 0 always relaunches even
        // for the current session.
        if (promptParameters.getRemainTimesBeforeLock() == 0) {
            internalShowDirectLock(promptParameters, userInput);
            return;
        }
        if (handleUserInputChangeOnly(promptParameters, userInput)) {
            HwLogUtil.i(TAG, "showauth user input changed only");
            return;
        }
        Intent intent = buildActivityIntent(promptParameters, userInput);
        // Session id changes only on the launch paths; the change-only path keeps the existing
        // one.
        setCurrentAuthSessionId(promptParameters.getAuthSessionId());
        getApplication().startActivity(intent);
    }

    /**
     * Carries the session id and auth type so the receiving side can match the success to its
     * prompt.
     */
    private void internalShowSuccess(long sessionId, long authType, Bundle extra) {
        Intent intent = new Intent();
        intent.setAction("hwAuthWidgetServiceCommand");
        intent.putExtra("cmdName", "showSuccess");
        intent.putExtra("reservedArgs", extra);
        intent.putExtra("HwCoauthType", authType);
        intent.putExtra("sessionId", sessionId);
        LocalBroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(intent);
        HwLogUtil.i(TAG, "showSuccess");
    }

    /**
     * Only deinitialises co-auth; the manager, the stored callbacks and the registered inputer
     * reference are kept.
     */
    private void internalUnregisterInputer() {
        HwLogUtil.i(TAG, "unregisterRemotePasswordInputer");
        if (mRemotePasswordManager != null) {
            HwLogUtil.i(TAG, "Call deinitCoAuth.");
            mRemotePasswordManager.deinitCoAuth();
        }
    }

    private void sendShowingInfo(int showingInfoType, Bundle showingInfo) {
        // Read into a local once, so a concurrent re-registration cannot change it between the
        // null check and the call.
        IShowingInfoCallback showingInfoCallback = mShowingInfoCallback;
        if (showingInfoCallback == null) {
            HwLogUtil.e(TAG, "mShowingInfo is null");
            return;
        }
        try {
            showingInfoCallback.sendShowingInfo(showingInfoType, showingInfo);
        } catch (RemoteException e) {
            HwLogUtil.e(TAG, "sendShowingInfo RemoteException");
        }
    }

    /**
     * setAuthType
     *
     * @param currentAuthType long
     */
    public static void setAuthType(long currentAuthType) {
        sAuthType = currentAuthType;
    }

    /**
     * setCurrentAuthSessionId
     *
     * @param currentAuthSessionId long
     */
    public static void setCurrentAuthSessionId(long currentAuthSessionId) {
        sCurrentAuthSessionId = currentAuthSessionId;
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so a fresh task replaces it. Each call
     * restarts the countdown: destroy at 0 s and again at 60 s kills the process at 240 s.
     */
    private void timerDetect() {
        mTimerTask.cancel();
        mTimerTask =
                new TimerTask() {
                    @Override
                    public void run() {
                        HwLogUtil.i(TAG, "kill current process");
                        try {
                            if (mUserInput != null) {
                                mUserInput.onClean(getCurrentAuthSessionId());
                            }
                        } catch (RemoteException e) {
                            HwLogUtil.e(TAG, "onClean RemoteException");
                        }
                        Process.killProcess(Process.myPid());
                    }
                };
        mTimer.schedule(mTimerTask, DESTROY_PROCESS_DELAY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new Stub for each bind; its methods run on binder threads and delegate to the internal
        // methods above.
        return new IHwAuthWidgetService.Stub() {
            @Override
            public void showHwAuthPrompt(
                    PromptParameters promptParameters, final IHwAuthWidgetServiceUserInput userInput) {
                internalShowHwAuthPrompt(promptParameters, userInput);
            }

            @Override
            public void showError(
                    long sessionId, long authType, int remainTimes, long timeKeeper, Bundle extra) {
                internalShowError(authType, remainTimes, timeKeeper, extra);
            }

            @Override
            public void showSuccess(long sessionId, long authType, Bundle extra) {
                internalShowSuccess(sessionId, authType, extra);
            }

            @Override
            public void registerRemotePasswordInputer(IShowingInfoCallback showingInfoCallBack) {
                internalRegisterInputer(showingInfoCallBack);
            }

            @Override
            public void unregisterRemotePasswordInputer() {
                internalUnregisterInputer();
            }

            @Override
            public void destroy(long sessionId, boolean fromAA) {
                // fromAA decides whether the activity is told to close.
                internalDestroy(sessionId, fromAA);
            }

            @Override
            public void handlePinTypePrepared(
                    long sessionId, long authType, String fallbackTitle, String fallbackSubTitle) {
                internalPinTypePrepared(sessionId, authType, fallbackTitle, fallbackSubTitle);
            }

            @Override
            public long getUIStatus() {
                // Reports the shared auth type, which stays 0 until setAuthType is called.
                return getAuthType();
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered at creation so remote PIN broadcasts reach mReceiver for the service's whole
        // lifetime.
        LocalBroadcastHelper.getInstance(this)
                .registerReceiver(mReceiver, new IntentFilter("hwAuthWidgetRemotepinCommand"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after unregistering keeps a second onDestroy from unregistering twice.
        if (mReceiver != null) {
            LocalBroadcastHelper.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
