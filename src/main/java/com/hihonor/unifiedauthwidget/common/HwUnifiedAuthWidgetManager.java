/*
 * Connects a client app to the authentication widget through broadcasts. registerReceiver installs
 * one receiver for ACTION_SERVER broadcasts from all users and requires senders to hold
 * USE_WIDGET_AUTH. Each broadcast is accepted only if its auth id was first added with
 * setInputAuthId; it is then dispatched by command name to the callback from the latest
 * registerReceiver call. ON_AUTH_FINISH removes the id, so later broadcasts for it are dropped.
 * sendBroadcast sends the client's cancel or custom PIN result back as ACTION_CLIENT, and
 * queryTemplateId looks up face or fingerprint template ids directly.
 */
package com.hihonor.unifiedauthwidget.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserHandle;

import com.hihonor.android.content.ContextEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 统一鉴权管理类
 *
 */
public class HwUnifiedAuthWidgetManager {
    public static final String TAG = "HwUnifiedAuthWidgetManager";

    /**
     * 订阅广播发布者的消息类型
     */
    public static final String ACTION_SERVER = "com.hihonor.unifiedauthwidget.server";

    /**
     * 向广播发布者发布消息类型
     */
    public static final String ACTION_CLIENT = "com.hihonor.unifiedauthwidget.client";

    /**
     * Same strings as Extra.RESULT_CODE, Extra.TEMPLATE_ID and Extra.AUTH_TYPE, so both sets of
     * keys address the same extras.
     */
    public static final String RESULT_CODE = "resultCode";

    public static final String TEMPLATE_ID = "templateId";

    public static final String AUTH_TYPE = "authType";

    /**
     * Returned by getIntExtra when an extra is absent, so a finish broadcast without a result code
     * reaches the callback as -1.
     */
    public static final int INVALID_INT_VALUE = -1;

    /**
     * Non-null while this object's receiver is registered; registerReceiver skips registration
     * when it is set, and unRegisterReceiver clears it.
     */
    public BroadcastReceiver mSevReceiver;

    public static HwUnifiedAuthWidgetManager sInstance;

    /**
     * Static and overwritten by every registerReceiver call, even when the receiver already
     * exists, so events go to the most recently supplied callback.
     */
    public static UnifiedAuthenticationCallback sCallback;
    public ContextEx contextEx;
    public UserHandle userHandle;
    /**
     * Auth ids this client accepts broadcasts for, guarded by the instance lock through the
     * synchronized helpers. Duplicates are allowed, and one removal drops only one copy.
     */
    public ArrayList<Long> mAuthIdList = new ArrayList<>();

    /**
     * 判断客户端是否发出该参数调用请求
     *
     * @param currentAuthId 要判断的参数id
     * @return 是否为客户端请求
     */
    private synchronized boolean checkIdAuthIdInList(long currentAuthId) {
        // contains boxes the long, so matching is by Long value; an id of -1 from a broadcast
        // without AUTH_ID passes only if -1 was added.
        if (!mAuthIdList.contains(currentAuthId)) {
            Logger.error(TAG, "mAuthIdList not contains currentAuthId");
            return false;
        }
        return true;
    }

    /**
     * 获取单例对象
     * @return 单例对象
     */
    public static synchronized HwUnifiedAuthWidgetManager getInstance() {
        if (sInstance == null) {
            sInstance = new HwUnifiedAuthWidgetManager();
        }
        return sInstance;
    }

