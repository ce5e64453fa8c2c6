package com.hihonor.unifiedauthwidget.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.hihonor.unifiedauthwidget.common.GlobalContext;

import java.lang.reflect.Field;

/**
 * ScreenUtil
 *
 */
public class ScreenUtil {
    public static final int DEFAULT_STATUS_BAR_HEIGHT = 25;

    /**
     * Added after scaling in dip2px, px2dip and sp2px to round to the nearest pixel. For example,
     * dip2px(10) at density 3.0 gives (int)(30 + 0.5) = 30.
     */
    public static final float DEFAULT_DENSITY_VALUE = 0.5f;

    public static final String TAG = "ScreenUtil";

    /**
     * 屏幕密度
     * densityDpi = 160 * density
     *
     * @param px 需要转换的值
     * @param context Context
     * @return 转换后的像素值
     */
    public static int convertDpToPixel(int px, Context context) {
        // A null context or null resources gives 0.
        if (context == null) {
            return 0;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return 0;
        }
        int densityDpi = resources.getDisplayMetrics().densityDpi;
        // The factor is computed in floating point. 480 dpi gives 3.0, 440 dpi gives 2.75,
        // and px 10 at 440 dpi returns 27.
        return (int) (px * (densityDpi / 160f));
    }

    /**
     * 根据手机的分辨率从 dp(像素) 的  转成为 px(像素)
     *
     * @param dip 需要转换的像素值
     * @return 转换后的像素值
     */
    public static int dip2px(float dip) {
        Context context = GlobalContext.getContext();
        float scale = context.getApplicationContext().getResources()
                .getDisplayMetrics().density;
        return (int) (dip * scale + DEFAULT_DENSITY_VALUE);
    }

