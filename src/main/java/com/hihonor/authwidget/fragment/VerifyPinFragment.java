/*
 * Shows a PIN verification dialog anchored to the bottom of the screen and submits the entry to
 * the base class credential check as soon as enough digits are typed. onCreate inflates the
 * layout, builds and shows the dialog and, unless the base class reports a lock, focuses the entry
 * and raises the keyboard after a short delay. onActivityCreated then attaches the text watcher
 * and picks a 4- or 6-digit length from mAuthTypeInUse. Back and Cancel go through
 * dismissAndNotify, which closes the dialog and reports a cancel reason and a false result, while
 * the lock and warning callbacks toggle input and rewrite the error text.
 */
package com.hihonor.authwidget.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.hihonor.authwidget.PinEditText2;
import com.hihonor.authwidget.R;
import com.hihonor.authwidget.util.HwLogUtil;
import com.hihonor.authwidget.util.LayoutUtil;
import com.hihonor.authwidget.util.SecurityUtility;

/**
 * Verification Fragment For PIN.
 */
public class VerifyPinFragment extends VerificationBaseFragment {
    /**
     * The tag
     */
    public static final String TAG = "VerifyPinFragment";

    /**
     * The delay before showing the keyboard, in milliseconds.
     */
    public static final int DEFAULT_DELAY_MILLIS = 200;

    /**
     * The failed attempts before timeout.
     */
    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

    /**
     * The length of PIN 4.
     */
    public static final int LENGTH_PIN_FOUR = 4;
    /**
     * The length of PIN 6.
     */
    public static final int LENGTH_PIN_SIX = 6;

    /**
     * Which length of pin do you want.
     */
    public int mPinLength = LENGTH_PIN_SIX;

    /**
     * The PinEditText2
     */
    public PinEditText2 mPasswordEntry;

    /**
     * Cleared to null after dismissal, so onDestroy does not dismiss it a second time.
     */
    public AlertDialog mAlertDialog;

    public Activity mParentActivity;

    /**
     * Type 2 selects pin type 0 with 4 digits and type 4 selects pin type 1 with 6 digits; any
     * other type finishes the parent activity and leaves the length at its default of 6.
     */
    private void chooseRightType() {
        if (mAuthTypeInUse == 2L) {
            mPasswordEntry.setPinType(0);
            mPinLength = LENGTH_PIN_FOUR;
            HwLogUtil.i(TAG, "chooseRightType: Current PIN type is PIN_4.");
        } else if (mAuthTypeInUse == 4L) {
            mPasswordEntry.setPinType(1);
            mPinLength = LENGTH_PIN_SIX;
            HwLogUtil.i(TAG, "chooseRightType: Current PIN type is PIN_6.");
        } else {
            if (mParentActivity != null) {
                mParentActivity.finish();
            }
        }
    }

