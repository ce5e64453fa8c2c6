/*
 * Waits until the activity's content frame has been laid out, then passes that frame's measured
 * width and height, plus the screen density, to the given HwColumnLinearLayout.
 */
package com.hihonor.unifiedauthwidget.common.utils.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * 定制分栏布局
 *
 */
public class ColumnLayoutUtils {
    public static final String TAG = "ColumnLayoutUtils";

    /**
     * 设置分栏布局
     *
     * @param activity         activity
     * @param hwColumnLinearLayout hwColumnLinearLayout
     */
    public static void setConfigureColumn(final Activity activity, final HwColumnLinearLayout hwColumnLinearLayout) {
        if (activity == null || hwColumnLinearLayout == null) {
            Logger.info(TAG, "view is null");
            return;
        }
        // android.R.id.content 为 android 根 FrameLayout 的 id
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        if (content == null) {
            Logger.info(TAG, "content is null");
            return;
        }
        // Waiting for a global layout pass means getWidth and getHeight return measured sizes;
        // read before the first layout, they would still be 0.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the configuration runs once even though
                // layout passes repeat.
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                Logger.info(TAG, "start configuring column layout");
                hwColumnLinearLayout.b(content.getWidth(), content.getHeight(), dm.density);
            }
        });
    }
}
