/*
 * Static helpers that treat a Drawable as an Animatable2 when it is one: they start, stop and
 * query its animation and hear once when it ends. Another helper wires the end of a view animation
 * to a caller callback and a drawable swap. Null or non-animatable drawables are skipped, so they
 * never run, never report animating and never call back.
 */
package com.hihonor.authwidget.view.faceanimation;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

import com.hihonor.authwidget.util.HwLogUtil;

import java.util.Optional;

public class FaceViewAnimUtils {
    public static final String TAG = "FaceViewAnimUtils";

    public static void addAnimatableListener(
            Animatable2 animatable, FaceDetectAnimListener listener) {
        // With no listener or no animatable, nothing is registered, so no end callback will come.
        if (listener == null || animatable == null) {
            return;
        }
        animatable.registerAnimationCallback(
                new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        super.onAnimationEnd(drawable);
                        listener.onAnimEnd();
                        // Unregistering after the first end makes each registration one-shot. A
                        // later start needs a new listener.
                        animatable.unregisterAnimationCallback(this);
                    }
                });
    }

    public static boolean isSvgDrawableAnimating(Drawable drawable) {
        if (drawable instanceof Animatable2) {
            return ((Animatable2) drawable).isRunning();
        } else {
            return false;
        }
    }

    public static void registerListenerForFaceShakeAnim(Animation shakeAnim, FaceDetectAnimListener listener,
                                                        FaceView faceView, Drawable drawable) {
        if (shakeAnim == null || faceView == null) {
            HwLogUtil.w(TAG, "shakeAnim is null, register listener failed!");
            return;
        }
        // An Animation keeps a single listener, so this replaces any set earlier, including
        // FaceView's default.
        shakeAnim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (listener != null) {
                            listener.onAnimEnd();
                        }
                        // The drawable is shown after the callback, whether or not a listener was
                        // given.
                        faceView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
    }

    public static Optional<Animatable2> startSvgDrawableAnim(Drawable drawable,
                                                             FaceDetectAnimListener listener) {
        if (drawable instanceof Animatable2) {
            Animatable2 animatable2 = ((Animatable2) drawable);
            // The animation starts before the listener is registered. The returned Optional is
            // empty when the drawable is not animatable, and then the listener is never attached.
            animatable2.start();
            addAnimatableListener(animatable2, listener);
            return Optional.of(animatable2);
        }
        return Optional.empty();
    }

    public static void stopSvgDrawableAnim(Drawable drawable) {
        if (drawable instanceof Animatable2) {
            Animatable2 animatableDrawable = ((Animatable2) drawable);
            // The drawable is stopped only when running, so calling this on an idle drawable has
            // no effect.
            if (animatableDrawable.isRunning()) {
                animatableDrawable.stop();
            }
        }
    }

    public interface FaceDetectAnimListener {
        void onAnimEnd();
    }
}
