/*
 * Sends one key press of the password pad to a PasswordPadInputCallback, using mNum to choose the
 * action: 0 and above is a digit, -1 on click is backspace, and -2 on long click clears all input.
 */
package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

import android.view.View;
import android.widget.Button;

/** 自定义密码输入键盘点击监听器，仅供内部使用 */
public class PasswordInputClickListener implements View.OnClickListener, View.OnLongClickListener {
    public PasswordPadInputCallback mCallback;

    public int mNum;

    public PasswordInputClickListener(PasswordPadInputCallback callback, int num) {
        mCallback = callback;
        mNum = num;
    }

    @Override
    public void onClick(View v) {
        // Views that are not a Button are ignored.
        if ((mCallback == null) || (!(v instanceof Button))) {
            return;
        }

        if (mNum == -1) {
            mCallback.onPasswordBackspace();
        } else if (mNum >= 0) {
            mCallback.onPasswordInput(mNum);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false lets other long-click handling go on.
        if ((mCallback == null) || (!(v instanceof Button)) || (mNum != -2)) {
            return false;
        }

        mCallback.onDeleteAll();
        return true;
    }
}
