/*
 * Hosts an authentication prompt in a transparent window. It reads a binder callback and a bitmask
 * type from the launching intent, picks one verification fragment from that mask, and reports
 * cancel, retry and PIN events back. mPwdType is the shared state: onCreate and onNewIntent set
 * it, and chooseInitialType, chooseFallbackType and isUpdateCompositeType read or rewrite it.
 * onCanceled, onRetry and onPincode all run on one single-thread executor, so their reports go out
 * in submission order. onDestroy queues a final cancel with cause 5 unless a delivered cancel
 * already set mIsSendDismissed.
 */
package com.hihonor.authwidget;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import coau.LocalBroadcastHelper;

import com.hihonor.android.coauth.auth.RemotePasswordManager;
import com.hihonor.authwidget.fragment.FragmentFactory;
import com.hihonor.authwidget.fragment.VerificationBaseFragment;
import com.hihonor.authwidget.util.HwLogUtil;
import com.hihonor.authwidget.util.SecurityUtility;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * activity for verification
 */
public class HwAuthWidgetActivity extends RingBaseActivity {
    public static final String TAG = "HwAuthWidgetActivity";

    public static final float DEFAULT_FONT = 1.0f;

    public static final float ALPHA_TRANSPARENT = 0.0f;

    public static final String RES_THEME_PATH = "androidhnext:style/Theme.Magic";

    public static final String HW_SIGNATURE_OR_SYSTEM = "hihonor.android.permission.HW_SIGNATURE_OR_SYSTEM";

    public static final int AUTHENTICATE_RESULT_DISALLOW = 2;

    /**
     * Bitmask of credential types from the "HwCoauthType" extra, or a composite value written by
     * isUpdateCompositeType; 0 until onCreate reads the intent.
     */
    public volatile long mPwdType = 0;

    /**
     * Kept so onDestroy can unregister exactly the instance registerReceiver created.
     */
    public HomeWatcherReceiver mHomeWatcherReceiver;

    /*
     * the currently shown verification fragment
     */
    public VerificationBaseFragment mCurrentFragment;

    /*
     * flag that sendDismissed is send
     */
    public boolean mIsSendDismissed = false;

    /*
     * the interface instance for verify result callback
     */
    public IHwAuthWidgetServiceUserInput mUserInput;

    public RemotePasswordManager.IInputCallback mRemotePinInput;

    /**
     * Holds the uiMode captured at the end of onCreate; -1 means it was never captured, and
     * onConfigurationChanged then ignores mode changes.
     */
    public int mCurrentMode = -1;

    /**
     * One worker thread, so the tasks from onCanceled, onRetry, onPincode and onDestroy run
     * strictly in the order they were queued.
     */
    public ExecutorService mExeService = Executors.newSingleThreadExecutor();