    /**
     * get the standard toolbar height from os
     *
     * @param context context
     * @return os's defined toolbar's height
     */
    public static int getActionbarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        // The array holds one attribute, so index 0 is actionBarSize. It gives 0 when the theme
        // does not define it.
        TypedArray actionbarSizeTypedArray =
                context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        if (actionbarSizeTypedArray == null) {
            return 0;
        }
        int actionBarHeight = actionbarSizeTypedArray.getDimensionPixelSize(0, 0);
        //actionbarSizeTypedArray使用完后需要回收
        actionbarSizeTypedArray.recycle();
        return actionBarHeight;
    }


    /**
     * 获取尺寸资源的像素值
     *
     * @param Context Context
     * @param dimenId 尺寸资源ID
     * @return 像素值，资源不存在时为0
     */
    public static int getDimenPixel(Context Context, int dimenId) {
        int widthPixels = 0;
        try {
            widthPixels = Context.getApplicationContext().getResources()
                    .getDimensionPixelSize(dimenId);
        } catch (Resources.NotFoundException dimenNot) {
            return 0;
        }
        return widthPixels;
    }

    /**
     * 获取屏幕参数
     *
     * @param ctx Context
     * @return 屏幕参数
     */
    public static DisplayMetrics getDisplayMetrics(Context ctx) {
        // setToDefaults gives usable values when the service is not a WindowManager. ctx must not
        // be null, because it is dereferenced without a check.
        DisplayMetrics dm = new DisplayMetrics();
        dm.setToDefaults();

        if (!(ctx.getSystemService("window") instanceof WindowManager)) {
            return dm;
        }

        WindowManager windowManager = (WindowManager) ctx.getSystemService("window");
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(dm);
        }

        return dm;
    }

    /**
     * get Navigation Bar Height
     *
     * @param context context
     * @return navigation bar height, 0 if not found
     */
    public static int getNavigationBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the framework dimen does not exist, hence the > 0 test. The
        // resource value is returned whether or not the bar is currently shown.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    /**
     * 从显示设备信息获取  屏幕高度
     *
     * @param context context
     * @return 屏幕高度
     */
    public static int getScreenHeightByDisplay(Context context) {
        Point point = new Point();
        // A fresh Point is (0, 0), so a null context gives 0.
        if (context == null) {
            return point.y;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        if (windowManager != null) {
            //这个不包含虚拟按键等高度
            windowManager.getDefaultDisplay().getSize(point);
        }

        return point.y;
    }

    /**
     * 从显示设备信息获取  屏幕高度
     *
     * @param context Context
     * @return 屏幕高度
     */
    public static int getScreenHeightByDisplayMetrics(Context context) {
        if (context == null) {
            return 0;
        }
        return context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取长的一边
     *
     * @param context Context
     * @return 屏幕高度
     */
    public static int getScreenLongHeightByDisplayMetrics(Context context) {
        DisplayMetrics metrics = ScreenUtil.getDisplayMetrics(context);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // The longer side, whatever the orientation. For example, 1080x2340 gives 2340.
        return (width < height) ? height : width;
    }

    /**
     * get long screen height
     *
     * @param ctx Context
     * @return screen height
     */
    public static int getScreenLongHeightByRealMetrics(Context ctx) {
        int height;
        int width;
        DisplayMetrics dm = new DisplayMetrics();
        // A fresh DisplayMetrics has not had setToDefaults called, so a null context or a
        // non-WindowManager service gives 0.
        if (ctx == null) {
            return dm.heightPixels;
        }
        if (ctx.getSystemService("window") instanceof WindowManager) {
            WindowManager windowManager = (WindowManager) ctx.getSystemService("window");
            if (windowManager != null) {
                // Real metrics include the system bar areas. getDisplayMetrics uses getMetrics
                // instead.
                windowManager.getDefaultDisplay().getRealMetrics(dm);
            }
        }

        width = dm.widthPixels;
        height = dm.heightPixels;
        return (width <= height) ? height : width;
    }

    /**
     * 从显示设备信息获取  屏幕分辨率高度
     *
     * @param context Context
     * @return 屏幕高度
     */
    public static int getScreenRealHeightDpi(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();

        if (context == null) {
            return outMetrics.heightPixels;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealMetrics(outMetrics);
        }
        return outMetrics.heightPixels;
    }

    /**
     * get screen width
     *
     * @param context context
     * @return screen width
     */
    public static int getScreenSmallWidthByDisplay(Context context) {
        Point point = new Point();

        if (context == null) {
            return point.x;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        if (null != windowManager) {
            //这个不包含虚拟按键等高度
            windowManager.getDefaultDisplay().getSize(point);
        }
        // The shorter side of the usable size. For example, a landscape 2340x1080 gives 1080.
        return (point.x >= point.y) ? point.y : point.x;
    }

    /**
     * 获取短的一边
     *
     * @param context Context
     * @return 屏幕高度
     */
    public static int getScreenSmallWidthByDisplayMetrics(Context context) {
        DisplayMetrics metrics = ScreenUtil.getDisplayMetrics(context);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return (width > height) ? height : width;
    }

    /**
     * get screen width  width
     *
     * @param context context
     * @return screen width
     */
    public static int getScreenWidthByDisplay(Context context) {
        Point point = new Point();

        if (context == null) {
            return point.x;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        if (windowManager != null) {
            //这个不包含虚拟按键等高度
            windowManager.getDefaultDisplay().getSize(point);
        }

        return point.x;
    }

    /**
     * get screen width
     *
     * @param context context
     * @return screen width
     */
    public static int getScreenWidthByDisplayMetrics(Context context) {
        return ScreenUtil.getDisplayMetrics(context).widthPixels;
    }

    /**
     * get Status Bar Height
     *
     * @param context context
     * @return status bar height
     */
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            // Every fallback path gives dip2px(25). At density 3.0 that is (int)(75 + 0.5) = 75.
            return dip2px(DEFAULT_STATUS_BAR_HEIGHT);
        }
        Class<?> c;
        Object obj;
        Field field;
        int restatusBar = 0;
        try {
            // Reads the framework's internal dimen id by reflection. A reflective failure or a
            // zero size falls back to the default below.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");

            int temp = Integer.parseInt(field.get(obj).toString());
            restatusBar = context.getResources().getDimensionPixelSize(temp);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "getStatusBarHeight ClassNotFoundException");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "getStatusBarHeight IllegalAccessException");
        } catch (InstantiationException e) {
            Logger.error(TAG, "getStatusBarHeight InstantiationException");
        } catch (NoSuchFieldException e) {
            Logger.error(TAG, "getStatusBarHeight NoSuchFieldException");
        }
        if (restatusBar == 0) {
            return dip2px(DEFAULT_STATUS_BAR_HEIGHT);
        }
        return restatusBar;
    }

    /**
     * 判断导航栏是否显示
     *
     * @param context Context
     * @return 导航栏显示或隐藏 true 导航栏显示， false 导航栏隐藏
     */
    public static boolean isNavigationBarShow(Context context) {
        if (context == null) {
            Logger.warn(TAG, "context is null!");
            return false;
        }
        // 判断navigationbar_is_min 是否为1 true 表示隐藏导航栏
        boolean hasNavigationBar = false;
        // A missing setting reads as 0 and counts as shown. Any non-zero value, not only 1, counts
        // as hidden.
        if (Settings.Global.getInt(context.getContentResolver(), "navigationbar_is_min", 0) == 0) {
            hasNavigationBar = true;
        }
        return hasNavigationBar;
    }

    /**
     * 根据手机的分辨率从 px(像素) 的 转成为 dp(像素)
     *
     * @param pxValue 原来的像素值
     * @return 转换后的像素值
     */
    public static int px2dip(float pxValue) {
        Context context = GlobalContext.getContext();
        float scale = context.getApplicationContext().getResources()
                .getDisplayMetrics().density;
        // For example, 300 px at density 3.0 gives (int)(100 + 0.5) = 100.
        return (int) (pxValue / scale + DEFAULT_DENSITY_VALUE);
    }

    /**
     * 对sp进行到px值px转换
     *
     * @param sp 需要转换的值
     * @return 转换后的值
     */
    public static int sp2px(float sp) {
        Context context = GlobalContext.getContext();
        float scale = context.getApplicationContext().getResources()
                .getDisplayMetrics().scaledDensity;
        // scaledDensity follows the user's font size setting, so the result can differ from dip2px
        // for the same number. For example, 14 sp at 3.3 gives (int)(46.2 + 0.5) = 46.
        return (int) (sp * scale + DEFAULT_DENSITY_VALUE);
    }
}