    /**
     * Reached only after the auth id check; command names other than the three handled ones are
     * ignored.
     */
    private void handleKeyCmd(Intent intent, long currentAuthId) {
        if (intent == null) {
            Logger.error(TAG, "handleKeyCmd intent invalid");
            return;
        }
        String cmdName = intent.getStringExtra(Extra.KEY_CMD_NAME);
        if (cmdName == null) {
            Logger.error(TAG, "keyCmd bad param");
            return;
        }
        switch (cmdName) {
            case Extra.ON_AUTH_START:
                Logger.info(TAG, "ON_AUTH_START");
                UnifiedAuthToken token = new UnifiedAuthToken();
                token.setAuthId(currentAuthId);
                sCallback.onAuthStart(token);
                break;
            case Extra.ON_AUTH_PROCESS:
                Logger.info(TAG, "ON_AUTH_PROCESS");
                try {
                    byte[] encryptPlaintext = intent.getByteArrayExtra(Extra.ENCRYPT_PLAINTEXT);
                    UnifiedAuthToken tokenOnAuthProcess = new UnifiedAuthToken();
                    tokenOnAuthProcess.setAuthId(currentAuthId);
                    tokenOnAuthProcess.setEncryptPlaintext(encryptPlaintext);
                    // The result code here is always 0, the AUTH_SUCCESS value. The token carries
                    // the encrypted bytes, which stay null if the extra is absent, and a read
                    // exception skips the callback entirely.
                    sCallback.onAuthProcess(0, tokenOnAuthProcess);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Logger.info(TAG, "get byte array out of bounds exception");
                }
                break;
            case Extra.ON_AUTH_FINISH:
                Logger.info(TAG, "ON_AUTH_FINISH");
                int resultCode = intent.getIntExtra(RESULT_CODE, INVALID_INT_VALUE);
                UnifiedAuthToken tokenOnAuthFinish = new UnifiedAuthToken();
                tokenOnAuthFinish.setAuthId(currentAuthId);
                // Template id and type are filled only on success; e.g. resultCode 10002 gives a
                // token with only the auth id, template id null and type 0. A success without a
                // template id extra yields the string "-1".
                if (resultCode == UnifiedResultCode.AUTH_SUCCESS) {
                    int templateId = intent.getIntExtra(TEMPLATE_ID, INVALID_INT_VALUE);
                    int authType = intent.getIntExtra(AUTH_TYPE, INVALID_INT_VALUE);
                    tokenOnAuthFinish.setTemplateId(String.valueOf(templateId));
                    tokenOnAuthFinish.setAuthType(authType);
                }
                sCallback.onAuthFinish(resultCode, tokenOnAuthFinish);
                // Removing after the callback means each id can finish once; any further broadcast
                // for it fails the list check.
                removeInputAuthId(currentAuthId);
                break;
            default:
                break;
        }
    }

