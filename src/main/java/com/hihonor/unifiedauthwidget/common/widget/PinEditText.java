package com.hihonor.unifiedauthwidget.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.widget.TextViewInputDisabler;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.util.ArrayList;

public class PinEditText extends EditText implements TextView.OnEditorActionListener {
    /**
     * 4-digit pin
     */
    public static final int PIN_COUNT_FOUR = 4;

    /**
     * 6-digit pin
     */
    public static final int PIN_COUNT_SIX = 6;

    public static final int ITEMS_COUNT = 2;

    /**
     * Double
     */
    public static final int DOUBLE_RADIUS = 2;

    public static final String TAG = "PinEditText";

    /**
     * Text length seen by the previous onTextChanged; updateCircle diffs against it.
     */
    public int mLastLength = 0;

    public TextViewInputDisabler mPasswordEntryDisabler;

    /**
     * The PIN type
     */
    public enum PinType {
        PIN_TYPE_FOUR, PIN_TYPE_SIX
    }

    /**
     * DrawType
     */
    public enum DrawType {
        DRAW_TYPE_STROKE_CIRCLE, DRAW_TYPE_SOLID_CIRCLE, DRAW_TYPE_APPEAR_CIRCLE, DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE, DRAW_TYPE_ERROR_DISAPPEAR_CIRCLE
    }

    /**
     * Listener notified when the full PIN has been entered
     */
    public interface PinEnteredListener {
        /**
         * PIN码输入完成后回调
         *
         * @param str PIN码字符
         */
        void onPinEntered(CharSequence str);
    }

    /**
     * Notifies the listener when the password edit text entry finished
     */
    public OnEditorActionListener mEditorListener;

    /**
     * Distance between pinViews edges and parent view
     */
    public float mViewBoundOffset;

    /**
     * Distance from center of the circle to center of the another circle
     */
    public float mCircleCenterPadding;

    /**
     * The radius of the pin circle
     */
    public float mCircleRadius;

    /**
     * The stroke width of the circle
     */
    public float mCircleStroke;

    /**
     * The height of the PIN View
     */
    public float mPinViewHeight;

    /**
     * Left offset of the error shake animation
     */
    public float mLeftOffset;

    /**
     * Right offset of the error shake animation
     */
    public float mRightOffset;

    /**
     * Color of the pin circles
     */
    public int mDefaultColor;

    public int mMaxLength = 6;

    public boolean mIsInputEnable = true;

    public boolean mShouldShowKeyboard = false;

    public boolean mIsRtl = false;

    public PinType mPinType = PinType.PIN_TYPE_SIX;

    /**
     * The listener registered externally to the view
     */
    public OnTouchListener mOnTouchListener = null;

    /**
     * the listener registered externally to the view
     */
    public PinEnteredListener mPinEnteredListener = null;

    /**
     * Manager of input methods
     */
    public InputMethodManager mInputMethodManager = null;

    public ArrayList<PinCircle> mPinCircles = null;

    /**
     * One circle of the PIN row, with its own draw type and three animators. drawCircle runs on
     * every draw of the outer view; a null animator makes that frame start the matching animation,
     * and its update listener invalidates the view to draw the following frames.
     */
    public class PinCircle {
        /**
         * the duration of the appear and remove animation
         */
        public static final int APPEAR_OR_REMOVE_DURATION = 50;

        /**
         * the duration of the error animation
         */
        public static final int ERROR_DURATION = 150;

        /**
         * the duration of the error animation for onstage duration
         */

        public static final int ERROR_ANIMATION_STAGE_DURATION = 50;

        /**
         * the duration of the onstage animation length
         */
        public static final int ERROR_ANIMATION_STAGE_ONE = 50;

        /**
         * the duration of the three stage animation length
         */
        public static final int ERROR_ANIMATION_STAGE_THREE = 150;

        /**
         * Maximum transparency value
         */
        public static final int ALPHA_MAX = 255;

        /**
         * Animation starting value
         */
        public static final float ANIMATION_VALUE_0 = 0;

        /**
         * Animation end value
         */
        public static final float ANIMATION_VALUE_1 = 1;

        /**
         * The number of animation stages
         */
        public static final int ERROR_ANIMATION_STAGE_COUNT = 3;

        /**
         * The left index
         */
        public static final int LEFT_INDEX = 0;

        /**
         * The medium index
         */
        public static final int MEDIUM_INDEX = 1;

        /**
         * The right index
         */
        public static final int RIGHT_INDEX = 2;

        public final Paint mDrawPaint = new Paint();

        public float mStartX = 0;

        public float mStartY = 0;

        public float mRadius = 0;

