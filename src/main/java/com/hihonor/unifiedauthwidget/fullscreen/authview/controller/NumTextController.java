/*
 * Drives the credential input area of a full-screen authentication screen. initViews picks one
 * input mode from the password type codes: a PinEditText, a fixed-password EditText with OK and
 * cancel buttons, or a pattern view. Typed or drawn input is forwarded to the registered
 * OnPasswordCheckListener, and callers report results back through showInputErrorAction,
 * showPasswordErrorHint and vibrate. showKeyboard drives focus and the soft keyboard.
 * mPasswordEntry and mLockPatternView are set during initViews and read by nearly every public
 * method, and a main-looper Handler times the automatic clearing of the fixed-password error tip.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.android.widget.ErrorTipTextLayout;
import com.hihonor.android.widget.HwLockPatternViewEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.common.utils.view.EditTextUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.common.widget.LockPatternView;
import com.hihonor.unifiedauthwidget.common.widget.PinEditText;
import com.hihonor.unifiedauthwidget.common.widget.ThemeUtils;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.OnPasswordCheckListener;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.PasswordTextChangeListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Controls the PIN, fixed password and pattern input views.
 */
public class NumTextController {
    public static final String TAG = "NumTextController";

    /**
     * A target length equal to this selects the four-cell PinEditText; any other PIN length
     * selects the six-cell layout.
     */
    public static final int MAX_PASSWORD_PIN4_LENGTH = 4;

    public static final int MAX_PASSWORD_PIN6_LENGTH = 6;

    /**
     * Milliseconds the PinEditText stays in its error state, with input disabled, before it is
     * cleared and re-enabled.
     */
    public static final int PIN_ERROR_SHOW_DELAY_TIME = 400; // ms

    /**
     * Extra input-type bit that is combined only into INPUT_TYPE_FIXED_BLUR, so only the blur
     * theme's text password carries it.
     */
    public static final int IME_SCREEN_LOCKED_PASSWORD_STYLE = 0x01000000;
    /**
     * Numeric password input type, used by every PIN entry and by the numeric fixed-password
     * entry.
     */
    public static final int INPUT_TYPE_NUMBER = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    public static final int INPUT_TYPE_FIXED_WHITE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    public static final int INPUT_TYPE_FIXED_BLUR = IME_SCREEN_LOCKED_PASSWORD_STYLE | INPUT_TYPE_FIXED_WHITE;

    /**
     * Announced by accessibility for each digit typed through onNumberPasswordInput, so the digit
     * itself is not spoken.
     */
    public static final char CHAR_DOT = '\u2022';
    /**
     * ASCII CAN control character; when it arrives as the last character of the fixed entry,
     * mTextWatcher strips it and cancels the check.
     */
    public static final int ASCII_CAN_DEC = 0x18;
    /**
     * Milliseconds showKeyboard waits in the blur path before requesting focus on the entry.
     */
    public static final int KEYBOARD_SHOW_DELAY_TIME = 150;

    /**
     * Largest digit onNumberPasswordInput accepts; the accepted range is 0 to 9.
     */
    public static final int NUM_MAX = 9;
    /**
     * Code 1 always builds a PIN entry; code 2 defers to mLockScreenPwdType; any other code builds
     * no input view.
     */
    public int mPasswordType;
    /**
     * Codes read by initPassword: 1 and 2 build the fixed entry (2 numeric), 3 and 4 build the PIN
     * entry, and 5 builds the pattern view.
     */
    public int mLockScreenPwdType;
    public boolean mIsBlurTheme;

    public Context mContext;
    public TextView mPasswordForget = null;
    public TextView mPwdHintTv = null;
    public TextView mPwdErrorHintTv = null;
    public OnPasswordCheckListener mPasswordCheckListener;

    public HwLockPatternViewEx.OnPatternDetectListener mPatternDetectListener;

