/*
 * Shows a pattern-lock verification dialog over other apps and passes a drawn pattern to the base
 * class credential check. onCreate inflates the layout, builds and shows the dialog, then binds
 * the lock pattern view and wires its completion listener in initView. After that the base class
 * drives the screen through setUILockStatus, the warning callbacks and the progress hooks. Cancel
 * and back both end in onCanceled, which dismisses the dialog and reports a false check result.
 * Input enabling and stealth mode are switched by reflection on an inner pattern view that
 * HwLockPatternViewEx keeps in a private field.
 */
package com.hihonor.authwidget.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.widget.HwLockPatternViewEx;
import com.hihonor.authwidget.R;
import com.hihonor.authwidget.util.HwLogUtil;
import com.hihonor.authwidget.util.LayoutUtil;
import com.hihonor.authwidget.util.SecurityUtility;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Verification Fragment For Pattern.
 */
public class VerifyPatternFragment extends VerificationBaseFragment {
    /**
     * The tag
     */
    public static final String TAG = "VerifyPatternFragment";

    /**
     * Weights for grayScaleOfColor; with green 0.6 and blue 0.1 they add up to 1.0, so white maps
     * to 1.0 and the result stays within 0..1.
     */
    public static final float G_FACTOR_RED = 0.3f;

    public static final float G_FACTOR_GREEN = 0.6f;

    public static final float G_FACTOR_BLUE = 0.1f;


    /**
     * Assigned in onCreate only after the dialog is shown; setUILockStatus and the warning
     * callbacks dereference it without a null check.
     */
    public HwLockPatternViewEx mLockPatternView;

    /**
     * Cleared to null once dismissed, so a later dismiss or onDestroy does not dismiss it twice.
     */
    public AlertDialog mAlertDialog;

    public Activity mParentActivity;

    /**
     * Called by the pattern view once a drawing ends, and hands the pattern string on to the
     * credential check.
     */
    public HwLockPatternViewEx.OnPatternDetectListener mListener =
            new HwLockPatternViewEx.OnPatternDetectListener() {
        @Override
        public void onPatternComplete(String patternString) {
            HwLogUtil.i(TAG, "onPatternComplete: Draw pattern done.");
            startCheckPattern(patternString);
        }
    };