        public float mStrokeWidth = 0;

        public float mCurrentAppearSize = 0;

        public float mCurrentRemoveSize = 0;

        public boolean mIsErrorAnimatorStart = false;

        public int mCurrentErrorSize = 0;

        public ValueAnimator mAppearAnimator = null;

        public ValueAnimator mErrorAnimator = null;

        public ValueAnimator mRemoveAnimator = null;

        public Interpolator mAppearInterpolator = null;

        public Interpolator mErrorInterpolator = null;

        public Interpolator mRemoveInterpolator = null;

        public CircleOffset[] mCircleOffsets = new CircleOffset[ERROR_ANIMATION_STAGE_COUNT];

        public PinCircle mNextPinCircle = null;

        public DrawType mDrawType = DrawType.DRAW_TYPE_STROKE_CIRCLE;

        public PinCircle(float startX, float startY, float radius, float strokeWidth) {
            mStartX = startX;
            mStartY = startY;
            mRadius = radius;
            mStrokeWidth = strokeWidth;
            mDrawPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            mDrawPaint.setColor(mDefaultColor);

            mAppearInterpolator = AnimationUtils.loadInterpolator(getContext(),
                    R.interpolator.cubic_bezier_interpolator_type_33_33);
            mErrorInterpolator = AnimationUtils.loadInterpolator(getContext(),
                    R.interpolator.cubic_bezier_interpolator_type_33_33);
            mRemoveInterpolator = AnimationUtils.loadInterpolator(getContext(),
                    R.interpolator.cubic_bezier_interpolator_type_33_33);

            // The three stages form one shake: from rest out to mLeftOffset, across to
            // mRightOffset, then back to rest. These values, and mDefaultColor above, are read
            // from the outer view when the circle is built, so later changes to them do not reach
            // existing circles.
            mCircleOffsets[LEFT_INDEX] = new CircleOffset(ANIMATION_VALUE_0, mLeftOffset);
            mCircleOffsets[MEDIUM_INDEX] = new CircleOffset(mLeftOffset, mRightOffset);
            mCircleOffsets[RIGHT_INDEX] = new CircleOffset(mRightOffset, ANIMATION_VALUE_0);
        }

        /**
         * Set the color of the PIN
         *
         * @param color Color
         */
        private void setDrawColor(int color) {
            mDrawPaint.setColor(color);
        }

        /**
         * Reset all animator properties to their initial values
         */
        private void reset() {
            cancelAnimator(mAppearAnimator);
            cancelAnimator(mErrorAnimator);
            cancelAnimator(mRemoveAnimator);
            mDrawType = DrawType.DRAW_TYPE_STROKE_CIRCLE;
        }

        private void drawCircle(Canvas canvas) {
            switch (mDrawType) {
                case DRAW_TYPE_STROKE_CIRCLE:
                    /* if there is no text typed in the PIN View, the draw type of all circles is DRAW_TYPE_STROKE_CIRCLE*/
                    drawPinCircle(canvas, true);
                    break;
                case DRAW_TYPE_SOLID_CIRCLE:
                    /* It is the DRAW_TYPE_SOLID_CIRCLE type that when the PIN View has text entered in it,
                     * and the cursor is on the previous circles, it changes from DRAW_TYPE_APPEAR_CIRCLE
                     * to the DRAW_TYPE_SOLID_CIRCLE type*/
                    drawPinCircle(canvas, false);
                    break;
                case DRAW_TYPE_APPEAR_CIRCLE:
                    /* Every time a text is entered in the PIN View, the DRAW_TYPE_APPEAR_CIRCLE type is assigned to the current circle */
                    appearAnimation(canvas);
                    break;
                case DRAW_TYPE_ERROR_DISAPPEAR_CIRCLE:
                    /* It is of the DRAW_TYPE_ERROR_DISAPPEAR_CIRCLE type when an error is shown or the
                     * PIN View is reset; the error animation is passed on to the neighbouring circle */
                    errorAnimation(canvas);
                    break;
                case DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE:
                    /* It is the DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE type that the circle needs to be removed when
                     * removing a text from the PIN View, with a removal animation */
                    removeAnimation(canvas);
                    break;
                default:
                    Logger.warn(TAG, "drawCircle do nothing");
                    break;
            }
        }

        /**
         * Set the draw type of this PinCircle
         *
         * @param drawType DrawType
         */
        private void setDrawType(DrawType drawType) {
            mDrawType = drawType;
        }

        /**
         * Set the next PinCircle for the current PinCircle
         *
         * @param nextPinCircle The next PinCircle object.
         */
        private void setNextPinCircle(PinCircle nextPinCircle) {
            this.mNextPinCircle = nextPinCircle;
        }

