package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.widget.FaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 全屏认证视图管理接口，其实现类管理应用锁全屏视图的视图状态和事件 */
public interface AuthViewController extends FingerprintAuthController, FaceAuthController {
    String TAG = "AuthViewController";

    /** 屏幕分辨率高度，这里暂时取 2880 */
    int DENSITY_DEFAULT_HEIGHT = 2880;

    /** 百分比参数，0.28 */
    float PERCENT_HINT_MARGIN_TOP = 0.28f;

    /** 百分比参数，0.22 */
    float PERCENT_TITLE_MARGIN_TOP = 0.22f;

    /** 百分比参数，0.05 */
    float PERCENT_MARGIN_BOTTOM_BTN = 0.05f;

    /** 百分比参数，0.07 */
    float PERCENT_IMAGE_MARGIN_TOP = 0.07f;

    /** 百分比参数，0.05 */
    float PERCENT_USE_FINGER_MARGIN_BOTTOM = 0.05f;

    /** 百分比参数，0.3f */
    float PERCENT_FINGER_IMAGE_MAX = 0.3f;

    /** 百分比参数，0.2f */
    float PERCENT_FACE_IMAGE_MAX = 0.2f;

    /** 倒计时参数：值转换时除以 1000 得到秒 */
    int DIVISOR_OF_SECONDS = 1000;

    /** 背面指纹控制器参数 */
    int FLAG_BACK_FINGERPRINT = 1;

    /** 前置指纹控制器参数 */
    int FLAG_FRONT_FINGERPRINT = 2;

    /** 屏内指纹控制器参数 */
    int FLAG_INSIDE_SCREEN_FINGERPRINT = 4;

    /** 侧边指纹控制器参数 */
    int FLAG_SIDE_FINGERPRINT = 8;

    /** 初始无效的半径 */
    int INVALID_RADIUS = -1;

    /** 半径的直径系数 */
    int RADIUS_DIAMETER_FACTOR = 2;

    /** 无人脸时控制器参数 */
    int FLAG_PASSWORD = 0;

    /** 普通人脸控制器参数 */
    int FLAG_NORMAL_FACE = 256;

    /** APS 初始高度参数名称，值存储在 Settings.Global 中 */
    String APS_INIT_HEIGHT = "aps_init_height";

    /** 存储屏内指纹区域参数角标：左、上、右、下 */
    int LEFT_INDEX = 0;

    int TOP_INDEX = 1;

    int RIGHT_INDEX = 2;

    int BOTTOM_INDEX = 3;

    int NUM_INDEX_RECT = 4;

    int NUM_COORDINATE = 2;

    /**
     * 单手模式下调整布局的阈值系数
     */
    float THRESHOLD_RATIO_TO_ADJUST = 1.6f;

    /**
     * 进入生物认证视图。
     */
    void changeToBiometricView();

    /**
     * 进入密码认证视图。
     */
    void changeToPinView();

    /**
     * 获取控制器类型标志
     *
     * @return 标志位
     */
    int getFlag();

    /**
     * 根据相应代码布置和初始化本机的UI控制器
     *
     * @param view 当前控制器绑定的界面
     * @param authenticationParams 当前UI控制器中全局的一些参数信息
     */
    void bindAndInitViews(View view, AuthenticationParams authenticationParams);

    /**
     * 当控制器需要由密码验证管理时，需要绑定密码验证监听器。
     *
     * @param hint 输入密码框中的提示信息
     * @param saveNoticeClick 当输入初始密码之后，计划保存密码的按钮的监听器
     * @param cancelClick 当输入初始密码后，取消按钮的监听器
     */
    void bindListeners(
            String hint, View.OnClickListener saveNoticeClick, View.OnClickListener cancelClick);

    /**
     * 当条件变化需要更新视图时，用这个方法。
     */
    void updateView();

    /**
     * 控制器响应配置变化
     *
     * @param configuration 新的配置
     * @param oldOrientation 前一个转向
     */
    void onConfigurationChanged(Configuration configuration, int oldOrientation);

    /**
     * 返回使用指纹认证的图像视图
     *
     * @return 相应控制器使用指纹认证的图像视图
     */
    View fingerprintImageView();

    /**
     * 在人脸控制器的控制下，返回使用人脸认证的图像视图。
     *
     * @return 在相应人脸控制器类别下呈现出来的 FaceView
     */
    FaceView faceImageView();

    /**
     * 一旦切换到动画状态，该控制器视图将尽量不响应点击操作
     *
     * @return 返回当前鉴别器是否正在动画状态
     */
    default boolean isAnimating() {
        // By default a controller is never animating, so clicks are not held back.
        return false;
    }