    /**
     * Shared end point for cancelling: closes the dialog if one is still held, then reports the
     * result to the base class.
     */
    private void dismiss(boolean result) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        setCheckResult(result);
    }

    /**
     * Color.valueOf gives float channels in 0..1, so pure red (1,0,0) gives 0.3 and pure green
     * gives 0.6.
     */
    private float grayScaleOfColor(int colorOfInt) {
        Color color = Color.valueOf(colorOfInt);

        return G_FACTOR_RED * color.red()
                + G_FACTOR_GREEN * color.green()
                + G_FACTOR_BLUE * color.blue();
    }

    /**
     * Back key and Cancel both go to onCanceled with the same first argument but different
     * reasons, 3 for back and 2 for the button.
     */
    private void initAlertDialogBuilderButton(View view) {
        mAlertDialogBuilder.setView(view);
        mAlertDialogBuilder.setCancelable(true);
        // Acts only when the repeat count is zero, so auto-repeats of a held key are ignored;
        // returning false leaves the key unconsumed, so the cancelable dialog still does its own
        // back handling.
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // If user presses the "KEYCODE_BACK" button
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    HwLogUtil.e(TAG, "onKey: User quit.");
                    onCanceled(8L, 3);
                }
                return false;
            }
        });
        mAlertDialogBuilder.setNegativeButton(R.string.hw_authwidget_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HwLogUtil.e(TAG, "onKey: User cancel.");
                        onCanceled(8L, 2);
                    }
                });
    }

    /**
     * Without a listener no pattern could ever be submitted, so the view is left unwired.
     */
    private void initView() {
        if (mListener == null) {
            HwLogUtil.e(TAG, "The mListener is null.");
            return;
        }

        setLockPatternViewMargin(getResources().getConfiguration().orientation);
        mLockPatternView.setOnPatterDetectListener(mListener);

        // The attribute's resourceId, not a resolved color value, is what gets passed to setColor,
        // and only when isDarkTheme is true.
        TypedValue typedValue = new  TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorPrimary,
                typedValue, true);
        int color = typedValue.resourceId;
        if (isDarkTheme(getContext())) {
            mLockPatternView.setColor(false, color);
        }
        // Passing true makes the helper call setInStealthMode(false), so the drawn path stays
        // visible.
        setPatternViewVisionFeedbackEnable(mLockPatternView, true);
    }

    /**
     * Compares the gray levels of two theme colors and returns true when the first is brighter
     * than the second; a null context counts as not dark.
     */
    private boolean isDarkTheme(Context context) {
        if (context == null) {
            return false;
        }
        float colorB = grayScaleOfColor(context.getColor(33882500));
        float colorW = grayScaleOfColor(context.getColor(33882488));
        return colorB > colorW;
    }

    /**
     * Landscape clears both margins; portrait applies the padding_l and padding_m dimensions, and
     * is skipped when there is no parent activity to read resources from.
     */
    private void setLockPatternViewMargin(int screenOrientation) {
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            HwLogUtil.i(TAG, "ORIENTATION_LANDSCAPE");
            LayoutUtil.setViewMargin(mLockPatternView, 0, 0);
        } else {
            HwLogUtil.i(TAG, "ORIENTATION_PORTRAIT");
            if (mParentActivity != null) {
                LayoutUtil.setViewMargin(mLockPatternView,
                        mParentActivity.getResources().getDimensionPixelSize(R.dimen.padding_l),
                        mParentActivity.getResources().getDimensionPixelSize(R.dimen.padding_m));
            }
        }
    }

    /**
     * Calls the no-argument enableInput or disableInput of the internal LockPatternView on the
     * object stored in HwLockPatternViewEx's private mLockPatternView field. Each reflection
     * failure is only logged, so the method returns normally and the input state stays as it was.
     */
    private void setPatternViewEnable(HwLockPatternViewEx patternView, boolean enabled) {
        if (patternView == null) {
            return;
        }

        Method setEnableMethod;
        try {
            setEnableMethod = Class.forName("com.android.internal.widget.LockPatternView").
                    getDeclaredMethod(enabled ? "enableInput" : "disableInput");

            Field field = HwLockPatternViewEx.class.getDeclaredField("mLockPatternView");
            // The field must be made accessible before field.get, or the read throws
            // IllegalAccessException.
            AccessController.doPrivileged(new PrivilegedActionImpl(field));
            setEnableMethod.invoke(field.get(patternView));
        } catch (ClassNotFoundException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# no such class: "
                    + "com.android.internal.widget.LockPatternView");
        } catch (NoSuchMethodException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# no such construct: enableInput or disableInput");
        } catch (NoSuchFieldException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# no such field: mLockPatternView");
        } catch (IllegalAccessException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# IllegalAccessException");
        } catch (InvocationTargetException e) {
            HwLogUtil.e(TAG, "LockPatternHelper()# InvocationTargetException");
        }
    }

    /**
     * Same reflection path as setPatternViewEnable, but calls setInStealthMode with the inverted
     * flag, so enabled=true turns stealth mode off.
     */
    private void setPatternViewVisionFeedbackEnable(HwLockPatternViewEx patternView,
            boolean enabled) {
        if (patternView == null) {
            return;
        }

        Method setEnableMethod;
        try {
            setEnableMethod = Class.forName("com.android.internal.widget.LockPatternView").
                getDeclaredMethod("setInStealthMode", boolean.class);

            Field field = HwLockPatternViewEx.class.getDeclaredField("mLockPatternView");
            AccessController.doPrivileged(new PrivilegedActionImpl(field));
            setEnableMethod.invoke(field.get(patternView), !enabled);
        } catch (ClassNotFoundException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# no such class: "
                + "com.android.internal.widget.LockPatternView");
        } catch (NoSuchMethodException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# no such construct: enableInput or disableInput");
        } catch (NoSuchFieldException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# no such field: mLockPatternView");
        } catch (IllegalAccessException e) {
            HwLogUtil.e(TAG, "setPatternEnable()# IllegalAccessException");
        } catch (InvocationTargetException e) {
            HwLogUtil.e(TAG, "LockPatternHelper()# InvocationTargetException");
        }
    }

    private void startCheckPattern(String pattern) {
        onCheckCredential(mAuthTypeInUse, pattern);
    }

    /**
     * Once the progress indicator is hidden, the error text goes back to the error color.
     */
    @Override
    public void hideProgress() {
        super.hideProgress();
        setViewStyle(mErrorText, android.R.attr.colorError,
                33620201, 33620207);
    }

    @Override
    public void onCanceled(long authenticatorType, int reason) {
        super.onCanceled(authenticatorType, reason);
        dismiss(false);
    }

    /**
     * Reapplies the margins for the new orientation; it is skipped until onCreate has bound both
     * the view and the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mLockPatternView == null || mParentActivity == null) {
            HwLogUtil.e(TAG, "onConfigurationChanged: The LockPatternView"
                    + " or the ParentActivity is null.");
            return;
        }
        setLockPatternViewMargin(configuration.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent activity is kept for dimension lookups and is cleared in onDestroy.
        mParentActivity = getActivity();
        View view = LayoutInflater.from(mParentActivity).inflate(R.layout.fragment_verify_pattern,
                null);

        mErrorText = view.findViewById(R.id.patten_error_text);
        setViewStyle(mErrorText, android.R.attr.colorError,
                33620201, 33620207);
        mProgressBar = view.findViewById(R.id.progress_bar);
        // Draws the progress bar with a software layer.
        mProgressBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mErrorText.setMovementMethod(ScrollingMovementMethod.getInstance());

        checkRootErrorText();

        mAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        attachDlgDoubleTitle(null, null);

        initAlertDialogBuilderButton(view);

        // The dialog is built only after the builder has its title, view and buttons, because
        // create() takes the builder state as it is at that moment.
        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        // Screen security is applied to the window before the dialog is shown.
        SecurityUtility.setScreenSecurity(mAlertDialog.getWindow());
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                HwLogUtil.i(TAG, "progressbar status " + mProgressBar.isAnimating());
            }
        });
        Window window = mAlertDialog.getWindow();
        // With no window the method ends here: the dialog is not shown and the pattern view is
        // neither bound nor wired.
        if (window == null) {
            HwLogUtil.i(TAG, "mAlertDialog getWindow null");
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes != null) {
            // The overlay window type lets the dialog appear above other applications' windows.
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            window.setAttributes(attributes);
        }
        mAlertDialog.show();

        // The view is looked up after show(), and initView then wires the listener, margins and
        // colors.
        mLockPatternView = (HwLockPatternViewEx) view.findViewById(R.id.lockPattern);
        initView();
    }

    @Override
    public void onDestroy() {
        // The activity reference is dropped first so later callbacks stop using it.
        mParentActivity = null;

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        super.onDestroy();
    }

    /**
     * Locking disables input through reflection and on the view itself and sets display mode 0;
     * unlocking reverses both and sets display mode 2.
     */
    @Override
    public void setUILockStatus(boolean lock) {
        setPatternViewEnable(mLockPatternView, !lock);
        int displayMode;
        if (lock) {
            displayMode = 0;
        } else {
            displayMode = 2;
        }
        mLockPatternView.setDisplayModeEx(displayMode);
        mLockPatternView.setEnabled(!lock);
    }

    /**
     * A positive duration shows a countdown text built from it; zero or less falls back to the
     * intent's keyLockWarningString, or an empty string when that is absent.
     */
    @Override
    public void showLockedOutWithDurationPrompt(long authenticatorType,
            long durationMillis, Bundle extra) {
        mLockPatternView.setDisplayModeEx(2);
        if (durationMillis > 0) {
            HwLogUtil.i(TAG, "LOCKED_OUT");
            String warning = getRemainingLockoutTime(getContext(),
                    createTimeTickInfo(durationMillis));
            mErrorText.setText(warning);
        } else {
            mErrorText.setText(getStringValueFromIntent("keyLockWarningString").orElse(""));
        }
    }

    /**
     * While progress is shown, the error text uses the primary text color instead of the error
     * color.
     */
    @Override
    public void showProgress() {
        super.showProgress();
        setViewStyle(mErrorText, android.R.attr.textColorPrimary,
                33620201, 33620207);
    }

    @Override
    public void showTimesLeftWarning(long authenticatorType, int remainingAttempts,
            Bundle bundle) {
        HwLogUtil.i(TAG, "NEED_TO_UNLOCK_WRONG");
        mLockPatternView.setDisplayModeEx(2);

        // The plural resource id comes from the intent, and -1 means none was supplied, so the
        // error text is left unchanged. With 3 attempts left, the plural form for 3 is chosen and
        // 3 is put into it.
        int txtId = getIntValueFromIntent("patternRetryKey");
        if (txtId != -1) {
            String warning = getResources().
                    getQuantityString(txtId, remainingAttempts, remainingAttempts);
            mErrorText.setText(warning);
        }
    }

    /**
     * Runs setAccessible(true) on the held field inside doPrivileged and always returns null; both
     * reflection helpers use it before reading the field.
     */
    public static class PrivilegedActionImpl implements PrivilegedAction<Object> {
        public Field mField;

        private PrivilegedActionImpl(Field field) {
            mField = field;
        }

        @Override
        public Object run() {
            mField.setAccessible(true);
            return null;
        }
    }
}
