/*
 * Runs face verification inside an `AlertDialog` and reports the outcome to the hosting
 * `HwAuthWidgetActivity`. `onCreate` checks the host, and `initView` starts recognition through
 * `verifyFace` and `startDaemon` before `createDialog` and `setDialogStatusByPwdType` build and
 * show the dialog. Results come back through `showSuccess`, `showTimesLeftWarning` and
 * `showLockedOutWithDurationPrompt`, which feed `updateFaceUi`. Success ends in `dismiss(true)`
 * after a short animation and timer. Repeated failure or lockout hands off to a screen-lock
 * fragment through `doUsedScreenLock`. The `mAlertDialog`, `mIsRunningFace` and
 * `mIsUserUsePassword` fields are shared between these paths, so teardown in `releaseAllResources`
 * must respect them.
 */
package com.hihonor.authwidget.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.hihonor.authwidget.HwAuthWidgetActivity;
import com.hihonor.authwidget.HwAuthWidgetService;
import com.hihonor.authwidget.R;
import com.hihonor.authwidget.util.HwLogUtil;
import com.hihonor.authwidget.util.SecurityUtility;
import com.hihonor.authwidget.view.faceanimation.FaceView;
import com.hihonor.authwidget.view.faceanimation.FaceViewAnimUtils;

public class VerifyFaceIdFragment extends VerificationBaseFragment implements View.OnClickListener {
    /**
     * The success hint stays on screen this many milliseconds before `dismiss(true)`; the timer
     * uses this value as both its duration and its tick interval, and `onTick` does nothing.
     */
    public static final int FACE_SUCCESS_SHOW_TIME = 600;

    public static final int FACE_REQUEST_ID_NONE = -1;

    public static final int MSG_FACE_UPDATE_UI = 101;

    public static final long DELAY_SHOW_DIALOG = 100L;

    /**
     * `verifyFace` copies this shared value into `mFaceRequestId` each time recognition starts.
     */
    public static int sFaceRequestId;

    public HwAuthWidgetActivity mParentActivity;

    public TextView mErrorText;

    public FaceView mFaceView;

    /**
     * When false, failure text is not written to `mErrorText`; `initView` sets it from `mHasFace`.
     */
    public boolean mIsFaceUsing = false;

    public boolean mHasFace;

    public boolean mIsSuccess;

    /**
     * Starts at 1 and is overwritten by `showTimesLeftWarning`. Each failure in `updateFaceUi`
     * decrements it; a failure seen at 0 falls back to screen lock.
     */
    public int mFaceRemainingCount = 1;

    /**
     * Guards `verifyFace` against starting a second recognition; cleared on every result in
     * `updateFaceUi`.
     */
    public boolean mIsRunningFace;

    public int mFaceRequestId = FACE_REQUEST_ID_NONE;

    /**
     * Set once the screen-lock fallback starts. It makes `doUsedScreenLock` run only once and
     * keeps `releaseAllResources` from reporting a failed check.
     */
    public boolean mIsUserUsePassword;

    public CountDownTimer mCountDownTimer;

    public AlertDialog mAlertDialog;

    public static final String TAG = "VerifyFaceIdFragment";

    public FaceViewAnimUtils.FaceDetectAnimListener mFailListener = new FailListenerImpl();

