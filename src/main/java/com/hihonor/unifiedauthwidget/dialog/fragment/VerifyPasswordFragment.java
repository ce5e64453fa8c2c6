/*
 * Shows a bottom-anchored, non-cancelable AlertDialog that asks for the lock-screen password,
 * checks it through LockScreenChecker and reports the outcome through dismiss(result). onCreate
 * creates the TimeKeeperAdapter with this fragment as its LockTimeListener and builds the dialog
 * in initView. onActivityCreated then sets the entry's input type and editor actions, so initView
 * must already have set mPasswordEntry. Each wrong password adds to the adapter's error count, and
 * when no chances remain the entry and the Confirm button are disabled. onTimeTick shows the lock
 * countdown, onTimeFinish turns input back on, and a uiMode change rebuilds the dialog by the same
 * steps.
 */
package com.hihonor.unifiedauthwidget.dialog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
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
import android.widget.TextView;

import coau.TimeTick;
import coau.LockTimeListener;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.UnifiedResultCode;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.SecureAccessibilityDelegate;
import com.hihonor.unifiedauthwidget.common.utils.view.EditTextUtils;
import com.hihonor.unifiedauthwidget.dialog.LockScreenChecker;
import com.hihonor.unifiedauthwidget.dialog.TimeKeeperAdapter;
import com.hihonor.unifiedauthwidget.dialog.util.LayoutUtil;

/**
 * 密码的fragment界面
 */