    /**
     * True only for lock screen type 2; selects the numeric input type and, in the blur theme, a
     * touch-blocked entry.
     */
    public boolean mIsNumber;
    /**
     * Derived once in the constructor from the length; when true, showInputErrorAction uses the
     * PinEditText error path instead of the lock-screen-type switch.
     */
    public boolean mIsPinType;
    /**
     * Chooses the PinEditText cell count; it can be replaced later by updatePinEditViewIfNeed.
     */
    public int mTargetPasswordLen;
    public Button mPasswordCancelBtn = null;
    public Button mPasswordOkBtn = null;
    public EditText mPasswordEntry = null;
    public LockPatternView mLockPatternView = null;
    public LinearLayout mLockScreenPwdLayout = null;
    public ErrorTipTextLayout mFixErrorTipTextLayout = null;
    public InputMethodManager mInputMethodManager;
    /**
     * Set by the default forget-password click handler and consumed, then reset, by
     * updatePinEditViewIfNeed.
     */
    public boolean mIsNeedUpdatePin;
    /**
     * Bound to the main looper; it only schedules mResetErrorRunnable.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Loaded once and reused by every vibrate call, so the listener set on it persists between
     * calls.
     */
    public Animation mShakeAnimation = null;
    /**
     * Remembers the last showPwdErrorHintView choice; a forced clear hides the hint as INVISIBLE
     * when true and GONE when false.
     */
    public boolean mIsShowErrorHintView = true;
    public PasswordTextChangeListener mPasswordTextChangeListener;
    /**
     * Read through isChecking; onNumberPasswordInput resets it to false on each accepted digit.
     */
    public boolean mIsChecking;
    /**
     * Milliseconds after which the fixed-password error tip is cleared automatically.
     */
    public static final int CLEAR_ERROR_HINT_DELAY_TIME = 3000;

