/*
 * Pads a given root view by the display's side regions whenever window insets are dispatched, and
 * always sets that view's top and bottom padding to zero. Subclasses call
 * onApplyWindowInsetsListener with their root view once the window exists.
 */
package com.hihonor.authwidget;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

import com.hihonor.android.view.DisplaySideRegionEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.authwidget.util.HwLogUtil;

/**
 * RingBaseActivity
 */
public class RingBaseActivity extends Activity {
    public static final String TAG = "RingBaseActivity";

    public static final int DEFAULT_PADDING = 0;

    /**
     * Uses the side widths at indices 0 and 2 of the region as left and right padding; when the
     * insets carry no side region, the existing left and right padding is kept.
     */
    private void setDisplaySideWidth(View view, WindowInsets insets) {
        DisplaySideRegionEx displaySideRegionEx = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(insets);
        if (displaySideRegionEx != null) {
            int leftWidth = displaySideRegionEx.getSideWidth(0);
            int rightWidth = displaySideRegionEx.getSideWidth(2);
            view.setPadding(leftWidth, DEFAULT_PADDING, rightWidth, DEFAULT_PADDING);
        } else {
            view.setPadding(view.getPaddingLeft(), DEFAULT_PADDING, view.getPaddingRight(), DEFAULT_PADDING);
        }
    }

    /**
     * onApplyWindowInsetsListener.
     *
     * @param rootView view to pad.
     */
    public void onApplyWindowInsetsListener(View rootView) {
        if (rootView == null) {
            HwLogUtil.e(TAG, "view is null.");
            return;
        }
        if (getWindow() == null) {
            HwLogUtil.e(TAG, "getWindow() is null.");
            return;
        }
        // The listener is set on the decor view, replacing any earlier listener there, and still
        // calls the view's own onApplyWindowInsets so default inset handling continues.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                setDisplaySideWidth(rootView, insets);
                return view.onApplyWindowInsets(insets);
            }
        });
    }
}