    /**
     * 查询指定生物认证类型注册的模板ID
     *
     * @param context 调用上下文
     * @param biometricType 生物认证方式，取值{@link AuthenticationParams.BiometricType}
     * 同时仅支持一项，不支持组合
     * @param callback 结果接收监听器
     */
    public void queryTemplateId(Context context, int biometricType, UnifiedTemplateIdCallback callback) {
        if (context == null || callback == null) {
            Logger.error(TAG, "queryTemplateId bad param");
            return;
        }
        // Stores the context process-wide through GlobalContext before the lookup.
        GlobalContext.setContext(context);
        // Only a single FACE (2) or FINGERPRINT (4) value is served; PIN or a combination such as
        // 6 falls to default, and neither callback method is called.
        switch (biometricType) {
            case AuthenticationParams.BiometricType.FACE:
                List<Integer> faceTemplateIdList =
                    BiometricApiManager.getFaceBiometricId(context);
                // A null or empty list is reported as ERROR_TYPE_NOT_SUPPORT, so onSuccess never
                // receives an empty list.
                if (faceTemplateIdList == null || faceTemplateIdList.isEmpty()) {
                    callback.onFailed(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
                    return;
                }
                List<String> result = transformList(faceTemplateIdList);
                callback.onSuccess(result);
                break;
            case AuthenticationParams.BiometricType.FINGERPRINT:
                List<Integer> fingerTemplateIdList =
                    BiometricApiManager.getFingerBiometricId(context);
                if (fingerTemplateIdList == null || fingerTemplateIdList.isEmpty()) {
                    callback.onFailed(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
                    return;
                }
                List<String> resultList = transformList(fingerTemplateIdList);
                callback.onSuccess(resultList);
                break;
            default:
                // do nothing
        }
    }

    /**
     * 注册广播
     *
     * @param context 调用上下文
     * @param callback 认证调用回复监听器
     */
    public void registerReceiver(Context context, final UnifiedAuthenticationCallback callback) {
        if (context == null || callback == null) {
            Logger.info(TAG, "registerReceiver bad param");
            return;
        }
        sCallback = callback;
        if (mSevReceiver == null) {
            mSevReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        Logger.error(TAG, "onReceive intent is null");
                        return;
                    }
                    // A broadcast without an auth id reads as INVALID_AUTH_ID (-1).
                    long currentAuthId = intent.getLongExtra(Extra.AUTH_ID, AuthenticationParams.INVALID_AUTH_ID);
                    Logger.info(TAG, "currentAuthId = " + SecurityUtility.printRequestId(currentAuthId));
                    if (!checkIdAuthIdInList(currentAuthId)) {
                        return;
                    }
                    handleKeyCmd(intent, currentAuthId);
                }
            };
            IntentFilter filterServer = new IntentFilter();
            filterServer.addAction(ACTION_SERVER);
            // Listens for all users, and the permission argument restricts delivery to senders
            // holding USE_WIDGET_AUTH.
            userHandle = UserHandleEx.ALL;
            ContextEx.registerReceiverAsUser(context, mSevReceiver, userHandle, filterServer,
                Extra.USE_WIDGET_AUTH, null);
        }
    }

    /**
     * 解注册广播
     *
     * @param context 调用上下文
     */
    public void unRegisterReceiver(Context context) {
        if (context == null) {
            Logger.error(TAG, "unRegisterReceiver context invalid");
            return;
        }
        if (mSevReceiver != null) {
            context.unregisterReceiver(mSevReceiver);
            // Clearing the field lets a later registerReceiver create and register a fresh
            // receiver.
            mSevReceiver = null;
        }
    }

    /**
     * 传递认证结果
     *
     * @param inputAuthId 认证ID
     * @param context 调用上下文
     * @param resultCode 结果码，取值{@link UnifiedResultCode}
     */
    public void sendBroadcast(long inputAuthId, Context context, int resultCode) {
        Logger.info(TAG, "sendBroadcast inputAuthId = " + SecurityUtility.printRequestId(inputAuthId));
        if (context == null) {
            Logger.error(TAG, "sendBroadcast context invalid");
            return;
        }
        Intent intent = new Intent(ACTION_CLIENT);
        intent.putExtra(Extra.AUTH_ID, inputAuthId);
        // A cancel is sent as the CALLER_CANCEL command without a result code; any other code,
        // success included, goes out as CUSTOM_PIN_RESULT carrying that code.
        if (resultCode == UnifiedResultCode.ERROR_USER_CANCEL) {
            intent.putExtra(Extra.KEY_CMD_NAME, Extra.CALLER_CANCEL);
        } else {
            intent.putExtra(Extra.KEY_CMD_NAME, Extra.CUSTOM_PIN_RESULT);
            intent.putExtra(RESULT_CODE, resultCode);
        }
        // Only receivers holding USE_WIDGET_AUTH get this intent.
        context.sendBroadcast(intent, Extra.USE_WIDGET_AUTH);
    }

    private List<String> transformList(List<Integer> source) {
        // Converts each id to its decimal string, e.g. [3, 12] becomes ["3", "12"].
        return source.stream()
            .map(integer -> integer + "")
            .collect(Collectors.toList());
    }

    /**
     * Must be called before the widget's broadcasts for this id arrive, or the receiver's list
     * check drops them.
     */
    public synchronized void setInputAuthId(long inputAuthId) {
        mAuthIdList.add(inputAuthId);
    }

    public synchronized void removeInputAuthId(long currentAuthId) {
        // A long cannot convert to the int index overload, so the id is boxed and remove(Object)
        // drops the first matching entry only.
        mAuthIdList.remove(currentAuthId);
    }
}
