/*
 * Wires a ten-digit password pad and its delete key, found by id inside a parent view, to one
 * PasswordPadInputCallback. The constructor must get a view that holds all ten digit buttons and
 * the backspace button, because both init steps look them up right away. Digit buttons go into
 * mNumPadButtons in digit order, so a button's list index is its digit, its label and the value
 * its listener reports. Later calls change the whole pad: the delete key's text, whether the
 * digits are enabled, the pad's height as a share of the screen height, and its visibility.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.PasswordInputClickListener;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.PasswordPadInputCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 密码键盘控制器
 */
public class NumPadController {
    // 密码键盘按钮数量
    public static final int PAD_BUTTON_NUM = 10;

    // 密码键盘删除一个字符事件
    public static final int NUM_PAD_DELETE_ONE_CHAR_ACTION = -1;

    // 密码键盘删除全部字符事件
    public static final int NUM_PAD_DELETE_ALL_ACTION = -2;

    /**
     * Index equals digit: slot 0 holds the num0 button, slot 9 holds num9.
     */
    public List<Button> mNumPadButtons = new ArrayList<>(PAD_BUTTON_NUM);

    public PasswordPadInputCallback mInputCallback;

    public Context mContext;

    public View mParentView;

    /**
     * When true, each key gets the ripple drawable as its background.
     */
    public boolean mIsBlurTheme;

    public Button mDelBtn;

    public NumPadController(Context context, View parentView, PasswordPadInputCallback inputCallback,
            boolean isBlurTheme) {
        mContext = context;
        mInputCallback = inputCallback;
        mParentView = parentView;
        mIsBlurTheme = isBlurTheme;
        // Digits are set up before the delete key, but neither step depends on the other.
        initNumPadView(parentView);
        initDelView(parentView);
    }

    /**
     * 根据设置设备模糊主题，来调整密码键盘按键的背景色
     * @param button 需要调整的按键
     */
    private void adjustPadKeyBackground(Button button) {
        if (button == null || !mIsBlurTheme) {
            return;
        }
        // With a non-blur theme the button keeps its layout background.
        button.setBackgroundResource(R.drawable.ripple_drawable);
    }

    private void initDelView(View view) {
        mDelBtn = view.findViewById(R.id.app_lock_password_backspace);
        adjustPadKeyBackground(mDelBtn);
        // The delete key has two listeners: a click removes one character (-1), a long click
        // removes all of them (-2).
        mDelBtn.setOnClickListener(new PasswordInputClickListener(mInputCallback, NUM_PAD_DELETE_ONE_CHAR_ACTION));
        mDelBtn.setOnLongClickListener(new PasswordInputClickListener(mInputCallback, NUM_PAD_DELETE_ALL_ACTION));
    }

    private void initNumPadView(View view) {
        // These calls must stay in digit order, because the loop below gives each button the text
        // and input value of its list index.
        initNumPadViewInner(view, R.id.app_lock_password_num0);
        initNumPadViewInner(view, R.id.app_lock_password_num1);
        initNumPadViewInner(view, R.id.app_lock_password_num2);
        initNumPadViewInner(view, R.id.app_lock_password_num3);
        initNumPadViewInner(view, R.id.app_lock_password_num4);
        initNumPadViewInner(view, R.id.app_lock_password_num5);
        initNumPadViewInner(view, R.id.app_lock_password_num6);
        initNumPadViewInner(view, R.id.app_lock_password_num7);
        initNumPadViewInner(view, R.id.app_lock_password_num8);
        initNumPadViewInner(view, R.id.app_lock_password_num9);

        int numPadButtonSize = mNumPadButtons.size();
        for (int idx = 0; idx < numPadButtonSize; ++idx) {
            Button btn = mNumPadButtons.get(idx);
            // The label comes from the index, so the text set in the layout is replaced.
            btn.setText(String.valueOf(idx));
            btn.setOnClickListener(new PasswordInputClickListener(mInputCallback, idx));
        }
    }

    private void initNumPadViewInner(View view, int resId) {
        Button tempButton = view.findViewById(resId);
        // Each digit key gets the secure accessibility setting before it is added to the list.
        AccessibilityHelper.getInstance(mContext).setSecureAccessibilityForView(tempButton);
        adjustPadKeyBackground(tempButton);
        mNumPadButtons.add(tempButton);
    }

    public void setDelBtnText(boolean isPasswordInputEmpty) {
        if (mDelBtn != null) {
            // When the input is empty the key shows the delete string; otherwise it shows the back
            // string.
            if (isPasswordInputEmpty) {
                mDelBtn.setText(com.hihonor.unifiedauthwidget.R.string.common_delete);
            } else {
                mDelBtn.setText(com.hihonor.unifiedauthwidget.R.string.applock_back);
            }
        }
    }

    public void setNumPadEnabled(boolean enable) {
        // Only the digit keys change; the delete key keeps its own enabled state.
        int size = mNumPadButtons.size();
        for (int i = 0; i < size; i++) {
            Button button = mNumPadButtons.get(i);
            if (button != null) {
                button.setEnabled(enable);
            }
        }
    }

    public void setNumPadHeight(float ratio) {
        if (mParentView == null) {
            return;
        }

        // The pad is looked up again on each call, not cached.
        View numPad = mParentView.findViewById(R.id.app_lock_password_input_numPad);
        if (numPad == null) {
            return;
        }

        // Height is set only when the pad sits in a LinearLayout; with other layout params the
        // call does nothing.
        if (numPad.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams numPadLp = (LinearLayout.LayoutParams) numPad.getLayoutParams();
            int screenHeight = ScreenUtil.getScreenHeightByDisplayMetrics(GlobalContext.getContext());
            // Truncates toward zero; for example, a 2400 px screen with ratio 0.4 gives a height
            // of 960 px.
            int height = (int) (screenHeight * ratio);
            numPadLp.height = height;
            numPad.setLayoutParams(numPadLp);
            numPad.requestLayout();
        }
    }

    /**
     * 设置密码键盘的可见性
     * @param visibility 密码键盘的可见性状态
     */
    public void setNumPadVisibility(int visibility) {
        if (mParentView == null) {
            return;
        }

        View numPad = mParentView.findViewById(R.id.app_lock_password_input_numPad);
        if (numPad == null) {
            return;
        }

        numPad.setVisibility(visibility);
    }
}
