/*
 * Static helpers for the dialog widgets. They read the fold-screen display mode by reflection,
 * judge whether the theme is dark by comparing the gray level of two theme colors, and cap the
 * font scale of a Resources object. They also set a button's minimum width to a fraction of the
 * root width once layout has run, and spread one click listener through a view tree. The methods
 * share no mutable state. The product name and IS_TAH are read once when the class loads.
 */
package com.hihonor.unifiedauthwidget.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.util.HwPCUtilsEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThemeUtils {
    /**
     * 默认显示模式
     */
    public static final int TAH_DISPLAY_MODE_DEFAULT = 0;
    /**
     * TAH全屏显示模式
     */
    public static final int TAH_DISPLAY_MODE = 1;

    public static final String TAG = "ThemeUtils";

    /**
     * Factor of the red
     */
    public static final float RED_FACTOR = 0.3f;

    /**
     * Factor of the green
     */
    public static final float GREEN_FACTOR = 0.6f;

    /**
     * Factor of the blue
     */
    public static final float BLUE_FACTOR = 0.1f;

    /**
     * 字体缩放比较的容差
     */
    public static final float FONT_SCALE_EQUAL = 0.01f;

    /**
     * 设置可以显示的最大的字体大小
     */
    public static final float MAX_FONT_SCALE = 1.2f;

    /**
     * get product
     */
    public static final String PRODUCT_INFO = SystemPropertiesEx.get("ro.build.product", "");

    /**
     * is TAH
     */
    public static final boolean IS_TAH = "TAH".equals(PRODUCT_INFO);

    /**
     * Fraction of the root view width used as the button's minimum width in landscape. Portrait
     * uses BUTTON_WIDTH_MULTI_PORT, which is half.
     */
    public static final float BUTTON_WIDTH_MULTI_LAND = 1 / 3.0f;

    public static final float BUTTON_WIDTH_MULTI_PORT = 0.5f;

    /**
     * The class is looked up by name at runtime, so a device without it still works:
     * getDisplayMode logs the failure and returns the default mode.
     */
    public static final String FOLD_MANAGER_CLASS = "com.hihonor.android.fsm.HwFoldScreenManagerEx";

    public static final String GET_DISPLAY_MODE_METHOD = "getDisplayMode";

    /**
     * Invokes getDisplayMode on the fold manager class with a null receiver, so that method must
     * be static. The result is TAH_DISPLAY_MODE_DEFAULT (0) when the class or method is missing,
     * access fails, the call throws, or the result is not an Integer.
     */
    public static int getDisplayMode() {
        int obj = TAH_DISPLAY_MODE_DEFAULT;

        try {
            Class<?> foldManager = Class.forName(FOLD_MANAGER_CLASS);
            Method method = foldManager.getMethod(GET_DISPLAY_MODE_METHOD);

            Object result = method.invoke(null);
            if (result instanceof Integer) {
                obj = (int) result;
            }
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "class not found exception");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "no such method exception");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "illegal access exception");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "invocation target exception");
        }
        return obj;
    }

    /**
     * 计算颜色的灰度值
     */
    public static float grayScaleOfColor(int channelIndexColor) {
        // Color.valueOf yields float channels from 0 to 1, and the weights add up to 1.0, so the
        // result is also in 0..1. Alpha is ignored. For example, white gives 0.3 + 0.6 + 0.1 =
        // 1.0, and pure red gives 0.3.
        Color color = Color.valueOf(channelIndexColor);
        return color.red() * RED_FACTOR + color.green() * GREEN_FACTOR + color.blue() * BLUE_FACTOR;
    }

    /**
     * 判断是否需要模糊或为暗色主题
     */
    public static boolean isBlurOrDarkTheme(boolean needBlur, Context context) {
        return needBlur || isDarkTheme(context);
    }

    /**
     * 判断是否是暗黑模式
     */
    public static boolean isDarkTheme(Context context) {
        if (context == null) {
            return false;
        }
        // 比较两个系统主题颜色资源的灰度值
        float primaryText = grayScaleOfColor(context.getColor(33882500));
        float background = grayScaleOfColor(context.getColor(33882488));
        // The theme counts as dark when the background is no brighter than the primary text. For
        // example, text at 0.9 on a background at 0.1 gives true. Equal gray levels also give
        // true.
        return background <= primaryText;
    }

    /**
     * PC模式判断
     */
    public static boolean isPcMode() {
        return HwPCUtilsEx.isPcCastMode();
    }

    /**
     * TAH全屏模式判断
     */
    public static boolean isTahFullScreenMode() {
        return (getDisplayMode() == ThemeUtils.TAH_DISPLAY_MODE);
    }

    /**
     * 返回一个被管控的Resources，其中字体不会超过1.2
     */
    public static Resources getWrappedResources(Resources originalResources) {
        Configuration config = originalResources.getConfiguration();
        // Clamps only when the scale exceeds the 1.2 limit by more than the tolerance. For
        // example, 1.3 - 1.2 = 0.1 > 0.01, so the scale becomes 1.2, while 1.2 is left as is. The
        // passed Resources object is changed in place and returned; no new object is built.
        if (config.fontScale - MAX_FONT_SCALE > FONT_SCALE_EQUAL) {
            config.fontScale = MAX_FONT_SCALE;
            originalResources.updateConfiguration(config, originalResources.getDisplayMetrics());
        }
        return originalResources;
    }

    /**
     * resize btn width according pad
     *
     * @param activity {@link Activity}
     * @param btn {@link Button}
     * @param config {@link Configuration}
     */
    public static void resizeButtonWidth(Activity activity, Button btn, Configuration config) {
        if (activity == null || btn == null || config == null) {
            return;
        }
        // The view with id android.R.id.content must be a FrameLayout here, or the cast throws.
        final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        if (content == null) {
            Logger.info(TAG, "content is null");
            return;
        }

        // The width is read on the next global layout so that the root view has its measured size.
        // The listener removes itself first, so each call resizes the button exactly once.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Uses the orientation from the passed config, not the live one. For example, a
                // 1200 px wide root in landscape gives a minimum width of 400. An 800 px root in
                // portrait gives 400 as well.
                float widthFactor = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? BUTTON_WIDTH_MULTI_LAND : BUTTON_WIDTH_MULTI_PORT;
                int contentWidth = content.getRootView().getWidth();
                Logger.info(TAG, "resize button width");
                btn.setMinWidth((int) (contentWidth * widthFactor));
            }
        });

    }

    /**
     * setSearchViewOnClickListener
     *
     * @param view {@link View}
     * @param listener {@link View.OnClickListener}
     */
    public static void setSearchViewOnClickListener(View view, View.OnClickListener listener) {
        // Recurses only into LinearLayout and RelativeLayout children. Every direct child, layouts
        // included, gets the listener, but children of other ViewGroup types are not visited. The
        // passed view itself gets no listener.
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) view;
        int count = parent.getChildCount();
        for (int index = 0; index < count; index++) {
            final View child = parent.getChildAt(index);
            if (child instanceof LinearLayout || child instanceof RelativeLayout) {
                setSearchViewOnClickListener(child, listener);
            }
            if (child instanceof TextView) {
                // Turning focus off lets a touch on a text child go straight to the click listener
                // instead of first taking focus.
                child.setFocusable(false);
            }
            if (child != null) {
                child.setOnClickListener(listener);
            }
        }
    }
}