        /**
         * Draw the outer circle, either stroked or filled
         *
         * @param canvas Canvas Object
         */
        private void drawPinCircle(Canvas canvas, boolean isDrawStroke) {
            mDrawPaint.setAlpha(ALPHA_MAX);
            mDrawPaint.setStyle(isDrawStroke ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
            mDrawPaint.setStrokeWidth(mStrokeWidth);
            mDrawPaint.setColor(mDefaultColor);
            canvas.drawCircle(mStartX, mStartY, mRadius, mDrawPaint);
        }

        private void drawPinCircle(Canvas canvas, boolean isDrawStroke, float offsetX) {
            mDrawPaint.setAlpha(ALPHA_MAX);
            mDrawPaint.setStyle(isDrawStroke ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
            mDrawPaint.setStrokeWidth(mStrokeWidth);
            mDrawPaint.setColor(mDefaultColor);
            canvas.drawCircle(mStartX + offsetX, mStartY, mRadius, mDrawPaint);
        }

        private void appearAnimation(Canvas canvas) {
            /* the appear animation is needed,
             * if the appear animator is running,
             * we redraw the circle and paint a filled inner circle fading in */
            if (mAppearAnimator != null) {
                float alpha = mCurrentAppearSize * ALPHA_MAX;
                drawPinCircle(canvas, true);
                drawInnerCircle(canvas, alpha);
            } else {
                /* stop other animators of this circle */
                cancelAnimator(mErrorAnimator);
                cancelAnimator(mRemoveAnimator);

                // The first frame shows only the outline; the fill fades in on the frames that
                // follow.
                drawPinCircle(canvas, true);

                mAppearAnimator = ValueAnimator.ofFloat(ANIMATION_VALUE_0, ANIMATION_VALUE_1);
                mAppearAnimator.addUpdateListener(mAppearUpdateListener);
                mAppearAnimator.addListener(mAppearAnimatorListener);
                mAppearAnimator.setDuration(APPEAR_OR_REMOVE_DURATION);
                mAppearAnimator.setInterpolator(mAppearInterpolator);
                mAppearAnimator.start();
            }
        }

        private void drawInnerCircle(Canvas canvas, float alpha) {
            drawInnerCircle(canvas, alpha, ANIMATION_VALUE_0);
        }

        private void drawInnerCircle(Canvas canvas, float alpha, float offsetX) {
            // The fill uses the paint's current color, which drawPinCircle has just set; its
            // radius leaves room for the full stroke width.
            mDrawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mDrawPaint.setStrokeWidth(mStrokeWidth);
            mDrawPaint.setAlpha((int) alpha);
            float radius = mRadius - mStrokeWidth;
            canvas.drawCircle(mStartX + offsetX, mStartY, radius, mDrawPaint);
        }

        private void startErrorAnimation() {
            mDrawType = DrawType.DRAW_TYPE_ERROR_DISAPPEAR_CIRCLE;
            invalidate();
        }

        private boolean getErrorAnimationStart() {
            return mIsErrorAnimatorStart;
        }

        /**
         * Maps the error progress (0 to 150) to shake stage 0, 1 or 2. Progress is capped at 149
         * first, because the animator ends exactly at 150, and 150 / 50 = 3 would index past
         * mCircleOffsets.
         */
        private int getErrorAnimationIndex(int progress) {
            int progress1 = progress < ERROR_DURATION ? progress : ERROR_DURATION - 1;
            return progress1 / ERROR_ANIMATION_STAGE_DURATION;
        }

        private void errorAnimation(Canvas canvas) {
            // While running, both outline and fill are drawn shifted by the current shake offset.
            // On the first frame the circle is drawn filled in place and an integer animator over
            // 0..150 is started; its value is used as elapsed time by the stage math.
            if (mErrorAnimator != null) {
                final int index = getErrorAnimationIndex(mCurrentErrorSize);
                final CircleOffset circleOffset = mCircleOffsets[index];
                final float offset = circleOffset.getErrorAnimationOffset(mCurrentErrorSize);
                final float alpha = circleOffset.getErrorAnimationAlpha(mCurrentErrorSize);
                drawPinCircle(canvas, true, offset);
                drawInnerCircle(canvas, alpha, offset);
            } else {
                /* stop other animators of this circle */
                cancelAnimator(mAppearAnimator);
                cancelAnimator(mRemoveAnimator);

                drawPinCircle(canvas, false);

                mErrorAnimator = ValueAnimator.ofInt(0, ERROR_DURATION);
                mErrorAnimator.addUpdateListener(mErrorUpdateListener);
                mErrorAnimator.addListener(mErrorAnimatorListener);
                mErrorAnimator.setDuration(ERROR_DURATION);
                mErrorAnimator.setInterpolator(mErrorInterpolator);
                mErrorAnimator.start();
                // Marks this circle as started so the circle to its right does not restart it.
                mIsErrorAnimatorStart = true;
            }
        }

        private void removeAnimation(Canvas canvas) {
            if (mRemoveAnimator != null) {
                drawPinCircle(canvas, true);
                drawInnerCircle(canvas, mCurrentRemoveSize * ALPHA_MAX);
            } else {
                /* stop other animators of this circle */
                cancelAnimator(mErrorAnimator);
                cancelAnimator(mAppearAnimator);

                // The first frame shows the still filled circle; afterwards the fill fades from
                // 255 to 0 over the outline.
                drawPinCircle(canvas, false);

                mRemoveAnimator = ValueAnimator.ofFloat(ANIMATION_VALUE_1, ANIMATION_VALUE_0);
                mRemoveAnimator.addUpdateListener(mRemoveUpdateListener);
                mRemoveAnimator.addListener(mRemoveAnimatorListener);
                mRemoveAnimator.setDuration(APPEAR_OR_REMOVE_DURATION);
                mRemoveAnimator.setInterpolator(mRemoveInterpolator);
                mRemoveAnimator.start();
            }
        }

        private void cancelAnimator(Animator animator) {
            if (animator != null) {
                animator.cancel();
            }
        }

        public ValueAnimator.AnimatorUpdateListener mAppearUpdateListener = animator -> {
            if (animator != null && animator.getAnimatedValue() instanceof Float) {
                mCurrentAppearSize = (float) animator.getAnimatedValue();
            }
            invalidate();
        };

        public AnimatorListenerAdapter mAppearAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Promotes to solid only if the type was not changed while animating, so a newer
                // remove or error state is not overwritten. Cancelling an Animator also calls
                // onAnimationEnd, so this also runs when another animation cancels this one.
                if (mDrawType == DrawType.DRAW_TYPE_APPEAR_CIRCLE) {
                    mDrawType = DrawType.DRAW_TYPE_SOLID_CIRCLE;
                }
                // A null animator means "not running"; the next draw of an appear type starts a
                // new one.
                mAppearAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        public ValueAnimator.AnimatorUpdateListener mErrorUpdateListener = animator -> {
            if (animator != null && animator.getAnimatedValue() instanceof Integer) {
                mCurrentErrorSize = (int) animator.getAnimatedValue();
            }
            // Once this circle is 50 units into its error animation, the circle to its left starts
            // its own, so the error ripples from the last circle towards the first. The flag check
            // keeps the neighbour from being restarted; until the neighbour's next draw sets its
            // flag, repeated calls only set the same draw type again.
            if (mCurrentErrorSize >= ERROR_ANIMATION_STAGE_ONE) {
                if (mNextPinCircle != null && !mNextPinCircle.getErrorAnimationStart()) {
                    mNextPinCircle.startErrorAnimation();
                }
            }
            invalidate();
        };

        public AnimatorListenerAdapter mErrorAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mDrawType == DrawType.DRAW_TYPE_ERROR_DISAPPEAR_CIRCLE) {
                    mDrawType = DrawType.DRAW_TYPE_STROKE_CIRCLE;
                }
                // Cleared so a later error can start this circle again and the ripple can pass
                // through it.
                mIsErrorAnimatorStart = false;
                mErrorAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        public ValueAnimator.AnimatorUpdateListener mRemoveUpdateListener = animator -> {
            if (animator != null && animator.getAnimatedValue() instanceof Float) {
                mCurrentRemoveSize = (float) animator.getAnimatedValue();
            }
            invalidate();
        };

        public AnimatorListenerAdapter mRemoveAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Same rule as the appear listener: only a circle still marked for removal goes
                // back to an empty outline.
                if (mDrawType == DrawType.DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE) {
                    mDrawType = DrawType.DRAW_TYPE_STROKE_CIRCLE;
                }
                mRemoveAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        public class CircleOffset {
            public float mStartX = 0;
            public float mEndX = 0;
            public float mDistanceX = 0;

            public CircleOffset(float startX, float endX) {
                this.mStartX = startX;
                this.mEndX = endX;
                this.mDistanceX = endX - startX;
            }

            /**
             * Linear position within the current 50-unit stage. For example, progress 75 is stage
             * 1 and 25 units into it, so the result is mLeftOffset plus half of (mRightOffset -
             * mLeftOffset), the midpoint of the swing.
             */
            private float getErrorAnimationOffset(int animationCurrentDuration) {
                int duration = animationCurrentDuration % ERROR_ANIMATION_STAGE_DURATION;
                return mStartX + duration * 1.0f * mDistanceX / ERROR_ANIMATION_STAGE_DURATION;
            }

            /**
             * The inner fill stays fully opaque during the first stage and then disappears, so the
             * outline finishes the shake empty.
             */
            private float getErrorAnimationAlpha(int animationCurrentDuration) {
                return animationCurrentDuration < ERROR_ANIMATION_STAGE_ONE ? ALPHA_MAX : 0;

            }
        }

        @Override
        public String toString() {
            return "startX: " + mStartX + ", startY: " + mStartY + ", radius: " + mRadius +
                    ", strokeWidth: " + mStrokeWidth;
        }
    }

