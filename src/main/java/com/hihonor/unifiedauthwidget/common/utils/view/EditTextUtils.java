package com.hihonor.unifiedauthwidget.common.utils.view;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;

/**
 * Helpers for the password fields and hint texts of the widget.
 */
public class EditTextUtils {
    /**
     * Keeps the text of a password field from being selected, copied, cut or replaced by a paste:
     * neither the selection nor the insertion action mode may start, and long clicks do nothing.
     *
     * @param editText the password field
     */
    public static void disableCopyAndPaste(EditText editText) {
        ActionMode.Callback refusingCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setCustomSelectionActionModeCallback(refusingCallback);
        editText.setCustomInsertionActionModeCallback(refusingCallback);
        editText.setLongClickable(false);
    }

    /**
     * Lets a text view scroll its own lines when its text is longer than its height. As in
     * VerticalScrollTextView, nothing is set while a screen reader is on: it reads the whole text.
     *
     * @param context  Context
     * @param textView the hint or link text
     */
    public static void setTextViewMovement(Context context, TextView textView) {
        if (AccessibilityHelper.getInstance(context).isScreenReaderEnable()) {
            return;
        }
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setVerticalScrollBarEnabled(true);
        textView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }
}
