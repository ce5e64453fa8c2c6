/*
 * Shows a PIN entry dialog from a fragment, checks the entered PIN and hands the outcome to the
 * inherited sendCheckResult. onCreate builds the title, a TimeKeeperAdapter that counts failures
 * and pushes lockout ticks, and a LockScreenChecker. initView then inflates the layout into an
 * AlertDialog, and onActivityCreated wires the entry's listeners, which needs the entry initView
 * created. When the typed text reaches the PIN length, checkLockPassword either asks
 * LockScreenChecker or, for the custom PIN, broadcasts a derived digest and waits for the reply in
 * mWidgetReceiver. Both paths share one outcome rule: a failure adds to the error count and
 * refreshes the error text, while success resets the count and calls dismiss(0).
 */
package com.hihonor.unifiedauthwidget.dialog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import coau.TimeTick;
import coau.LockTimeListener;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.UnifiedResultCode;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.common.utils.password.AppLockPwdUtils;
import com.hihonor.unifiedauthwidget.common.widget.PinEditText;
import com.hihonor.unifiedauthwidget.dialog.LockScreenChecker;
import com.hihonor.unifiedauthwidget.dialog.TimeKeeperAdapter;
import com.hihonor.unifiedauthwidget.dialog.util.LayoutUtil;
import com.hihonor.unifiedauthwidget.dialog.util.PinSecureAccessibilityDelegate;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

/**
 * Implements LockTimeListener so the adapter created in onCreate can call onTimeTick while input
 * is locked out and onTimeFinish when the lockout ends.
 */
public class VerifyPinFragment extends PasswordVerificationBaseFragment implements LockTimeListener {

    public static final String TAG = "VerifyPinFragment";

    /**
     * Delay in milliseconds before showInputKeyboard's posted task opens the keyboard.
     */
    public static final int DEFAULT_DELAY_MILLIS = 200;

    /**
     * Milliseconds the entry stays hidden from accessibility after a wrong PIN before
     * setInputImportantForAccessibility makes it important again.
     */
    public static final int ANNOUNCE_DELAY_MILLIS = 800;

    /**
     * mPwdType values that chooseRightType accepts: 5 maps to a 4-digit entry and 6 to a 6-digit
     * one, and any other value dismisses with ERROR_TYPE_NOT_SUPPORT.
     */
    public static final int PWD_TYPE_PIN_FOUR = 5;

    public static final int PWD_TYPE_PIN_SIX = 6;

    public static final int LENGTH_PIN_FOUR = 4;

    public static final int LENGTH_PIN_SIX = 6;

    /**
     * Fallback from getIntExtra when a reply has no result code; it is not 0, so the receiver
     * treats a missing code as a failed attempt.
     */
    public static final int INVALID_RESULT_CODE = -1;

    /**
     * Name handed to TimeKeeperAdapter.newInstance for this check's counter.
     */
    public static final String DEFAULT_TICKER_NAME = "check_password";