public class VerifyPasswordFragment extends PasswordVerificationBaseFragment
        implements LockTimeListener {
    public static final String TAG = "VerifyPasswordFragment";

    /**
     * Name passed to TimeKeeperAdapter.newInstance, together with this listener, in onCreate.
     */
    public static final String DEFAULT_TICKER_NAME = "check_password";

    /**
     * Delay in milliseconds before the soft keyboard is requested. Used both when input opens in
     * initInputBox and when the lock ends in onTimeFinish.
     */
    public static final int DEFAULT_DELAY_MILLIS = 200;
    public static final int ANNOUNCE_DELAY_MILLIS = 800;

    /**
     * Values of the inherited mPwdType handled by handlePasswordEntry; any other value ends the
     * flow with ERROR_TYPE_NOT_SUPPORT.
     */
    public static final int PWD_TYPE_NUM = 1;
    public static final int PWD_TYPE_COMPLEX = 2;

    /**
     * Letter spacing in ems, applied to the entry only for complex passwords.
     */
    public static final float MIX_WORD_LETTER_SPACE = 0.2f;

    // 密码最小长度
    public static final int PWD_MIN_LENGTH = 4;

    // 密码框末尾图标索引
    public static final int DRAWABLE_WIDTH_INDEX = 2;

    /**
     * Dialog created by showDialog. It is nulled on dismiss in onDestroy and on a uiMode change,
     * so the callbacks that null-check it skip it afterwards.
     */
    public AlertDialog mAlertDialog;
    public AlertDialog.Builder mAlertDialogBuilder;
    public EditText mPasswordEntry;
    public TextView mErrorText;

    public LockScreenChecker mLockChecker;
    public String mFragmentTitle;

    public Activity mParentActivity;

    /**
     * uiMode recorded at the end of each initView. -1 means the view was never built, so
     * onConfigurationChanged ignores changes until then.
     */
    public int mCurrentUiMode = -1;

    // 首次显示倒计时信息时进行无障碍播报
    public boolean mIsFirstCreate = true;

    // 密码明文密文切换
    public boolean isPlainTextHide = true;

    @Override
    public void hideKeyboard() {
        if (mPasswordEntry == null) {
            Logger.error(TAG, "mPasswordEntry is null");
            return;
        }
        // The window token comes from the entry; the null check above covers calls made before
        // initView ran.
        LayoutUtil.hideKeyboard(getContext(), mPasswordEntry.getWindowToken());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so the entry created by initView is available. If onCreate returned
        // early it is still null and initPasswordEntry only logs.
        initPasswordEntry();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig == null) {
            Logger.error(TAG, "onConfigurationChanged: The newConfig is null.");
            return;
        }
        // For example, a day/night switch changes uiMode: the old dialog is dismissed and a fresh
        // view and dialog are built for the new mode. A first call while mCurrentUiMode is still
        // -1 changes nothing.
        if (mCurrentUiMode != -1 && mCurrentUiMode != newConfig.uiMode) {
            Logger.info(TAG, "onConfigurationChanged: uiMode changed");
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            initView();
            // Repeated because initView replaced mPasswordEntry with a new, unconfigured EditText.
            initPasswordEntry();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Security window and title are set before the activity null check, and initTitle itself
        // reads getActivity().
        setSecurityWindow();
        initTitle();
        mParentActivity = getActivity();
        if (mParentActivity == null) {
            Logger.error(TAG, "onCreate: The activity is null.");
            return;
        }
        mParentActivity.setTheme(R.style.DialogTheme);
        // The adapter must exist before initView, which asks it for remaining chances to choose
        // between the countdown and the normal prompt.
        mTimeKeeperAdapter = TimeKeeperAdapter.newInstance(mParentActivity.getApplicationContext(),
                DEFAULT_TICKER_NAME, this);
        if (mTimeKeeperAdapter == null) {
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        // Paired with unregisterObserver in onDestroy.
        mTimeKeeperAdapter.registerObserver();
        mLockChecker = new LockScreenChecker(mParentActivity.getApplicationContext());
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the activity makes later showInputKeyboard(int) and initView calls return early
        // after destruction.
        mParentActivity = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mTimeKeeperAdapter != null) {
            mTimeKeeperAdapter.unregisterObserver();
            mTimeKeeperAdapter = null;
        }
    }

    @Override
    public void onTimeFinish() {
        // getResources in showCountdownLockTime needs an attached fragment, so timer callbacks
        // that arrive while it is not added are ignored.
        if (!isAdded()) {
            Logger.warn(TAG, "onTimeFinish: This fragment not add to show.");
            return;
        }
        // Lock over: enable the entry and Confirm and clear the countdown, then bring up the
        // keyboard after the default delay.
        refreshUiItems();
        showInputKeyboard(DEFAULT_DELAY_MILLIS);
    }

    @Override
    public void onTimeTick(TimeTick timeTick) {
        if (!isAdded()) {
            Logger.warn(TAG, "onTimeTick: This fragment not add to show.");
            return;
        }
        showCountdownLockTime(parseTimeInfo(timeTick));
    }

    /**
     * 延迟弹出键盘
     */
    private void showInputKeyboard(int delayMillis) {
        // Posting needs the activity window's decor view; with no activity or no window, no
        // keyboard is requested.
        if (mParentActivity == null) {
            return;
        }
        Window window = mParentActivity.getWindow();
        if (window == null) {
            return;
        }
        // The Runnable calls the no-argument overload on the UI thread delayMillis later, e.g. 200
        // ms after initInputBox requested focus.
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                showInputKeyboard();
            }
        }, delayMillis);
    }

    private void showInputKeyboard() {
        Context context = getContext();
        // Context is checked again when the post runs, because the fragment may have been detached
        // in the meantime.
        if (context != null && mPasswordEntry != null) {
            LayoutUtil.showKeyboard(context, mPasswordEntry);
        }
    }

    /**
     * 初始化界面title：
     * 优先展示从Activity传过来的密码标题，其次根据mTitle拼接，默认为空
     */
    private void initTitle() {
        // mPasswordTitle and mTitle come from the base class. mTitle is inserted into the
        // enter-password template, and when neither is set the title is empty.
        if (mPasswordTitle != null) {
            mFragmentTitle = mPasswordTitle;
        } else if (mTitle != null) {
            mFragmentTitle = getActivity().getResources()
                    .getString(R.string.unified_authwidget_title_enter_pwd, mTitle);
        } else {
            mFragmentTitle = "";
        }
    }

    private void initView() {
        if (mParentActivity == null) {
            Logger.error(TAG, "mParentActivity is null");
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        // Each call inflates a new layout, so every view field below points at the newest dialog
        // content.
        View view = LayoutInflater.from(mParentActivity)
                .inflate(R.layout.unifiedauthwidget_fragment_verify_password, null);
        mPasswordEntry = view.findViewById(R.id.password_entry);
        mPasswordEntry.setTextColor(
                GlobalContext.getContext().getColor(R.color.password_default_color));
        EditTextUtils.disableCopyAndPaste(mPasswordEntry);
        AccessibilityHelper.getInstance(mParentActivity)
                .setImportantForAccessibilityIfOpened(mPasswordEntry);
        // The secure delegate is installed only when a screen reader is on.
        if (AccessibilityHelper.getInstance(mParentActivity).isScreenReaderEnable()) {
            mPasswordEntry.setAccessibilityDelegate(new SecureAccessibilityDelegate());
        }
        // Needs mPasswordEntry assigned above, because it reads the entry's end drawable.
        initHidePlainTextView();
        mErrorText = view.findViewById(R.id.password_error_info);
        // Scrolling movement lets long error and title text scroll inside their views.
        mErrorText.setMovementMethod(ScrollingMovementMethod.getInstance());
        final TextView title = view.findViewById(R.id.title_text);
        title.setMovementMethod(ScrollingMovementMethod.getInstance());
        title.setText(mFragmentTitle);
        // The dialog is shown before the lock check so that disablePositiveButton in initInputBox
        // can find the Confirm button, which AlertDialog creates only during show.
        showDialog(view);
        if (isTimekeeperLocked()) {
            // Reset so showCountdownLockTime announces the countdown once for this freshly built
            // view.
            mIsFirstCreate = true;
            TimeTick timeTick = mTimeKeeperAdapter.getTimeTickInfo();
            TimeKeeperAdapter.TimerRemainMsg msg = parseTimeInfo(timeTick);
            showCountdownLockTime(msg);
        } else {
            // Not locked: instead of a countdown, the error line goes to the inherited
            // initForbidBiometricType together with three message ids.
            initForbidBiometricType(mErrorText,
                    R.string.unified_authwidget_title_face_fp_forbidden_use_pwd,
                    R.string.unified_authwidget_title_face_forbidden_use_pwd,
                    R.string.unified_authwidget_title_fp_forbidden_enter_pwd);
        }
        initInputBox();
        mCurrentUiMode = getCurrentUiMode(mParentActivity);
    }

    /**
     * A null adapter counts as locked, so input stays disabled. Otherwise the state is locked when
     * the remaining chances are 0 or below.
     */
    private boolean isTimekeeperLocked() {
        if (mTimeKeeperAdapter == null) {
            Logger.error(TAG, "isTimekeeperLocked: Time keeper is null.");
            return true;
        }
        return mTimeKeeperAdapter.getRemainingChance() <= 0;
    }

    /**
     * 初始化输入框
     * 如果已被锁定则禁用输入框和确认按钮
     * 如果未被锁定则启用输入框并且获取焦点弹出键盘
     */
    private void initInputBox() {
        if (mPasswordEntry == null) {
            return;
        }
        // Locked: the entry, its focus and Confirm are disabled; initView has already set the
        // countdown text.
        if (isTimekeeperLocked()) {
            mPasswordEntry.setEnabled(false);
            mPasswordEntry.setFocusable(false);
            mPasswordEntry.setFocusableInTouchMode(false);
            disablePositiveButton();
        } else {
            mPasswordEntry.setEnabled(true);
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setFocusableInTouchMode(true);
            mPasswordEntry.requestFocus();
            showInputKeyboard(DEFAULT_DELAY_MILLIS);
        }
    }

    /**
     * Undoes the locked state set by initInputBox or updateErrorText. Each view is checked on its
     * own, so one null view does not stop the others from being restored.
     */
    private void refreshUiItems() {
        if (mPasswordEntry != null) {
            mPasswordEntry.setEnabled(true);
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setFocusableInTouchMode(true);
            mPasswordEntry.requestFocus();
        } else {
            Logger.error(TAG, "refreshUiItems: mPasswordEntry is null.");
        }

        if (mErrorText != null) {
            mErrorText.setText("");
            mErrorText.setVisibility(View.INVISIBLE);
        } else {
            Logger.error(TAG, "refreshUiItems: mErrorText is null.");
        }

        if (mAlertDialog != null) {
            Button positiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setClickable(true);
                positiveButton.setEnabled(true);
            } else {
                Logger.error(TAG, "refreshUiItems: positiveButton is null.");
            }
        } else {
            Logger.error(TAG, "refreshUiItems: mAlertDialog is null.");
        }
    }

    private void showCountdownLockTime(TimeKeeperAdapter.TimerRemainMsg timerRemainMsg) {
        if (mPasswordEntry != null) {
            // Any partly typed password is cleared whenever countdown text is shown.
            mPasswordEntry.setText("");
        } else {
            Logger.error(TAG, "showCountdownLockTime: mPasswordEntry is null.");
        }
        if (mErrorText == null) {
            Logger.error(TAG, "showCountdownLockTime: mErrorText is null.");
            return;
        }
        if (timerRemainMsg == null) {
            Logger.error(TAG, "showCountdownLockTime: timerRemainMsg is null.");
            return;
        }
        mErrorText.setVisibility(View.VISIBLE);
        int stringResourceId = timerRemainMsg.getStringResourceId();
        // The remaining time both selects the plural form and fills its placeholder, e.g. a count
        // of 30 picks the form for 30 and inserts 30.
        mErrorText.setText(getResources().getQuantityString(stringResourceId,
                timerRemainMsg.getRemainTime(), timerRemainMsg.getRemainTime()));

        // 首次仅播放状态提示
        if (mIsFirstCreate) {
            mErrorText.announceForAccessibility(mErrorText.getText());
            mIsFirstCreate = false;
        }
    }

    private void showDialog(View dialogContent) {
        if (mParentActivity == null) {
            return;
        }
        initAlertDialogBuilderButton(dialogContent);
        // The builder already holds the view and buttons; Confirm's real click handler is attached
        // only in onShow.
        mAlertDialog = mAlertDialogBuilder.create();
        if (mAlertDialog == null) {
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        Window window = mAlertDialog.getWindow();
        if (window == null) {
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }

        // The button's click listener is replaced after show because AlertDialog closes itself
        // after a builder button's handler runs. The view listener keeps the dialog open, so a
        // wrong password can be retried.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mAlertDialog == null) {
                    return;
                }
                mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Text shorter than PWD_MIN_LENGTH is ignored silently,
                                        // e.g. 3 characters send nothing to the checker.
                                        if (mPasswordEntry == null
                                                || mPasswordEntry.getText() == null
                                                || mPasswordEntry.getText().length() < PWD_MIN_LENGTH){
                                            return;
                                        }
                                        Logger.info(TAG, "check entry text");
                                        checkLockPassword(
                                                mPasswordEntry.getText().toString(),
                                                UserHandleEx.myUserId());
                                    }
                                });
            }
        });
        // Resize mode makes the window resize for the keyboard. FLAG_SECURE blocks screenshots and
        // screen recording of the password window.
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        mAlertDialog.show();
    }

    // 设置可见密码框，点击切换是否明文密文
    private void initHidePlainTextView() {
        // Each rebuild starts in the hidden state, showing the end drawable from the layout.
        isPlainTextHide = true;
        // Index 2 of the relative drawables is the end icon; without one, no toggle is installed.
        Drawable hidePlainTextDrawable = mPasswordEntry.getCompoundDrawablesRelative()[2];
        if (hidePlainTextDrawable == null) {
            Logger.error(TAG, "initEyeView: drawable null");
            return;
        }

        if (getResources() == null) {
            return;
        }
        int imageWidth = hidePlainTextDrawable.getBounds().width();
        Drawable viewPlainTextDrawable = getResources().getDrawable(R.drawable.ic_eye_open);
        // The open-eye icon copies the closed icon's bounds, so both occupy the same spot when
        // swapped.
        viewPlainTextDrawable.setBounds(hidePlainTextDrawable.getBounds());
        viewPlainTextDrawable.setTint(getResources().getColor(R.color.password_default_color));
        hidePlainTextDrawable.setTint(getResources().getColor(R.color.password_default_color));

        mPasswordEntry.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The tap zone is the icon width plus right padding at the right edge. For
                // example, width 600, icon 48 and padding 24 give 528 < x < 600, with y inside the
                // view.
                float clickAreaLeft = v.getWidth() - imageWidth - mPasswordEntry.getPaddingRight();
                float clickAreaRight = v.getWidth();
                float clickAreaTop = v.getHeight();
                float rawX = event.getX();
                float rawY = event.getY();
                boolean isHided = rawX < clickAreaRight && rawX > clickAreaLeft
                        && rawY > 0 && rawY < clickAreaTop;
                if (!isHided) {
                    return false;
                }
                // Flips the state, then swaps the icon and the transformation to match. The
                // listener returns false, so the EditText still handles the touch itself.
                isPlainTextHide = !isPlainTextHide;
                if (isPlainTextHide) {
                    mPasswordEntry.setCompoundDrawables(null, null, hidePlainTextDrawable,
                            null);

                    // 密码框设置密文
                    mPasswordEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    hidePlainTextDrawable.setTint(
                            getResources().getColor(R.color.password_default_color));
                } else {
                    mPasswordEntry.setCompoundDrawables(null, null, viewPlainTextDrawable, null);

                    // 密码框设置明文
                    mPasswordEntry.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    viewPlainTextDrawable.setTint(
                            getResources().getColor(R.color.password_default_color));
                }
            }
            return false;
        });
    }

    private void initAlertDialogBuilderButton(View view) {
        mAlertDialogBuilder = new AlertDialog.Builder(mParentActivity);
        mAlertDialogBuilder.setView(view);
        // Outside taps and back do not cancel the dialog; back is reported through the key
        // listener below instead.
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Reports cancel once, on the release of a non-repeated back press. Returning
                // false leaves the event to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && event.getRepeatCount() == 0) {
                    Logger.error(TAG, "onKey: User quit.");
                    dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
                }
                return false;
            }
        });
        mAlertDialogBuilder.setNegativeButton(R.string.unified_authwidget_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
                    }
                });
        // The empty handler only makes the Confirm button exist; showDialog replaces its click
        // listener in onShow.
        mAlertDialogBuilder.setPositiveButton(R.string.unified_authwidget_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    private void initPasswordEntry() {
        if (mPasswordEntry == null) {
            Logger.error(TAG, "onActivityCreated: The password entry is null.");
            return;
        }
        handlePasswordEntry();
        mPasswordEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action with fewer than 4 characters is consumed without a check.
                if (mPasswordEntry.getText().length() < PWD_MIN_LENGTH) {
                    Logger.error(TAG, "onEditorAction: Illegal text length.");
                    return true;
                }

                // Next, Done and the IME_NULL Enter action all submit. The branches are exclusive,
                // so one check runs per action.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    checkLockPassword(mPasswordEntry.getText().toString(),
                            UserHandleEx.myUserId());
                }

                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    checkLockPassword(mPasswordEntry.getText().toString(), UserHandleEx.myUserId());
                }
                return true;
            }
        });

        mPasswordEntry.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void handlePasswordEntry() {
        // Numeric type keeps the input type from the layout. Complex switches to a masked text
        // password with wider letter spacing. Anything else ends the flow with
        // ERROR_TYPE_NOT_SUPPORT.
        switch (mPwdType) {
            case PWD_TYPE_NUM: {
                Logger.info(TAG, "onActivityCreated: Type is num.");
                break;
            }
            case PWD_TYPE_COMPLEX: {
                mPasswordEntry.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mPasswordEntry.setLetterSpacing(MIX_WORD_LETTER_SPACE);
                mPasswordEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
                Logger.info(TAG, "onActivityCreated: Type is text.");
                break;
            }
            default: {
                Logger.info(TAG, "onActivityCreated: Unavailable type.");
                dismiss(UnifiedResultCode.ERROR_TYPE_NOT_SUPPORT);
                break;
            }
        }
    }

    private void checkLockPassword(String password, int userId) {
        // Empty passwords never reach the checker.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        mLockChecker.checkPassword(password, userId, new LockScreenChecker.OnCheckCallback() {
            @Override
            public void onChecked(boolean matched) {
                // A mismatch is counted against the time keeper before updateErrorText reads the
                // remaining chances.
                if (!matched) {
                    mErrorText.setVisibility(View.VISIBLE);
                    mTimeKeeperAdapter.addErrorCount();
                    updateErrorText();
                } else {
                    mErrorText.setVisibility(View.GONE);
                    // On a match, the error count and the biometric timeout are reset and a
                    // broadcast is sent before 0 is reported as the result.
                    mTimeKeeperAdapter.resetErrorCount(getActivity().getApplicationContext());
                    resetBiometricAuthTimeout();
                    sendCheckBroadcast();
                    dismiss(0);
                }
            }
        });
    }

    private void updateErrorText() {
        // Exactly zero chances left means the last try was used, so the entry and Confirm are
        // disabled. Otherwise the text is selected, so typing replaces it, and the retry hint is
        // shown.
        if (mTimeKeeperAdapter.getRemainingChance() == 0) {
            mPasswordEntry.setFocusable(false);
            mPasswordEntry.setEnabled(false);
            disablePositiveButton();
            Logger.error(TAG, "updateErrorText: Multiple PIN-Authentication failed.");
            return;
        }
        mPasswordEntry.setEnabled(true);
        mPasswordEntry.setFocusable(true);
        mPasswordEntry.setFocusableInTouchMode(true);
        mPasswordEntry.selectAll();
        updateDetailErrorText(
                mErrorText,
                R.string.unified_authwidget_hint_pwd_error,
                R.plurals.unified_authwidget_hint_pwd_retry_s5);
    }

    /**
     * Called on both lock paths. Before the dialog exists or after it is cleared, it only logs.
     */
    private void disablePositiveButton() {
        if (mAlertDialog != null) {
            Button positiveButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setClickable(false);
                positiveButton.setEnabled(false);
            }
        } else {
            Logger.error(TAG, "disablePositiveButton: mAlertDialog is null.");
        }
    }

    /**
     * Does not close the dialog itself; it only forwards the result code to the inherited
     * sendCheckResult, with 0 meaning success.
     */
    private void dismiss(int result) {
        Logger.info(TAG, "dismiss: This dialog has been dismissed.");
        sendCheckResult(result);
    }
}