    /**
     * Only stores configuration and loads the shake animation; no view is touched until initViews.
     * For example, a length of 4 or 6 gives mIsPinType true, and a length of 8 gives false.
     */
    public NumTextController(Context context, int passwordType, int passwordLen, int lockScreenPwdType, boolean isBlurTheme) {
        mContext = context;
        mIsBlurTheme = isBlurTheme;
        mPasswordType = passwordType;
        mLockScreenPwdType = lockScreenPwdType;
        mTargetPasswordLen = passwordLen;
        mIsPinType = passwordLen <= 6;
        mIsNeedUpdatePin = false;
        // Loaded from the application context, so the animation does not keep the passed context
        // alive.
        mShakeAnimation = AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.pwd_input_wrong_shake);
    }

    /**
     * Clears a drawn pattern by reading the private mLockPatternView field of the
     * HwLockPatternViewEx wrapper and invoking clearPattern on that inner view through reflection.
     * Every reflective failure is only logged, so on such a failure the pattern stays on screen
     * and no exception reaches the caller.
     */
    private void clearPattern(HwLockPatternViewEx hwLockPatternView) {
        if (hwLockPatternView == null) {
            return;
        }
        try {
            String methodName = "clearPattern";
            String className = "com.android.internal.widget.LockPatternView";
            Class<?> cls = Class.forName(className);
            Method getLockPatternViewMethod = cls.getDeclaredMethod(methodName);
            final Field lockPatternView = HwLockPatternViewEx.class.getDeclaredField("mLockPatternView");
            // The field is made accessible inside a privileged action, before Field.get is called
            // on it, so the read of the inner view is allowed.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Void run() {
                    lockPatternView.setAccessible(true);
                    return null;
                }
            });
            getLockPatternViewMethod.invoke(lockPatternView.get(hwLockPatternView));
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "clearPattern()# no such class: com.android.internal.widget.LockPatternView");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "clearPattern()# no such construct: clearPattern()");
        } catch (NoSuchFieldException e) {
            Logger.error(TAG, "clearPattern()# no such field: mLockPatternView");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "clearPattern()# IllegalAccessException");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "LockPatternHelper()# InvocationTargetException");
        }
    }

    /**
     * Only acts when the context is an Activity. It wraps the window attributes in LayoutParamsEx,
     * adds or clears hw flag 32 depending on flag, and then sets the window attributes again.
     */
    private void handleWindowRaiseFlag(Context context, boolean flag) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            WindowManagerEx.LayoutParamsEx attrsEx = new WindowManagerEx.LayoutParamsEx(
                    window.getAttributes());
            if (flag) {
                attrsEx.addHwFlags(32);
            } else {
                attrsEx.clearHwFlags(32);
            }
            window.setAttributes(window.getAttributes());
        }
    }

    /**
     * The default click handler only marks the PIN view for rebuilding; updateForgetPasswordText
     * can replace it with a caller's listener.
     */
    private void initForgetPassword(View v) {
        if (v != null) {
            mPasswordForget = v.findViewById(R.id.password_forget);
            AccessibilityHelper.getInstance(mContext).setImportantForAccessibilityIfOpened(mPasswordForget);
            EditTextUtils.setTextViewMovement(mContext, mPasswordForget);
            mPasswordForget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext != null) {
                        mIsNeedUpdatePin = true;
                    }
                }
            });
        }
    }

    /**
     * Looks up the normal hint and error hint views and lets their text scroll; later hint updates
     * are skipped if either lookup fails.
     */
    private void initHintText(View v) {
        if (v != null) {
            mPwdHintTv = v.findViewById(R.id.app_lock_pin_auth_hint_text_view);
            mPwdErrorHintTv = v.findViewById(R.id.app_lock_pin_auth_errorhint_text_view);
            EditTextUtils.setTextViewMovement(mContext, mPwdHintTv);
            EditTextUtils.setTextViewMovement(mContext, mPwdErrorHintTv);
        }
    }

    /**
     * The input method manager is kept only when the system service is really an
     * InputMethodManager; otherwise it stays null and showKeyboard returns early.
     */
    private void initPassword(View view) {
        if (mContext.getSystemService(Context.INPUT_METHOD_SERVICE) instanceof InputMethodManager) {
            mInputMethodManager = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mLockPatternView = view.findViewById(R.id.applock_input_pwd_pattern);
        // The pattern view is hidden first, so it becomes visible only when lock screen type 5 is
        // built.
        mLockPatternView.setVisibility(View.GONE);
        // Password type 1 builds the PIN entry whatever mLockScreenPwdType holds.
        if (mPasswordType == 1) {
            onInitPinEditText(view);
        } else if (mPasswordType == 2) {
            switch (mLockScreenPwdType) {
                case 1:
                case 2:
                    onInitFixedEditText(view, mLockScreenPwdType == 2);
                    break;
                case 3:
                case 4:
                    onInitPinEditText(view);
                    break;
                case 5:
                    onInitPatternView(view);
                    break;
                // An unknown lock screen type leaves every input view hidden and mPasswordEntry
                // null.
                default:
                    break;
            }
        }
    }

    /**
     * Builds the free-form fixed password entry. The blur theme uses its own entry view; the white
     * theme uses the normal entry and also reveals the error tip layout that showPasswordErrorHint
     * writes into.
     */
    private void onInitFixedEditText(View v, boolean isNumber) {
        Logger.info(TAG, "onInitFixedEditText isNumber:", isNumber);
        mIsNumber = isNumber;
        mPasswordCancelBtn = v.findViewById(R.id.app_lock_lockscreen_password_start);
        mPasswordOkBtn = v.findViewById(R.id.app_lock_lockscreen_password_end);
        mLockScreenPwdLayout = v.findViewById(R.id.applock_lockscreen_numpad_buttons_layout);
        if (mIsBlurTheme) {
            mPasswordEntry = v.findViewById(R.id.password_blur_entry);
        } else {
            mPasswordEntry = v.findViewById(R.id.password_entry);
            mFixErrorTipTextLayout = v.findViewById(R.id.error_tip_text_layout);
            mFixErrorTipTextLayout.setVisibility(View.VISIBLE);
        }
        AccessibilityHelper.getInstance(mContext).setSecureAccessibilityForView(mPasswordEntry);
        EditTextUtils.disableCopyAndPaste(mPasswordEntry);
        // Only in multi-window mode, the mask clears the bits of 0x12000000 from the entry's IME
        // options before the entry is shown.
        if (mContext instanceof Activity
                && MultiWindowsUtils.isInMultiWindowMode((Activity) mContext)) {
            final int mask = ~0x12000000;
            int option = mPasswordEntry.getImeOptions();
            option &= mask;
            mPasswordEntry.setImeOptions(option);
        }
        mPasswordEntry.setVisibility(View.VISIBLE);
        // The entry starts unfocusable and unfocused; showKeyboard later makes it focusable when
        // the keyboard is requested.
        mPasswordEntry.setFocusable(false);
        mPasswordEntry.clearFocus();
        if (mIsNumber && mIsBlurTheme) {
            Logger.info(TAG, "LockScreenPwdLayout mIsBlurTheme :" + mIsBlurTheme);
            mLockScreenPwdLayout.setVisibility(View.VISIBLE);
        } else {
            mLockScreenPwdLayout.setVisibility(View.VISIBLE);
        }
        // Input type chosen in order: numeric when mIsNumber; otherwise the blur variant with the
        // extra style bit, or the plain text password. For example, lock screen type 1 in the
        // white theme gives INPUT_TYPE_FIXED_WHITE.
        mPasswordEntry.setInputType(mIsNumber ? INPUT_TYPE_NUMBER :
                mIsBlurTheme ? INPUT_TYPE_FIXED_BLUR : INPUT_TYPE_FIXED_WHITE);
        onInitFixedEditTextListener(mIsNumber);
    }

    /**
     * OK submits the current text only when it is non-empty, and cancel always forwards onCancel.
     * Both read mPasswordCheckListener at click time, so the listener may be set after initViews.
     */
    private void onInitFixedEditTextListener(boolean isNumber) {
        mPasswordOkBtn.setOnClickListener(v -> {
            if (mPasswordCheckListener != null && mPasswordEntry.getText().toString().length() != 0) {
                mPasswordCheckListener.onCheck(mPasswordEntry.getText().toString());
            }
        });
        mPasswordCancelBtn.setOnClickListener(v -> {
            if (mPasswordCheckListener != null) {
                mPasswordCheckListener.onCancel();
            }
        });
        mPasswordEntry.addTextChangedListener(mTextWatcher);
        // For a numeric entry in the blur theme, the soft keyboard is kept hidden and the touch
        // listener returns true for every event, so the text changes only programmatically, for
        // example through onNumberPasswordInput.
        if (isNumber && mIsBlurTheme) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            mPasswordEntry.setCursorVisible(false);
            mPasswordEntry.setClickable(false);
            mPasswordEntry.setOnTouchListener((v, event) -> true);
        } else {
            // Other fixed entries mask the characters and submit from the keyboard's enter, done
            // or next action.
            mPasswordEntry.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            mPasswordEntry.setOnEditorActionListener(mOnEditorActionListener);
        }
    }

    /**
     * The pattern is drawn in white for the blur theme or a dark theme, and in the default pattern
     * color otherwise.
     */
    private void onInitPatternView(View v) {
        Logger.info(TAG, "onInitPatternView");
        AccessibilityHelper.getInstance(mContext).setImportantForAccessibilityIfOpened(mLockPatternView);
        mLockPatternView.setVisibility(View.VISIBLE);
        ((HwLockPatternViewEx) mLockPatternView).setColor(true,
                mIsBlurTheme || ThemeUtils.isDarkTheme(mContext) ? mContext.getColor(android.R.color.white
                        ) : mContext.getColor(R.color.lockpattern_default_color));
        // Attaches a detect listener set before initViews; a listener set afterwards is attached
        // by setPatternDetectListener.
        if (mPatternDetectListener != null) {
            ((HwLockPatternViewEx) mLockPatternView)
                    .setOnPatterDetectListener(mPatternDetectListener);
        }
    }

    /**
     * The lookup is cast to PinEditText, so the layout's PIN view must be that class. This also
     * runs again from updatePinEditViewIfNeed to change the cell count.
     */
    private void onInitPinEditText(View v) {
        mPasswordEntry = v.findViewById(R.id.applock_input_pwd_pin);
        AccessibilityHelper.getInstance(mContext).setSecureAccessibilityForView(mPasswordEntry);
        mPasswordEntry.setVisibility(View.VISIBLE);
        PinEditText pinEditText = (PinEditText) mPasswordEntry;
        // For example, a target length of 4 gives PIN_TYPE_FOUR, while 6 (or any other length)
        // gives PIN_TYPE_SIX.
        pinEditText.setPinType(mTargetPasswordLen == MAX_PASSWORD_PIN4_LENGTH ?
                PinEditText.PinType.PIN_TYPE_FOUR : PinEditText.PinType.PIN_TYPE_SIX);
        pinEditText.setEnabled(true);
        pinEditText.setCursorVisible(false);
        pinEditText.setFocusable(false);
        // Focusable in touch mode only in the white theme, so in the blur theme a tap does not
        // focus the entry.
        pinEditText.setFocusableInTouchMode(!mIsBlurTheme);
        pinEditText.setClickable(true);
        pinEditText.setInputType(INPUT_TYPE_NUMBER);
        // PinEditText reports the full PIN once all cells are filled, and the whole string is
        // passed on for checking.
        pinEditText.setPinEnteredListener(str -> {
            if (mPasswordCheckListener != null) {
                mPasswordCheckListener.onCheck(str.toString());
            }
        });
        // Only onTextChanged reports, so the change listener fires on every edit of the PIN,
        // including programmatic clears.
        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (mPasswordTextChangeListener != null) {
                    mPasswordTextChangeListener.onChange();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Only resizes the tip layout when it exists and sits in a RelativeLayout; otherwise the call
     * does nothing.
     */
    private void setErrorTipTextLayoutHeight(int height) {
        if (mFixErrorTipTextLayout != null
                && mFixErrorTipTextLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFixErrorTipTextLayout.getLayoutParams();
            params.height = height;
            mFixErrorTipTextLayout.setLayoutParams(params);
        }
    }

    /**
     * Uses the same reflective route as clearPattern, invoking enableInput or disableInput on the
     * inner pattern view. Failures are only logged, which leaves the input state unchanged.
     */
    private void setPatternEnable(HwLockPatternViewEx hwLockPatternView, boolean enable) {
        if (hwLockPatternView == null) {
            return;
        }
        try {
            String methodName = enable ? "enableInput" : "disableInput";
            String className = "com.android.internal.widget.LockPatternView";
            Class<?> cls = Class.forName(className);
            Method getLockPatternViewMethod = cls.getDeclaredMethod(methodName);
            final Field lockPatternView = HwLockPatternViewEx.class.getDeclaredField("mLockPatternView");
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Void run() {
                    lockPatternView.setAccessible(true);
                    return null;
                }
            });
            getLockPatternViewMethod.invoke(lockPatternView.get(hwLockPatternView));
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "setPatternEnable()# no such class: com.android.internal.widget.LockPatternView");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "setPatternEnable()# no such construct: enableInput or disableInput");
        } catch (NoSuchFieldException e) {
            Logger.error(TAG, "setPatternEnable()# no such field: mLockPatternView");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "setPatternEnable()# IllegalAccessException");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "LockPatternHelper()# InvocationTargetException");
        }
    }

    /**
     * Only PinEditText entries react. The entry shows its error state with input disabled; after
     * PIN_ERROR_SHOW_DELAY_TIME it is re-enabled, emptied and taken out of error. The delay is
     * posted on the view itself, not on mHandler, so removing callbacks from mHandler does not
     * stop it.
     */
    private void showPinError() {
        Logger.warn(TAG, "PinEditText error animation");
        if (!(mPasswordEntry instanceof PinEditText)) {
            return;
        }
        PinEditText pinEditText = (PinEditText) mPasswordEntry;
        pinEditText.setError(true);
        pinEditText.setInputEnabled(false);
        pinEditText.postDelayed(() -> {
            pinEditText.setInputEnabled(true);
            pinEditText.setText(null);
            pinEditText.setError(false);
        }, PIN_ERROR_SHOW_DELAY_TIME);
    }

    /**
     * Attached only to fixed-password entries. Each edit updates the OK button, clears any error
     * tip and notifies the text-change listener before checking for a cancel character.
     */
    public TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (mPasswordEntry == null || s == null) {
                Logger.error(TAG, "onTextChanged mPasswordEntry is null");
                return;
            }

            if (mPasswordOkBtn != null) {
                // OK is enabled only while the entry holds at least one character.
                mPasswordOkBtn.setEnabled(s.length() != 0);
            }
            if (mFixErrorTipTextLayout != null) {
                mFixErrorTipTextLayout.setError(null);
            }

            if (mPasswordTextChangeListener != null) {
                mPasswordTextChangeListener.onChange();
            }

            // A trailing CAN character cancels the input.
            if (s.length() > 0 && s.charAt(s.length() - 1) == ASCII_CAN_DEC) {
                // setText runs this watcher again with the trimmed text. For example, "12"
                // followed by CAN becomes "12", and onCancel fires once.
                mPasswordEntry.setText(s.subSequence(0, s.length() - 1));
                if (mPasswordCheckListener != null) {
                    mPasswordCheckListener.onCancel();
                }
            }
        }
    };

    /**
     * Posted by showPasswordErrorHint so that a fixed-password error tip disappears after
     * CLEAR_ERROR_HINT_DELAY_TIME.
     */
    public final Runnable mResetErrorRunnable = () -> {
        if (mFixErrorTipTextLayout != null) {
            mFixErrorTipTextLayout.setError(null);
        }
    };

    /**
     * Keyboard enter (IME_NULL), done and next all submit non-empty text for checking. It always
     * returns false, so the action is never marked as consumed and the default handling still
     * runs.
     */
    public TextView.OnEditorActionListener mOnEditorActionListener = (v, actionId, event) -> {
        boolean isEnter = actionId == EditorInfo.IME_NULL;
        boolean isDone = actionId == EditorInfo.IME_ACTION_DONE;
        boolean isNext = actionId == EditorInfo.IME_ACTION_NEXT;
        if (!(isEnter || isDone || isNext)) {
            return false;
        }
        if (mPasswordEntry == null) {
            Logger.error(TAG, "onEditorAction mPasswordEntry is null");
            return false;
        }

        if (mPasswordCheckListener != null && !TextUtils.isEmpty(mPasswordEntry.getText())) {
            mPasswordCheckListener.onCheck(mPasswordEntry.getText().toString());
        }
        return false;
    };

    /**
     * With resetInput false, a pattern (type 5) is cleared and any text entry is emptied. With
     * true, the text entry is emptied and refocused, and a pattern is left as drawn.
     */
    public void clearPasswordInput(boolean resetInput) {
        if (!resetInput) {
            if (mLockScreenPwdType == 5) {
                clearPattern((HwLockPatternViewEx) mLockPatternView);
            } else {
                if (mPasswordEntry != null) {
                    mPasswordEntry.setText("");
                } else {
                    Logger.warn(TAG, "invalid password entry");
                }
            }
        } else {
            if (mPasswordEntry != null) {
                mPasswordEntry.setText(null);
                mPasswordEntry.requestFocus();
            } else {
                Logger.warn(TAG, "invalid password entry");
            }
        }
    }

    /**
     * Must run before the other public methods matter, since they null-check the views assigned
     * here. The order builds the input first, then the forget link, then the hints.
     */
    public void initViews(View view) {
        initPassword(view);
        initForgetPassword(view);
        initHintText(view);
    }

    public boolean isChecking() {
        return mIsChecking;
    }

    /**
     * Returns false when no text entry exists, as in pattern mode, so "empty" means an entry is
     * present and holds no text.
     */
    public boolean isPasswordEmpty() {
        return mPasswordEntry != null && TextUtils.isEmpty(mPasswordEntry.getText());
    }

    public void onDeleteAll() {
        if (mPasswordEntry != null && !TextUtils.isEmpty(mPasswordEntry.getText())) {
            mPasswordEntry.setText("");
        }
    }

    /**
     * Appends one digit, and only in the blur theme; values outside 0 to 9 are ignored. For
     * example, text "12" with index 3 becomes "123", and a bullet is announced.
     */
    public void onNumberPasswordInput(int index) {
        if (index < 0 || index > NUM_MAX || !mIsBlurTheme) {
            return;
        }
        if (mPasswordEntry != null) {
            if (mPasswordEntry instanceof PinEditText
                    && !((PinEditText) mPasswordEntry).isInputEnabled()) {
                return;
            }
            setIsChecking(false);
            String password = TextUtils.isEmpty(mPasswordEntry.getText()) ? "" :
                    mPasswordEntry.getText().toString();
            mPasswordEntry.setText(password + index);
            AccessibilityHelper.getInstance(mContext).sendAnnouncementEvent(String.valueOf(CHAR_DOT));
        }
    }

    public void onPasswordBackspace() {
        if (mPasswordEntry != null && !TextUtils.isEmpty(mPasswordEntry.getText())) {
            String password = mPasswordEntry.getText().toString();
            // For type 2 with a selection, such as the selectAll done by showInputErrorAction,
            // backspace clears the whole text. Otherwise it removes one character, for example
            // "1234" becomes "123", and announces the delete.
            if (mLockScreenPwdType == 2
                    && mPasswordEntry.getSelectionStart() != mPasswordEntry.getSelectionEnd()) {
                mPasswordEntry.setText("");
            } else {
                password = password.substring(0, password.length() - 1);
                mPasswordEntry.setText(password);
                AccessibilityHelper.getInstance(mContext).sendAnnouncementEvent(mContext.getString(R.string.common_delete));
            }
        }
    }

    /**
     * The blur theme's entry gets its background resource set again on every call. For a pattern,
     * input is enabled or disabled and the drawn pattern is always cleared.
     */
    public void setEditTextEnabled(boolean enabled) {
        if (mPasswordEntry != null) {
            mPasswordEntry.setEnabled(enabled);
            if (mIsBlurTheme) {
                mPasswordEntry.setBackgroundResource(R.drawable.password_entry_bg);
            }
        }
        if (mLockScreenPwdType == 5) {
            setPatternEnable((HwLockPatternViewEx) mLockPatternView, enabled);
            clearPattern((HwLockPatternViewEx) mLockPatternView);
        }
    }

    public void setIsChecking(boolean isChecking) {
        mIsChecking = isChecking;
    }

    public void setPasswordCheckListener(OnPasswordCheckListener listener) {
        mPasswordCheckListener = listener;
    }

    public void setPasswordTextChangeListener(PasswordTextChangeListener passwordTextChangeListener) {
        mPasswordTextChangeListener = passwordTextChangeListener;
    }

    /**
     * The listener is stored for onInitPatternView and also attached at once if the pattern view
     * already exists, so either call order works.
     */
    public void setPatternDetectListener(HwLockPatternViewEx
                                                 .OnPatternDetectListener patternDetectListener) {
        mPatternDetectListener = patternDetectListener;
        // The cast assumes the layout's pattern view is an HwLockPatternViewEx.
        if (mLockPatternView != null) {
            ((HwLockPatternViewEx) mLockPatternView).setOnPatterDetectListener(patternDetectListener);
        }
    }

    public void showForgetPassword(boolean show) {
        if (mPasswordForget == null) {
            return;
        }

        if (show) {
            mPasswordForget.setVisibility(View.VISIBLE);
        } else {
            mPasswordForget.setVisibility(View.GONE);
        }
    }

    /**
     * PIN-type lengths (6 or less) always take the PinEditText error path. Otherwise the lock
     * screen type decides. Selecting all the text makes the next keystroke replace the wrong
     * password. The blur type 2 entry is emptied instead, and the pattern switches to display mode
     * 2.
     */
    public void showInputErrorAction() {
        if (mIsPinType) {
            showPinError();
        } else {
            switch (mLockScreenPwdType) {
                case 1:
                    mPasswordEntry.selectAll();
                    break;
                case 2:
                    if (mIsBlurTheme) {
                        mPasswordEntry.setText("");
                    } else {
                        mPasswordEntry.selectAll();
                    }
                    break;
                case 5: {
                    ((HwLockPatternViewEx) mLockPatternView).setDisplayModeEx(2);
                    break;
                }
                default: {
                    Logger.warn(TAG, "showInputErrorAction invalid password");
                }
            }
        }
    }

    /**
     * Returns without effect when there is no input method manager or text entry, as in pattern
     * mode.
     */
    public void showKeyboard(boolean show, boolean isSupportImePadEnable) {
        if (mInputMethodManager == null) {
            return;
        }
        if (mPasswordEntry == null) {
            return;
        }
        // Tells the PinEditText whether the keyboard is wanted, before either branch changes
        // focus.
        if (mPasswordEntry instanceof PinEditText) {
            ((PinEditText) mPasswordEntry).setShouldShowKeyboard(show);
        }
        // Blur PIN and blur numeric entries keep the soft keyboard hidden whatever show says.
        // Focus is cleared, then requested again KEYBOARD_SHOW_DELAY_TIME later on the entry's own
        // queue.
        if (mIsBlurTheme && (mIsPinType || mLockScreenPwdType == 2)) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                handleWindowRaiseFlag(mContext, isSupportImePadEnable);
            }
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setFocusableInTouchMode(true);
            mPasswordEntry.clearFocus();
            mPasswordEntry.postDelayed(() -> mPasswordEntry.requestFocus(),
                    KEYBOARD_SHOW_DELAY_TIME);
        } else {
            Logger.info(TAG, "showKeyboard=", show);
            if (show) {
                // The entry was made unfocusable during init, so focusability must be restored
                // before requestFocus can succeed and the keyboard can attach.
                mPasswordEntry.setFocusable(true);
                mPasswordEntry.setFocusableInTouchMode(true);
                mPasswordEntry.requestFocus();
                handleWindowRaiseFlag(mContext, isSupportImePadEnable);
                mInputMethodManager.showSoftInput(mPasswordEntry, 0);
            } else {
                // Hiding drops focus and focusability, dismisses the keyboard and clears the
                // window flag regardless of isSupportImePadEnable.
                mPasswordEntry.clearFocus();
                mPasswordEntry.setFocusable(false);
                mPasswordEntry.setFocusableInTouchMode(false);
                mInputMethodManager.hideSoftInputFromWindow(mPasswordEntry.getWindowToken(), 0);
                handleWindowRaiseFlag(mContext, false);
            }
        }
    }

    /**
     * Three paths. isPinBlur shows the text with no auto-clear, and sets the tip layout to the
     * edit-text minimum height. forceClear empties the hint and tip. Otherwise the error is shown
     * and, for the fixed white entry, the tip is scheduled to clear.
     */
    public void showPasswordErrorHint(String errorHint, boolean forceClear,
                                      boolean isPinBlur) {
        if (mPwdErrorHintTv == null) {
            return;
        }
        if (isPinBlur) {
            setErrorTipTextLayoutHeight(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.edittext_min_height));
            mPwdErrorHintTv.setVisibility(View.VISIBLE);
            mPwdErrorHintTv.setText(errorHint);
        } else {
            if (forceClear) {
                // INVISIBLE keeps the hint's space while the view is meant to be shown, and GONE
                // collapses it after showPwdErrorHintView(false).
                if (mIsShowErrorHintView) {
                    mPwdErrorHintTv.setVisibility(View.INVISIBLE);
                    mPwdErrorHintTv.setText(null);
                } else {
                    mPwdErrorHintTv.setVisibility(View.GONE);
                    mPwdErrorHintTv.setText(null);
                }

                if (mFixErrorTipTextLayout != null) {
                    // A pending auto-clear is cancelled, so it cannot run after the forced clear.
                    mHandler.removeCallbacks(mResetErrorRunnable);
                    mFixErrorTipTextLayout.setError(null);
                }
            } else {
                // The separate hint view is used for the blur theme, PIN lengths and patterns; the
                // white fixed entry shows the error only in its tip layout.
                if (mIsBlurTheme || mIsPinType || (mLockScreenPwdType == 5)) {
                    mPwdErrorHintTv.setVisibility(View.VISIBLE);
                    mPwdErrorHintTv.setText(errorHint);
                    AccessibilityHelper.getInstance(mContext).sendAnnouncementEvent(errorHint);
                }

                if (mFixErrorTipTextLayout != null) {
                    setErrorTipTextLayoutHeight(mContext.getResources()
                            .getDimensionPixelSize(R.dimen.error_tip_text_height));
                    mFixErrorTipTextLayout.setError(errorHint);
                    AccessibilityHelper.getInstance(mContext).sendAnnouncementEvent(errorHint);
                    // The pending clear is removed before a new one is posted, so repeated errors
                    // restart the timer. For example, errors 1 s apart leave the tip visible until
                    // 3 s after the second one.
                    mHandler.removeCallbacks(mResetErrorRunnable);
                    mHandler.postDelayed(mResetErrorRunnable, CLEAR_ERROR_HINT_DELAY_TIME);
                }
            }
        }
    }

    /**
     * Besides toggling visibility, it records the choice that later forced clears of the hint
     * follow.
     */
    public void showPwdErrorHintView(boolean show) {
        if (mPwdErrorHintTv == null) {
            return;
        }
        if (show) {
            mPwdErrorHintTv.setVisibility(View.VISIBLE);
            mIsShowErrorHintView = true;
        } else {
            mPwdErrorHintTv.setVisibility(View.GONE);
            mIsShowErrorHintView = false;
        }
    }

    /**
     * A null listener aborts the whole update, so the text is not changed either; a listener
     * passed here replaces the default pending-update handler.
     */
    public void updateForgetPasswordText(String text, View.OnClickListener listener) {
        if (mPasswordForget == null || listener == null) {
            return;
        }
        mPasswordForget.setText(text);
        mPasswordForget.setOnClickListener(listener);
    }

    public void updatePasswordHintMsg(String hint) {
        if (mPwdHintTv != null) {
            mPwdHintTv.setText(hint);
        }
    }

    /**
     * Acts only after the default forget-password handler has set the flag. For example, a new
     * length of 6 after 4 rebuilds the entry with six cells. The flag is reset, so later calls do
     * nothing until the next click.
     */
    public void updatePinEditViewIfNeed(View view, int targetPasswordLen) {
        if (mIsNeedUpdatePin) {
            mTargetPasswordLen = targetPasswordLen;
            onInitPinEditText(view);
            mIsNeedUpdatePin = false;
        }
    }

    /**
     * A null listener leaves the previously set listener on the shared animation. A null view
     * starts nothing, although a given listener is still attached.
     */
    public void vibrate(View view, Animation.AnimationListener listener) {
        if (mShakeAnimation != null && listener != null) {
            mShakeAnimation.setAnimationListener(listener);
        }
        if (view != null) {
            view.startAnimation(mShakeAnimation);
        }
    }
}
