/*
 * Captures the screen and blurs it to make frosted-glass backgrounds. The screenShotBitmap
 * variants capture the display through SurfaceControlEx at an even-sized resolution and may rotate
 * the result or copy it into a mutable ARGB_8888 bitmap. resizeImage scales a bitmap to cover the
 * screen, and blurImage runs a RenderScript blur from src into dst. The RenderScript context and
 * blur script are created lazily and kept in shared static fields for all later calls.
 * getLazyState and getScreenshotRect read the one-handed mode to pick a screen region, and the two
 * rotation helpers translate Surface rotation constants.
 */
package com.hihonor.unifiedauthwidget.common.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.hihonor.android.screenrecorder.activities.SurfaceControlEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.util.Optional;

/**
 * 毛玻璃背景通用方法
 *
 */
public class BlurUtils {
    public static final String TAG = "BlurUtils";

    public static final int MAX_RADIUS = 25;

    public static final int MIN_RADIUS = 0;

    public static final float SCALE = 0.75f;

    public static final int STATE_MIDDLE = 0;

    public static final int STATE_LEFT = 1;

    public static final int STATE_RIGHT = 2;

    public static final String LEFT = "left";

    public static final String RIGHT = "right";

    public static final int EVEN_FACTOR = 2;

    public static final int D_90_DEGREE = 90;

    public static final int D_180_DEGREE = 180;

    /**
     * Passed with 0 as the upper bound of the layer range given to the rotated capture call.
     */
    public static final int MAX_SURFACE_LAYER = 160000 - 1;

    public static final int MIN_SURFACE_LAYER = 0;

    /**
     * Created on the first blurImage call and reused by every later one; volatile so other threads
     * see the created instance.
     */
    public static volatile RenderScript sRenderScript;

    public static volatile ScriptIntrinsicBlur sIntrinsicBlur;