    /**
     * On success, shows the success hint after the animation, then waits `FACE_SUCCESS_SHOW_TIME`
     * before closing with a positive result.
     */
    public FaceViewAnimUtils.FaceDetectAnimListener mSuccessListener = new FaceViewAnimUtils.FaceDetectAnimListener() {
        @Override
        public void onAnimEnd() {
            mErrorText.setHint(R.string.hw_authwidget_face_verify_success);
            mCountDownTimer = new CountDownTimer(FACE_SUCCESS_SHOW_TIME, FACE_SUCCESS_SHOW_TIME) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    dismiss(true);
                }
            };
            mCountDownTimer.start();
        }
    };

    @Override
    public void showSuccess(long session, long errorCode, Bundle parm) {
        // Ignores callbacks whose code is not the auth type in use or whose session is not the
        // current one, so results from an earlier session cannot change this dialog.
        if (errorCode == mAuthTypeInUse && session == HwAuthWidgetService.getCurrentAuthSessionId()) {
            updateFaceUi(FaceErrorCode.SUCCESS);
        }
    }

    @Override
    public void showLockedOutWithDurationPrompt(long session, long lockedTime, Bundle parm) {
        // A nonzero lock time shows the remaining lockout text, built from `lockedTime`, in place
        // of the failure message.
        if (lockedTime != 0) {
            updateFaceUi(FaceErrorCode.FAILED);
            mErrorText.setText(getRemainingLockoutTime(getContext(), createTimeTickInfo(lockedTime)));
            return;
        }

        // With no lock time, the warning string from the intent is shown for coauth type 32 or
        // password type 64; any other case falls back to screen lock.
        long errorCode = getLongValueFromIntent("HwCoauthType");
        if (errorCode == 32L) {
            String content = getStringValueFromIntent("keyLockWarningString").orElse("");
            mErrorText.setText(content);
        } else if (mParentActivity.getmPwdType() == 64L) {
            String content = getStringValueFromIntent("keyLockWarningString").orElse("");
            mErrorText.setText(content);
        } else {
            doUsedScreenLock();
        }
    }

    @Override
    public void showTimesLeftWarning(long session, int times, Bundle parm) {
        // The count is replaced, then `updateFaceUi` decrements it. For example, `times = 2`
        // becomes 1, the failure text is shown and the face view is made tappable for a retry.
        mFaceRemainingCount = times;
        updateFaceUi(FaceErrorCode.FAILED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Everything below needs the concrete host activity, so any other host ends the check as
        // failed.
        if (!(activity instanceof HwAuthWidgetActivity)) {
            HwLogUtil.e(TAG, "onCreate: Activity is not HwAuthWidgetActivity.");
            dismiss(false);
            return;
        }
        mParentActivity = (HwAuthWidgetActivity) activity;
        // Must be set before `initView`, because `verifyFace` returns early when it is false.
        mHasFace = true;
        initView();
    }

    @Override
    public void onDestroy() {
        // Stops recognition, cancels the timer and closes the dialog before the fragment itself is
        // destroyed.
        releaseAllResources();
        super.onDestroy();
    }

    @Override
    public void setUILockStatus(boolean lockStatus) {
        mFaceView.setClickable(!lockStatus);
    }

    @Override
    public void onPinTypePrepared(long processId, long pinType, String fallbackTitle, String fallbackSubtitle) {
        HwLogUtil.i(TAG, "onPinTypePrepared");
        // The positive button is enabled only for password type 64 when the activity accepts
        // `pinType` as a composite-type update. The fallback title and subtitle are stored on the
        // intent first.
        if (mParentActivity == null || mParentActivity.getmPwdType() != 64L
                || !mParentActivity.isUpdateCompositeType(pinType)) {
            return;
        }
        HwLogUtil.i(TAG, "Pwd button enabled.");
        getMyActivity().ifPresent(activityNow -> {
            Intent intent = activityNow.getIntent();
            if (intent != null) {
                intent.putExtra("coauthFallbackTitle", fallbackTitle);
                intent.putExtra("coauthFallbackSubtitle", fallbackSubtitle);
            }
        });
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(true);
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        // A tap on the face view hides it from further taps and restarts recognition; `onRetry`
        // runs for every click.
        if (view.getId() == mFaceView.getId()) {
            mFaceView.setClickable(false);
            mErrorText.setText("");
            mErrorText.setHint(R.string.hw_authwidget_face_verifing);
            verifyFace();
        }
        onRetry(mAuthTypeInUse);
    }

    private void setDialogStatusByPwdType() {
        // Builds the dialog from the builder prepared in `createDialog`, applies screen security
        // to its window, and shows it as an application overlay.
        mAlertDialog = mAlertDialogBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        final Window window = mAlertDialog.getWindow();
        SecurityUtility.setScreenSecurity(window);

        // For password type 64 the positive button starts disabled; `onPinTypePrepared` is what
        // enables it again.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                HwLogUtil.i(TAG, "Can disable the button ok.");
                if (mParentActivity.getmPwdType() == 64L) {
                    HwLogUtil.i(TAG, "Disabled button ok.");
                    if (dialog instanceof AlertDialog) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
                    }
                }
            }
        });

        // Without a window, the method returns before `show()` is called.
        if (window == null) {
            HwLogUtil.i(TAG, "mAlertDialog getWindow null");
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        if (params != null) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            window.setAttributes(params);
        }
        mAlertDialog.show();
    }

    /**
     * Clearing the reference makes later calls skip the dismissal, but `setCheckResult` still runs
     * on each call.
     */
    private void dismiss(boolean result) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        setCheckResult(result);
    }

    private void doUsedScreenLock() {
        HwLogUtil.i(TAG, "doUsedScreenLock: Use screen lock.");
        // Returns early if the fallback has already started, so a second trigger does not open two
        // fragments.
        if (mIsUserUsePassword) {
            return;
        }
        if (mParentActivity == null) {
            HwLogUtil.e(TAG, "doUsedScreenLock: The global variable is null.");
            return;
        }
        long fallBackType = mParentActivity.chooseFallbackType();
        // A fallback type of 0 leaves face verification in place and only makes the positive
        // button unclickable.
        if (fallBackType == 0L) {
            mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setClickable(false);
            return;
        }
        mIsUserUsePassword = true;
        stopFace();

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        // Writes -1 into the `remainTimes` and `timeKeeper` intent extras before the next fragment
        // is created.
        getMyActivity().ifPresent(activity -> {
            Intent intent = activity.getIntent();
            intent.putExtra("remainTimes", -1);
            intent.putExtra("timeKeeper", -1L);
        });
        HwLogUtil.i(TAG, "doUsedScreenLock fallBackType = " + fallBackType);
        // The next fragment is started on the main looper after `DELAY_SHOW_DIALOG` (100 ms), not
        // directly, once this dialog has been dismissed.
        new Handler(mParentActivity.getMainLooper()).postDelayed(() -> mParentActivity.initFragment(fallBackType),
                DELAY_SHOW_DIALOG);
    }

    /**
     * The timer is cancelled first so a pending `dismiss(true)` cannot fire after teardown. A
     * failed result is reported only when no screen-lock fallback took over.
     */
    private void releaseAllResources() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        stopFace();
        mParentActivity = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        if (!mIsUserUsePassword) {
            setCheckResult(false);
        }
    }

    private void initView() {
        // Inflated with no parent because the view becomes the dialog's content in `createDialog`.
        View rootView = LayoutInflater.from(mParentActivity).inflate(R.layout.fragment_verify_faceid, null);
        mAlertDialogBuilder = new AlertDialog.Builder(mParentActivity);
        attachDlgDoubleTitle(null, null);
        mErrorText = (TextView) rootView.findViewById(R.id.fingerprint_error_text);
        checkRootErrorText();
        mFaceView = (FaceView) rootView.findViewById(R.id.face_view);
        mFaceView.setColor(10);
        mFaceView.setOnClickListener(this);
        // The face view stays untappable until a failed attempt makes it tappable in
        // `updateFaceUi`.
        mFaceView.setClickable(false);
        if (mHasFace) {
            mIsFaceUsing = true;
        } else {
            mIsFaceUsing = false;
            mFaceView.setVisibility(View.GONE);
        }
        // Recognition is started before the dialog is built and shown.
        verifyFace();
        createDialog(rootView);
    }

    private void createDialog(View rootView) {
        mAlertDialogBuilder.setView(rootView);
        mAlertDialogBuilder.setCancelable(true);
        mAlertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the first back-key event, so holding the key does not repeat it.
                // Returning false leaves the dialog's own back handling in place.
                if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
                    HwLogUtil.i(TAG, "createDialog: onKey: Push back key.");
                    stopFace();
                    dismiss(false);
                    onCanceled(mAuthTypeInUse, 3);
                }
                return false;
            }
        });
        mAlertDialogBuilder.setNegativeButton(R.string.hw_authwidget_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopFace();
                Activity activity = getActivity();
                if (activity instanceof HwAuthWidgetActivity) {
                    HwLogUtil.i(TAG, "onCanceled");
                    ((HwAuthWidgetActivity) activity).onCanceled(32L, 2);
                }
                dismiss(false);
            }
        });

        // The "use password" button is added for every password type except 32. It reports a retry
        // with the chosen fallback type and then switches to screen lock.
        if (mParentActivity.getmPwdType() != 32L) {
            mAlertDialogBuilder.setPositiveButton(R.string.hw_authwidget_use_password,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HwLogUtil.i(TAG, "onClick: Use screen lock.");
                    Activity activity = getActivity();
                    if (activity instanceof HwAuthWidgetActivity) {
                        HwLogUtil.i(TAG, "onCanceled");
                        ((HwAuthWidgetActivity) activity).onRetry(mParentActivity.chooseFallbackType());
                    }
                    doUsedScreenLock();
                }
            });
        }
        setDialogStatusByPwdType();
    }

    private void updateFaceUi(int resultFace) {
        // On success, the request id is cleared and the positive button is disabled, so the user
        // cannot switch to a password while the success animation and timer run.
        if (resultFace == FaceErrorCode.SUCCESS) {
            HwLogUtil.i(TAG, "updateFaceUi: Face recognition succeed.");
            mIsSuccess = true;
            mFaceRequestId = -1;
            mIsRunningFace = false;

            Button button = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(false);
            }
            mFaceView.startAnimation(1, mSuccessListener);
        } else {
            HwLogUtil.i(TAG, "updateFaceUi: Face recognition failed.");
            mIsRunningFace = false;
            // Worked case with the default count of 1: the first failure lowers it to 0, shows the
            // failure text and allows a retry tap. The next failure takes the else branch and
            // falls back to screen lock.
            if (mFaceRemainingCount > 0) {
                mFaceRemainingCount--;
                if (mIsFaceUsing) {
                    mErrorText.setText(R.string.hw_authwidget_face_verify_fail);
                }
                mFaceView.startAnimation(2, mFailListener);
                mFaceView.setClickable(true);
            } else {
                mFaceRequestId = -1;
                // A failure that arrives after a success has already been recorded is ignored, so
                // it cannot override the success.
                if (mIsSuccess) {
                    return;
                }
                if (mIsFaceUsing) {
                    mErrorText.setText(R.string.hw_authwidget_face_verify_fail);
                }
                doUsedScreenLock();
            }
        }
    }

    private void verifyFace() {
        if (!mHasFace) {
            HwLogUtil.e(TAG, "verifyFace: No face.");
            return;
        }
        if (mIsRunningFace) {
            return;
        }
        HwLogUtil.i(TAG, "verifyFace: Start verify face.");
        mIsRunningFace = true;
        mErrorText.setHint(R.string.hw_authwidget_face_verifing);
        // Records which shared request id this attempt belongs to; `stopFace` logs it.
        mFaceRequestId = sFaceRequestId;

        startDaemon(mAuthTypeInUse);
    }

    private void stopFace() {
        HwLogUtil.i(TAG, "stopFace: Stop facial recognition.");
        // `stopDaemon` runs on every call. The checks after it only decide whether the request id
        // is logged.
        stopDaemon();
        if (!mHasFace) {
            return;
        }

        if (!mIsRunningFace) {
            return;
        }

        HwLogUtil.i(TAG, "stopFace: requestId = " + mFaceRequestId);
    }

    /**
     * Result codes passed to `updateFaceUi`: anything other than `SUCCESS` is handled as a
     * failure.
     */
    public static class FaceErrorCode {
        public static final int SUCCESS = 1;

        public static final int FAILED = -1;
    }

    /**
     * Failure animation listener; it only logs, because the retry UI is already set up in
     * `updateFaceUi`.
     */
    public static class FailListenerImpl implements FaceViewAnimUtils.FaceDetectAnimListener {
        private FailListenerImpl() {
        }

        @Override
        public void onAnimEnd() {
            HwLogUtil.i(TAG, "onAnimEnd: Face recognition done, not match.");
        }
    }
}