    /**
     * Closes the dialog first, then reports the cancel with the current auth type and the given
     * reason, and finally the check result.
     */
    private void dismissAndNotify(boolean result, int errorCode) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        onCanceled(mAuthTypeInUse, errorCode);
        setCheckResult(result);
    }

    private void initAlertDialogBuilderButton(View view) {

        mAlertDialogBuilder = new AlertDialog.Builder(mParentActivity);
        attachDlgDoubleTitle(null, null);

        mAlertDialogBuilder.setView(view);
        // The dialog is not cancelable, so back does nothing by default and is handled only by the
        // key listener below.
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on a zero repeat count, so a held key's auto-repeats do not trigger
                // it.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                    dismissAndNotify(false, 3);
                }
                return false;
            }
        });
        mAlertDialogBuilder.setNegativeButton(R.string.hw_authwidget_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissAndNotify(false, 2);
                    }
                });

        mAlertDialog = mAlertDialogBuilder.create();
        Window window = mAlertDialog.getWindow();
        if (window == null) {
            HwLogUtil.i(TAG, "mAlertDialog getWindow null");
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes != null) {
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            window.setAttributes(attributes);
        }
        // Resize mode lets the dialog shrink above the keyboard, and bottom gravity keeps it next
        // to the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        SecurityUtility.setScreenSecurity(window);
        // If the window was null the method has already returned and the dialog is never shown.
        mAlertDialog.show();
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        setViewStyle(mErrorText, android.R.attr.colorError,
                33620201, 33620207);
    }

    /**
     * Runs after onCreate, so mPasswordEntry is already bound here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPasswordEntry.setOnEditorActionListener(new OnEditorActionListenerImpl());
        mPasswordEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPinLength <= 0) {
                    return;
                }
                String viewWithNum = mPasswordEntry.getText().toString();
                // Submits once the length reaches the required count; for a 6-digit PIN the sixth
                // digit triggers the check, and any later edit that keeps the length at 6 or more
                // submits again.
                if (viewWithNum.length() >= mPinLength) {
                    onCheckCredential(mAuthTypeInUse, mPasswordEntry.getText().toString());
                }
            }
        });
        // The watcher is attached before the length is chosen, but no check can run until the user
        // types, so the chosen length applies from the first digit.
        chooseRightType();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParentActivity = getActivity();
        View view = LayoutInflater.from(mParentActivity).inflate(R.layout.fragment_verify_pin, null);

        mPasswordEntry = (PinEditText2) view.findViewById(R.id.pin_password_entry);

        mErrorText = view.findViewById(R.id.pin_error_text);
        setViewStyle(mErrorText, android.R.attr.colorError,
                33620201, 33620207);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mProgressBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mErrorText.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The cursor is hidden for the whole session.
        mPasswordEntry.setCursorVisible(false);
        checkRootErrorText();

        initAlertDialogBuilderButton(view);

        // When the base class reports a lock, the entry is disabled at once and no keyboard is
        // shown.
        if (!isLocked()) {
            mPasswordEntry.setEnabled(true);
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setFocusableInTouchMode(true);
            mPasswordEntry.requestFocus();
            // The keyboard is shown after a delay posted on the decor view, once focus has been
            // requested.
            mParentActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LayoutUtil.showKeyboard(getContext(), mPasswordEntry);
                    HwLogUtil.i(TAG, " onCreate: Input method should has been shown!");
                }
            }, DEFAULT_DELAY_MILLIS);
        } else {
            // The device is locked, don't show the input method
            setUILockStatus(true);
        }
    }

    @Override
    public void onDestroy() {
        mParentActivity = null;

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        super.onDestroy();
    }

    /**
     * Locking removes focus and disables the entry; unlocking restores focus and shows the
     * keyboard again after the same delay, which needs a non-null parent activity.
     */
    @Override
    public void setUILockStatus(boolean lock) {
        mPasswordEntry.setFocusable(!lock);
        mPasswordEntry.setEnabled(!lock);
        mPasswordEntry.setFocusableInTouchMode(!lock);
        if (!lock) {
            mPasswordEntry.requestFocus();
            mParentActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LayoutUtil.showKeyboard(getContext(), mPasswordEntry);
                    HwLogUtil.i(TAG, "unlocked and secure keyboard showing");
                }
            }, DEFAULT_DELAY_MILLIS);
        }
    }

    /**
     * A positive duration shows a countdown text; zero or less shows the intent's
     * keyLockWarningString, or an empty string when it is absent.
     */
    @Override
    public void showLockedOutWithDurationPrompt(long authenticatorType,
            long durationMillis, Bundle extra) {
        if (durationMillis > 0) {
            String warning = getRemainingLockoutTime(getContext(),
                    createTimeTickInfo(durationMillis));
            mErrorText.setText(warning);
        } else {
            mErrorText.setText(getStringValueFromIntent("keyLockWarningString").orElse(""));
        }
    }

    @Override
    public void showProgress() {
        super.showProgress();
        setViewStyle(mErrorText, android.R.attr.textColorPrimary,
                33620201, 33620207);
    }

    /**
     * The entry is always cleared. The plural warning appears only when fewer than 5 attempts
     * remain, for example "2 left" when 2 remain; with 5 or more the error text is blanked.
     */
    @Override
    public void showTimesLeftWarning(long authenticatorType, int remainingAttempts,
            Bundle bundle) {
        if (remainingAttempts < FAILED_ATTEMPTS_BEFORE_TIMEOUT) {
            mPasswordEntry.clearText();
            String warning = getResources().
                    getQuantityString(R.plurals.hw_authwidget_password_retry,
                            remainingAttempts, remainingAttempts);
            mErrorText.setText(warning);
        } else {
            mErrorText.setText("");
            mPasswordEntry.clearText();
        }
    }

    /**
     * Returns false so every editor action is left to the default handling.
     */
    public static class OnEditorActionListenerImpl implements TextView.OnEditorActionListener {
        private OnEditorActionListenerImpl() {
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    }
}
