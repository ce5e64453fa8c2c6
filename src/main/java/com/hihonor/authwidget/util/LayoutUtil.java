/*
 * Small view helpers: one rewrites a view's vertical margins, the other asks the input method
 * service to show the soft keyboard for a text field. Both return quietly instead of throwing when
 * their inputs do not fit.
 */
package com.hihonor.authwidget.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class LayoutUtil {

    public static final String TAG = "LayoutUtil";

    /**
     * 设置view的上下的外边距
     *
     * @param view view
     * @param topOfMargin topOfMargin
     * @param bottomOfMargin bottomOfMargin
     */
    public static void setViewMargin(View view, int topOfMargin, int bottomOfMargin) {
        if (view == null) {
            HwLogUtil.e(TAG, "setViewMargin: view is null.");
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Only margin-capable layout params can carry margins. Other params, or null params (which
        // fail instanceof), leave the view unchanged.
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            HwLogUtil.e(TAG, "setViewMargin: Type conversion is error.");
            return;
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
        // Left and right margins are forced to 0, overwriting any existing horizontal margins.
        // requestLayout makes the new values take effect.
        marginParams.setMargins(0, topOfMargin, 0, bottomOfMargin);
        view.requestLayout();
    }

    public static void showKeyboard(Context context, EditText edittext) {
        if (context == null) {
            return;
        }
        // instanceof is false for null, so a missing service also returns here.
        if (!(context.getSystemService(Context.INPUT_METHOD_SERVICE) instanceof InputMethodManager)) {
            return;
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            HwLogUtil.e(TAG, "showKeyboard: The inputMethodManager is null.");
            return;
        }
        inputMethodManager.showSoftInput(edittext, 0);
    }
}
