package com.hihonor.unifiedauthwidget.common.widget;

import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.hihonor.authwidget.view.faceanimation.FaceViewAnimUtils;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * Face image of the unified widget. It plays the face animations of the prompt's FaceView, under
 * the statuses of the unified screens, and tells a listener when an animation starts and ends.
 * Every run ends exactly once, unless a later run or stopAllAnimation replaces it first or the view
 * leaves its window: when there is nothing to animate the end is posted at once, and an animation
 * that does not report its end within ANIM_END_TIMEOUT is taken as ended.
 */
public class FaceView extends com.hihonor.authwidget.view.faceanimation.FaceView {
    /**
     * Idle face, recognition running without animation. No listener call.
     */
    public static final int STATUS_IDLE = 1;

    /**
     * Face recognised: the face-detected animation.
     */
    public static final int STATUS_SUCCESS = 2;

    /**
     * Face not recognised: the detecting animation, a shake, then the idle face.
     */
    public static final int STATUS_FAILURE = 3;

    /**
     * Recognition running: the detecting animation.
     */
    public static final int STATUS_RECOGNIZING = 4;

    /**
     * Longest time an animation may take to report its end before the run is ended anyway, in
     * milliseconds. The face animations are shorter.
     */
    public static final long ANIM_END_TIMEOUT = 800L;

    public static final String TAG = "UnifiedFaceView";

    /**
     * Status of the last startAnimation.
     */
    public int mStatus = STATUS_IDLE;

    /**
     * Third argument of the last startAnimation, kept for syncState.
     */
    public boolean mIsFullScreen = false;

    /**
     * The run whose end is still to come, or null.
     */
    public FaceAnimRun mCurrentRun;

    /**
     * Creates the view from code.
     *
     * @param context Context
     */
    public FaceView(Context context) {
        super(context);
    }

    /**
     * Creates the view from a layout.
     *
     * @param context Context
     * @param attrs   attributes of the XML tag
     */
    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops whatever animates and plays the animation of a status. The listener gets onAnimStart
     * at once and onAnimEnd later on the main thread, after the animation, unless another
     * startAnimation or stopAllAnimation comes first.
     *
     * @param status       STATUS_IDLE (1), STATUS_SUCCESS (2), STATUS_FAILURE (3) or
     *                     STATUS_RECOGNIZING (4); others show the idle face
     * @param listener     the listener, or null
     * @param isFullScreen true from the full-screen widget, false from the dialog; both get the
     *                     same animations
     */
    public void startAnimation(int status, FaceDetectedAnimListener listener, boolean isFullScreen) {
        play(status, listener, isFullScreen);
        if (listener != null) {
            listener.onAnimStart();
        }
    }

    /**
     * Stops all animations of this view and drops the listener of the current run: its onAnimEnd
     * does not come.
     */
    public void stopAllAnimation() {
        FaceAnimRun run = mCurrentRun;
        mCurrentRun = null;
        if (run != null) {
            removeCallbacks(run);
        }
        // The one-shot end callbacks go first, so that stopping the detecting animation does not
        // start the shake that follows it.
        clearSvgCallbacks(mFaceDetectingDrawable);
        if (mCustomFaceDetectedDrawable != null) {
            clearSvgCallbacks(mCustomFaceDetectedDrawable.mFaceDetectedDrawable);
        }
        exitAnimation();
        clearAnimation();
    }

    /**
     * Takes over the state of another face view, which is about to stop: shows its status and
     * plays its animation again. A run of the other view that has not ended yet ends here, with
     * its listener; onAnimStart is not repeated.
     *
     * @param other the face view to copy
     */
    public void syncState(FaceView other) {
        if (other == null || other == this) {
            return;
        }
        FaceAnimRun otherRun = other.mCurrentRun;
        // The other view must no longer end the run once it moved here.
        other.mCurrentRun = null;
        if (otherRun != null) {
            other.removeCallbacks(otherRun);
        }
        play(other.mStatus, otherRun != null ? otherRun.mListener : null, other.mIsFullScreen);
    }

    private void play(int status, FaceDetectedAnimListener listener, boolean isFullScreen) {
        Logger.info(TAG, "startAnimation status: ", status);
        stopAllAnimation();
        mStatus = status;
        mIsFullScreen = isFullScreen;
        FaceAnimRun run = new FaceAnimRun(listener);
        mCurrentRun = run;
        boolean isAnimated;
        switch (status) {
            case STATUS_SUCCESS:
                startAnimation(FACE_DETECTED, run);
                isAnimated = mCustomFaceDetectedDrawable.mFaceDetectedDrawable instanceof Animatable2;
                break;
            case STATUS_FAILURE:
                // Ends when the shake after the detecting animation ends.
                startAnimation(FACE_NOT_DETECTED, run);
                isAnimated = mFaceDetectingDrawable instanceof Animatable2 && mShakeAnimation != null;
                break;
            case STATUS_RECOGNIZING:
                setImageDrawable(mFaceDetectingDrawable);
                isAnimated = FaceViewAnimUtils.startSvgDrawableAnim(mFaceDetectingDrawable, run).isPresent();
                break;
            default:
                startAnimation(FACE_RESET_TO_IDLE, null);
                isAnimated = false;
                break;
        }
        // Also the end when nothing animates: posted, so it never comes inside startAnimation.
        postDelayed(run, isAnimated ? ANIM_END_TIMEOUT : 0L);
    }

    private static void clearSvgCallbacks(Drawable drawable) {
        if (drawable instanceof Animatable2) {
            ((Animatable2) drawable).clearAnimationCallbacks();
        }
    }

    /**
     * Told when a face animation starts and ends.
     */
    public interface FaceDetectedAnimListener {
        /**
         * The animation starts.
         */
        void onAnimStart();

        /**
         * The animation has ended.
         */
        void onAnimEnd();
    }

    /**
     * One run of startAnimation. It ends once: by the animation's end callback, by its timeout,
     * or at once when nothing animates; and only while it is the current run of its view, on its window.
     */
    public class FaceAnimRun implements FaceViewAnimUtils.FaceDetectAnimListener, Runnable {
        /**
         * Listener of the run, or null.
         */
        public final FaceDetectedAnimListener mListener;

        /**
         * Creates a run.
         *
         * @param listener the listener to tell at the end, or null
         */
        public FaceAnimRun(FaceDetectedAnimListener listener) {
            mListener = listener;
        }

        @Override
        public void onAnimEnd() {
            finish();
        }

        @Override
        public void run() {
            finish();
        }

        private void finish() {
            // A view taken off its window tells no one: its screen, and the fragment behind it, are gone.
            if (mCurrentRun != this || !isAttachedToWindow()) {
                return;
            }
            mCurrentRun = null;
            removeCallbacks(this);
            if (mListener != null) {
                mListener.onAnimEnd();
            }
        }
    }
}
