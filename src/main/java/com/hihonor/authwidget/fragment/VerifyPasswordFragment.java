/*
 * Shows a non-cancelable password dialog anchored to the bottom of the screen, drawn over other
 * windows, and passes what the user types to the inherited credential check. onCreate inflates the
 * layout, configures the builder, creates and shows the dialog, then focuses the entry.
 * onActivityCreated then either locks the UI or sets the input type and the IME submit listener.
 * The IME action, the positive button and the base class's lockout and retry callbacks share
 * mPasswordEntry, mErrorText and mAlertDialog, so those callbacks expect onCreate to have run
 * fully. Back and Cancel both dismiss the dialog and report a cancel with distinct state codes.
 */
package com.hihonor.authwidget.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.authwidget.R;
import com.hihonor.authwidget.util.HwLogUtil;
import com.hihonor.authwidget.util.LayoutUtil;
import com.hihonor.authwidget.util.SecurityUtility;

/**
 * The verify password fragment class.
 */
public class VerifyPasswordFragment extends VerificationBaseFragment {
    public static final String TAG = "VerifyPasswordFragment";

    /**
     * showTimesLeftWarning sets retry text only once fewer attempts than this remain.
     */
    public static final int FAILED_ATTEMPTS_BEFORE_TIMEOUT = 5;

    /**
     * Delay in milliseconds before the soft keyboard is shown after the entry is focused, used by
     * both initInputBox and setUILockStatus.
     */
    public static final int DEFAULT_DELAY_MILLIS = 200;

    /**
     * Index into getCompoundDrawables, whose array is ordered left, top, right, bottom, so 2 picks
     * the right-side toggle icon.
     */
    public static final int DRAWABLE_WIDTH_INDEX = 2;

    /**
     * Shortest text that the IME action and the positive button will submit; shorter input is
     * ignored.
     */
    public static final int PWD_MIN_LENGTH = 4;

    /**
     * The password entry.
     */
    public EditText mPasswordEntry;

    /**
     * The parent activity.
     */
    public Activity mParentActivity;

    /**
     * The dialog.
     */
    public AlertDialog mAlertDialog;

