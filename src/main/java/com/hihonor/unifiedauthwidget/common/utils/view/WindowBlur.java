package com.hihonor.unifiedauthwidget.common.utils.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.RSRuntimeException;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * Frosted-glass background of a window: blurs the bitmap its observer hands over (a screenshot
 * of what lies behind the window) and gives the result back on the main thread. The window draws
 * the mask color above the blurred bitmap.
 */
public class WindowBlur {
    public static final String TAG = "WindowBlur";

    /**
     * Translucent black laid over the blur, so that the white texts of the blur theme stay
     * readable on any background.
     */
    public static final int MASK_COLOR = 0x4D000000;

    public Activity mActivity;

    public OnBlurObserver mOnBlurObserver;

    /**
     * Blur radius for BlurUtils.blurImage, 1 to 25.
     */
    public int mBlurRadius = BlurUtils.MAX_RADIUS;

    public Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the blur for a window of the activity.
     *
     * @param activity the activity whose window gets the blurred background
     */
    public WindowBlur(Activity activity) {
        mActivity = activity;
    }

    /**
     * Sets who supplies the bitmap to blur and receives the result.
     *
     * @param observer the observer
     */
    public void setOnBlurObserver(OnBlurObserver observer) {
        mOnBlurObserver = observer;
    }

    /**
     * Sets the blur radius (1 to 25; BlurUtils refuses other values).
     *
     * @param radius the radius
     */
    public void setBlurRadius(int radius) {
        mBlurRadius = radius;
    }

    /**
     * Gives the color the window draws above the blurred bitmap.
     *
     * @return the mask color, ARGB
     */
    public int getMaskColor() {
        return MASK_COLOR;
    }

    /**
     * Takes the observer's bitmap, blurs it and posts the result to the observer's onBlurFinish
     * on the main thread. onBlurFinish always comes, with null when there was no bitmap or the
     * blur failed, since the callers finish their windows there.
     */
    public void start() {
        final OnBlurObserver observer = mOnBlurObserver;
        if (observer == null) {
            Logger.warn(TAG, "start: no blur observer");
            return;
        }
        final Bitmap blurred = blur(observer.getBaseBitmap());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onBlurFinish(blurred);
            }
        });
    }

    private Bitmap blur(Bitmap base) {
        if (base == null) {
            Logger.warn(TAG, "blur: no base bitmap");
            return null;
        }
        // The blur script works on ARGB_8888, and its output takes the size and config of the
        // input.
        Bitmap src = base;
        if (src.getConfig() != Bitmap.Config.ARGB_8888) {
            src = base.copy(Bitmap.Config.ARGB_8888, false);
        }
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            return BlurUtils.blurImage(mActivity, src, dst, mBlurRadius).orElse(null);
        } catch (RSRuntimeException e) {
            Logger.error(TAG, "blur: RenderScript failed");
            return null;
        }
    }

    /**
     * Supplies the bitmap to blur and receives the blurred one.
     */
    public interface OnBlurObserver {
        /**
         * Gives the bitmap to blur, usually a screenshot of what lies behind the window.
         *
         * @return the bitmap, or null when there is none
         */
        Bitmap getBaseBitmap();

        /**
         * Receives the blurred bitmap, on the main thread.
         *
         * @param bitmap the blurred bitmap, or null when there was nothing to blur or the blur
         *               failed
         */
        void onBlurFinish(Bitmap bitmap);
    }
}
