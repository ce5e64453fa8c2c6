/*
 * Base activity that stores the application context globally in onCreate and sets display side
 * mode 1 through the window's extended layout params. Subclasses call onApplyWindowInsetsListener
 * with a root view. From then on, each insets pass pads that view left and right by the display
 * side-region widths. Top and bottom padding are always set to zero.
 */
package com.hihonor.unifiedauthwidget.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.hihonor.android.view.DisplaySideRegionEx;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

public class RingBaseActivity extends Activity {
    public static final int DEFAULT_PADDING = 0;

    public static final String TAG = "RingBaseActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalContext.setContext(getApplicationContext());
        // The global context is set before this check, so it is stored even when the window is
        // missing.
        if (getWindow() == null) {
            Logger.error(TAG, "onCreate: Window is null.");
            return;
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        WindowManagerEx.LayoutParamsEx lpEx = new WindowManagerEx.LayoutParamsEx(lp);
        lpEx.setDisplaySideMode(1);
    }

    private void setDisplaySideWidth(View paddingView, WindowInsets insets) {
        DisplaySideRegionEx region = WindowManagerEx.LayoutParamsEx.getDisplaySideRegion(insets);
        if (region != null) {
            // Left padding comes from the ROTATION_0 side width and right padding from the
            // ROTATION_180 side width.
            paddingView.setPadding(
                    region.getSideWidth(Surface.ROTATION_0),
                    DEFAULT_PADDING,
                    region.getSideWidth(Surface.ROTATION_180),
                    DEFAULT_PADDING);
        } else {
            // Without a side region, the existing horizontal padding is kept but the vertical
            // padding is still cleared.
            paddingView.setPadding(
                    paddingView.getPaddingLeft(),
                    DEFAULT_PADDING,
                    paddingView.getPaddingRight(),
                    DEFAULT_PADDING);
        }
    }

    /**
     * Sets the padding of the view from the display side region whenever window insets are applied.
     *
     * @param rootView View, which need to set padding.
     */
    public void onApplyWindowInsetsListener(final View rootView) {
        if (rootView == null) {
            Logger.error(TAG, "onApplyWindowInsetsListener: View is null.");
            return;
        }
        if (getWindow() == null) {
            Logger.error(TAG, "onApplyWindowInsetsListener: Window is null.");
            return;
        }
        View decor = getWindow().getDecorView();
        // Replaces any earlier insets listener on the decor view. It runs on every insets
        // dispatch, for example after rotation.
        decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                setDisplaySideWidth(rootView, windowInsets);
                // Hands the insets back to the view's default handling, so normal inset processing
                // continues after the padding is set.
                return view.onApplyWindowInsets(windowInsets);
            }
        });
    }
}
