/*
 * Turns two clicks that arrive less than 300 ms apart into one call of the Callback, using
 * mLastClickTime as the only state carried between clicks. getSingleClickListener gives a second
 * listener that passes every click straight to the same Callback, so one view can have single and
 * double click handling share one handler.
 */
package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

import android.view.View;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * DoubleClickListener
 */
public class DoubleClickListener implements View.OnClickListener {
    public static final String TAG = "DoubleClickListener";

    public static final long DOUBLE_CLICK_TIME_DELTA = 300;

    public final Callback mCallback;

    /**
     * Starts at 0, so the first click never counts as a double click: nowTime minus 0 is far above
     * 300.
     */
    public long mLastClickTime = 0;

    public View.OnClickListener mSingleClickListener;

    public DoubleClickListener(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View view) {
        if (mCallback == null) {
            Logger.error(TAG, "DoubleClickListener onClick callback is null");
            return;
        }

        final long nowTime = System.currentTimeMillis();
        // For example, clicks at 1000 ms and 1200 ms give a delta of 200, which is under 300, so
        // the callback runs.
        if (nowTime - mLastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            boolean isConsumed = mCallback.onCallback(view);
            if (isConsumed) {
                // Resetting to 0 after a consumed double click makes a third quick click start a
                // new pair instead of firing again.
                mLastClickTime = 0L;
                return;
            }
        }
        // Also reached when the callback does not consume the event, so that click can pair with
        // the next one.
        mLastClickTime = nowTime;
    }

    /**
     * 单击事件监听，如果只需要双击，可以不使用该方法
     *
     * @return 单击事件监听器
     */
    public View.OnClickListener getSingleClickListener() {
        if ((mSingleClickListener == null) && (mCallback != null)) {
            // Created once and cached; later calls return the same listener.
            mSingleClickListener = mCallback::onCallback;
        }

        return mSingleClickListener;
    }

    /** 回调接口 */
    public interface Callback {
        /**
         * DoubleClickListener 点击回调
         *
         * @param view 当前点击的View
         * @return 事件是否被消费
         */
        boolean onCallback(View view);
    }
}