    /**
     * True while the password is masked; flipped by each tap on the toggle icon in
     * initHidePlainTextView.
     */
    public boolean isPlainTextHide = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity nothing is inflated and mPasswordEntry stays null, which
        // onActivityCreated checks for.
        mParentActivity = getActivity();
        if (mParentActivity == null) {
            HwLogUtil.e(TAG, "onCreate: The activity is null.");
            return;
        }
        View contentView = LayoutInflater.from(mParentActivity).inflate(R.layout.fragment_verify_password, null);
        mPasswordEntry = contentView.findViewById(R.id.password_entry);
        mPasswordEntry.setTextColor(getResources().getColor(R.color.password_default_color));
        initHidePlainTextView();
        mErrorText = contentView.findViewById(R.id.password_error_info);
        int textColorPrimaryInverse = 33620201;
        int textColorError = 33620207;
        setViewStyle(mErrorText, android.R.attr.colorError, textColorPrimaryInverse, textColorError);
        mProgressBar = contentView.findViewById(R.id.progress_bar);
        mProgressBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Lets long error messages scroll inside the text view instead of being clipped.
        mErrorText.setMovementMethod(ScrollingMovementMethod.getInstance());
        checkRootErrorText();
        // The builder must get its view and buttons before showDialog calls create(), and the
        // dialog must exist before initInputBox focuses the entry.
        mAlertDialogBuilder = new AlertDialog.Builder(mParentActivity);
        attachDlgDoubleTitle(null, null);
        initAlertDialogBuilderButton(contentView);
        showDialog();
        initInputBox();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPasswordEntry == null) {
            HwLogUtil.e(TAG, "onActivityCreated: The password entry is null.");
            return;
        }

        // When already locked out, only the disabled UI is applied; the input type and submit
        // listener are set only on the unlocked path.
        if (isLocked()) {
            setUILockStatus(true);
        } else {
            handlePasswordEntry();
            mPasswordEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Text under four characters is not submitted, and returning false in every
                    // case leaves the default IME handling in place.
                    if (mPasswordEntry.getText().length() < PWD_MIN_LENGTH) {
                        HwLogUtil.e(TAG, "onEditorAction: Illegal text length.");
                        return false;
                    }
                    // Next, Done and the null action sent for the Enter key all submit the same
                    // way.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        checkLockPassword(mPasswordEntry.getText().toString(), UserHandleEx.myUserId());
                    }
                    if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                        checkLockPassword(mPasswordEntry.getText().toString(), UserHandleEx.myUserId());
                    }
                    return false;
                }
            });
            mPasswordEntry.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
    }

    private void handlePasswordEntry() {
        // An auth type of 16 switches the entry to masked text input, 1 keeps the input type from
        // the layout, and any other value closes the host activity.
        if (mAuthTypeInUse == 16L) {
            mPasswordEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
            HwLogUtil.i(TAG, "onActivityCreated: Type is text.");
        } else if (mAuthTypeInUse == 1L) {
            HwLogUtil.i(TAG, "onActivityCreated: Type is num.");
        } else {
            HwLogUtil.i(TAG, "onActivityCreated: Unavailable type.");
            if (mParentActivity != null) {
                mParentActivity.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the fragment; clearing the
        // references makes later null checks skip the dialog.
        mParentActivity = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        super.onDestroy();
    }

    @Override
    public void showLockedOutWithDurationPrompt(long contextId, long durationInMillis, Bundle bundle) {
        // A positive duration shows the remaining lockout time built from a tick record; zero or
        // less falls back to the warning string from the intent, or empty text when it is absent.
        if (durationInMillis > 0) {
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(getRemainingLockoutTime(getContext(),
                    createTimeTickInfo(durationInMillis)));
        } else {
            mErrorText.setText(getStringValueFromIntent("keyLockWarningString").orElse(""));
        }
    }

    @Override
    public void setUILockStatus(boolean isLocked) {
        // Locks or unlocks both the entry and the confirm button; it reads mAlertDialog and
        // mParentActivity, so it must only run while the dialog from showDialog is alive.
        mPasswordEntry.setFocusable(!isLocked);
        mPasswordEntry.setEnabled(!isLocked);
        mPasswordEntry.setFocusableInTouchMode(!isLocked);
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!isLocked);
        if (!isLocked) {
            mPasswordEntry.requestFocus();
            HwLogUtil.i(TAG, "unlocked and secure keyboard showing.");
            // The keyboard request is posted on the decor view with a 200 ms delay, after focus
            // has been requested.
            mParentActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LayoutUtil.showKeyboard(VerifyPasswordFragment.this.getContext(), mPasswordEntry);
                    HwLogUtil.i(TAG, "unlocked and secure keyboard showing.");
                }
            }, DEFAULT_DELAY_MILLIS);
        }
    }

    @Override
    public void showTimesLeftWarning(long contextId, int remainingAttempts, Bundle bundle) {
        // Selecting the old text lets the next keystroke replace the wrong password. With 3
        // attempts left the plural retry string is filled with 3; at 5 or more the text view is
        // shown with whatever it already held.
        mPasswordEntry.selectAll();
        mErrorText.setVisibility(View.VISIBLE);
        if (remainingAttempts < FAILED_ATTEMPTS_BEFORE_TIMEOUT) {
            mErrorText.setText(this.getResources().getQuantityString(R.plurals.hw_authwidget_password_retry,
                    remainingAttempts, remainingAttempts));
        }
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // GONE also removes the bar's space from the layout.
        mProgressBar.setVisibility(View.GONE);
    }


    private void checkLockPassword(String password, int userId) {
        // Empty input is dropped; otherwise the text goes to the base class check together with
        // the current auth type.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        onCheckCredential(mAuthTypeInUse, password);
    }

    private void initAlertDialogBuilderButton(View contentView) {
        mAlertDialogBuilder.setView(contentView);
        // Not cancelable, so outside taps do not close it; exits go through the key listener or
        // the buttons, which report the result.
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Key repeats from holding back are ignored, as only events with a repeat
                    // count of zero are handled; returning false keeps default key handling.
                    if (keyEvent.getRepeatCount() == 0) {
                        HwLogUtil.e(TAG, "onKey: User quit.");
                        dismissAndNotify(false, 3);
                    }
                }
                return false;
            }
        });
        mAlertDialogBuilder.setNegativeButton(R.string.hw_authwidget_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissAndNotify(false, 2);
            }
        });
        // Once the dialog is shown, showDialog puts its own click listener on this button, which
        // applies the same length rule and keeps the dialog open.
        mAlertDialogBuilder.setPositiveButton(R.string.hw_authwidget_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mPasswordEntry != null && mPasswordEntry.getText() != null
                    && mPasswordEntry.getText().length() >= PWD_MIN_LENGTH) {
                    checkLockPassword(mPasswordEntry.getText().toString(), UserHandleEx.myUserId());
                }
            }
        });
    }

    private void dismissAndNotify(boolean isSuccess, int credentialState) {
        // The dialog is dismissed and nulled before notifying, so a repeated call skips the
        // dismissal but still reports the cancel and result.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        onCanceled(mAuthTypeInUse, credentialState);
        setCheckResult(isSuccess);
    }

    private void initInputBox() {
        if (mPasswordEntry == null) {
            return;
        }
        mPasswordEntry.setEnabled(true);
        // Make the entry focusable so that the soft keyboard can be shown.
        mPasswordEntry.setFocusable(true);
        mPasswordEntry.setFocusableInTouchMode(true);
        mPasswordEntry.requestFocus();
        if (mParentActivity == null) {
            return;
        }
        Window window = mParentActivity.getWindow();
        if (window == null) {
            return;
        }
        // The keyboard request waits 200 ms and rechecks context, entry and lock state, since the
        // fragment may have been detached or locked out in the meantime.
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                Context ctx = getContext();
                if (ctx != null && mPasswordEntry != null) {
                    if (!isLocked()) {
                        // Show the soft keyboard after a short delay.
                        LayoutUtil.showKeyboard(ctx, mPasswordEntry);
                    }
                }
            }
        }, DEFAULT_DELAY_MILLIS);
    }

    private void showDialog() {
        if (mParentActivity == null) {
            return;
        }
        // A null dialog or window closes the host activity instead of showing anything.
        mAlertDialog = mAlertDialogBuilder.create();
        if (mAlertDialog == null) {
            // failed alert dialog creation.
            mParentActivity.finish();
            return;
        }
        Window window = mAlertDialog.getWindow();
        if (window == null) {
            // failed window creation.
            mParentActivity.finish();
            return;
        }

        // Without an own click listener, clicking the button always dismisses the dialog.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Setting the button's own View listener bypasses the dialog's default dismiss, so
                // a wrong password leaves the dialog open for another try.
                Button positiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mPasswordEntry != null && mPasswordEntry.getText() != null
                            && mPasswordEntry.getText().length() >= PWD_MIN_LENGTH) {
                            checkLockPassword(mPasswordEntry.getText().toString(),
                                    UserHandleEx.myUserId());
                        }
                    }
                });
            }
        });

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The overlay type puts the dialog above other apps' windows; Android only allows it for
        // apps holding the draw-over-other-apps permission.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        window.setAttributes(layoutParams);

        // Ensure that the dialog is raised when the soft keyboard pops up above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Display at the bottom center of the screen.
        window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        // Prevent screenshots and screen recording.
        SecurityUtility.setScreenSecurity(window);
        mAlertDialog.show();
    }

    private void initHidePlainTextView() {
        // Continues only when the layout gives the entry a right-hand drawable, which serves as
        // the show/hide toggle.
        Drawable hidePlaintext = mPasswordEntry.getCompoundDrawables()[DRAWABLE_WIDTH_INDEX];
        if (hidePlaintext == null) {
            return;
        }

        if (getResources() == null) {
            return;
        }

        int hidePlaintextWidth = hidePlaintext.getBounds().width();
        Drawable showPlaintext = getResources().getDrawable(R.drawable.ic_eye_open);

        // The open-eye icon copies the closed icon's bounds because setCompoundDrawables uses each
        // drawable's own bounds, so both icons occupy the same area.
        showPlaintext.setBounds(hidePlaintext.getBounds());
        showPlaintext.setTint(getResources().getColor(R.color.password_default_color));
        hidePlaintext.setTint(getResources().getColor(R.color.password_default_color));

        mPasswordEntry.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit area runs from the icon's left edge, counting right padding, to the
                // view's right edge. Example: width 600, icon width 48 and right padding 24 give x
                // strictly between 528 and 600, at any y inside the view.
                float hidePlaintextBtnAreaStart =
                        view.getWidth() - hidePlaintextWidth - mPasswordEntry.getPaddingRight();
                float hidePlaintextBtnAreaEnd = view.getWidth();
                float hidePlaintextBtnAreaHeight = view.getHeight();
                float xCoordinate = event.getX();
                float yCoordinate = event.getY();
                if ((xCoordinate < hidePlaintextBtnAreaEnd) && (xCoordinate > hidePlaintextBtnAreaStart)
                        && (yCoordinate > 0) && (yCoordinate < hidePlaintextBtnAreaHeight)) {
                    // Each tap in the area flips the mask: masked shows the closed icon with
                    // PasswordTransformationMethod, unmasked shows the open-eye icon with
                    // HideReturnsTransformationMethod, which displays the characters.
                    isPlainTextHide = !isPlainTextHide;
                    if (isPlainTextHide) {
                        mPasswordEntry.setCompoundDrawables(null, null, hidePlaintext, null);
                        mPasswordEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        hidePlaintext.setTint(getResources().getColor(R.color.password_default_color));
                    } else {
                        mPasswordEntry.setCompoundDrawables(null, null, showPlaintext, null);
                        mPasswordEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        showPlaintext.setTint(getResources().getColor(R.color.password_default_color));
                    }
                }
            }
            // Returning false lets the EditText still handle the touch, such as placing the
            // cursor.
            return false;
        });
    }
}