    /**
     * 设置默认生物认证视图
     *
     * @param setFaceView 是否使用人脸识别视图
     */
    void setDefaultBiometricView(boolean setFaceView);

    /**
     * 返回是否需要检查是否启用单手模式
     *
     * @return 返回是否需要检查是否启用单手模式
     */
    boolean shouldCheckOneHandMode();

    /**
     * 根据屏内指纹硬件区域计算其中心坐标
     *
     * @return 中心坐标 [x, y]，获取失败时为 [0, 0]
     */
    static int[] getInScreenCenterPosition() {
        int[] hardwarePosition = FingerprintManagerEx.getHardwarePosition();
        int[] center = new int[NUM_COORDINATE];
        // The rectangle is read as left, top, right, bottom. A null or wrongly sized array leaves
        // the center at [0, 0].
        if (hardwarePosition != null && hardwarePosition.length == NUM_INDEX_RECT) {
            // The center is the midpoint, using a shift to halve. For example, left 400 and right
            // 680 give 540.
            center[0] = (hardwarePosition[LEFT_INDEX] + hardwarePosition[RIGHT_INDEX]) >> 1;
            center[1] = (hardwarePosition[TOP_INDEX] + hardwarePosition[BOTTOM_INDEX]) >> 1;
        }
        return center;
    }

    /**
     * 根据屏内指纹参数计算得到的半径得到屏内指纹logo尺寸
     *
     * @param context context
     * @return 屏内指纹logo尺寸
     */
    static int getInScreenLogoSize(Context context) {
        int radius = getInScreenFingerLogoRadius();
        if (radius == INVALID_RADIUS) {
            Logger.info(TAG, "invalid radius from fingerprint manager use default");
            return context.getResources()
                    .getDimensionPixelSize(R.dimen.applock_in_screen_finger_logo_size);
        }
        // The diameter is scaled to the current resolution. For example, radius 90 × 2 × scale
        // 0.75 gives 135 px.
        return (int) (radius * RADIUS_DIAMETER_FACTOR * getPixelScale(context));
    }


    /**
     * getInScreenFingerLogoRadius
     */
    static int getInScreenFingerLogoRadius() {
        try {
            // The method is looked up by reflection, so a platform without it falls back to
            // INVALID_RADIUS and the default dimension.
            Method method = FingerprintManagerEx.class.getDeclaredMethod("getFingerLogoRadius");
            // The method is static, so it is invoked with a null receiver.
            Object radiusObj = method.invoke(null);
            // A non-Integer result also yields INVALID_RADIUS. A real radius of -1 would be
            // indistinguishable from failure.
            if (radiusObj instanceof Integer) {
                return (int) radiusObj;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            Logger.error(TAG, "getInScreenFingerLogoRadius method exception");
        }
        return INVALID_RADIUS;
    }

    /**
     * 根据系统参数设置百分比系数，最终乘以其余倍数。 百分比系数=目前高度/APS初始设计高度。APS初始设计高度默认为2880
     *
     * @param context context
     * @return 百分比系数
     */
    static float getPixelScale(Context context) {
        ContentResolver resolver = context.getContentResolver();
        int defaultSettingsHeight =
                android.provider.Settings.Global.getInt(resolver, APS_INIT_HEIGHT, DENSITY_DEFAULT_HEIGHT);
        // A stored zero is replaced here, so the ratio below never divides by zero.
        if (defaultSettingsHeight == 0) {
            defaultSettingsHeight = DENSITY_DEFAULT_HEIGHT;
        }
        int defaultScreenHeightRatio =
                SystemPropertiesEx.getInt("persist.sys.rog.height", defaultSettingsHeight);
        // Multiplying by 1f forces float division, so the scale is not truncated to an integer.
        return 1f * defaultScreenHeightRatio / defaultSettingsHeight;
    }

    /**
     * according flag to check if InScreenController
     *
     * @return is InScreenController
     */
    default boolean isInScreenController() {
        // Flags are bits, so one controller may combine several types. Each check tests a single
        // bit.
        return (getFlag() & FLAG_INSIDE_SCREEN_FINGERPRINT) != 0;
    }

    /**
     * according flag to check if FaceController
     *
     * @return is FaceController
     */
    default boolean isFaceController() {
        return (getFlag() & FLAG_NORMAL_FACE) != 0;
    }

    /**
     * according flag to check if FaceInScreenController
     *
     * @return is FaceInScreenController
     */
    default boolean isFaceInScreenController() {
        // This is true only when both bits are set. A plain face controller therefore returns false.
        int mask = FLAG_INSIDE_SCREEN_FINGERPRINT | FLAG_NORMAL_FACE;
        return (getFlag() & mask) == mask;
    }
}