    /**
     * Hide the cursor, forbid selecting text, and keep the cursor at the end of the text on touch.
     */
    private void forbiddenCopy() {
        setCursorVisible(false);
        // Returning false from onCreateActionMode keeps the selection action mode, with its copy
        // and paste items, from starting.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        // Registered through super because this class overrides setOnTouchListener to only store
        // external listeners.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                focus();
                int action = motionEvent.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_OUTSIDE) {
                    /* Sets the cursor to the end */
                    int position = getText() != null ? getText().length() : 0;
                    setSelection(position, position);
                }
                return mOnTouchListener == null ? false : mOnTouchListener.onTouch(view, motionEvent);
            }
        });
    }

    /**
     * Set once a full PIN has been reported; cleared only when the text becomes empty.
     */
    public boolean isMaxLength = false;

    /**
     * Returns 0 when the parent is not a View, which makes initPinCircle skip building.
     */
    private int getParentWidth() {
        ViewParent viewParent = getParent();
        if (viewParent instanceof View) {
            return ((View) viewParent).getWidth();
        } else {
            Logger.error(TAG, "viewParent is not instance of View");
            return 0;
        }
    }

    public PinEditText(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor used when the view is inflated from a layout XML file.
     *
     * @param context Context, is the reference to activity
     * @param attrs   The attributes of the XML tag that is inflating the view
     */
    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Constructor used when the view is inflated from a layout XML file with a default style attribute.
     *
     * @param context      Context, is the reference to activity
     * @param attrs        The attributes of the XML tag that is inflating the view
     * @param defStyleAttr Attribute of the default style of the view
     */
    public PinEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Constructor used when the view is inflated from a layout XML file with a default style attribute
     * and a default style resource.
     *
     * @param context      Context, is the reference to activity
     * @param attrs        The attributes of the XML tag that is inflating the view
     * @param defStyleAttr Attribute of the default style of the view
     * @param defStyleRes  res id of the default style
     */
    public PinEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        mPasswordEntryDisabler = new TextViewInputDisabler(this);
        float padding;
        // Attribute values are read as floats with pixel dimension resources as defaults; the
        // array is recycled even if a read throws.
        final TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.PINEditText, 0, 0);
        try {
            mViewBoundOffset = arr.getFloat(R.styleable.PINEditText_viewBoundOffset, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fixedpin_view_bound_offset));
            padding = arr.getFloat(R.styleable.PINEditText_circlePadding, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fixedpin_circle_padding));
            mCircleRadius = arr.getFloat(R.styleable.PINEditText_circleRadius, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fixedpin_circle_radius));
            mCircleStroke = arr.getFloat(R.styleable.PINEditText_cirlceStroke, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fixedpin_cirlce_stroke));
            mPinViewHeight = arr.getFloat(R.styleable.PINEditText_pinViewHight, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fixedpin_view_height));
            mLeftOffset = arr.getFloat(R.styleable.PINEditText_circleLeftOffset, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fixedpin_circle_left_offset));
            mRightOffset = arr.getFloat(R.styleable.PINEditText_circleRightOffset, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.fixedpin_circle_right_offset));
            mDefaultColor = arr.getColor(R.styleable.PINEditText_pinPrimaryColor, getResources().getColor(
                    33882339));
        } finally {
            arr.recycle();
        }

        // Center-to-center distance is the gap plus one diameter. For example, padding 8 and
        // radius 6 give 20.
        mCircleCenterPadding = padding + (mCircleRadius * DOUBLE_RADIUS);
        mIsRtl = false;
        // Only the capacity is set here; the circles are added in initPinCircle once the parent
        // width is known.
        if (mMaxLength > 0) {
            mPinCircles = new ArrayList<PinCircle>(mMaxLength);
        }
        if (mPinCircles == null) {
            return;
        }
    }

    /**
     * Lays out mMaxLength circles from the parent's width. When that width is 0 (not laid out yet,
     * or the parent is not a View) no circle is built, and the bounds check in the draw loop then
     * draws nothing.
     */
    private void initPinCircle() {
        // Center of the first circle: one radius in from the bound offset.
        float startx = mCircleRadius + mViewBoundOffset;
        // The stroke is centered on the path, so shrinking the radius by half the stroke keeps the
        // outer edge at mCircleRadius. For example, radius 12 and stroke 2 draw at 11, with the
        // stroke reaching out to 12.
        float drawRadius = mCircleRadius - (mCircleStroke / DOUBLE_RADIUS);
        int maxEditTextWidth = getParentWidth();
        if (maxEditTextWidth == 0) {
            Logger.error(TAG, "initPinCircle maxEditTextWidth=0");
            return;
        }
        float maxCirclesWidth = mViewBoundOffset * DOUBLE_RADIUS + mCircleRadius * DOUBLE_RADIUS
                + (mCircleCenterPadding * (mMaxLength - 1));
        // When the row would overflow the parent, the center spacing is shrunk to fit exactly. For
        // example, parent 200, bound offset 10, radius 12 and six circles give (200 - 20 - 24) / 5
        // = 31.2. mMaxLength is only ever 6, or 4 or 6 through setPinType, so the divisor is never
        // zero.
        if (maxCirclesWidth > maxEditTextWidth) {
            mCircleCenterPadding = (maxEditTextWidth - mViewBoundOffset * DOUBLE_RADIUS - mCircleRadius * DOUBLE_RADIUS)
                    / (mMaxLength - 1);
            Logger.info(TAG, "initPinCircle maxCirclesWidth=", maxCirclesWidth,
                    " maxEditTextWidth=", maxEditTextWidth);
        }
        // Rebuilt when the length changes, so the row is laid out anew for the current length.
        mPinCircles.clear();
        for (int count = 0; count < mMaxLength; count++) {
            // The y center is one radius, so the circles touch the top edge of the view.
            PinCircle curPinCircle = new PinCircle(startx + count * mCircleCenterPadding,
                    mCircleRadius, drawRadius, mCircleStroke);
            mPinCircles.add(curPinCircle);
            // Each circle's next is its left neighbour, the direction the error ripple travels;
            // the first circle ends the chain.
            if (count > 0) {
                curPinCircle.setNextPinCircle(mPinCircles.get(count - 1));
            } else {
                curPinCircle.setNextPinCircle(null);
            }
        }
        forbiddenCopy();
    }

    private void reset() {
        final int count = mPinCircles.size();
        for (int index = 0; index < count; index++) {
            mPinCircles.get(index).reset();
        }
        // The length must be read before setText("") below clears it. In RTL the entered digits
        // sit at the right end: with six circles and two digits, indices 4 and 5.
        final int textLen = getText().length();
        if (mIsRtl) {
            for (int index = mMaxLength - textLen; index < mMaxLength; index++) {
                mPinCircles.get(index).setDrawType(DrawType.DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE);
            }
        } else {
            for (int index = 0; index < textLen; index++) {
                mPinCircles.get(index).setDrawType(DrawType.DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE);
            }
        }

        // Turns every circle solid and starts the error ripple from the last circle.
        resetAnimation();
        // Clearing the text runs onTextChanged, which marks the previously entered circles for
        // removal again and sets mLastLength to 0.
        setText("");
    }

    /**
     * Requires at least mMaxLength circles in the list; get throws otherwise.
     */
    private void resetAnimation() {
        final int count = mPinCircles.size();
        for (int index = 0; index < count; index++) {
            mPinCircles.get(index).setDrawType(DrawType.DRAW_TYPE_SOLID_CIRCLE);
        }
        mPinCircles.get(mMaxLength - 1).setDrawType(DrawType.DRAW_TYPE_ERROR_DISAPPEAR_CIRCLE);
        invalidate();
    }

    /**
     * Update the draw Type of the PinCircles: entered PinCircles are changed to DRAW_TYPE_APPEAR_CIRCLE,
     * removed ones to DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE.
     */
    private void updateCircle(CharSequence s) {
        // Diffs against the length from the previous call, so onTextChanged must call this before
        // updating mLastLength. Digits are assumed to be added or removed at the end, which
        // onSelectionChanged enforces. Only circles between the old and new length change type;
        // equal lengths change nothing.
        int newLength = s.length();
        if (mLastLength > newLength) {
            if (mIsRtl) {
                for (int i = newLength; i < mLastLength; i++) {
                    // RTL mirrors the index: with six circles, digit 0 maps to circle 5.
                    mPinCircles.get(mMaxLength - i - 1).setDrawType(DrawType.DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE);
                }
            } else {
                for (int i = newLength; i < mLastLength; i++) {
                    mPinCircles.get(i).setDrawType(DrawType.DRAW_TYPE_REMOVE_DISAPPEAR_CIRCLE);
                }
            }
        } else if (mIsRtl) {
            for (int i = mLastLength; i < newLength; i++) {
                mPinCircles.get(mMaxLength - i - 1).setDrawType(DrawType.DRAW_TYPE_APPEAR_CIRCLE);
            }
        } else {
            for (int i = mLastLength; i < newLength; i++) {
                mPinCircles.get(i).setDrawType(DrawType.DRAW_TYPE_APPEAR_CIRCLE);
            }
        }
        invalidate();
    }

    public boolean isInputEnabled() {
        return mIsInputEnable;
    }

    /**
     * Selecting all clears the PIN instead
     */
    public void selectAll() {
        reset();
    }

    /**
     * Register a callback to be invoked when the entry is finished.
     *
     * @param listener The editor action listener to use.
     */
    @Override
    public void setOnEditorActionListener(OnEditorActionListener listener) {
        // This view registers itself so partial PINs can be held back in onEditorAction; the
        // caller's listener is kept and called from there.
        super.setOnEditorActionListener(this);
        this.mEditorListener = listener;
    }

    /**
     * Register a callback which will be called when the full PIN has been entered.
     *
     * @param listener Listener.
     */
    public void setPinEnteredListener(PinEnteredListener listener) {
        this.mPinEnteredListener = listener;
    }

    /**
     * Set the PIN length.
     *
     * @param pinType PinType
     */
    public void setPinType(PinType pinType) {
        // The same type returns early without clearing the text; the default six matches the
        // initial mMaxLength of 6.
        if (pinType == null || this.mPinType == pinType) {
            return;
        }
        this.mPinType = pinType;
        switch (this.mPinType) {
            case PIN_TYPE_SIX:
                mMaxLength = PIN_COUNT_SIX;
                setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(PIN_COUNT_SIX)
                });
                break;

            case PIN_TYPE_FOUR:
                mMaxLength = PIN_COUNT_FOUR;
                setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(PIN_COUNT_FOUR)
                });
                break;
            default:
                break;
        }
        // Clears any entered digits, which runs onTextChanged.
        setText(null);
        setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(mMaxLength)
        });
        requestLayout();
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        invalidate();
    }

    /**
     * Always proceed with drawing
     */
    @Override
    public boolean onPreDraw() {
        return true;
    }

    /**
     * Set a listener to the view's touched. When the touch event is invoked, the PinEditText will receive the event first,
     * reserving an interface for the user to handle touch events on an internal basis.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        // Does not register with the view; the stored listener is called from the touch listener
        // installed in forbiddenCopy, after focus and caret handling, and its result is returned.
        this.mOnTouchListener = onTouchListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            focus();
        }
    }

    /**
     * Request focus and pull up the keyboard of the PIN if allowed
     */
    public void focus() {
        // Does nothing unless setShouldShowKeyboard(true) was called. Runs on every touch and on
        // window focus gain; the InputMethodManager is cached after the first lookup.
        if (!mShouldShowKeyboard) {
            return;
        }
        requestFocus();
        if ((getContext().getSystemService(Context.INPUT_METHOD_SERVICE) instanceof InputMethodManager)
                && mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (mInputMethodManager != null) {
            mInputMethodManager.showSoftInput(this, 0);
        }
    }

    /**
     * Set whether the keyboard pops up automatically when the user clicks the PIN
     *
     * @param shouldShow Boolean value
     */
    public void setShouldShowKeyboard(boolean shouldShow) {
        this.mShouldShowKeyboard = shouldShow;
    }

    /**
     * Set the status of the current circle
     *
     * @param hasError true or false
     */
    public void setError(boolean hasError) {
        int errorIndex = mMaxLength - 1;
        // Only true has an effect. The bound check avoids throwing before the circles are built;
        // the error starts at the last circle and ripples left.
        if (hasError && errorIndex < mPinCircles.size()) {
            mPinCircles.get(errorIndex).setDrawType(DrawType.DRAW_TYPE_ERROR_DISAPPEAR_CIRCLE);
            invalidate();
        }
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        final CharSequence text = getText();
        if (text != null) {
            final int length = text.length();
            if (selStart != length || selEnd != length) {
                // Any selection other than a caret at the end is moved there, so digits are always
                // added or removed at the end.
                setSelection(length, length);
            }
        }
    }

    /**
     * Draw the PIN circles
     *
     * @param canvas Canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        /* Init the PinCircle*/
        if (mPinCircles.size() != mMaxLength) {
            initPinCircle();
        }

        for (int index = 0; index < mMaxLength; index++) {
            drawPinCircle(canvas, index);
        }
    }

    private void drawPinCircle(Canvas canvas, int index) {
        // Also covers draws before initPinCircle has built any circle.
        if (index >= 0 && index < mPinCircles.size()) {
            if (mPinCircles.get(index) != null) {
                mPinCircles.get(index).drawCircle(canvas);
            }
        }
    }

    /**
     * Measure of the size of a View, which will be reported to the parent.
     * Its proceeding is from top to bottom, and from parent to child, and it will be
     * called many times.
     *
     * @param widthMeasureSpec  Measurement specification width
     * @param heightMeasureSpec Measurement specification height, In general, MeasureSpec consists of two parts
     *                          SpecSize:It is the relative size of parent
     *                          SpecMode:It is the mode specified by parent
     *                          AT_MOST:If the width or height of SpecMode is MATCH_PARENT/WRAP_CONTENT,
     *                          the SpecSize applied by parent is the maximum optional size, and the size
     *                          applied by child cannot exceed SpecSize
     *                          EXACTLY:If the height or width of SpecMode is XxX, it means that the child
     *                          need to take the size of XxX
     *                          UNSPECIFIED:No parent constraint, child can set some relative size
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the parent's size for AT_MOST and EXACTLY; the result is then
        // capped at what the circles need.
        int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int desiredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        float dimen = mCircleRadius * DOUBLE_RADIUS;
        // For example, radius 12, center spacing 32, six circles and bound offset 10 give 24 + 160
        // + 20 = 204.
        int viewDesiredWidth = (int) (dimen + (mCircleCenterPadding * (mMaxLength - 1))
                + (2 * mViewBoundOffset));
        // Height is the larger of the configured height and one diameter.
        int viewDesiredHeight = (int) ((mPinViewHeight > dimen) ? mPinViewHeight : dimen);

        /* If View requests the width and height size smaller than the default maximum, the width and
         * height of the view is set to be the size that the View actually requests. Otherwise, the
         * default maximum value is used
         */
        desiredWidth = (desiredWidth > viewDesiredWidth) ? viewDesiredWidth : desiredWidth;
        desiredHeight = (desiredHeight > viewDesiredHeight) ? viewDesiredHeight : desiredHeight;
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Call back when the input text changes
     *
     * @param text   Input text
     * @param start  Start input position
     * @param before Positions deleted during deletion
     * @param count  Number of input entries
     */
    @Override
    public void onTextChanged(final CharSequence text, int start, int before, int count) {
        setError(false);
        // Must run before mLastLength is updated, since updateCircle compares against it.
        updateCircle(text);
        mLastLength = text.length();
        // The latch clears only when the text is emptied, so deleting one digit and typing it
        // again does not notify a second time.
        if (text.length() == 0) {
            isMaxLength = false;
        }
        // Input stays blocked until the posted callback runs after this text change returns; it is
        // re-enabled before the listener receives the PIN.
        if (mPinEnteredListener != null && (text.length() == mMaxLength) && (!isMaxLength)) {
            setInputEnabled(false);
            isMaxLength = true;
            post(() -> {
                setInputEnabled(true);
                mPinEnteredListener.onPinEntered(text);
            });
        }
    }

    /**
     * Called when an editor action is performed on the text view.
     *
     * @param textView The view for the text entered.
     * @param actionId Identifier of the editor action
     * @param event    Event
     * @return true if the action was consumed
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        /* When the keyboard's enter key searches or focus shifts, invoke this callback */
        if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE)
                || (actionId == EditorInfo.IME_ACTION_NEXT)) {
            // A partly entered PIN consumes the action so the external listener is not called; an
            // empty or complete PIN is passed on. Returning false lets the default handling
            // continue.
            if (!TextUtils.isEmpty(getText()) && getText().length() < mMaxLength) {
                return true;
            }
            if (mEditorListener != null) {
                mEditorListener.onEditorAction(textView, actionId, event);
            }
        }
        return false;
    }

    /**
     * Enable or disable input
     *
     * @param enable Whether input is enabled
     */
    public void setInputEnabled(boolean enable) {
        mPasswordEntryDisabler.setInputEnabled(enable);
        // Kept so isInputEnabled can report the last requested state.
        mIsInputEnable = enable;
    }

    @Override
    public int getAutofillType() {
        // 0 is View.AUTOFILL_TYPE_NONE, so autofill services get no value from this view.
        return 0;
    }
}
