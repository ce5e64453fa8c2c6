/*
 * Collects fingerprint-sensor facts for the unlock dialog and turns them into layout.
 * getFingerprintType probes FingerprintManagerEx first and then the platform FingerprintManager,
 * and getCurrentMode narrows a dual-sensor result by what is enrolled. getFingerprintPosition
 * reduces the hardware coordinates to a center point. calculateFingerprintMargin scales that
 * center from the initial screen height to the current resolution height and subtracts half the
 * icon size. updateBaseElementMargins applies those margins to the icon, the system bars and the
 * root padding, choosing its branch by whether the center lies above or below three quarters of
 * the initial height.
 */
package com.hihonor.unifiedauthwidget.dialog.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.lang.reflect.InvocationTargetException;

/**
 * FingerprintAuth 指纹锁屏认证工具类
 *
 */
public class FingerprintAuthUtil {
    public static final String TAG = "FingerprintAuthUtil";

    /**
     * Splits sensors into upper and lower by the center's y against this fraction of the initial
     * height, so the default 2880 puts the boundary at 2160.
     */
    public static final float FINGER_POSITION_OF_SCREEN = 0.75f;

    public static final int UNDER_SCREEN_FINGERPRINT_SENSOR = 0x8000000;

    public static final int OUT_OF_SCREEN_FINGERPRINT_SENSOR = 0x4000000;

    /**
     * Bitwise OR of the two sensor flags (0xC000000), returned as its own value by
     * getFingerprintType and getCurrentMode.
     */
    public static final int BOTH_TYPES_FINGERPRINT_SENSOR =
            UNDER_SCREEN_FINGERPRINT_SENSOR | OUT_OF_SCREEN_FINGERPRINT_SENSOR;

    /**
     * Returned when no sensor is found, and reused by getInScreenFingerLogoRadius as the "no
     * radius" sentinel that getInScreenLogoSize checks.
     */
    public static final int NONE_FINGERPRINT_SENSOR = -1;

    /**
     * Multiplying an int by this float forces float division, so 2160 / 2880 gives 0.75 instead of
     * 0.
     */
    public static final float INT_TURN_TO_FLOAT = 1F;

    public static final String APS_INIT_HEIGHT = "aps_init_height";

    public static final String APS_INIT_WIDTH = "aps_init_width";

    public static final int DEFAULT_INIT_HEIGHT = 2880;

    public static final int DEFAULT_INIT_WIDTH = 1440;

    public static final float DEFAULT_INIT_ROUND = 130.0F;

    public static final float DEFAULT_OFFSET_X = -120.0F;

    public static final int DEFAULT_SDK_VERSION = 21;

    public static final int FINGERPRINT_LOCATION_BACK = 0;

    public static final int FINGERPRINT_LOCATION_IN_SCREEN = 1;

    public static final int FINGERPRINT_VERIFY_FAILED = 7;

    public static final int FINGERPRINT_VERIFY_JUMPED = 10;

    public static final String FRONT_FINGERPRINT_NAVIGATION = "msc.config.front_fp_navi";

    public static final int INVALID_VALUE = -1;

    public static final int LOGO_SIZE_VALUE = 2;

    public static final int MAKE_HALF = 2;

    public static final int MARGINS_LENGTH = 3;

    public static final int MIN_FINGERPRINT_POSITION_LENGTH = 4;

    public static final int FIRST_INDEX = 0;

    public static final int SECOND_INDEX = 1;

    public static final int THIRD_INDEX = 2;

    public static final int FOURTH_INDEX = 3;

    public static final int USER_REMOVE_FROM_FINGERPRINT_SENSOR = 2001;

    public static final int USER_TOUCH_FINGERPRINT_SENSOR = 2002;

    /** 系统属性：当前分辨率高度 */
    public static final String KEY_SYSTEM_ROG_HEIGHT = "persist.sys.rog.height";

    /**
     * Added before the float-to-int truncation so non-negative margins round to nearest: 440.6
     * becomes 441.1 and truncates to 441.
     */
    public static final float DEFAULT_COMPENSATION_AMOUNT = 0.5F;

    public Activity mCurrentActivity;

    public FingerprintManager mFingerprintManager;

    public LockScreenListener mLockScreenListener;

    public CancellationSignal mSignal;

    public int mDefaultDisplayHeight;

    public int mFingerprintCenterX = -1;

    public int mFingerprintCenterY = -1;

    public FingerprintManagerEx mFingerprintManagerEx;

