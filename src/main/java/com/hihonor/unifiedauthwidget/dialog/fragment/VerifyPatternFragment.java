/*
 * Shows a pattern lock check as a secure alert dialog hosted by this fragment and reports the
 * outcome through the base class. onCreate builds the title and a TimeKeeperAdapter that counts
 * wrong attempts, then initView inflates the layout, shows the dialog and wires the pattern view.
 * A finished pattern goes through onPatternComplete to startCheckPattern, which checks it for the
 * current user and either dismisses with success or records an error. When no attempts remain,
 * onTimeTick and onTimeFinish lock and unlock input.
 */
package com.hihonor.unifiedauthwidget.dialog.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import coau.TimeTick;
import coau.LockTimeListener;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.widget.HwLockPatternUtilsEx;
import com.hihonor.android.widget.HwLockPatternViewEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.UnifiedResultCode;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;
import com.hihonor.unifiedauthwidget.common.widget.LockPatternView;
import com.hihonor.unifiedauthwidget.dialog.LockScreenChecker;
import com.hihonor.unifiedauthwidget.dialog.TimeKeeperAdapter;
import com.hihonor.unifiedauthwidget.dialog.util.LayoutUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 显示密码校验页面的控件
 *
 */
public class VerifyPatternFragment extends PasswordVerificationBaseFragment implements LockTimeListener {
    /**
     * verify UI TAG
     */
    public static final String TAG = "VerifyPatternFragment";

    /**
     * pattern view height / window height
     */
    public static final float DEFAULT_PORTRAIT_PERCENT = 0.35f;

    /**
     * Used when the orientation is not portrait; the pattern view gets this share of the window
     * height.
     */
    public static final float DEFAULT_LANDSCAPE_PERCENT = 0.45f;

    /**
     * Used instead of the orientation-based share when the real screen height is at least
     * MULTI_TYPE times the window height.
     */
    public static final float DEFAULT_MULTI_PERCENT = 0.45f;

    /**
     * Set in onCreate and cleared in onDestroy; most view setup returns early while it is null.
     */
    public Activity mParentActivity;

    public AlertDialog mAlertDialog;

    public AlertDialog.Builder mAlertDialogBuilder;

    public String mFragmentTitle;

    public TextView mErrorText;

    public TextView mTitleText;

    public LockPatternView mLockPatternView;

    /**
     * UI mode recorded after the last initView; -1 means no dialog has been built yet, so
     * onConfigurationChanged skips the rebuild.
     */
    public int mCurrentUiMode = -1;

    public LockScreenChecker mLockChecker;

    public static final String DEFAULT_TICKER_NAME = "check_pattern";

    /**
     * Integer ratio of real screen height to window height at which the window counts as a split
     * window, e.g. 2400 / 1100 = 2.
     */
    public static final int MULTI_TYPE = 2;

    /**
     * Counts runs of mRefreshPatternUiRunnable in one redraw burst; reset to 0 on touch down,
     * touch up, pause and at the end of a burst.
     */
    public final AtomicInteger mRefreshTimes = new AtomicInteger();

    public static final int REFRESH_SLOW_TIMES = 8;

    public static final int REFRESH_FAST_TIMES = 10;

    public static final int REFRESH_SLOW_DELAY = 500;

    public static final int REFRESH_FAST_DELAY = 50;

    /**
     * When true, the next locked message is also announced for accessibility; cleared after one
     * announcement.
     */
    public boolean mIsFirstCreate = true;

    /**
     * True only in a free-form window; only then does a touch start the forced redraw burst.
     */
    public boolean mIsEnableAutoRefresh = false;

    /**
     * These names are resolved by reflection in setPatternEnable to reach the platform view
     * wrapped by HwLockPatternViewEx.
     */
    public static final String CLASS_NAME_LOCK_PATTERN = "com.android.internal.widget.LockPatternView";

    public static final String FIELD_NAME_LOCK_PATTERN_VIEW = "mLockPatternView";

    public static final String FUNCTION_NAME_ENABLE_PATTERN = "enableInput";

    public static final String FUNCTION_NAME_DISABLE_PATTERN = "disableInput";

