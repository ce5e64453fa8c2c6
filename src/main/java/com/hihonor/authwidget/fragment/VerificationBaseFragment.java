/*
 * Base for the verification fragments. It reads its auth type from the fragment arguments, listens
 * for commands sent by local broadcast under the service command action, and forwards PIN entry,
 * retry and cancel to the parent HwAuthWidgetActivity. A credential check shows progress and
 * starts a timeout daemon on the handler. An error or success command stops that daemon, and a
 * timeout that fires for the type still in use cancels and finishes with a disallow result.
 * Subclasses supply the lock state and the error views through the abstract methods, while titles,
 * timeout and lockout resource ids come from the hosting activity's intent through getters that
 * fall back to -1 or empty.
 */
package com.hihonor.authwidget.fragment;

import static com.hihonor.authwidget.VerifyBaseConstant.KEY_CMD_NAME;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_COAUTH_FALLBACK_SUBTITLE;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_COAUTH_FALLBACK_TITLE;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_COAUTH_SUBTITLE;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_COAUTH_TITLE;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_COAUTH_TYPE;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_REMAIN_TIMES;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_RESERVED_ARGS;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_SESSION_ID;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_TIMEOUT_TO_DESTROY;
import static com.hihonor.authwidget.VerifyBaseConstant.KEY_TIME_KEEPER;
import static com.hihonor.authwidget.VerifyBaseConstant.LOCKOUT_REMAINING_HOUR;
import static com.hihonor.authwidget.VerifyBaseConstant.LOCKOUT_REMAINING_MINUTE;
import static com.hihonor.authwidget.VerifyBaseConstant.LOCKOUT_REMAINING_SECOND;
import static com.hihonor.authwidget.VerifyBaseConstant.NOT_FOUND;
import static com.hihonor.authwidget.VerifyBaseConstant.VAL_DESTROY_PROMPT;
import static com.hihonor.authwidget.VerifyBaseConstant.VAL_PINTYPE_PREPARED;
import static com.hihonor.authwidget.VerifyBaseConstant.VAL_SHOW_ERROR;
import static com.hihonor.authwidget.VerifyBaseConstant.VAL_SHOW_SUCCESS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import coau.LocalBroadcastHelper;

import com.hihonor.authwidget.HwAuthWidgetActivity;
import com.hihonor.authwidget.HwAuthWidgetService;
import com.hihonor.authwidget.R;
import com.hihonor.authwidget.TimeTickInfo;
import com.hihonor.authwidget.VerifyBaseConstant;
import com.hihonor.authwidget.util.HwLogUtil;
import com.hihonor.authwidget.util.SecurityUtility;

import java.util.Optional;

public abstract class VerificationBaseFragment extends Fragment {
    public static final String TAG = "BaseFragment";
    /**
     * Returned by getLongValueFromIntent when the key, activity, intent or extra is missing; it is
     * not positive, so no timeout daemon starts.
     */
    public static final long INTENT_ERROR_LONG_VALUE = -1;
    /**
     * Used by createTimeTickInfo to split a lockout duration into hours, minutes and seconds.
     */
    public static final long MILLISECONDS_ONE_MINUTE = 60000;
    public static final long MILIISECONDS_ONE_SECOND = 1000;
    public static final int MINUTES_ONE_HOUR = 60;
    public static final int TIME_HOUR = 0;
    public static final int TIME_MIN = 1;
    public static final int TIME_SEC = 2;
    public static final int MSG_FACE_MAX_ERROR_TIMES = 102;
    /**
     * Message codes for the timeout daemon run by handler; START_DAEMON and TIMEOUT carry the auth
     * type in msg.obj.
     */
    public static final int START_DAEMON = 0;
    public static final int END_DAEMON = 1;
    public static final int TIMEOUT = 2;
    /**
     * Result codes that setCheckResult passes to HwAuthWidgetActivity.setResultAndFinish.
     */
    public static final int AUTHENTICATE_RESULT_ALLOW = 0;
    public static final int AUTHENTICATE_RESULT_DISALLOW = 2;
    /**
     * Size of the title and subtitle array filled in attachDlgDoubleTitle.
     */
    public static final int FRAGMENT_TITLE_LEN = 2;
    public static final int AUTHENTICATE_RESULT_BLOCK = 5;
    public static final String BLOCK_TIME_TYPE = "blockingTimeType";
    public static final String BLOCK_TIME_INFO = "blockingTimeInfo";
    /**
     * Auth sub-type this fragment verifies, read from the arguments in onCreate; timeouts and the
     * show-error and show-success commands are matched against it.
     */
    public long mAuthTypeInUse;