    public TextView mErrorText;
    public TextView mForgetLockWordText;
    public PinEditText mPasswordEntry;
    public AlertDialog mAlertDialog;
    public Activity mParentActivity;
    /**
     * Starts at six until chooseRightType sets it; the text watcher starts a check as soon as the
     * text is this long.
     */
    public int mPinLength = LENGTH_PIN_SIX;
    public LockScreenChecker mLockChecker;
    /**
     * Non-null means a receiver is registered: registerWidgetReceiver returns early when set, and
     * unregisterWidgetReceiver clears it.
     */
    public volatile BroadcastReceiver mWidgetReceiver;
    /**
     * -1 means no mode recorded yet, so onConfigurationChanged ignores changes until initView
     * stores the current mode.
     */
    public int mCurrentUiMode = -1;
    /**
     * While true, showLockedView reads the lockout text aloud once and then clears the flag;
     * initView sets it again whenever it opens in the locked state.
     */
    public boolean mIsFirstCreate = true;
    /**
     * Filled by initTitle and shown in the dialog's title view by initView.
     */
    public String mFragmentTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base refused the request (10000): stop where it stopped.
        if (isRequestRefused()) {
            return;
        }
        setSecurityWindow();
        // initTitle reads resources through getActivity(), so it must run while the fragment is
        // attached.
        initTitle();
        mParentActivity = getActivity();
        mParentActivity.setTheme(R.style.DialogTheme);
        // Passing this as listener routes the adapter's ticks to onTimeTick and onTimeFinish; a
        // null adapter ends the request before any observer, checker or view exists.
        mTimeKeeperAdapter = TimeKeeperAdapter.newInstance(mParentActivity.getApplicationContext(), DEFAULT_TICKER_NAME, this);
        if (mTimeKeeperAdapter == null) {
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        // Starts tick delivery; dismiss and onDestroy both unregister it.
        mTimeKeeperAdapter.registerObserver();
        mLockChecker = new LockScreenChecker(mParentActivity.getApplicationContext());
        initView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the entry that initView made in onCreate; if onCreate returned early, the field is
        // null and this only logs.
        initPasswordEntry();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig == null) {
            Logger.error(TAG, "onConfigurationChanged: The newConfig is null.");
            return;
        }
        // Only a real uiMode change after the first recorded value rebuilds the UI; other
        // configuration changes keep the current dialog and its typed text.
        if (mCurrentUiMode != -1 && mCurrentUiMode != newConfig.uiMode) {
            Logger.info(TAG, "onConfigurationChanged: uiMode changed");
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            // Rebuilds view and dialog with fresh listeners; the broadcast receiver stays, since
            // registerWidgetReceiver returns early when one already exists.
            initView();
            initPasswordEntry();
        }
    }

    @Override
    public void onDestroy() {
        // unregisterWidgetReceiver below goes through getActivity(), not this field, so clearing
        // it first does not stop the unregister.
        mParentActivity = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mTimeKeeperAdapter != null) {
            mTimeKeeperAdapter.unregisterObserver();
            mTimeKeeperAdapter = null;
        }
        unregisterWidgetReceiver();
        super.onDestroy();
    }

    @Override
    public void onTimeTick(TimeTick timeTick) {
        // Ticks can arrive while the fragment is detached, and showLockedView calls
        // getResources(), which a detached fragment cannot serve.
        if (!this.isAdded()) {
            Logger.warn(TAG, "onTimeTick: This fragment not add to show.");
            return;
        }
        showLockedView(timeTick);
    }

    @Override
    public void onTimeFinish() {
        if (!this.isAdded()) {
            Logger.warn(TAG, "onTimeFinish: This fragment not add to show.");
            return;
        }
        // The lockout is over, so the entry gets the same enabling steps initView uses when not
        // locked, and the stale countdown text is cleared.
        if (mPasswordEntry != null) {
            mPasswordEntry.setEnabled(true);
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setFocusableInTouchMode(true);
            mPasswordEntry.requestFocus();
            showInputKeyboard();
        }
        if (mErrorText != null) {
            mErrorText.setText("");
            mErrorText.setVisibility(View.GONE);
        }
    }

    /**
     * hide keyboard.
     */
    @Override
    public void hideKeyboard() {
        if (mPasswordEntry == null) {
            Logger.error(TAG, "mPasswordEntry is null");
            return;
        }
        // Uses the entry's window token, so nothing happens until initView has built the entry.
        LayoutUtil.hideKeyboard(getContext(), mPasswordEntry.getWindowToken());
    }

    private void initTitle() {
        // An explicit mPinTitle wins; otherwise mTitle is formatted into the enter-PIN template;
        // with neither, the title is empty.
        if (mPinTitle != null) {
            mFragmentTitle = mPinTitle;
        } else {
            if (mTitle != null) {
                mFragmentTitle = getActivity().getResources().getString(
                    R.string.unified_authwidget_title_enter_pin, mTitle);
            } else {
                mFragmentTitle = "";
            }
        }
    }

    private void initPasswordEntry() {
        if (mPasswordEntry == null) {
            Logger.error(TAG, "mPasswordEntry is null");
            return;
        }
        mPasswordEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The text watcher submits the PIN once it reaches full length, so the IME action
                // submits nothing: a shorter PIN is refused and a full one is already checked.
                if (mPasswordEntry.getText().length() != mPinLength) {
                    Logger.error(TAG, "Illegal input length.");
                }
                return false;
            }
        });
        mPasswordEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                String pwdText;
                // A non-positive length would make every edit, even an empty one, meet the length
                // check below.
                if (mPinLength <= 0) {
                    return;
                }
                pwdText = mPasswordEntry.getText().toString();
                // Uses >=, so with a 4-digit PIN the fourth digit starts checkLockPassword; the
                // entry is cleared afterwards by updateErrorText on failure.
                if (pwdText.length() >= mPinLength) {
                    // The value passed as userResultCode is the calling user's id from
                    // UserHandleEx.myUserId.
                    checkLockPassword(mPasswordEntry.getText().toString(), UserHandleEx.myUserId());
                }
            }
        });
        // Runs after the listeners are set; it fixes mPinLength, which the watcher reads on each
        // edit.
        chooseRightType();
    }

    private void chooseRightType() {
        Logger.info(TAG, "mPwdType is " + mPwdType);
        // Example: mPwdType 5 sets PIN_TYPE_FOUR and length 4; mPwdType 6 sets PIN_TYPE_SIX and
        // length 6.
        switch (mPwdType) {
            case PWD_TYPE_PIN_FOUR:
                mPasswordEntry.setPinType(PinEditText.PinType.PIN_TYPE_FOUR);
                mPinLength = LENGTH_PIN_FOUR;
                break;
            case PWD_TYPE_PIN_SIX:
                mPasswordEntry.setPinType(PinEditText.PinType.PIN_TYPE_SIX);
                mPinLength = LENGTH_PIN_SIX;
                break;
            default:
                // Closes the request; mPinLength keeps its earlier value.
                dismiss(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
                break;
        }
    }

    private void initView() {
        if (mParentActivity == null) {
            Logger.error(TAG, "mParentActivity is null");
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        // Inflated with no parent because the AlertDialog built in createDialog hosts the view.
        View view = LayoutInflater.from(mParentActivity).inflate(R.layout.unifiedauthwidget_fragment_verify_pin, null);
        mPasswordEntry = view.findViewById(R.id.pin_password_entry);
        mPasswordEntry.setShouldShowKeyboard(true);
        AccessibilityHelper.getInstance(mParentActivity).setImportantForAccessibilityIfOpened(mPasswordEntry);
        // The secure accessibility delegate is attached only if a screen reader is on when the
        // view is built.
        if (AccessibilityHelper.getInstance(mParentActivity).isScreenReaderEnable()) {
            mPasswordEntry.setAccessibilityDelegate(new PinSecureAccessibilityDelegate(mParentActivity));
        }
        mErrorText = view.findViewById(R.id.pin_error_text);
        mErrorText.setMovementMethod(ScrollingMovementMethod.getInstance());
        mPasswordEntry.setCursorVisible(false);
        TextView titleText = view.findViewById(R.id.title_text);
        titleText.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleText.setText(mFragmentTitle);
        // createDialog also shows the dialog, so the locked or unlocked state below is applied to
        // a visible view.
        createDialog(view);
        // Locked: the entry is cleared and disabled and the error text shows the remaining wait.
        // Unlocked: the inherited initForbidBiometricType sets the biometric hint and the keyboard
        // is opened.
        if (isTimekeeperLocked()) {
            mIsFirstCreate = true;
            showLockedView(mTimeKeeperAdapter.getTimeTickInfo());
        } else {
            initForbidBiometricType(mErrorText,
                    R.string.unified_authwidget_title_face_fp_forbidden_use_pin,
                    R.string.unified_authwidget_title_face_forbidden_use_pin,
                    R.string.unified_authwidget_title_fp_forbidden_enter_pin);
            mPasswordEntry.setEnabled(true);
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setFocusableInTouchMode(true);
            mPasswordEntry.requestFocus();
            showInputKeyboard();
        }
        // The forget-PIN link is added only for the custom PIN case; initForgetLockWord checks
        // that itself.
        initForgetLockWord(view);
        registerWidgetReceiver();
        // Recorded last, so onConfigurationChanged starts comparing uiMode only after a full
        // build.
        mCurrentUiMode = getCurrentUiMode(mParentActivity);
    }

    private void initForgetLockWord(View parentView) {
        if (!isDefaultCustomPin()) {
            Logger.info(TAG, "initForgetPassword: only custom pin init forget lock word");
            return;
        }
        if (parentView == null) {
            Logger.error(TAG, "initForgetPassword: view is null");
            return;
        }
        mForgetLockWordText = parentView.findViewById(R.id.pin_forget_password);
        mForgetLockWordText.setVisibility(View.VISIBLE);
        // Clicking reports onAuthFinish for the current auth id to the server action, limited to
        // holders of the widget permission, and then closes as a user cancel.
        mForgetLockWordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
                intent.putExtra("authId", mCurrentAuthId);
                intent.putExtra("cmdName", "onAuthFinish");
                intent.putExtra("resultCode", 20000);
                mParentActivity.sendBroadcast(intent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
                dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
            }
        });
        // The extra bottom margin is applied only for LinearLayout params; with other params the
        // error text keeps its layout margin.
        if (!(mErrorText.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            Logger.error(TAG, "getLayoutParams is not LinearLayout.LayoutParams");
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mErrorText.getLayoutParams();
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pin_error_text_bottom);
        mErrorText.setLayoutParams(layoutParams);
    }

    private void registerWidgetReceiver() {
        Logger.info(TAG, "mWidgetReceiver register");
        if (mWidgetReceiver != null) {
            Logger.info(TAG, "mWidgetReceiver already init!");
            return;
        }
        mWidgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    Logger.error(TAG, "onReceive intent is null");
                    return;
                }
                // A missing id reads as -1, which fails the comparison below unless the current id
                // is also -1.
                long inputAuthId = intent.getLongExtra("authId", -1L);
                Logger.info(TAG,
                        "inputAuthId = " + SecurityUtility.printRequestId(inputAuthId) + ", currentAuthId = "
                                + SecurityUtility.printRequestId(mCurrentAuthId));
                // Receivers see every broadcast of this action, so replies for other auth requests
                // are dropped here.
                if (inputAuthId != mCurrentAuthId) {
                    Logger.error(TAG, "inputAuthId not equals currentAuthId");
                    return;
                }
                String keyCmd = intent.getStringExtra("cmdName");
                if (keyCmd == null) {
                    Logger.info(TAG, "keyCmd bad param");
                    return;
                }
                // Only customPinResult is handled; other commands for this auth id are ignored.
                if ("customPinResult".equals(keyCmd)) {
                    int resultCode = intent.getIntExtra("resultCode", INVALID_RESULT_CODE);
                    Logger.info(TAG, "CUSTOM_PIN_RESULT = " + resultCode);

                    // Any non-zero code, including the -1 fallback, counts as a wrong PIN, the
                    // same as a mismatch from LockScreenChecker.
                    if (resultCode != 0) {
                        mTimeKeeperAdapter.addErrorCount();
                        updateErrorText();
                    } else {
                        mTimeKeeperAdapter.resetErrorCount(mParentActivity.getApplicationContext());
                        Logger.info(TAG, "checkLockPassword: Verification ok, reset retry times.");
                        sendCheckBroadcast();
                        dismiss(0);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hihonor.unifiedauthwidget.client");
        // The permission argument means only senders holding it can deliver to this receiver.
        getActivity()
                .registerReceiver(mWidgetReceiver, intentFilter, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH", null);
    }

    private void unregisterWidgetReceiver() {
        if (mWidgetReceiver != null) {
            Logger.info(TAG, "unregisterWidgetReceiver");
            getActivity().unregisterReceiver(mWidgetReceiver);
            mWidgetReceiver = null;
        }
    }

    private boolean isTimekeeperLocked() {
        // Reports locked when there is no adapter or no chance is left, e.g. 0 remaining means
        // locked.
        boolean isRemainChanceZero = true;
        if (mTimeKeeperAdapter == null) {
            return isRemainChanceZero;
        }
        isRemainChanceZero = mTimeKeeperAdapter.getRemainingChance() <= 0;
        return isRemainChanceZero;
    }

    private void createDialog(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
        builder.setView(view);
        // Not cancelable, so back and outside taps never close the dialog without a result. Both
        // go through dismiss(UnifiedResultCode.ERROR_USER_CANCEL).
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Handles a back press once, ignoring key repeats; returning false leaves the key
                // for the dialog as well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
                }
                return false;
            }
        });
        builder.setNegativeButton(R.string.unified_authwidget_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
                }
            });
        mAlertDialog = builder.create();
        if (mAlertDialog.getWindow() != null) {
            // ADJUST_RESIZE shrinks the dialog window for the keyboard, BOTTOM gravity anchors it,
            // and FLAG_SECURE blocks screenshots and non-secure displays.
            mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mAlertDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        mAlertDialog.show();
    }

    private void checkLockPassword(String pwd, int userResultCode) {
        // The custom PIN result comes back later through mWidgetReceiver, not as a return value.
        if (isDefaultCustomPin()) {
            Logger.info(TAG, "check custom lock password");
            verifyCustomPassword(pwd);
            return;
        }
        mLockChecker.checkPassword(pwd, userResultCode, new LockScreenChecker.OnCheckCallback() {
            @Override
            public void onChecked(boolean matched) {
                // A mismatch adds to the error count before updateErrorText reads the remaining
                // chances.
                if (!matched) {
                    mTimeKeeperAdapter.addErrorCount();
                    updateErrorText();
                } else {
                    mTimeKeeperAdapter.resetErrorCount(mParentActivity.getApplicationContext());
                    resetBiometricAuthTimeout();
                    Logger.error(TAG, "checkLockPassword: Verification ok, reset retry times.");
                    sendCheckBroadcast();
                    dismiss(0);
                }
            }
        });
    }

    private void verifyCustomPassword(String plainPwd) {
        // An empty string is never sent; the entry stays as it is.
        if (TextUtils.isEmpty(plainPwd)) {
            Logger.error(TAG, "verifyCustomPassword: plaintext is empty");
            return;
        }
        // Salts and iteration count come from mAuthenticationParams; the intent carries only the
        // derived bytes, not the typed text.
        byte[] encryptPlainPwd = AppLockPwdUtils.pbkdf2Encrypt(plainPwd,
                mAuthenticationParams.getPhaseSalt1(), mAuthenticationParams.getPhaseSalt2(),
                mAuthenticationParams.getPhaseIterationCount());
        Intent intent = new Intent("com.hihonor.unifiedauthwidget.server");
        intent.putExtra("authId", mCurrentAuthId);
        intent.putExtra("cmdName", "onAuthProcess");
        intent.putExtra("encryptPlaintext", encryptPlainPwd);
        // The reply arrives as a customPinResult command to the client action handled in
        // registerWidgetReceiver.
        getActivity().sendBroadcast(intent, "com.hihonor.permission.authwidget.USE_WIDGET_AUTH");
    }

    private void dismiss(int result) {
        // Dialog and adapter are torn down before the result goes out, so no tick updates the UI
        // afterwards; a repeat call skips teardown but still sends a result.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mTimeKeeperAdapter != null) {
            mTimeKeeperAdapter.unregisterObserver();
            mTimeKeeperAdapter = null;
        }
        sendCheckResult(result);
    }

    private void updateErrorText() {
        // With exactly 0 chances left the entry is disabled and its text kept; any other count
        // clears the text and shows the retry hint.
        if (mTimeKeeperAdapter.getRemainingChance() == 0) {
            mPasswordEntry.setFocusable(false);
            mPasswordEntry.setEnabled(false);
            Logger.error(TAG, "updateErrorText: Multiple PIN-Authentication failed.");
        } else {
            mPasswordEntry.setEnabled(true);
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setFocusableInTouchMode(true);
            // Clearing the text fires afterTextChanged with length 0, below mPinLength, so no new
            // check starts.
            mPasswordEntry.setText("");
            updateDetailErrorText(mErrorText,
                R.string.unified_authwidget_hint_pin_error, R.plurals.unified_authwidget_hint_pin_retry_s5);
            // input Importance for Accessibility
            setInputImportantForAccessibility();
        }
    }

    private void showLockedView(TimeTick timeTick) {
        // Clears and disables the entry so nothing can be typed during the lockout.
        if (mPasswordEntry != null) {
            mPasswordEntry.setText("");
            mPasswordEntry.setEnabled(false);
        }
        // parseTimeInfo comes from the base class; when it returns null the error text is left
        // unchanged.
        TimeKeeperAdapter.TimerRemainMsg timerRemainMsg = parseTimeInfo(timeTick);
        if (mErrorText != null && timerRemainMsg != null) {
            mErrorText.setVisibility(View.VISIBLE);
            int messageId = timerRemainMsg.getStringResourceId();
            // The remaining time is both the plural quantity and the format argument, so the
            // string picks the form for that number and shows it.
            mErrorText.setText(getResources().getQuantityString(messageId, timerRemainMsg.getRemainTime(),
                    timerRemainMsg.getRemainTime()));
            // Only the first update after a locked build is spoken, so later ticks do not repeat
            // the announcement.
            if (mIsFirstCreate) {
                mErrorText.announceForAccessibility(mErrorText.getText());
                mIsFirstCreate = false;
            }
        }
    }

    private void setInputImportantForAccessibility() {
        // input Importance for Accessibility
        if (mParentActivity == null) {
            return;
        }
        Window window = mParentActivity.getWindow();
        if (window == null) {
            return;
        }
        final View view = window.getDecorView();
        if (view == null || mPasswordEntry == null) {
            return;
        }
        // The entry is kept out of accessibility for ANNOUNCE_DELAY_MILLIS, then made important
        // again by the posted task.
        mPasswordEntry.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the task runs, so it acts on whatever entry exists then.
                mPasswordEntry.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }, ANNOUNCE_DELAY_MILLIS);
    }

    private void showInputKeyboard() {
        if (mParentActivity == null) {
            return;
        }
        Window window = mParentActivity.getWindow();
        if (window == null) {
            return;
        }
        View view = window.getDecorView();
        if (view == null || mPasswordEntry == null) {
            return;
        }
        // Posted to the decor view with DEFAULT_DELAY_MILLIS; the keyboard opens for the entry
        // current when the task runs.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                LayoutUtil.showKeyboard(getContext(), mPasswordEntry);
                Logger.info(TAG, "showInputKeyboard: Input method should has been shown!");
            }
        }, DEFAULT_DELAY_MILLIS);
    }
}
