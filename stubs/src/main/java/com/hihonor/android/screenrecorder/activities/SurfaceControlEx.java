/*
 * Stand-in for the vendor platform's com.hihonor.android.screenrecorder.activities.SurfaceControlEx
 * (screen capture), which is not available outside the device. The "screen" is what this process shows:
 * its windows are drawn, at their screen positions, into the bitmap.
 */
package com.hihonor.android.screenrecorder.activities;

import android.app.ActivityThread;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

/**
 * Screen capture.
 */
public class SurfaceControlEx {
    /**
     * Captures the part of the screen inside crop, scaled to width x height.
     *
     * @param crop screen area to capture
     * @param width bitmap width
     * @param height bitmap height
     * @param minLayer lowest window layer (all windows of the process are captured)
     * @param maxLayer highest window layer (all windows of the process are captured)
     * @param useIdentityTransform unused
     * @param rotation unused
     * @return the capture, or null for an empty size
     */
    public static Bitmap screenshot(Rect crop, int width, int height, int minLayer, int maxLayer,
            boolean useIdentityTransform, int rotation) {
        if (width <= 0 || height <= 0 || crop == null || crop.isEmpty()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(width / (float) crop.width(), height / (float) crop.height());
        canvas.translate(-crop.left, -crop.top);
        int[] location = new int[2];
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getVisibility() != View.VISIBLE || !view.isAttachedToWindow()) {
                continue;
            }
            view.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            view.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /**
     * Captures the whole screen, scaled to width x height.
     *
     * @param width bitmap width
     * @param height bitmap height
     * @return the capture, or null for an empty size or without a display
     */
    public static Bitmap screenshot(int width, int height) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
        return screenshot(new Rect(0, 0, metrics.widthPixels, metrics.heightPixels), width, height, 0,
                Integer.MAX_VALUE, false, 0);
    }
}