    /**
     * Set by subclasses when they build their views; hideProgress and showProgress only check
     * mErrorText, so mProgressBar must be set whenever mErrorText is.
     */
    public ProgressBar mProgressBar;
    public TextView mErrorText;
    /**
     * Created lazily in attachDlgDoubleTitle and kept, so later calls only replace the custom
     * title on the same builder.
     */
    public AlertDialog.Builder mAlertDialogBuilder;

    /**
     * Registered in onCreate and unregistered in onDestroy through the same local broadcast
     * helper.
     */
    public BroadcastReceiver mCoauthSevCmdReceiver;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment; all daemon messages pass through it in queue order.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_DAEMON:
                    // to avoid start a new daemon when one daemon is running
                    handler.removeMessages(TIMEOUT);
                    // The delay comes from the activity's intent, not from the message; a missing
                    // extra reads as -1, and a zero or negative value queues no timeout. Example:
                    // 30000 queues TIMEOUT 30 seconds later, carrying the same auth type object.
                    long delay = getLongValueFromIntent(KEY_TIMEOUT_TO_DESTROY);
                    if (delay > 0) {
                        HwLogUtil.i(TAG, "start daemon " + delay);
                        handler.sendMessageDelayed(Message.obtain(this, TIMEOUT, msg.obj),
                                delay);
                    }
                    break;
                case END_DAEMON:
                    handler.removeMessages(TIMEOUT);
                    HwLogUtil.i(TAG, "remove daemon");
                    break;
                case TIMEOUT:
                    // A TIMEOUT for any type other than the one now in use is dropped, so a
                    // timeout queued for an earlier type cannot finish this fragment.
                    if (msg.obj instanceof Long) {
                        long authType = (long) msg.obj;
                        if (authType == mAuthTypeInUse) {
                            HwLogUtil.i(TAG, "daemon timeout and finish itself.");
                            // Cancel is reported to the activity first, and only then does the
                            // activity finish with the disallow result.
                            onCanceled(authType, 4);
                            setCheckResult(false);
                        }
                    }
                    break;
                default:
                    HwLogUtil.w(TAG, "unhandled msg for daemon " + msg.what);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, and a missing type extra reads as 0; the service is
        // told the type before the receiver is registered.
        mAuthTypeInUse = getArguments().getLong(KEY_COAUTH_TYPE);
        HwAuthWidgetService.setAuthType(mAuthTypeInUse);
        mCoauthSevCmdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String cmd = intent.getStringExtra(KEY_CMD_NAME);
                if (VAL_SHOW_SUCCESS.equals(cmd)) {
                    HwLogUtil.i(TAG, "Show success.");
                    Bundle bundle = intent.getBundleExtra(KEY_RESERVED_ARGS);
                    // The type extra is passed as sessionIdUsedInFace and the session id extra is
                    // passed separately; showSuccess finishes only if both match.
                    long sessionIdUsedInFace = intent.getLongExtra(KEY_COAUTH_TYPE, 0);
                    long sessionId = intent.getLongExtra(KEY_SESSION_ID, 0);
                    showSuccess(sessionId, sessionIdUsedInFace, bundle);
                } else if (VAL_DESTROY_PROMPT.equals(cmd)) {
                    HwLogUtil.i(TAG, "Destroy prompt by service.");
                    // Finishes the activity without setting a result here.
                    getMyActivity().ifPresent(it -> it.finish());
                } else if (VAL_SHOW_ERROR.equals(cmd)) {
                    HwLogUtil.i(TAG, "Show error");
                    long fmriserrorSessionId = intent.getLongExtra(KEY_COAUTH_TYPE, 0);
                    int fmRemainingAttempts = intent.getIntExtra(KEY_REMAIN_TIMES, 0);
                    long fmTimeOutKeeper = intent.getLongExtra(KEY_TIME_KEEPER, 0);
                    Bundle errorBundle = intent.getBundleExtra(KEY_RESERVED_ARGS);
                    // Matched by bitwise AND, not by equality: with type 2 in use, an incoming 6
                    // shares bit 2 and is shown, while an incoming 8 gives 0 and is only logged.
                    if ((mAuthTypeInUse & fmriserrorSessionId) != 0) {
                        showError(fmriserrorSessionId, fmRemainingAttempts, fmTimeOutKeeper, errorBundle);
                    } else {
                        HwLogUtil.e(TAG, "Request show error with type is" + fmriserrorSessionId
                                + ", but current type is" + mAuthTypeInUse);
                    }
                } else if (VAL_PINTYPE_PREPARED.equals(cmd)) {
                    HwLogUtil.i(TAG, "Pintype changed.");
                    String title = intent.getStringExtra(VerifyBaseConstant.KEY_COAUTH_FALLBACK_TITLE);
                    String subtitle = intent.getStringExtra(
                        VerifyBaseConstant.KEY_COAUTH_FALLBACK_SUBTITLE);
                    long sessionId = intent.getLongExtra(KEY_COAUTH_TYPE, 0);
                    // Passes 0 as the session id and the broadcast's type extra as the sub auth
                    // type, in the parameter order onPinTypePrepared declares.
                    onPinTypePrepared(0, sessionId, title, subtitle);
                } else {
                    HwLogUtil.i(TAG, "Not handle other command");
                }
            }
        };
        IntentFilter cmdIntentFilter =
                new IntentFilter(VerifyBaseConstant.HWAUTHWIDGET_SERVICE_COMMAND);
        // Registration uses the attached activity as the context; only broadcasts with the service
        // command action reach the receiver.
        LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(mCoauthSevCmdReceiver, cmdIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queues removal of any pending timeout before the receiver is unregistered.
        stopDaemon();
        if (mCoauthSevCmdReceiver != null) {
            LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(mCoauthSevCmdReceiver);
        }
    }

    /**
     * get remaining locked out time
     *
     * @param context Activity context
     * @param timeInfo lockout time info
     * @return lockout time string
     */
    public String getRemainingLockoutTime(Context context, TimeTickInfo timeInfo) {
        // Returns an empty string for missing input instead of throwing.
        if (context == null || timeInfo == null) {
            return "";
        }
        String lockoutTimeString;
        // Only the largest non-zero unit is shown: 1 hour 30 minutes prints the hour string alone,
        // and the second string is used when hour and minute are both 0. The plural resource ids
        // come from the intent and must be present, because -1 is not a valid resource id.
        if (timeInfo.getHour() > 0) {
            lockoutTimeString = context.getResources().
                    getQuantityString(getIntValueFromIntent(LOCKOUT_REMAINING_HOUR),
                            timeInfo.getHour(), timeInfo.getHour());
        } else if (timeInfo.getMinute() > 0) {
            lockoutTimeString = context.getResources().
                    getQuantityString(getIntValueFromIntent(LOCKOUT_REMAINING_MINUTE),
                            timeInfo.getMinute(), timeInfo.getMinute());
        } else {
            lockoutTimeString = context.getResources().
                    getQuantityString(getIntValueFromIntent(LOCKOUT_REMAINING_SECOND),
                            timeInfo.getSecond(), timeInfo.getSecond());
        }
        return lockoutTimeString;
    }

    /**
     * create TimeTickInfo according MILLISECONDS
     *
     * @param lockoutMilliSeconds MILLISECONDS of lockout time
     * @return TimeTicInfo for lockout time
     */
    public TimeTickInfo createTimeTickInfo(long lockoutMilliSeconds) {
        long newMiliSeconds = lockoutMilliSeconds;
        // Whole minutes plus one, so a partial minute counts as a full one: 150000 ms gives 2 + 1
        // = 3 minutes, and 3700000 ms gives 61 + 1 = 62, which splits into 1 hour and 2 minutes.
        int lockoutMinutes = (int) (newMiliSeconds / MILLISECONDS_ONE_MINUTE) + 1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        // When the computed minute count is 1, that is below one whole minute, only seconds are
        // filled: 45000 ms gives 0 h, 0 min and 45 s. Exactly 60000 ms already gives 2 minutes.
        if (lockoutMinutes > 1) {
            hour = lockoutMinutes / MINUTES_ONE_HOUR;
            minute = lockoutMinutes % MINUTES_ONE_HOUR;
        } else {
            second = (int) (newMiliSeconds / MILIISECONDS_ONE_SECOND);
        }
        return new TimeTickInfo(hour, minute, second);
    }

    /**
     * Returns empty when the key is null, the fragment is detached, the activity has no intent or
     * the extra is absent.
     */
    public Optional<String> getStringValueFromIntent(String key) {
        if (key == null) {
            return Optional.empty();
        }
        if (getActivity() == null) {
            return Optional.empty();
        }
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            return Optional.ofNullable(intent.getStringExtra(key));
        }
        return Optional.empty();
    }

    /**
     * Obtains the null-safe value of the int extended field in the intent.
     * If an extended field does not exist or is null, the value of NOT_FOUND is returned.
     * This prevents the NPE problem.
     *
     * @param key int type key name
     * @return values corresponding to key
     */
    public int getIntValueFromIntent(String key) {
        if (key == null) {
            return NOT_FOUND;
        }
        if (getActivity() == null) {
            return NOT_FOUND;
        }
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            return intent.getIntExtra(key, NOT_FOUND);
        }
        return NOT_FOUND;
    }

    /**
     * Obtains the null-safe value of the long extended field in the intent.
     * If an extended field does not exist or is null, the value of INTENT_ERROR_LONG_VALUE is returned.
     * This prevents the NPE problem.
     *
     * @param key long type key name
     * @return values corresponding to key
     */
    public long getLongValueFromIntent(String key) {
        if (key == null) {
            return INTENT_ERROR_LONG_VALUE;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return INTENT_ERROR_LONG_VALUE;
        }
        Intent intent = activity.getIntent();
        if (intent != null) {
            return intent.getLongExtra(key, INTENT_ERROR_LONG_VALUE);
        }
        return INTENT_ERROR_LONG_VALUE;
    }

    /**
     * dialog title
     *
     * @param defaultTitle default title
     * @param defaultSummary default sub title
     */
    public void attachDlgDoubleTitle(String defaultTitle, String defaultSummary) {
        View dialogView;
        // Type 8 inflates the pattern variant of the title layout; both layouts must contain the
        // title and summary ids used below.
        if (mAuthTypeInUse == 8L) {

            dialogView =
                    LayoutInflater.from(getActivity()).inflate(R.layout.authwidget_dlg_double_title_pattern, null);
        } else {
            dialogView =
                    LayoutInflater.from(getActivity()).inflate(R.layout.authwidget_dlg_double_title, null);
        }
        TextView titleLine1 = dialogView.findViewById(R.id.hwdialogpattern_title);
        TextView titleLine2 = dialogView.findViewById(R.id.hwdialogpattern_summary);
        titleLine2.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        String[] fragmentSetString = new String[FRAGMENT_TITLE_LEN];
        // The array stays null when no HwAuthWidgetActivity is attached, and TextUtils.isEmpty
        // treats null as empty, so the default titles are used in that case.
        getMyActivity().ifPresent(it -> {
            // Fallback due to changed passwordType
            long mPasswordType = it.getmPwdType();
            // The fallback titles apply when the activity's password type has bit 32 plus other
            // bits and this fragment is not type 32. For example, password type 34 with fragment
            // type 2 takes the fallback pair, while password type 32 takes the normal pair.
            if ((mPasswordType & 32L) != 0
                    && mPasswordType != 32L
                    && mAuthTypeInUse != 32L) {
                fragmentSetString[0] = getStringValueFromIntent(
                        KEY_COAUTH_FALLBACK_TITLE).orElse("");
                fragmentSetString[1] = getStringValueFromIntent(
                        KEY_COAUTH_FALLBACK_SUBTITLE).orElse("");
            } else {
                fragmentSetString[0] = getStringValueFromIntent(KEY_COAUTH_TITLE).orElse("");
                fragmentSetString[1] = getStringValueFromIntent(KEY_COAUTH_SUBTITLE).orElse("");
            }
        });
        if (mAlertDialogBuilder == null) {
            mAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        }
        // Both strings must be non-empty to be used; if either one is empty, the two defaults
        // replace both lines together.
        if (!TextUtils.isEmpty(fragmentSetString[0]) && !TextUtils.isEmpty(fragmentSetString[1])) {
            titleLine1.setText(fragmentSetString[0]);
            titleLine2.setText(fragmentSetString[1]);
        } else {
            titleLine1.setText(defaultTitle);
            titleLine2.setText(defaultSummary);
        }
        mAlertDialogBuilder.setCustomTitle(dialogView);
    }

    public void onCheckCredential(long authSubType, String pin) {
        // Order of steps: the credential is sent, then the UI shows progress and locks, then the
        // timeout daemon starts with the sub-type as its token.
        getMyActivity().ifPresent(it ->
            it.onPincode(authSubType, pin));
        showProgress();
        startDaemon(authSubType);
    }

    public void onRetry(long authSubType) {
        getMyActivity().ifPresent(it -> it.onRetry(authSubType));
    }

    public void onCanceled(long authSubType, int reason) {
        getMyActivity().ifPresent(it -> it.onCanceled(
                authSubType, reason));
    }

    /**
     * Stops the timeout first so that a late TIMEOUT cannot finish the activity while the error is
     * shown. Any remaining attempts unlock input and show a warning; zero or fewer shows the
     * lockout prompt for the timekeeper duration and keeps input locked.
     */
    public void showError(long sessionId, int remainingAttempts, long timekeeper, Bundle bundle) {
        stopDaemon();
        hideProgress();
        if (remainingAttempts > 0) {
            showTimesLeftWarning(sessionId, remainingAttempts, bundle);
            setUILockStatus(false);
        } else {
            showLockedOutWithDurationPrompt(sessionId, timekeeper, bundle);
            setUILockStatus(true);
        }
    }

    public abstract void setUILockStatus(boolean isLock);

    public abstract void showLockedOutWithDurationPrompt(long sessionId, long duration, Bundle bundle);

    public abstract void showTimesLeftWarning(long sessionId, int remainingAttempts, Bundle bundle);

    public void hideProgress() {
        // This is a no-op for subclasses that never set mErrorText.
        if (mErrorText == null) {
            return;
        }
        // Switches the text to the theme's error color and clears it while hiding the spinner, so
        // the next error text appears in the error style.
        setViewStyle(mErrorText, android.R.attr.colorError,
                33620201,
                33620207);
        mErrorText.setText("");
        mProgressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        if (mErrorText == null) {
            return;
        }
        // The primary text color marks the in-progress message, and the UI is locked so input
        // cannot be sent again until showError unlocks it.
        setViewStyle(mErrorText, android.R.attr.textColorPrimary,
                33620201,
                33620207);
        mErrorText.setText(getResources()
                .getString(R.string.hw_authwidget_verifing));
        mProgressBar.setVisibility(View.VISIBLE);
        setUILockStatus(true);
    }

    public final boolean isLocked() {
        // Both extras must be exactly 0; a missing extra reads as -1, so an intent without them is
        // never reported as locked.
        return getIntValueFromIntent(KEY_REMAIN_TIMES) == 0
                && getLongValueFromIntent(KEY_TIME_KEEPER) == 0;
    }

    public void showSuccess(long sessionId, long sessionIdUsedInFace, Bundle bundle) {
        // The timeout is stopped even when the success belongs to another type or session.
        stopDaemon();
        // Finishes only when the type matches this fragment and the session id equals the
        // service's current one; otherwise the command is ignored.
        if (sessionIdUsedInFace != mAuthTypeInUse ||
                sessionId != HwAuthWidgetService.getCurrentAuthSessionId()) {
            return;
        }
        getMyActivity().ifPresent(it -> {
            it.setIsSendDismissed(true);
            it.finish();
        });
    }

    /**
     * called when the pin type is prepared; subclasses may handle it
     *
     * @param sessionId session id
     * @param subAuthType sub auth type
     * @param title fallback title
     * @param description fallback subtitle
     */
    public void onPinTypePrepared(long sessionId, long subAuthType, String title, String description) {
        // Default does nothing apart from logging; subclasses override it to react to the fallback
        // titles.
        HwLogUtil.i(TAG, "Super.onPinTypePrepared Ignore this on concrete class");
    }

    /**
     * set UI view style
     *
     * @param view which view to change style
     * @param attrColor color attr
     * @param attrTextSize text size attr
     * @param attrTypeface type face attr
     */

    public void setViewStyle(TextView view, int attrColor, int attrTextSize, int attrTypeface) {
        float density;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Returns early without any styling if the metrics are missing or the density is 0, since
        // the text size below divides by density.
        if (displayMetrics == null) {
            HwLogUtil.e(TAG, "metric error");
            return;
        }
        density = displayMetrics.density;
        if (density == 0) {
            HwLogUtil.e(TAG, "density error");
            return;
        }
        TypedValue typedValue = new TypedValue();
        // Each attribute is resolved on its own, and one the activity theme does not resolve
        // leaves that property unchanged. The same TypedValue is reused and overwritten by each
        // lookup.
        getMyActivity().ifPresent(it -> {
            if (it.getTheme().resolveAttribute(attrColor, typedValue, true)) {
                view.setTextColor(getResources().getColor(typedValue.resourceId));
            }
        });
        getMyActivity().ifPresent(it -> {
            if (it.getTheme().resolveAttribute(attrTextSize, typedValue, true)) {
                // The pixel size is divided by density and passed to setTextSize, which reads it
                // as sp: 42 px at density 3.0 becomes 14.
                view.setTextSize(getResources().getDimensionPixelSize(typedValue.resourceId)
                        / density);
            }
        });
        getMyActivity().ifPresent(it -> {
            if (it.getTheme().resolveAttribute(attrTypeface, typedValue, true)) {
                // The typeface attribute must resolve to a string resource holding a font family
                // name.
                view.setTypeface(Typeface.create(getResources().getString(typedValue.resourceId),
                        Typeface.NORMAL));
            }
        });
    }

    private void setBlockStatus(int type, int blockingTime) {
        Intent auHintent = new Intent();
        auHintent.putExtra(BLOCK_TIME_TYPE, type);
        auHintent.putExtra(BLOCK_TIME_INFO, blockingTime);
        final Activity myActivity = getActivity();
        if (myActivity instanceof HwAuthWidgetActivity) {
            ((HwAuthWidgetActivity) myActivity)
                    .setResultAndFinish(AUTHENTICATE_RESULT_BLOCK, auHintent);
        }
    }

    /**
     * set view display if rooted
     */
    public void checkRootErrorText() {
        // Does nothing until a subclass sets mErrorText.
        if (mErrorText == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mErrorText.setLayoutParams(layoutParams);
        // When the device is not rooted only the layout changes, and the text is left as it is.
        if (SecurityUtility.isRoot()) {
            mErrorText.setText(R.string.hw_authwidget_root_warning);
        }
    }

    public void startDaemon(long sessionId) {
        // Checked here so that no message is posted when no timeout is set; the handler reads the
        // same extra again.
        if (getLongValueFromIntent(KEY_TIMEOUT_TO_DESTROY) > 0) {
            // sessionId is boxed to a Long, which the TIMEOUT branch checks with instanceof before
            // comparing it to mAuthTypeInUse.
            Message.obtain(handler, START_DAEMON, sessionId).sendToTarget();
        }
    }

    public void stopDaemon() {
        // The removal happens when the handler processes this message, not at the time of the
        // call.
        Message.obtain(handler, END_DAEMON).sendToTarget();
    }

    public void setCheckResult(boolean success) {
        final Activity myActivity = getActivity();
        // Does nothing when the fragment is detached or hosted by another activity.
        if (!(myActivity instanceof HwAuthWidgetActivity)) {
            return;
        }
        HwAuthWidgetActivity hwAuWActivity = (HwAuthWidgetActivity) myActivity;
        if (success) {
            hwAuWActivity.setResultAndFinish(AUTHENTICATE_RESULT_ALLOW);
        } else {
            hwAuWActivity.setResultAndFinish(AUTHENTICATE_RESULT_DISALLOW);
        }
    }

    /**
     * get parent activity
     *
     * @return Optional<HwAuthWidgetActivity> wrapped parent activity
     */
    public final Optional<HwAuthWidgetActivity> getMyActivity() {
        Activity myActivity = getActivity();
        // Returns empty, with an error log, when the fragment is detached or hosted by another
        // activity, so every ifPresent call in this class skips its action in that case.
        if (myActivity instanceof HwAuthWidgetActivity) {
            return Optional.of((HwAuthWidgetActivity) myActivity);
        } else {
            HwLogUtil.e(TAG, "Parent activity exception!");
            return Optional.empty();
        }
    }

}