    /**
     * The callback after draw pattern
     */
    public HwLockPatternViewEx.OnPatternDetectListener mListener = new HwLockPatternViewEx.OnPatternDetectListener() {
        @Override
        public void onPatternComplete(String patternOfString) {
            Logger.info(TAG, "onPatternComplete: Draw pattern done.");
            // Also true after dismiss, because the adapter is then null, so a late pattern is
            // ignored.
            if (isTimekeeperLocked()) {
                return;
            }

            startCheckPattern(patternOfString);
        }
    };

    /**
     * Redraws the pattern view in a burst: runs 1 to 10 repost after 50 ms, runs 11 to 18 after
     * 500 ms, and run 19 resets the counter and stops, giving about 4.5 s of refreshes after one
     * touch up.
     */
    public Runnable mRefreshPatternUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLockPatternView == null) {
                return;
            }

            int curTimes = mRefreshTimes.incrementAndGet();

            if (curTimes <= REFRESH_FAST_TIMES) {
                mLockPatternView.invalidate();
                mLockPatternView.postDelayed(mRefreshPatternUiRunnable, REFRESH_FAST_DELAY);
            } else if (curTimes <= REFRESH_FAST_TIMES + REFRESH_SLOW_TIMES) {
                mLockPatternView.invalidate();
                mLockPatternView.postDelayed(mRefreshPatternUiRunnable, REFRESH_SLOW_DELAY);
            } else {
                mRefreshTimes.set(0);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // A UI mode change, such as switching night mode, needs new themed views, so the whole
        // dialog is dropped and rebuilt instead of being adjusted.
        if (mCurrentUiMode != -1 && mCurrentUiMode != config.uiMode) {
            Logger.info(TAG, "onConfigurationChanged: uiMode changed");
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            initView();
            return;
        }

        if (mLockPatternView == null || mParentActivity == null) {
            Logger.error(TAG, "onConfigurationChanged: The LockPatternView or the ParentActivity is null.");
            return;
        }
        setLockPatternViewMargin(config.orientation);

        // The free-form state can change with the configuration, so the auto-refresh flag is read
        // again before the height is recalculated.
        mIsEnableAutoRefresh = MultiWindowsUtils.isFreeFormWindow(mParentActivity);
        setPatternViewHeight(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title must be set before initView, because initDetailView stops early when
        // mFragmentTitle is null.
        setSecurityWindow();

        initTitle();

        mParentActivity = getActivity();
        mParentActivity.setTheme(R.style.DialogTheme);
        mTimeKeeperAdapter = TimeKeeperAdapter.newInstance(mParentActivity, DEFAULT_TICKER_NAME, this);
        // Without the adapter there is no attempt count, so the check ends at once with an init
        // error.
        if (mTimeKeeperAdapter == null) {
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        // The observer stays registered until dismiss or onDestroy unregisters it and clears the
        // reference.
        mTimeKeeperAdapter.registerObserver();
        mLockChecker = new LockScreenChecker(mParentActivity.getApplicationContext());
        initView();
    }

    /**
     * Counts as locked when the adapter is gone or it reports zero or fewer remaining chances.
     */
    private boolean isTimekeeperLocked() {
        if (mTimeKeeperAdapter == null) {
            return true;
        }
        return mTimeKeeperAdapter.getRemainingChance() > 0 ? false : true;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that later view setup in this fragment sees no activity and returns
        // early.
        mParentActivity = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mTimeKeeperAdapter != null) {
            mTimeKeeperAdapter.unregisterObserver();
            mTimeKeeperAdapter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLockPatternView != null) {
            // Stops a pending redraw burst so it does not keep running while the fragment is not
            // in front.
            mLockPatternView.removeCallbacks(mRefreshPatternUiRunnable);
            mRefreshTimes.set(0);
        }
    }

    /**
     * Finishes the dialog content after the pattern view exists: margins, listener, colour, locked
     * or open input state, and height.
     */
    private void initDetailView() {
        if (mLockPatternView == null || mParentActivity == null) {
            Logger.error(TAG, "initView: The LockPatternView or the ParentActivity is null.");
            return;
        }

        if (mFragmentTitle == null) {
            Logger.error(TAG, "The mFragmentTitle is null.");
            return;
        }

        if (mListener == null) {
            Logger.error(TAG, "The mListener is null.");
            return;
        }
        setLockPatternViewMargin(getResources().getConfiguration().orientation);
        mLockPatternView.setOnPatterDetectListener(mListener);
        mLockPatternView.setColor(true, GlobalContext.getContext().getColor(R.color.lockpattern_default_color));

        // A lock that is still running when the dialog is built shows its remaining time at once
        // and announces it, since mIsFirstCreate is set just before.
        if (isTimekeeperLocked()) {
            mIsFirstCreate = true;
            showLockedView(mTimeKeeperAdapter.getTimeTickInfo());
            setPatternEnable(false);
        } else {
            // The base class shows in the error line which biometric types may not be used,
            // choosing among these three strings.
            initForbidBiometricType(mErrorText, R.string.unified_authwidget_title_face_fp_forbidden_use_pattern,
                R.string.unified_authwidget_title_face_forbidden_use_pattern,
                R.string.unified_authwidget_title_fp_forbidden_enter_pattern);
            setPatternEnable(true);
        }
        // 横屏的padding太大，pattern view 设置固定的高度值，在这里判断横竖屏在9宫格设置高度。
        if (mParentActivity.getResources() != null) {
            setPatternViewHeight(mParentActivity.getResources().getConfiguration());
        }
    }

    /**
     * Landscape removes both margins to leave room for the grid; other orientations use the
     * padding_l and padding_m dimensions.
     */
    private void setLockPatternViewMargin(int mode) {
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            LayoutUtil.setViewMargin(mLockPatternView, 0, 0);
        } else {
            LayoutUtil.setViewMargin(mLockPatternView,
                mParentActivity.getResources().getDimensionPixelSize(R.dimen.padding_l),
                mParentActivity.getResources().getDimensionPixelSize(R.dimen.padding_m));
        }
    }

    /**
     * HwLockPatternViewEx keeps the platform pattern view in a private field, so reflection reads
     * that field and calls its enableInput or disableInput method. Each failure is only logged,
     * leaving the input state as it was.
     */
    private void setPatternEnable(boolean enable) {
        if (mLockPatternView == null) {
            Logger.error(TAG, "setPatternEnable: mLockPatternView is null.");
            return;
        }

        try {
            Class<?> clazz = Class.forName(CLASS_NAME_LOCK_PATTERN);
            Method method = enable ? clazz.getDeclaredMethod(FUNCTION_NAME_ENABLE_PATTERN)
                : clazz.getDeclaredMethod(FUNCTION_NAME_DISABLE_PATTERN);
            Field field = HwLockPatternViewEx.class.getDeclaredField(FIELD_NAME_LOCK_PATTERN_VIEW);
            field.setAccessible(true);

            method.invoke(field.get(mLockPatternView));
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "setPatternEnable: No such class.");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "setPatternEnable: No such construct.");
        } catch (NoSuchFieldException e) {
            Logger.error(TAG, "setPatternEnable: No such field.");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "setPatternEnable: IllegalAccessException.");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "setPatternEnable: InvocationTargetException.");
        }
    }

    /**
     * The height share is chosen from the ratio of real screen height to window height, e.g.
     * window 1100 px on a 2400 px screen gives 2, so 1100 * 0.45 = 495 px; a full portrait window
     * of 2400 px gives 2400 * 0.35 = 840 px.
     */
    private void setPatternViewHeight(Configuration config) {
        WindowManager wm = mParentActivity.getWindowManager();
        if (wm == null) {
            Logger.error(TAG, "windowManager is null");
            return;
        }

        Display display = wm.getDefaultDisplay();
        if (display == null) {
            Logger.error(TAG, "display is null");
            return;
        }
        int windowHeight = display.getHeight();
        WindowManager windowManager = (WindowManager) mParentActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

        int actualHeight = displayMetrics.heightPixels;

        // Guards the integer division below against a zero window height.
        if (windowHeight == 0) {
            Logger.error(TAG, "windowHeight is zero");
            return;
        }
        // Integer division, so any window up to half the screen height takes the split-window
        // share whatever the orientation.
        if (actualHeight / windowHeight >= MULTI_TYPE) {
            mLockPatternView.getLayoutParams().height = (int) (windowHeight * DEFAULT_MULTI_PERCENT);
            return;
        }
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLockPatternView.getLayoutParams().height = (int) (windowHeight * DEFAULT_PORTRAIT_PERCENT);
        } else {
            mLockPatternView.getLayoutParams().height = (int) (windowHeight * DEFAULT_LANDSCAPE_PERCENT);
        }
    }

    /**
     * Cancel by touch outside, the back key and the negative button all end the check with
     * ERROR_USER_CANCEL.
     */
    private void initAlertDialogBuilderButton(View view) {
        mAlertDialogBuilder = new AlertDialog.Builder(mParentActivity);
        mAlertDialogBuilder.setView(view);
        mAlertDialogBuilder.setCancelable(true);
        mAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
            }
        });
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the first back event is handled, so a held key does not report cancel again
                // for each repeat.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    Logger.error(TAG, "onKey: User quit.");
                    dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
                }
                // Returning false lets the dialog go on with its own back key handling.
                return false;
            }
        });

        mAlertDialogBuilder.setNegativeButton(R.string.unified_authwidget_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss(UnifiedResultCode.ERROR_USER_CANCEL);
            }
        });
    }

    /**
     * Both text views scroll, so long titles or error messages stay readable in a small dialog.
     */
    private void initFragmentView(View view) {
        mErrorText = view.findViewById(R.id.patten_error_text);
        mErrorText.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTitleText = view.findViewById(R.id.title_text);
        mTitleText.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Touch up starts a fresh redraw burst and touch down cancels one, so the grid is redrawn
     * after each gesture in a free-form window. Returning false leaves the touch to the pattern
     * view.
     */
    private void initLockPatternView(View view) {
        mIsEnableAutoRefresh = MultiWindowsUtils.isFreeFormWindow(mParentActivity);
        mLockPatternView = view.findViewById(R.id.lockPattern);
        mLockPatternView.setPatternViewOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent request) {
                if (mLockPatternView != null && mIsEnableAutoRefresh) {
                    if (request.getAction() == MotionEvent.ACTION_UP) {
                        mRefreshTimes.set(0);
                        mLockPatternView.post(mRefreshPatternUiRunnable);
                    }
                    if (request.getAction() == MotionEvent.ACTION_DOWN) {
                        mLockPatternView.removeCallbacks(mRefreshPatternUiRunnable);
                        mRefreshTimes.set(0);
                    }
                }
                return false;
            }
        });
    }

    /**
     * A pattern-specific title wins; otherwise the caller title is put into the standard pattern
     * prompt, and with neither the title is empty so it is never null.
     */
    private void initTitle() {
        if (mPatternTitle != null) {
            mFragmentTitle = mPatternTitle;
        } else if (mTitle != null) {
            mFragmentTitle = getActivity().getResources()
                    .getString(R.string.unified_authwidget_title_enter_lockscreen_pattern, mTitle);
        } else {
            mFragmentTitle = "";
        }
    }

    /**
     * Builds and shows a new dialog each time it runs, both in onCreate and after a UI mode
     * change.
     */
    private void initView() {
        if (mParentActivity == null) {
            Logger.error(TAG, "mParentActivity is null");
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(mParentActivity);
        View view = inflater.inflate(R.layout.unifiedauthwidget_fragment_verify_pattern, null);
        initFragmentView(view);

        mTitleText.setText(mFragmentTitle);
        initAlertDialogBuilderButton(view);

        mAlertDialog = mAlertDialogBuilder.create();
        Window window = mAlertDialog.getWindow();
        if (window == null) {
            Logger.error(TAG, "onKey: Can't get window.");
            dismiss(UnifiedResultCode.ERROR_DEFAULT_INIT);
            return;
        }

        // FLAG_SECURE keeps the dialog out of screenshots and recordings while the pattern is
        // drawn.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // The dialog is shown before the pattern view is wired up and sized.
        mAlertDialog.show();

        initLockPatternView(view);
        AccessibilityHelper.getInstance(mParentActivity).setImportantForAccessibilityIfOpened(mLockPatternView);

        initDetailView();
        // Stored last so onConfigurationChanged compares later changes against the mode this
        // dialog was built in.
        mCurrentUiMode = getCurrentUiMode(mParentActivity);
    }

    private void startCheckPattern(String patternOfString) {
        if (TextUtils.isEmpty(patternOfString)) {
            Logger.error(TAG, "startCheckPattern patternOfString empty");
            return;
        }

        int userId = UserHandleEx.myUserId();
        Context context = mParentActivity.getApplicationContext();
        if (context == null) {
            return;
        }

        HwLockPatternUtilsEx checker = new HwLockPatternUtilsEx(context);
        // The pattern string from the listener is checked against the lock screen pattern of the
        // user running this process.
        boolean result = checker.checkPattern(patternOfString, userId);
        Logger.info(TAG, "startCheckPattern: Pattern verification result is :" + result);
        // On success the wrong-attempt count and the biometric timeout are reset, the display mode
        // is set back to 0, a broadcast is sent and the check ends with 0. On failure the error
        // count grows and the error line is updated.
        if (result) {
            mTimeKeeperAdapter.resetErrorCount(mParentActivity.getApplicationContext());
            resetBiometricAuthTimeout();
            mLockPatternView.setDisplayModeEx(0);
            sendCheckBroadcast();
            dismiss(0);
        } else {
            mTimeKeeperAdapter.addErrorCount();
            updateErrorText();
        }
    }

    /**
     * Closes the dialog and stops lock updates before the result is sent, so each exit path leaves
     * no registered observer.
     */
    private void dismiss(int state) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mTimeKeeperAdapter != null) {
            mTimeKeeperAdapter.unregisterObserver();
            mTimeKeeperAdapter = null;
        }
        sendCheckResult(state);
    }

    private void updateErrorText() {
        if (mLockPatternView == null) {
            return;
        }
        updateDetailErrorText(mErrorText, R.string.unified_authwidget_hint_pattern_error,
            R.plurals.unified_authwidget_hint_pattern_retry_s5);
        // Mode 2 puts the grid into its wrong-pattern display after the error text is filled in.
        mLockPatternView.setDisplayModeEx(2);
    }

    /**
     * Disables both the wrapper view and the inner platform input, then shows the remaining time
     * from the tick.
     */
    private void showLockedView(TimeTick tick) {
        if (mLockPatternView != null) {
            mLockPatternView.setEnabled(false);
            setPatternEnable(false);
        }
        TimeKeeperAdapter.TimerRemainMsg timerRemainMsg = parseTimeInfo(tick);
        if (mErrorText != null && timerRemainMsg != null) {
            mErrorText.setVisibility(View.VISIBLE);
            int remainTime = timerRemainMsg.getRemainTime();
            int stringResourceId = timerRemainMsg.getStringResourceId();
            // The remaining time picks the plural form and fills the text, e.g. 30 gives the form
            // for 30 with "30" in it.
            mErrorText.setText(getResources().getQuantityString(stringResourceId, remainTime, remainTime));
            if (mIsFirstCreate) {
                mErrorText.announceForAccessibility(mErrorText.getText());
                mIsFirstCreate = false;
            }
        }
    }

    @Override
    public void onTimeTick(TimeTick tick) {
        // Ticks can arrive after the fragment is detached; touching resources then would fail, so
        // they are dropped.
        if (!isAdded()) {
            Logger.warn(TAG, "onTimeTick: This fragment not add to show.");
            return;
        }

        showLockedView(tick);
    }

    @Override
    public void onTimeFinish() {
        if (!isAdded()) {
            Logger.warn(TAG, "onTimeFinish: This fragment not add to show.");
            return;
        }
        // At the end of the lock the message is cleared and hidden and input is turned back on in
        // both layers.
        if (mErrorText != null) {
            mErrorText.setText("");
            mErrorText.setVisibility(View.GONE);
        }
        if (mLockPatternView != null) {
            mLockPatternView.setEnabled(true);
            setPatternEnable(true);
        }
    }
}
