package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

/**
 * OnPasswordTypeSelectListener
 */
public interface OnPasswordTypeSelectListener {
    /**
     * 输入密码类型选中
     * @param type 类型
     */
    void onSelected(int type);
}