    // refreshes the user input callback from a local broadcast
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HwLogUtil.i(TAG, "mReceiver onReceive");
            // Uses the same bundle and binder keys as obtainEssentialParams, so a sender can swap
            // the callback target while the prompt is open.
            Bundle bundle = intent.getBundleExtra("userInputReceiver");
            if (bundle != null) {
                IBinder binder = bundle.getBinder("userInputReceiver");
                if (binder != null) {
                    mUserInput = IHwAuthWidgetServiceUserInput.Stub.asInterface(binder);
                }
            }
        }
    };

    /**
     * On create.
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecurityUtility.setScreenSecurity(this.getWindow());
        // Set before any early finish so every exit path reports result 2 unless
        // setResultAndFinish later overrides it.
        setResult(AUTHENTICATE_RESULT_DISALLOW);
        configWindowIfNeeded();
        // Registered before the intent checks, so even when onCreate finishes early, onDestroy
        // still finds mHomeWatcherReceiver and unregisters it.
        registerReceiver();
        Intent intent = getIntent();
        if (intent == null) {
            HwLogUtil.e(TAG, "activity onCreate intent is null");
            finish();
            return;
        }

        if (!obtainEssentialParams()) {
            HwLogUtil.e(TAG, "obtainEssentialParams error");
            finish();
            return;
        }

        mPwdType = intent.getLongExtra("HwCoauthType", 0);
        // Must run after obtainEssentialParams and before initView, because it writes extras into
        // the intent that getIntent returns from then on.
        initStructuredPromptData();
        initView();
        // The container id is the one replaceFragment fills, so the layout must already be set by
        // initView.
        onApplyWindowInsetsListener(findViewById(R.id.confirm_fragment_layout));
        if (getResources() != null && getResources().getConfiguration() != null) {
            mCurrentMode = getResources().getConfiguration().uiMode;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            HwLogUtil.e(TAG, "activity onCreate intent is null");
            finish();
            return;
        }

        // setIntent comes first because obtainEssentialParams and initStructuredPromptData both
        // read getIntent rather than the parameter.
        setIntent(intent);
        if (!obtainEssentialParams()) {
            HwLogUtil.e(TAG, "obtainEssentialParams error");
            finish();
            return;
        }
        initStructuredPromptData();
        long mTypeFromIntent = intent.getLongExtra("HwCoauthType", 0L);
        // The fragment is rebuilt only when the type mask differs; a repeated intent with the same
        // type just refreshes mUserInput and the extras.
        if (mTypeFromIntent != mPwdType) {
            mPwdType = mTypeFromIntent;
            long initialType = chooseInitialType();
            HwLogUtil.i(TAG, "onNewIntent change authType:" + mTypeFromIntent);
            initFragment(initialType);
        }
    }

    /**
     * Stores plural resource ids and a face flag as extras on the activity intent; a null intent
     * is replaced by an empty one so the extras still land somewhere readable.
     */
    private void initStructuredPromptData() {
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("patternRetryKey", R.plurals.hw_authwidget_password_retry);
        intent.putExtra("useFaceKey", true);
        intent.putExtra("pwdLockoutRemainingHour", R.plurals.hw_authwidget_verify_lock_hour);
        intent.putExtra("pwdLockoutRemainingMinute", R.plurals.hw_authwidget_verify_lock_min);
        intent.putExtra("pwdLockoutRemainingSecond", R.plurals.hw_authwidget_verify_lock_ms);
        setIntent(intent);
    }

    private void registerReceiver() {
        mHomeWatcherReceiver = new HomeWatcherReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The permission argument means only senders holding HW_SIGNATURE_OR_SYSTEM can deliver
        // ACTION_CLOSE_SYSTEM_DIALOGS to this receiver.
        registerReceiver(mHomeWatcherReceiver, filter, HW_SIGNATURE_OR_SYSTEM, null);
        if (mReceiver == null) {
            HwLogUtil.e(TAG, "mReceiver is null");
            return;
        }
        LocalBroadcastHelper.getInstance(this)
            .registerReceiver(mReceiver, new IntentFilter("hwAuthWidgetActionCommand"));
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is looked up by name at runtime; it must be set before setContentView for the
        // layout to inflate with it.
        setTheme(getResources().getIdentifier(RES_THEME_PATH, null, null));
        setContentView(R.layout.permission_verification_base);
        long initialType = chooseInitialType();
        HwLogUtil.i(TAG, "initView initialType is " + initialType);
        initFragment(initialType);
    }

    /**
     * Any mask with bit 0x20 set starts with type 32, and an exact 64 also starts with 32.
     * Example: 0x2A gives 32, 64 gives 32, and 8 gives 8 unchanged.
     */
    private long chooseInitialType() {
        if ((mPwdType & 0x20L) == 32L) {
            return 32L;
        }
        if (mPwdType == 64L) {
            return 32L;
        }
        return mPwdType;
    }

    /**
     * Returns true only when the intent carries a "userInputReceiver" bundle holding a non-null
     * binder; on success mUserInput is replaced by a proxy for that binder.
     */
    private boolean obtainEssentialParams() {
        Intent intent = getIntent();
        if (intent == null) {
            HwLogUtil.e(TAG, "obtainEssentialParams intent is null");
            return false;
        }
        Bundle bundle = intent.getBundleExtra("userInputReceiver");
        if (bundle == null) {
            HwLogUtil.e(TAG, "bundle contains userInputReceiver is null");
            return false;
        }
        IBinder binder = bundle.getBinder("userInputReceiver");
        if (binder == null) {
            HwLogUtil.e(TAG, "userInputReceiver is null");
            return false;
        }
        mUserInput = IHwAuthWidgetServiceUserInput.Stub.asInterface(binder);
        return true;
    }

    private void configWindowIfNeeded() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        int color = getResources().getColor(android.R.color.transparent, getTheme());
        // Sets status bar color transparent
        window.setStatusBarColor(color);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Every call forces fontScale back to 1.0 by mutating the shared configuration in place.
     * Prompt text therefore ignores the system font size, including during onCreate and setTheme.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res == null) {
            return res;
        }
        float fontScale = res.getConfiguration().fontScale;
        if (fontScale > DEFAULT_FONT || fontScale < DEFAULT_FONT) {
            HwLogUtil.i(TAG, "getResources: Set font to default.");
            Configuration configuration = res.getConfiguration();
            configuration.fontScale = DEFAULT_FONT;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A uiMode change, such as a day/night switch, is treated as a cancel with cause 2 instead
        // of being re-laid out.
        if (mCurrentMode != -1 && mCurrentMode != newConfig.uiMode) {
            HwLogUtil.i(TAG, "uimode changed");
            onCanceled(HwAuthWidgetService.getAuthType(), AUTHENTICATE_RESULT_DISALLOW);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only closes the prompt once a fragment is set; the cancel report then comes from
        // onDestroy with cause 5.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentFragment != null) {
            setResultAndFinish(AUTHENTICATE_RESULT_DISALLOW);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Initializes fragment.
     *
     * @param type type
     */
    public void initFragment(long type) {
        Window window = getWindow();
        if (window == null) {
            HwLogUtil.e(TAG, "get window null");
            finish();
            return;
        }
        WindowManager.LayoutParams winParams = window.getAttributes();
        // The whole window is made fully transparent while the fragment is swapped in.
        winParams.alpha = ALPHA_TRANSPARENT;
        window.setAttributes(winParams);
        FragmentFactory fragmentFactory = new FragmentFactory();
        Optional<VerificationBaseFragment> fragment = fragmentFactory.getFragment(type);
        // If the factory has nothing for this type, mCurrentFragment keeps its previous value;
        // when that is null, replaceFragment fails and the activity finishes.
        if (fragment.isPresent()) {
            mCurrentFragment = fragment.get();
        }
        Bundle bundle = new Bundle();
        // The chosen type travels to the fragment under the same "HwCoauthType" key the intent
        // used.
        bundle.putLong("HwCoauthType", type);
        if (!replaceFragment(mCurrentFragment, bundle)) {
            HwLogUtil.i(TAG, "initFragment fail");
            finish();
        }
    }

    private boolean replaceFragment(Fragment fragment, Bundle bundle) {
        if (fragment == null || bundle == null) {
            HwLogUtil.e(TAG, "fragment or bundle is null");
            return false;
        }
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.confirm_fragment_layout, fragment);
        // commit schedules the replace asynchronously, so the new fragment is not attached when
        // this method returns.
        transaction.commit();
        return true;
    }

    /**
     * Choose next fallback type.
     *
     * @return fall back type
     */
    public long chooseFallbackType() {
        HwLogUtil.i(TAG, "chooseFallbackType mPwdType is " + mPwdType);
        // The bits are checked in the fixed priority 1, 16, 8, 2, 4, and the first set bit wins.
        // Example: mask 0x2A (32+8+2) returns 8, and mask 32 alone returns 0.
        if ((mPwdType & 1L) == 1L) {
            return 1L;
        }
        if ((mPwdType & 16L) == 16L) {
            return 16L;
        }
        if ((mPwdType & 8L) == 8L) {
            return 8L;
        }
        if ((mPwdType & 2L) == 2L) {
            return 2L;
        }
        if ((mPwdType & 4L) == 4L) {
            return 4L;
        }
        HwLogUtil.w(TAG, "No fall back type find.");
        return 0;
    }

    public long getmPwdType() {
        return mPwdType;
    }

    /**
     * Update composite type to type.
     *
     * @param type type
     * @return true if update successful
     */
    public boolean isUpdateCompositeType(long type) {
        if (type != 16L && type != 8L && type != 2L
            && type != 4L && type != 1L) {
            HwLogUtil.e(TAG, "Invalid update credential type:" + type);
            return false;
        }

        // Only an exact mask of 64 can be updated; any mask with other bits set is rejected.
        if (mPwdType != 64L) {
            HwLogUtil.e(TAG, "CurrentType not include biometric");
            return false;
        }
        HwLogUtil.i(TAG, "Basic auth type updated:" + type);
        // Example: type 16 gives 0x30, after which chooseInitialType returns 32 and
        // chooseFallbackType returns 16.
        mPwdType = type | 0x20L;
        return true;
    }

    public void setIsSendDismissed(boolean isSendDismissed) {
        mIsSendDismissed = isSendDismissed;
    }

    /**
     * Callback to service when authentication canceled.
     *
     * @param type type
     * @param cause cause
     */
    public void onCanceled(final long type, final int cause) {
        mExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mUserInput != null) {
                        // The session id is read on the worker thread at send time, not when
                        // onCanceled was called.
                        long requestId = HwAuthWidgetService.getCurrentAuthSessionId();
                        HwLogUtil.i(TAG, "onCanceled type is " + type + ", requestId is "
                            + SecurityUtility.printRequestId(requestId) + ", reason is " + cause);
                        // Clearing the shared auth type before the remote call means later
                        // getAuthType reads see 0 even if the call throws.
                        HwAuthWidgetService.setAuthType(0);
                        mUserInput.onCanceled(requestId, type, cause);
                        // Skipped when the remote call throws or mUserInput is null, so onDestroy
                        // will still try its own cancel.
                        mIsSendDismissed = true;
                    }
                } catch (RemoteException e) {
                    HwLogUtil.e(TAG, "onCanceled remoteException");
                }
            }
        });
    }

    public void setResultAndFinish(int res) {
        setResultAndFinish(res, null);
    }

    public void setResultAndFinish(int res, Intent data) {
        if (data != null) {
            // Callers pass null to set only the result code.
            setResult(res, data);
        } else {
            setResult(res);
        }
        finish();
    }

    /**
     * Callback to service when retry pressed.
     *
     * @param type type
     */
    public void onRetry(final long type) {
        mExeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mUserInput != null) {
                        long requestId = HwAuthWidgetService.getCurrentAuthSessionId();
                        HwLogUtil.i(TAG, "onRetry type is " + type + ", requestId is "
                            + SecurityUtility.printRequestId(requestId));
                        // Unlike onCanceled, this neither clears the auth type nor marks the
                        // prompt dismissed.
                        mUserInput.onRetry(requestId, type);
                    }
                } catch (RemoteException e) {
                    HwLogUtil.e(TAG, "onRetry remoteException");
                }
            }
        });
    }

    /**
     * Broadcasts the entered pin code locally.
     *
     * @param type type
     * @param credential entered pin code
     */
    public void onPincode(final long type, final String credential) {
        HwLogUtil.i(TAG, "onPincode type is " + type);
        mExeService.execute(new Runnable() {
            @Override
            public void run() {
                long requestId = HwAuthWidgetService.getCurrentAuthSessionId();
                HwLogUtil.i(TAG, "onPincode type is " + type + ", requestId is "
                    + SecurityUtility.printRequestId(requestId));
                    // The PIN goes out as a local broadcast with action
                    // "hwAuthWidgetRemotepinCommand", not through mUserInput, so only receivers
                    // registered with LocalBroadcastHelper get it.
                    Intent intent = new Intent("hwAuthWidgetRemotepinCommand");
                    intent.putExtra("keyPlaintext", credential);
                    LocalBroadcastHelper.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    public class HomeWatcherReceiver extends BroadcastReceiver {
        private HomeWatcherReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // Cancels with cause 1 and closes the prompt; onDestroy later skips its own cancel
                // only if this one was delivered.
                onCanceled(HwAuthWidgetService.getAuthType(), 1);
                HwAuthWidgetActivity.this.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        HwLogUtil.i(TAG, "onDestroy");
        // Captured now because setAuthType(0) below runs before the queued task does.
        final long authType = HwAuthWidgetService.getAuthType();
        mExeService.execute(new Runnable() {
            @Override
            public void run() {
                if (!mIsSendDismissed) {
                    HwLogUtil.i(TAG, "send dismissed to caller");
                    // This runs on the executor thread and queues another task on the same single
                    // thread, so the actual report runs after every task already queued.
                    onCanceled(authType, 5);
                }
            }
        });
        HwAuthWidgetService.setAuthType(0);
        if (mHomeWatcherReceiver != null) {
            unregisterReceiver(mHomeWatcherReceiver);
        }
        if (mReceiver != null) {
            LocalBroadcastHelper.getInstance(this).unregisterReceiver(mReceiver);
        }
        // Cleared again after unregistering; the earlier clear already happened before the
        // executor task could read a stale value.
        HwAuthWidgetService.setAuthType(0);
        super.onDestroy();
    }
}