    /**
     * 使用RenderScript对图像进行模糊处理
     *
     * @param context Context
     * @param src     输入bitmap
     * @param dst     输出bitmap
     * @param radius  毛玻璃模糊度，1-25
     * @return 毛玻璃处理后的bitmap
     */
    public static Optional<Bitmap> blurImage(Context context, Bitmap src, Bitmap dst, int radius) {
        // The radius must be in 1..25, the range ScriptIntrinsicBlur accepts. A radius of 0, a
        // negative one or one over 25 returns an empty Optional before any RenderScript work.
        if (src == null || dst == null || radius <= MIN_RADIUS || radius > MAX_RADIUS) {
            Logger.error(TAG, "blurImage() parameter is incorrect");
            return Optional.empty();
        }

        // The application context is preferred so the cached RenderScript does not hold a
        // short-lived Activity; the passed context is used only when getApplicationContext returns
        // null.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            if (sRenderScript == null) {
                sRenderScript = RenderScript.create(applicationContext);
            }
        } else {
            if (sRenderScript == null) {
                sRenderScript = RenderScript.create(context);
            }
        }
        if (sRenderScript == null) {
            Logger.error(TAG, "blurImage() sRenderScript construct error");
            return Optional.empty();
        }

        // The blur script is tied to the first RenderScript instance and the U8_4 element, so src
        // and dst must use four bytes per pixel, as ARGB_8888 does.
        if (sIntrinsicBlur == null) {
            sIntrinsicBlur = ScriptIntrinsicBlur.create(sRenderScript, Element.U8_4(sRenderScript));
        }

        final Allocation tmpIn = Allocation.createFromBitmap(sRenderScript, src, Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        // The output allocation reuses the input's type, so dst must match src in size for copyTo
        // to fit.
        final Allocation tmpOut = Allocation.createTyped(sRenderScript, tmpIn.getType());
        sIntrinsicBlur.setRadius(radius);
        sIntrinsicBlur.setInput(tmpIn);
        sIntrinsicBlur.forEach(tmpOut);
        // The result is written into dst, and dst itself is what the Optional carries; src is left
        // unchanged.
        tmpOut.copyTo(dst);

        // Each allocation is destroyed in its own try, so a failure on the first still lets the
        // second be released.
        try {
            tmpIn.destroy();
        } catch (RSInvalidStateException e) {
            Logger.error(TAG, "tmpIn destroy error");
        }
        try {
            tmpOut.destroy();
        } catch (RSInvalidStateException e) {
            Logger.error(TAG, "tmpOut destroy error");
        }
        return Optional.of(dst);
    }

    /**
     * 获取单手模式
     *
     * @param context 上下文
     * @return 0：单手模式未开启，1：左手模式，2：右手模式
     */
    public static int getLazyState(Context context) {
        // Matching is by substring, and "left" is checked before "right", so a value containing
        // both counts as left mode.
        String lazyHand = HandModeUtils.getHandMode(context);
        if (TextUtils.isEmpty(lazyHand)) {
            return STATE_MIDDLE;
        }

        if (lazyHand.contains(LEFT)) {
            // 左手模式
            return STATE_LEFT;
        } else if (lazyHand.contains(RIGHT)) {
            // 右手模式
            return STATE_RIGHT;
        }

        return STATE_MIDDLE;
    }

    /**
     * 获取单手模式下的截屏窗口位置，屏幕顶部为坐标系原点，向下向右为坐标系正方向，非单手模式返回null
     *
     * @param context 上下文
     * @return 根据单手模式获取的截屏位置
     */
    public static Rect getScreenshotRect(Context context) {
        WindowManager wm;
        // A missing window service returns null, the same value as when one-handed mode is off.
        if (context.getSystemService("window") instanceof WindowManager) {
            wm = (WindowManager) context.getSystemService("window");
        } else {
            Logger.error(TAG, "getSystemService not instanceof WindowManager");
            return null;
        }

        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        Rect rect = null;
        int lazyState = getLazyState(context);
        // In left mode the region is the lower-left three quarters: a 1080x2400 display gives
        // Rect(0, 600, 810, 2400). Right mode gives Rect(270, 600, 1080, 2400), and middle mode
        // leaves rect null.
        if (lazyState == STATE_LEFT) {
            // 左手模式
            rect = new Rect(0, (int) (metrics.heightPixels * 0.25f), (int) (metrics.widthPixels * 0.75f),
                    metrics.heightPixels);
        } else if (lazyState == STATE_RIGHT) {
            // 右手模式
            rect = new Rect((int) (metrics.widthPixels * 0.25f), (int) (metrics.heightPixels * 0.25f), metrics.widthPixels,
                    metrics.heightPixels);
        }

        return rect;
    }

    /**
     * 返回给定大小的图片
     *
     * @param context Context
     * @param bitmap  图片文件
     * @return 处理之后的图片文件
     */
    public static Optional<Bitmap> resizeImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return Optional.empty();
        }
        int screenW = context.getResources().getDisplayMetrics().widthPixels;
        int screenH = context.getResources().getDisplayMetrics().heightPixels;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width == 0 || height == 0) {
            return Optional.empty();
        }

        Matrix matrix = new Matrix();
        // The larger of the two ratios is used so the scaled image covers the whole screen,
        // cropping on one axis. For example, a 540x1000 bitmap on a 1080x2400 screen gives ratios
        // 2.0 and 2.4, so the scale is 2.4 and the result is 1296x2400.
        float scale = (float) screenH / height;
        // 计算缩放比例
        if (((float) screenW / width) > ((float) screenH / height)) {
            scale = (float) screenW / width;
        }
        matrix.postScale(scale, scale);
        Logger.info(TAG, "width:", width, ",height:", height, ",screenW:", screenW, ",screenH:", screenH, ",scale:", scale);
        // With filtering on, this returns a new scaled bitmap; the input is not recycled here.
        return Optional.of(Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true));
    }

    /**
     * 按比例截屏，可按屏幕方向旋转
     *
     * @param context Context
     * @param scale   截图大小比例
     * @param rect    截图范围，未使用
     * @param flag    是否需要旋转
     * @return bitmap
     */
    public static Optional<Bitmap> screenShotBitmap(Context context, float scale, Rect rect, boolean flag) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService("window");
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getRealMetrics(metrics);
        // Each side is scaled, truncated, then rounded down to an even number: 1080 at scale 0.125
        // is 135, stored as 134.
        int[] size = new int[] {((int) (metrics.widthPixels * scale)) / EVEN_FACTOR * EVEN_FACTOR,
            ((int) (metrics.heightPixels * scale)) / EVEN_FACTOR * EVEN_FACTOR};
        Rect frame = new Rect();
        frame.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        int rotation = defaultDisplay.getRotation();
        // The capture covers the full real display and is given the opposite quarter-turn of the
        // current rotation via converseRotation.
        Bitmap bitmap = SurfaceControlEx.screenshot(frame, size[0], size[1], 0, // 图层最小值
                MAX_SURFACE_LAYER, false, converseRotation(rotation));
        if (bitmap == null) {
            Logger.error(TAG, "screenShotBitmap null bitmap");
            return Optional.empty();
        }
        bitmap.prepareToDraw();
        // Rotation is applied only when requested and the display is not at ROTATION_0; for
        // example, ROTATION_90 rotates the bitmap by -90 degrees.
        if (flag && rotation != 0) {
            Matrix localMatrix = new Matrix();
            localMatrix.setRotate(convertRotationToDegree(rotation));
            Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), localMatrix, false);
            // createBitmap can return the source object itself, and in that case it must not be
            // recycled because it is the result.
            if (tmpBitmap.equals(bitmap)) {
                return Optional.of(tmpBitmap);
            }
            if (!bitmap.isRecycled()) {
                // 回收bitmap资源
                bitmap.recycle();
            }
            return Optional.of(tmpBitmap);
        }
        return Optional.of(bitmap);
    }

    /**
     * 按比例截屏
     *
     * @param context Context
     * @param scale   截图大小比例
     * @param rotate  是否需要旋转
     * @return 背景
     */
    public static Bitmap screenShotLauncherArea(Context context, float scale, boolean rotate) {
        // Turns a failed capture into null instead of an empty Optional.
        return screenShotBitmap(context, scale, getScreenshotRect(context), rotate).orElse(null);
    }

    /**
     * 截全屏
     *
     * @param context    Context
     * @param autoRotate 是否需要旋转
     * @return bitmap
     */
    public static Optional<Bitmap> screenShotBitmap(Context context, boolean autoRotate) {
        WindowManager wm;
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics metricsTemp = new DisplayMetrics();
        if (context.getSystemService("window") instanceof WindowManager) {
            wm = (WindowManager) context.getSystemService("window");
            Display display = wm.getDefaultDisplay();
            display.getRealMetrics(metrics);
            // The real metrics size the capture, while getMetrics gives the app display area used
            // below for cropping when autoRotate is false.
            display.getMetrics(metricsTemp);
        }

        // Halving and doubling rounds each side down to an even number, so 1081 becomes 1080.
        int[] size = new int[] {(metrics.widthPixels / EVEN_FACTOR) * EVEN_FACTOR,
            (metrics.heightPixels / EVEN_FACTOR) * EVEN_FACTOR}; // 获取真实屏幕大小
        Bitmap bitmap = SurfaceControlEx.screenshot(size[0], size[1]);

        if (bitmap == null) {
            Logger.error(TAG, "screenShotBitmap null bitmap");
            return Optional.empty();
        }

        if (!autoRotate) {
            // Without auto-rotation the capture is cropped from the top-left to the getMetrics
            // size, dropping the part of the real screen outside it.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, metricsTemp.widthPixels, metricsTemp.heightPixels);
        }
        bitmap.prepareToDraw();

        // Anything that is not already mutable ARGB_8888 is copied into that format and the
        // original is recycled, so later drawing and blurImage's four-byte format get a usable
        // bitmap.
        if (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copyBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle(); // 释放未处理的原图
            bitmap = copyBmp;
        }

        return Optional.of(bitmap);
    }

    /**
     * Maps ROTATION_90 to 3 and ROTATION_270 to 1, the opposite quarter-turn. ROTATION_180 stays
     * 2, and 0 or an unknown value gives 0.
     */
    public static int converseRotation(int rotation) {
        int result = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                result = 3;
                break;
            case Surface.ROTATION_180:
                result = 2;
                break;
            case Surface.ROTATION_270:
                result = 1;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Gives the angle passed to Matrix.setRotate: ROTATION_90 gives -90, ROTATION_270 gives 90,
     * ROTATION_180 gives 180, and anything else gives 0.
     */
    public static int convertRotationToDegree(int rotation) {
        int result = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                result = -D_90_DEGREE;
                break;
            case Surface.ROTATION_180:
                result = D_180_DEGREE;
                break;
            case Surface.ROTATION_270:
                result = D_90_DEGREE;
                break;
            default:
                break;
        }
        return result;
    }
}
