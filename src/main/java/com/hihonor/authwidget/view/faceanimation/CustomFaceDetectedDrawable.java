/*
 * A Drawable that shows a color-specific animated "face detected" image clipped to a circle, so a
 * view can host it like any other image. The constructor and reset load the inner drawable for the
 * chosen color and copy its intrinsic size. draw clips to a circle sized from that, and the start,
 * stop and isAnimating calls pass through to FaceViewAnimUtils. The inner drawable reports redraws
 * through a callback that invalidates this outer drawable, which is how its animation frames reach
 * the screen.
 */
package com.hihonor.authwidget.view.faceanimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import com.hihonor.authwidget.R;
import com.hihonor.authwidget.util.HwLogUtil;

public class CustomFaceDetectedDrawable extends Drawable {

    public static final float CIRCLE_CENTER_FACTOR = 2.0f;

    public static final float DIFF_FACTOR = 1.0f;

    public static final int MAX_ALPHA_VALUE = 255;

    public static final String TAG = "CustomDrawable";

    public Context mContext;

    public Drawable mFaceDetectedDrawable;

    /**
     * Copied from the inner drawable's intrinsic size. It stays 0 when no drawable could be
     * loaded.
     */
    public int mFaceWidth;

    public int mFaceHeight;

    public int mFaceColor;

    public Callback mCallBack = new FaceDetectedDrawableCallBack();

    public CustomFaceDetectedDrawable(Context context, int color) {
        mContext = context;
        mFaceColor = color;
        initDrawable();
    }

    @Override
    public void draw(Canvas canvas) {
        Path path = new Path();
        // The center is the midpoint of width and height, and the radius is half the height minus
        // 1 px. For a 120 x 120 image that gives a circle at (60, 60) with radius 59, trimming the
        // outermost pixel ring. Float division keeps odd sizes exact, so 101 gives 50.5.
        path.addCircle(mFaceWidth / CIRCLE_CENTER_FACTOR, mFaceHeight / CIRCLE_CENTER_FACTOR,
                mFaceHeight / CIRCLE_CENTER_FACTOR - DIFF_FACTOR, Path.Direction.CCW);
        canvas.clipPath(path, Region.Op.INTERSECT);
        mFaceDetectedDrawable.draw(canvas);
    }

    public void exitAnimation() {
        FaceViewAnimUtils.stopSvgDrawableAnim(mFaceDetectedDrawable);
    }

    @Override
    public int getIntrinsicHeight() {
        return mFaceHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mFaceWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public boolean isAnimating() {
        return FaceViewAnimUtils.isSvgDrawableAnimating(mFaceDetectedDrawable);
    }

    /**
     * Reloads the inner drawable from resources and reattaches the callback. FaceView calls this
     * before every detected animation.
     */
    public void reset() {
        initDrawable();
    }

    @Override
    public void setAlpha(int alpha) {
        mFaceDetectedDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // do nothing.
    }

    public void startAnimation(FaceViewAnimUtils.FaceDetectAnimListener listener) {
        if (mFaceDetectedDrawable == null) {
            HwLogUtil.w(TAG, "Face detected drawable is null, start animation failed!");
            return;
        }
        FaceViewAnimUtils.startSvgDrawableAnim(mFaceDetectedDrawable, listener);
    }

    private void initDrawable() {
        if (mContext == null) {
            HwLogUtil.w(TAG, "initDrawable mContext is null");
            return;
        }
        // A color outside the three known values leaves the previous drawable in place, or null if
        // none was loaded yet.
        switch (mFaceColor) {
            case FaceView.COLOR_BLUE:
                mFaceDetectedDrawable =
                        mContext.getDrawable(R.drawable.ic_face_detected_blue);
                break;
            case FaceView.COLOR_WHITE:
                mFaceDetectedDrawable =
                        mContext.getDrawable(R.drawable.ic_face_detected);
                break;
            case FaceView.COLOR_WHITE_BLUR:
                mFaceDetectedDrawable =
                        mContext.getDrawable(R.drawable.ic_face_detected_blur);
                break;
            default:
                break;
        }
        if (mFaceDetectedDrawable == null) {
            HwLogUtil.w(TAG, "Load face detected drawable failed!");
            return;
        }
        mFaceHeight = mFaceDetectedDrawable.getIntrinsicHeight();
        mFaceWidth = mFaceDetectedDrawable.getIntrinsicWidth();
        // Bounds at the origin match the circle computed in draw, which assumes the image starts
        // at (0, 0).
        mFaceDetectedDrawable.setBounds(0, 0, mFaceWidth, mFaceHeight);
        mFaceDetectedDrawable.setCallback(mCallBack);
    }

    public class FaceDetectedDrawableCallBack implements Callback {
        private FaceDetectedDrawableCallBack() {
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            // Forwarding invalidation to this wrapper lets the hosting view redraw each frame of
            // the inner animation. Scheduling requests are not acted on.
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // do nothing.
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            // do nothing.
        }
    }
}