    public int mCurrentMode = -1;

    public boolean mIsViewReady = false;

    public boolean mIsRegistered = false;

    /**
     * 从硬件层面获取指纹的类型，侧边指纹，屏下指纹，屏下加侧边指纹
     *
     * @return 指纹的类型
     */
    public static int getFingerprintType() {
        // The in-screen check wins over the platform check, and dual support is asked only when an
        // in-screen sensor exists.
        if (FingerprintManagerEx.hasFingerprintInScreen()) {
            if (FingerprintManagerEx.isSupportDualFingerprint()) {
                Logger.info(TAG, "getFingerprintType: Both fingerprint sensor types.");
                return BOTH_TYPES_FINGERPRINT_SENSOR;
            }
            Logger.info(TAG, "getFingerprintType: In screen.");
            return UNDER_SCREEN_FINGERPRINT_SENSOR;
        }
        // 非屏下指纹时，检查设备是否有其他指纹硬件
        if (BiometricApiManager.hasFingerprintFeature(GlobalContext.getContext())
                && GlobalContext.getContext().getSystemService(Context.FINGERPRINT_SERVICE) instanceof FingerprintManager) {
            // Reached only when the feature is present and the service is a FingerprintManager;
            // hardware that is not detected falls through to NONE_FINGERPRINT_SENSOR.
            FingerprintManager fingerprintManager = (FingerprintManager) GlobalContext.getContext()
                    .getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                Logger.info(TAG, "getFingerprintType: Out of screen.");
                return OUT_OF_SCREEN_FINGERPRINT_SENSOR;
            }
        }
        Logger.info(TAG, "getFingerprintType: None fingerprint sensor.");
        return NONE_FINGERPRINT_SENSOR;
    }

    /**
     * 根据指纹传感器类型及已录入的指纹获取当前指纹模式
     *
     * @return 当前指纹模式
     */
    public static int getCurrentMode() {
        // Builds a new FingerprintManagerEx on each call. Only a dual-sensor device looks at
        // enrollment: argument 1 alone maps to under-screen, 0 alone to out-of-screen, both to
        // BOTH, neither to out-of-screen. A single in-screen sensor returns under-screen whatever
        // is enrolled, and every other type, NONE included, ends as out-of-screen.
        int fpType = getFingerprintType();
        FingerprintManagerEx fingerprintManagerEx = new FingerprintManagerEx(GlobalContext.getContext());
        if (fpType == BOTH_TYPES_FINGERPRINT_SENSOR) {
            if (fingerprintManagerEx.hasEnrolledFingerprints(1)
                    && fingerprintManagerEx.hasEnrolledFingerprints(0)) {
                return BOTH_TYPES_FINGERPRINT_SENSOR;
            } else if (fingerprintManagerEx.hasEnrolledFingerprints(1)) {
                return UNDER_SCREEN_FINGERPRINT_SENSOR;
            } else if (fingerprintManagerEx.hasEnrolledFingerprints(0)) {
                return OUT_OF_SCREEN_FINGERPRINT_SENSOR;
            } else {
                return OUT_OF_SCREEN_FINGERPRINT_SENSOR;
            }
        } else if (fpType == UNDER_SCREEN_FINGERPRINT_SENSOR) {
            return UNDER_SCREEN_FINGERPRINT_SENSOR;
        }
        // 切换到侧边模式
        return OUT_OF_SCREEN_FINGERPRINT_SENSOR;
    }

    /**
     * 获取指纹的位置,
     *
     * @return 指纹的位置
     */
    public static int[] getFingerprintPosition() {
        // Entries 0 and 2 are averaged for x and 1 and 3 for y with integer division: {600, 2300,
        // 841, 2540} gives {720, 2420}. Fewer than four values yields {0, 0}, which
        // isFirstFingerprintGeneration then places above the threshold.
        int[] fingerPrintPosition = FingerprintManagerEx.getHardwarePosition();
        int[] showParam = new int[2];
        if (fingerPrintPosition.length < 4) {
            Logger.error(TAG, "getFingerprintPosition: Can't get position from framework.");
            return showParam;
        }
        showParam[0] = (fingerPrintPosition[0] + fingerPrintPosition[2]) / 2;
        showParam[1] = (fingerPrintPosition[1] + fingerPrintPosition[3]) / 2;
        return showParam;
    }

    /**
     * 计算指纹的位置（侧边指纹或者侧边指纹加屏下指纹模式，需要根据屏幕高度适配）
     *
     * @param compensationAmount 补偿值
     * @param initHeight 屏幕初始高度
     * @param fingerPrintPosition 指纹位置
     * @return 返回指纹位置相对于屏幕左上角的位置(marginStart,marginTop)
     */
    public static int[] calculateFingerprintMargin(int compensationAmount, int initHeight, int[] fingerPrintPosition) {
        int width = GlobalContext.getContext().getResources()
                .getDimensionPixelSize(R.dimen.applock_finger_print_view_width);
        int height = GlobalContext.getContext().getResources()
                .getDimensionPixelSize(R.dimen.applock_finger_print_view_height);
        // Ratio of the resolution height property to initHeight; with the property unset it
        // defaults to initHeight and the ratio is 1. Property 2160 with initHeight 2880 gives
        // 0.75. initHeight must be non-zero.
        float pixelProportion =
                SystemPropertiesEx.getInt(KEY_SYSTEM_ROG_HEIGHT, initHeight) * INT_TURN_TO_FLOAT / initHeight;
        // marginTopValue=缩放后的指纹中心纵坐标-指纹图标高度的一半-补偿值
        int marginTopValue = Float
                .valueOf(fingerPrintPosition[1] * pixelProportion + DEFAULT_COMPENSATION_AMOUNT
                        - height / (float) MAKE_HALF - compensationAmount)
                .intValue();
        // Slot 0 is the start margin, 1 the icon's top margin, 2 the top padding for the enclosing
        // layout. With ratio 0.75, center {720, 2420}, a 200 x 200 icon and compensation 0: start
        // = 540 + 0.5 - 100 = 440.5, giving 440; top = 1815 + 0.5 - 100 = 1715.5, giving 1715.
        int[] marginValues = new int[MARGINS_LENGTH];
        marginValues[0] = Float
                .valueOf(fingerPrintPosition[0] * pixelProportion + DEFAULT_COMPENSATION_AMOUNT
                        - width / (float) MAKE_HALF)
                .intValue();
        marginValues[1] = marginTopValue;
        marginValues[THIRD_INDEX] = marginTopValue;
        // Only the padding slot is pulled up by the title margin, and only for an upper-screen
        // sensor; this check queries the hardware position again instead of using the array passed
        // in.
        if (isFirstFingerprintGeneration()) {
            final int fontFraction = Float
                    .valueOf(GlobalContext.getContext().getResources().getDimension(R.dimen.fingerprint_title_margin_fingerprint))
                    .intValue();
            marginValues[THIRD_INDEX] -= fontFraction;
        }
        return marginValues;
    }

    /**
     * 获取屏下指纹图标大小
     *
     * @param context Context
     * @return 图标大小
     */
    public static int getInScreenLogoSize(Context context) {
        // The radius is doubled into a diameter and scaled to the current resolution, truncating:
        // radius 65 at scale 0.75 gives 97. A failed lookup returns the unscaled default
        // dimension.
        int logoRadius = getInScreenFingerLogoRadius();
        if (logoRadius == NONE_FINGERPRINT_SENSOR) {
            Logger.info(TAG, "invalid radius from fingerprint manager use default");
            return context.getResources().getDimensionPixelSize(R.dimen.applock_in_screen_finger_logo_size);
        }
        return (int) (logoRadius * 2 * getPixelScale(context));
    }

    /**
     * 指纹位置是否位于屏幕高度的四分之三以上
     *
     * @return true：指纹位于屏幕上部
     */
    public static boolean isFirstFingerprintGeneration() {
        // Compares the unscaled center against the initial height from Settings.Global, so height
        // 2880 makes any y below 2160 true. A y exactly at the threshold is false here and also
        // fails the greater-than test in updateBaseElementMargins, so it takes neither layout
        // branch.
        int [] fingerprintPosition = getFingerprintPosition();
        Context context = GlobalContext.getContext().getApplicationContext();
        int initHeight = Settings.Global.getInt(context.getContentResolver(), APS_INIT_HEIGHT, DEFAULT_INIT_HEIGHT);
        return fingerprintPosition[1] < initHeight * FINGER_POSITION_OF_SCREEN;
    }

    /**
     * 获取屏下指纹图标半径
     *
     * @return int
     */
    public static int getInScreenFingerLogoRadius() {
        try {
            // Invoked with a null receiver, so it must be a static method declared directly on
            // FingerprintManagerEx. Only the three listed exceptions are caught, and a non-Integer
            // result also ends at the -1 sentinel.
            Object object = FingerprintManagerEx.class.getDeclaredMethod("getFingerLogoRadius").invoke(null);
            if (object instanceof Integer) {
                return (Integer) object;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            Logger.error(TAG, "getInScreenFingerLogoRadius method exception");
        }
        return NONE_FINGERPRINT_SENSOR;
    }

    /**
     * 获取屏幕初始高度与屏幕高度的比例
     *
     * @param context Context
     * @return 比例
     */
    public static float getPixelScale(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // A zero setting is replaced by the default so the division cannot divide by zero. Setting
        // 2880 with property 2160 gives 0.75, and an unset property gives 1.
        int defaultOrientationHeight = Settings.Global.getInt(resolver, APS_INIT_HEIGHT, DEFAULT_INIT_HEIGHT);
        if (defaultOrientationHeight == 0) {
            defaultOrientationHeight = DEFAULT_INIT_HEIGHT;
        }

        int currentFrontHeight =
                SystemPropertiesEx.getInt(KEY_SYSTEM_ROG_HEIGHT, defaultOrientationHeight);
        return currentFrontHeight * INT_TURN_TO_FLOAT / defaultOrientationHeight;
    }

    /**
     * 检查设备指纹是否已被禁用
     *
     * @return 是否被禁用
     */
    public static boolean isFingerPrintLocked() {
        // Locked only when exactly zero attempts remain; any other count reads as not locked.
        return AuthenticatorClient.getDefault().getRemainingNum(AuthenticatorType.FINGERPRINT) == 0;
    }

    /**
     * 检查当前的指纹是否是前置指纹
     *
     * @return 当前的指纹是否是前置指纹
     */
    public static boolean isFrontFingerprintSensor() {
        return SystemPropertiesEx.getBoolean("msc.config.front_fp_navi", false);
    }

    /**
     * 更新元素间距
     * 更新指纹图片，提示文字的位置，背景图片的类型
     *
     * @param activity Activity
     * @param fingerPrint fingerPrint
     * @param rootLayout rootLayout
     */
    public static void updateBaseElementMargins(Activity activity, ImageView fingerPrint, LinearLayout rootLayout) {
        Context context = GlobalContext.getContext();
        ContentResolver resolver = context.getContentResolver();
        final int initHeight = Settings.Global.getInt(resolver, APS_INIT_HEIGHT, DEFAULT_INIT_HEIGHT);
        int[] fingerPrintPosition = getFingerprintPosition();
        int[] margins = calculateFingerprintMargin(0, initHeight, fingerPrintPosition);
        if (margins.length < MARGINS_LENGTH) {
            return;
        }
        ViewGroup.LayoutParams fingerPrintLayoutParam;
        fingerPrintLayoutParam = fingerPrint.getLayoutParams();
        if (!(fingerPrintLayoutParam instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) fingerPrintLayoutParam;
        // 更新指纹图片大小与背景大小一致
        marginLayoutParams.width = context.getResources()
                .getDimensionPixelSize(R.dimen.applock_finger_print_view_width);
        marginLayoutParams.height = context.getResources()
                .getDimensionPixelSize(R.dimen.applock_finger_print_view_height);
        // Width and height above must match the sizes calculateFingerprintMargin halved, or the
        // icon center drifts off the sensor; setLayoutParams makes the view lay out again with the
        // edited params.
        marginLayoutParams.setMarginStart(margins[0]);
        marginLayoutParams.topMargin = margins[1];
        fingerPrint.setLayoutParams(marginLayoutParams);
        final Window window = activity.getWindow();
        if (window != null) {
            final View decorView = window.getDecorView();
            // By default content is laid out stably under the bars. For a lower-screen sensor (y
            // past 2160 of 2880) content also extends under a transparent navigation bar drawn by
            // the window, so the icon can sit near the bottom edge. Otherwise the navigation bar
            // is painted opaque.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (fingerPrintPosition[1] > initHeight * FINGER_POSITION_OF_SCREEN) {
                flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(activity.getResources().getColor(R.color.magic_black));
            }
            window.setStatusBarColor(Color.TRANSPARENT);
            decorView.setSystemUiVisibility(flags);
        }
        // Only an upper-screen sensor gets the adjusted padding from slot 2; a null root layout
        // skips this step.
        if (rootLayout != null && isFirstFingerprintGeneration()) {
            rootLayout.setPadding(0, margins[THIRD_INDEX], 0, 0);
        }
    }
}
