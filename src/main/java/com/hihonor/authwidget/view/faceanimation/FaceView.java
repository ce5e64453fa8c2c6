/*
 * An ImageView that plays the face-recognition feedback sequence in one of three color themes.
 * init runs from every constructor and from setColor: it loads the idle and detecting drawables, a
 * circle-clipped detected drawable and the shake animation for the current theme, then shows the
 * idle image. startAnimation picks by status: detected plays the detected animation, not detected
 * plays the detecting animation, then the shake, then restores idle, and reset just shows idle.
 * Requests are dropped while any of these animations runs, and exitAnimation stops them all.
 */
package com.hihonor.authwidget.view.faceanimation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.hihonor.authwidget.R;
import com.hihonor.authwidget.util.HwLogUtil;

@SuppressLint("AppCompatCustomView")
public class FaceView extends ImageView {
    /**
     * Theme codes shared with CustomFaceDetectedDrawable, which switches on the same values to
     * pick its image.
     */
    public static final int COLOR_BLUE = 10;

    public static final int COLOR_WHITE = 11;

    public static final int COLOR_WHITE_BLUR = 12;

    /**
     * Status codes accepted by startAnimation. Any other value does nothing.
     */
    public static final int FACE_DETECTED = 1;

    public static final int FACE_NOT_DETECTED = 2;

    public static final int FACE_RESET_TO_IDLE = 3;

    public static final String TAG = "FaceView";

    public Drawable mFaceIdleDrawable;

    public Drawable mFaceDetectingDrawable;

    public CustomFaceDetectedDrawable mCustomFaceDetectedDrawable;

    /**
     * Chains the detecting animation to the shake: when the detecting drawable finishes, this
     * starts mShakeAnimation on the view.
     */
    public FaceViewAnimUtils.FaceDetectAnimListener mFaceDetectingListener;

    public Animation mShakeAnimation;

    public int mFaceColor = COLOR_BLUE;

    public FaceView(Context context) {
        super(context);
        init();
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void exitAnimation() {
        if (mCustomFaceDetectedDrawable != null) {
            mCustomFaceDetectedDrawable.exitAnimation();
        }
        if (mFaceDetectingDrawable != null) {
            FaceViewAnimUtils.stopSvgDrawableAnim(mFaceDetectingDrawable);
        }
        // Cancels the shake only while it is between start and end. The view keeps whatever
        // drawable it currently shows.
        if (mShakeAnimation != null && mShakeAnimation.hasStarted() && !mShakeAnimation.hasEnded()) {
            mShakeAnimation.cancel();
        }
    }

    public boolean isAnimating() {
        return (mCustomFaceDetectedDrawable != null && mCustomFaceDetectedDrawable.isAnimating())
                || FaceViewAnimUtils.isSvgDrawableAnimating(mFaceDetectingDrawable)
                || (mShakeAnimation.hasStarted() && !mShakeAnimation.hasEnded());
    }

    public void setColor(int faceColor) {
        // Any other value is rejected, and the current theme and drawables stay. An accepted value
        // rebuilds everything and returns the view to the idle image.
        if (faceColor != COLOR_BLUE && faceColor != COLOR_WHITE && faceColor != COLOR_WHITE_BLUR) {
            HwLogUtil.w(TAG, "set face color not exits error.");
            return;
        }
        mFaceColor = faceColor;
        init();
    }

    public void startAnimation(int status, FaceViewAnimUtils.FaceDetectAnimListener listener) {
        // A new status is ignored, not queued, while any animation runs. A caller must wait or
        // call exitAnimation first.
        if (isAnimating()) {
            return;
        }
        switch (status) {
            case FACE_DETECTED:
                // Reloads the detected image before each play. The view's drawable is replaced
                // only when it differs, so repeated calls skip a needless swap.
                mCustomFaceDetectedDrawable.reset();
                if (getDrawable() != mCustomFaceDetectedDrawable) {
                    setImageDrawable(mCustomFaceDetectedDrawable);
                }
                mCustomFaceDetectedDrawable.startAnimation(listener);
                break;
            case FACE_NOT_DETECTED:
                if (getDrawable() != mFaceDetectingDrawable) {
                    setImageDrawable(mFaceDetectingDrawable);
                }
                FaceViewAnimUtils.startSvgDrawableAnim(mFaceDetectingDrawable, mFaceDetectingListener);
                // This replaces the shake listener set in init. After the first not-detected run,
                // the shake's end calls the caller's listener and then shows the idle image.
                FaceViewAnimUtils.registerListenerForFaceShakeAnim(mShakeAnimation, listener, this,
                        mFaceIdleDrawable);
                break;
            case FACE_RESET_TO_IDLE:
                if (getDrawable() != mFaceIdleDrawable) {
                    setImageDrawable(mFaceIdleDrawable);
                }
                break;
            default:
                break;
        }
    }

    private void init() {
        setClickable(true);
        switch (mFaceColor) {
            case COLOR_WHITE:
                mFaceIdleDrawable = getContext().getDrawable(R.drawable.ic_face_idle);
                mFaceDetectingDrawable =
                        getContext().getDrawable(R.drawable.ic_face_detecting);
                break;
            case COLOR_WHITE_BLUR:
                mFaceIdleDrawable = getContext().getDrawable(R.drawable.ic_face_idle_blur);
                mFaceDetectingDrawable =
                        getContext().getDrawable(R.drawable.ic_face_detecting_blur);
                break;
            case COLOR_BLUE:
            // Blue is the fallback. mFaceColor only ever holds a validated theme, because setColor
            // rejects the rest.
            default:
                mFaceIdleDrawable = getContext().getDrawable(R.drawable.ic_face_idle_blue);
                mFaceDetectingDrawable =
                        getContext().getDrawable(R.drawable.ic_face_detecting_blue);
                break;
        }
        setImageDrawable(mFaceIdleDrawable);
        mCustomFaceDetectedDrawable = new CustomFaceDetectedDrawable(getContext(), mFaceColor);
        mShakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ic_face_shake_anim);
        mFaceDetectingListener =
                new FaceViewAnimUtils.FaceDetectAnimListener() {
                    @Override
                    public void onAnimEnd() {
                        // This one-argument startAnimation is View's, running the shake on this
                        // view. It is not the status method above.
                        startAnimation(mShakeAnimation);
                    }
                };
        if (mShakeAnimation != null) {
            mShakeAnimation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Default shake-end handling returns to idle. It is replaced once
                            // startAnimation registers the caller's listener.
                            setImageDrawable(mFaceIdleDrawable);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
        }
    }
}
