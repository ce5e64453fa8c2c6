/*
 * Drives the remote authentication prompt widget from control messages: processControlUiMsg
 * dispatches each message by its widget action to an init, show, error, success, PIN-ready or
 * destroy handler, and these call the widget manager obtained in initWidget. Static state links
 * these handlers with two binder callbacks: the UiShowingInfo instance, the session-to-UDID map
 * and the manager. The password-inputer callback records the PIN lock type and remaining count and
 * replays a deferred show, and the user-input callback passes retry and cancel to native code.
 * init must load the native library and store a context before INIT_UI, and INIT_UI must come
 * before other actions, because the show, error, success, PIN-ready and destroy handlers return
 * early while the manager is null.
 */
package com.hihonor.coauthservice.communication.widget;

import android.content.Context;
import android.os.Bundle;

import coau.CoAuthLogger;
import coau.ResourceManager;

import com.hihonor.authwidget.HwAuthWidgetManager;
import com.hihonor.authwidget.IHwAuthWidgetServiceUserInput;
import com.hihonor.authwidget.IShowingInfoCallback;
import com.hihonor.authwidget.PromptParameters;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AuthControlUiProcessor {
    public static final String LIB_NAME = "coauth_ui";

    public static final String TAG = "AuthControlUiProcessor";

    /**
     * Package names of various caller systems
     */
    public static final String SEND_BROADCAST_DEFAULT_CALLERR_PACKAGE = "com.hihonor.bonevoiceui";

    /**
     * constant Value expression for AuthWidget
     */
    public static final int INIT_UI = 1;

    public static final int SHOW_START = 2;

    public static final int SHOW_FAIL = 3;

    public static final int SHOW_SUCCESS = 4;

    public static final int PIN_READY = 5;

    public static final int SHOW_DESTROY = 6;
    /**
     * Compared with getNeedPinAuth in initWidget; only this value registers the remote password
     * inputer callback.
     */
    public static final int NEED_PIN = 1;

    /**
     * COAUTH Failure code
     */
    public static final int COAUTH_RET_AUTH_CANCEL = 271;

    /**
     * Whether the coauth ui native library is loaded.
     */
    public static boolean isLoaded = false;

    /**
     * The Master device UDID field is used to store the Master device udid reported by the caller.
     */
    public static Map<Long, String> masterUdid = new HashMap<Long, String>(AuthControlUiProcessor.MASTER_UDID_SIZE);

    /**
     * The UiShowingInfo field is used to manage UI information related to pop-up authentication.
     */
    public static UiShowingInfo showingInfo = new UiShowingInfo();

    /**
     * Constants for the master UDID map and the PIN authentication info.
     */
    public static final int MASTER_UDID_SIZE = 1;

    public static final int DEFAULT_PIN_AUTH_TIMES = 5;

    public static final int MINIMUN_AUTH_TIMES = 1;

    public static final String KEY_LOCK_SCREEN_TYPE = "lockScreenType";

    public static final String KEY_REMAIN_COUNT = "remainCount";

    public static final int PIN_TYPE_NUM = 6;

    /**
     * Widget manager used to show and control the authentication prompt.
     */
    public static HwAuthWidgetManager hwAuthWidgetManager;

    /**
     * Context used to obtain the widget manager.
     */
    public static WeakReference<Context> myContext;

    /**
     * Passed to showHwAuthPrompt with each prompt, so the widget reports the user's retry, cancel
     * and clean actions back here by session id.
     */
    public static IHwAuthWidgetServiceUserInput widgetServiceUserInput =
        new IHwAuthWidgetServiceUserInput.Stub() {
            @Override
            public void onClean(long l) {
                CoAuthLogger.debug(TAG, "onClean.");
                // Tears down the widget manager through its static method; the hwAuthWidgetManager
                // field in this class keeps its reference.
                HwAuthWidgetManager.deinitWidgetManager();
            }

            @Override
            public void onPincode(long l, long l1, byte[] bytes) {
                CoAuthLogger.debug(TAG, "onPincode.");
            }

            @Override
            public void onRetry(long retriedSessionId, long retriedAuthType) {
                CoAuthLogger.info(TAG, "onRetry.");

                // The native methods are linked only after init loaded the library, and calling an
                // unlinked native method throws UnsatisfiedLinkError, so the callback returns
                // instead.
                if (!isLoaded) {
                    CoAuthLogger.error(TAG, "Jni libs load for processRetryAuth error!");
                    return;
                }
                String retriedUdid;
                // masterUdid is a plain HashMap, so the read takes the class monitor, which is the
                // same lock that the synchronized static processControlUiMsg holds while
                // showCoauthPrompt writes to the map.
                synchronized (AuthControlUiProcessor.class) {
                    retriedUdid = masterUdid.get(retriedSessionId);
                }
                // A missing UDID means that showCoauthPrompt never recorded this session, or that
                // clearAuthData has already removed it.
                if (retriedAuthType < 0L || retriedUdid == null) {
                    CoAuthLogger.error(TAG, "retriedAuthType is not expected.");
                    return;
                }

                AuthControlUiProcessor.nativeProcessRetryAuth(retriedSessionId, retriedAuthType,
                    retriedUdid);
            }

            @Override
            public void onCanceled(long canceledSessionId, long canceledAuthType, int retCode) {
                CoAuthLogger.info(TAG, "onCanceled.");
                if (!isLoaded) {
                    CoAuthLogger.error(TAG, "Jni libs load for processCancelAuth error!");
                    return;
                }
                String canceledUdid;
                synchronized (AuthControlUiProcessor.class) {
                    canceledUdid = masterUdid.get(canceledSessionId);
                }
                if (canceledAuthType < 0L || retCode < 0 || canceledUdid == null) {
                    CoAuthLogger.error(TAG, "canceledAuthType is not expected.");
                    return;
                }
                // The UDID was read before clearing, so the native cancel gets it even though
                // clearAllUiInfo then drops the map entry and unregisters the inputer.
                AuthControlUiProcessor.nativeProcessCancelAuth(canceledSessionId, canceledAuthType,
                    canceledUdid, retCode);
                synchronized (AuthControlUiProcessor.class) {
                    showingInfo.clearAllUiInfo(canceledSessionId);
                }
                // Passes false here, as showSuccess does, whereas the destroyPrompt handler passes
                // true.
                if (hwAuthWidgetManager.destroyPrompt(canceledSessionId, false) != 0) {
                    CoAuthLogger.error(TAG, "Call hwAuthWidgetManager destroyPrompt error.");
                }
                // The same package constant fills both package arguments, and the broadcast
                // carries the widget's retCode together with COAUTH_RET_AUTH_CANCEL (271).
                ResourceManager.getInstance().sendResultBroadcast(SEND_BROADCAST_DEFAULT_CALLERR_PACKAGE,
                    SEND_BROADCAST_DEFAULT_CALLERR_PACKAGE, retCode, COAUTH_RET_AUTH_CANCEL);
            }
        };

    /**
     * Registered in initWidget when the message asks for PIN authentication; the widget reports
     * the device lock-screen type and the remaining PIN attempts in the bundle.
     */
    public static IShowingInfoCallback iShowingInfoCallback = new IShowingInfoCallback.Stub() {
        @Override
        public void sendShowingInfo(int bioAuthType, Bundle bundle) {
            CoAuthLogger.debug(TAG, "IShowingInfoCallback sendShowingInfo, pwdType = " + bioAuthType);
            if (bundle == null) {
                CoAuthLogger.error(TAG, "Bundle is null.");
                return;
            }
            synchronized (AuthControlUiProcessor.class) {
                // Bundle.getInt returns 0 for a missing key, so an absent lock type passes the
                // range check and maps to DEFAULT_PIN_TYPE through switchWidgetAuthType(0).
                int deviceLockType = bundle.getInt(KEY_LOCK_SCREEN_TYPE);
                // Valid types are 0 to 5, matching the switch-type constants NONE to PATTERN; an
                // out-of-range value resets the type and returns before isPinAuth is set, so a
                // deferred SHOW_START message stays pending.
                if (deviceLockType < 0 || deviceLockType >= PIN_TYPE_NUM) {
                    CoAuthLogger.error(TAG, "The subtype of the PIN is not in the range.");
                    showingInfo.lockScreenType = AuthControlUiSwitchType.DEFAULT_PIN_TYPE;
                    return;
                }
                showingInfo.lockScreenType = AuthControlUiSwitchType.switchWidgetAuthType(deviceLockType);
                int remainingPinTimes = bundle.getInt(KEY_REMAIN_COUNT);
                // A count below 1, including a missing key read as 0, falls back to 5 attempts;
                // lockScreenType is already updated, but isPinAuth stays false and any deferred
                // message is not shown.
                if (remainingPinTimes < MINIMUN_AUTH_TIMES) {
                    CoAuthLogger.error(TAG, "The number of remaining PIN authentication attempts is incorrect.");
                    showingInfo.retryCountFromPin = DEFAULT_PIN_AUTH_TIMES;
                    return;
                }
                showingInfo.retryCountFromPin = remainingPinTimes;
                CoAuthLogger.debug(TAG, "The number of remaining PIN authentication attempts is " + remainingPinTimes);
                // From here on, show, success and error use lockScreenType instead of mapping each
                // message's sub auth type.
                showingInfo.isPinAuth = true;
                // Replays the SHOW_START message that processControlUiMsg set aside while the lock
                // type was unknown, then drops it so that it is shown only once.
                if (showingInfo.backupControlUiMsg != null) {
                    CoAuthLogger.debug(TAG, "Call showCoauthPrompt.");
                    showCoauthPrompt(showingInfo.backupControlUiMsg);
                    showingInfo.backupControlUiMsg = null;
                }
            }
        }
    };

    /**
     * Fetches the manager again on every INIT_UI; it needs the weak context stored by init, and it
     * logs and returns if that context has been collected.
     */
    public static void initWidget(AuthControlUiMessage controlUiMsg) {
        CoAuthLogger.info(TAG, "initWidget start.");
        WeakReference<Context> weakContext = myContext;
        if (weakContext == null || weakContext.get() == null) {
            CoAuthLogger.error(TAG, "myContext is null.");
            return;
        }
        hwAuthWidgetManager = HwAuthWidgetManager.getInstance(myContext.get());

        if (controlUiMsg.getNeedPinAuth() == NEED_PIN) {
            CoAuthLogger.debug(TAG, "initWidget register inputer.");
            hwAuthWidgetManager.registerRemotePasswordInputer(iShowingInfoCallback);
        }
    }

    /**
     * Converts the UTF-8 byte fields of the message into strings and builds the prompt parameters;
     * if build throws IllegalArgumentException, nothing is shown, though the session's UDID has
     * already been recorded.
     */
    public static void showCoauthPrompt(AuthControlUiMessage controlUiMsg) {
        CoAuthLogger.info(TAG, "showCoauthPrompt start.");
        if (hwAuthWidgetManager == null) {
            CoAuthLogger.error(TAG, "hwAuthWidgetManager is null.");
            return;
        }
        long currentSessionId = controlUiMsg.getUiSessionId();
        int currentAuthType = controlUiMsg.getSubAuthType();
        // For example, with isPinAuth false and sub auth type 32 (FACE), the table gives 0x20;
        // with isPinAuth true, the lock type reported by sendShowingInfo is used instead.
        long showingAuthType =
            showingInfo.isPinAuth
            ? showingInfo.lockScreenType
            : AuthControlUiSwitchType.switchWidgetAuthType(currentAuthType);
        String currentPackage = new String(controlUiMsg.getPackageName(), StandardCharsets.UTF_8);
        String currentTitle = new String(controlUiMsg.getTitleString(), StandardCharsets.UTF_8);
        String currentSubTitle = new String(controlUiMsg.getSubTitleString(), StandardCharsets.UTF_8);
        String currentLockOutGuidelines = new String(controlUiMsg.getLockOutGuidelines(), StandardCharsets.UTF_8);
        // Recorded so that onRetry and onCanceled can find the UDID by session id; a repeated
        // session id overwrites the entry, and it stays until clearAuthData removes it.
        masterUdid.put(currentSessionId, new String(controlUiMsg.getMasterUdid(), StandardCharsets.UTF_8));
        PromptParameters.Builder promptBuilder = new PromptParameters.Builder();
        promptBuilder
            .setAuthSessionId(currentSessionId)
            .setAuthType(showingAuthType)
            .setPackageName(currentPackage)
            .setTitleString(currentTitle)
            .setSubTitleString(currentSubTitle)
            .setFallbackTitleString(new String(controlUiMsg.getFallbackTitleString(), StandardCharsets.UTF_8))
            .setFallbackSubtitleString(new String(controlUiMsg.getFallbackSubTitleString(), StandardCharsets.UTF_8))
            .setLockoutGuidelines(currentLockOutGuidelines)
            .setMilliSecTimeOutToDestroy(controlUiMsg.getAuthTimeOut());
        PromptParameters promptParameters;
        try {
            promptParameters = promptBuilder.build();
        } catch (IllegalArgumentException e) {
            CoAuthLogger.error(TAG, "promptBuilder.build IllegalArgumentException.");
            return;
        }
        // A non-zero return is only logged, so the showing state set by processControlUiMsg stays
        // in place.
        if (hwAuthWidgetManager.showHwAuthPrompt(promptParameters, widgetServiceUserInput) != 0) {
            CoAuthLogger.error(TAG, "Call hwAuthWidgetManager showHwAuthPrompt error.");
        }
    }

    /**
     * Uses the fallback title and subtitle, and it always maps the message's sub auth type,
     * ignoring lockScreenType.
     */
    public static void handlePinTypePrepared(AuthControlUiMessage controlUiMsg) {
        CoAuthLogger.info(TAG, "handlePinTypePrepared start.");
        if (hwAuthWidgetManager == null) {
            CoAuthLogger.error(TAG, "hwAuthWidgetManager is null.");
            return;
        }
        long currentSessionId = controlUiMsg.getUiSessionId();
        int currentAuthType = controlUiMsg.getSubAuthType();
        long switchCurrentAuthType = AuthControlUiSwitchType.switchWidgetAuthType(currentAuthType);
        String currentTitle = new String(controlUiMsg.getFallbackTitleString(), StandardCharsets.UTF_8);
        String currentSubTitle = new String(controlUiMsg.getFallbackSubTitleString(), StandardCharsets.UTF_8);
        if (hwAuthWidgetManager.handlePinTypePrepared(
            currentSessionId, switchCurrentAuthType, currentTitle, currentSubTitle)
            != 0) {
            CoAuthLogger.error(TAG, "Call hwAuthWidgetManager handlePinTypePrepared error.");
            return;
        }
    }

    /**
     * Shows the success state and then destroys the prompt; the destroy runs even when showSuccess
     * returns an error.
     */
    public static void showSuccess(AuthControlUiMessage controlUiMsg) {
        CoAuthLogger.info(TAG, "showSuccess start.");
        if (hwAuthWidgetManager == null) {
            CoAuthLogger.error(TAG, "hwAuthWidgetManager is null.");
            return;
        }
        int currentAuthType = controlUiMsg.getSubAuthType();
        long showingAuthType = showingInfo.isPinAuth
            ? showingInfo.lockScreenType
            : AuthControlUiSwitchType.switchWidgetAuthType(currentAuthType);
        Bundle bundle = new Bundle();
        long currentSessionId = controlUiMsg.getUiSessionId();
        if (hwAuthWidgetManager.showSuccess(currentSessionId, showingAuthType, bundle) != 0) {
            CoAuthLogger.error(TAG, "Call hwAuthWidgetManager showSuccess error.");
        }
        if (hwAuthWidgetManager.destroyPrompt(controlUiMsg.getUiSessionId(), false) != 0) {
            CoAuthLogger.error(TAG, "Call hwAuthWidgetManager destroyPrompt error.");
        }
    }

    public static void showError(AuthControlUiMessage controlUiMsg) {
        CoAuthLogger.info(TAG, "showError start.");
        if (hwAuthWidgetManager == null) {
            CoAuthLogger.error(TAG, "hwAuthWidgetManager is null.");
            return;
        }
        int authRemainTime = controlUiMsg.getRemainAuthTimes();
        // For example, if the message reports 3 and PIN auth recorded 2 remaining, min gives 2 and
        // minus one gives 1; without PIN auth, 3 gives 2, and a report of 0 gives -1.
        int remainTime = showingInfo.calRetryCount(authRemainTime) - 1;
        int currentAuthType = controlUiMsg.getSubAuthType();
        long showingAuthType = showingInfo.isPinAuth
            ? showingInfo.lockScreenType
            : AuthControlUiSwitchType.switchWidgetAuthType(currentAuthType);
        Bundle bundle = new Bundle();
        long currentSessionId = controlUiMsg.getUiSessionId();
        // The type equals DEFAULT_PIN_TYPE (0) when the sub auth type is unknown or the PIN lock
        // type was never received, and in that case the prompt is destroyed and the session state
        // is cleared.
        if (showingAuthType == AuthControlUiSwitchType.DEFAULT_PIN_TYPE) {
            CoAuthLogger.info(TAG, "Failed to obtain the PIN code type.");
            destroyPrompt(controlUiMsg);
            // This clears state only if no UI is showing or this session is the one showing.
            showingInfo.clearAllUiInfo(currentSessionId);
        }
        if (hwAuthWidgetManager.showError(currentSessionId, showingAuthType, remainTime, 0L, bundle) != 0) {
            CoAuthLogger.error(TAG, "Call hwAuthWidgetManager showError error.");
        }
    }

    /**
     * Passes true to the widget's destroyPrompt, unlike the cancel and success paths, which pass
     * false.
     */
    public static void destroyPrompt(AuthControlUiMessage controlUiMsg) {
        CoAuthLogger.info(TAG, "destroyPrompt start.");
        if (hwAuthWidgetManager == null) {
            CoAuthLogger.error(TAG, "hwAuthWidgetManager is null.");
            return;
        }
        if (hwAuthWidgetManager.destroyPrompt(controlUiMsg.getUiSessionId(), true) != 0) {
            CoAuthLogger.error(TAG, "Call hwAuthWidgetManager destroyPrompt error.");
        }
    }

    /**
     * Load the coauth ui native library.
     *
     * @param context context
     * @return Return the initialization result.
     */
    public static boolean init(Context context) {
        // Once the library has loaded, later calls return at once without replacing the stored
        // context.
        CoAuthLogger.info(TAG, "start init.");
        if (isLoaded) {
            CoAuthLogger.info(TAG, "so file isLoaded.");
            return true;
        }
        if (context == null) {
            return false;
        }
        // Held weakly so the context can still be collected; the reference is stored before the
        // load attempt, so it is kept even if loading fails.
        myContext = new WeakReference<>(context);
        try {
            System.loadLibrary(LIB_NAME);
            isLoaded = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            CoAuthLogger.error(TAG, "loadLibrary coauth_ui error.");
            isLoaded = false;
        }
        return isLoaded;
    }

    /**
     * Implemented in the coauth_ui native library, and callable only after init has set isLoaded.
     */
    public native static void nativeProcessCancelAuth(
        long sessionId, long authType, String udid, int retCode);

    public native static void nativeProcessRetryAuth(
        long sessionId, long authType, String udid);

    /**
     * Process the control ui message.
     *
     * @param controlUiMsg Control UI message.
     */
    synchronized public static void processControlUiMsg(AuthControlUiMessage controlUiMsg) {
        if (controlUiMsg == null) {
            CoAuthLogger.error(TAG, "processControlUiMsg para error.");
            return;
        }
        // The method is synchronized on the class, which is the lock the callbacks take, so
        // message handling never overlaps their reads and writes of shared state.
        switch (controlUiMsg.getAuthWidgetAction()) {
            case INIT_UI:
                initWidget(controlUiMsg);
                break;
            case SHOW_START:
                // The session is marked as showing before any deferral, so getIsUiBusy reports
                // other sessions as busy while the PIN lock type is still pending.
                showingInfo.setUiInfo(controlUiMsg.getUiSessionId());
                // Sub auth types below 6 are the non-face types 0 to 5; while lockScreenType is
                // still 0, the message is parked. For example, type 3 is deferred until
                // sendShowingInfo replays it, while type 32 is shown at once.
                if (controlUiMsg.getSubAuthType() < 6
                    && showingInfo.lockScreenType == AuthControlUiSwitchType.DEFAULT_PIN_TYPE) {
                    showingInfo.backupControlUiMsg = controlUiMsg;
                    CoAuthLogger.info(TAG, "PIN authentication, waiting for remotePin callback.");
                    return;
                }
                showCoauthPrompt(controlUiMsg);
                break;
            case SHOW_FAIL:
                showError(controlUiMsg);
                // A failure resets only the PIN flags, and it keeps the showing status and the
                // UDID so that a retry callback can still find the session.
                showingInfo.clearFlagVariable();
                break;
            case SHOW_SUCCESS:
                showSuccess(controlUiMsg);
                // Success and destroy clear everything for the session, including its UDID and the
                // inputer registration, subject to the current-session check in clearAllUiInfo.
                showingInfo.clearAllUiInfo(controlUiMsg.getUiSessionId());
                break;
            case PIN_READY:
                handlePinTypePrepared(controlUiMsg);
                break;
            case SHOW_DESTROY:
                destroyPrompt(controlUiMsg);
                showingInfo.clearAllUiInfo(controlUiMsg.getUiSessionId());
                break;
            default:
                CoAuthLogger.error(TAG, "sendControlUiMsg widgetAction is error!");
        }
        return;
    }

    /**
     * True only when a different session is currently marked as showing.
     */
    public static boolean getIsUiBusy(long sessionId) {
        return showingInfo.getIsUiBusy(sessionId);
    }

    /**
     * Called from clearAllUiInfo once per finished session; it unregisters the inputer without
     * checking whether registerRemotePasswordInputer was called.
     */
    public static void clearAuthData(long sessionId) {
        masterUdid.remove(sessionId);
        if (hwAuthWidgetManager != null) {
            CoAuthLogger.debug(TAG, "Call unregisterRemotePasswordInputer.");
            hwAuthWidgetManager.unregisterRemotePasswordInputer();
        }
    }

    /**
     * A single shared instance tracks one showing session at a time together with the PIN details
     * reported by the widget; callers mutate it under the class lock.
     */
    public static class UiShowingInfo {
        public boolean isPinAuth;

        public long lockScreenType;

        public int retryCountFromPin;

        public AuthControlUiMessage backupControlUiMsg;

        public long currentId;

        public boolean isShowing;

        public void setUiInfo(long taskId) {
            isShowing = true;
            currentId = taskId;
        }

        /**
         * Putting lockScreenType back to 0 (DEFAULT_PIN_TYPE) means the next PIN SHOW_START is
         * deferred again until the callback reports the type.
         */
        public void clearFlagVariable() {
            isPinAuth = false;
            lockScreenType = 0L;
            retryCountFromPin = DEFAULT_PIN_AUTH_TIMES;
            backupControlUiMsg = null;
        }

        public void clearShowingUiStatus() {
            isShowing = false;
            currentId = 0L;
        }

        public void clearAllUiInfo(long taskId) {
            // A request for another session while one is showing is ignored; for example, if
            // current is 7 and taskId is 9, nothing is cleared and the UDID for 9 stays in the
            // map.
            if (isShowing && taskId != currentId) {
                CoAuthLogger.debug(TAG, "There are other UIs at work, let's destroy them later");
                return;
            }
            clearShowingUiStatus();
            clearFlagVariable();
            AuthControlUiProcessor.clearAuthData(taskId);
        }

        public boolean getIsUiBusy(long taskId) {
            if (isShowing && currentId != taskId) {
                return true;
            } else {
                return false;
            }
        }

        public UiShowingInfo() {
            isPinAuth = false;
            lockScreenType = 0L;
            retryCountFromPin = DEFAULT_PIN_AUTH_TIMES;
            backupControlUiMsg = null;
            currentId = 0L;
            isShowing = false;
        }

        /**
         * Reads through the static showingInfo field rather than this instance; with PIN auth
         * active, the message count is capped at the count the widget reported.
         */
        public int calRetryCount(int cPubAuthTimes) {
            return AuthControlUiProcessor.showingInfo.isPinAuth
                ? Math.min(cPubAuthTimes, AuthControlUiProcessor.showingInfo.retryCountFromPin)
                : cPubAuthTimes;
        }
    }
}
