/*
 * Keeps the plain text of EditText and Button views out of accessibility output by replacing it
 * with bullets of the same length. onInitializeAccessibilityNodeInfo masks the node text.
 * onPopulateAccessibilityEvent gathers the raw text plus its TransformationMethod form, and swaps
 * any event entry equal to either one for the bullets. Both hooks let super fill things in first
 * and then overwrite, and both mark the result as a password.
 */
package com.hihonor.unifiedauthwidget.common.utils.accessibility;

import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SecureAccessibilityDelegate extends View.AccessibilityDelegate {
    public static final String TAG = "SecureAccessibilityDelegate";

    /**
     * Initial capacity for two targets: the raw text and its transformed form.
     */
    public static final int TARGET_SIZE_DEFAULT = 2;

    public static final char CHAR_MASK = '\u2022';

    /**
     * Appends one CHAR_MASK per character, so "1234" becomes four bullets. A null view or null
     * text gives an empty string.
     */
    private String getMaskedText(TextView field) {
        if (field == null || field.getText() == null) {
            return "";
        }
        int length = field.getText().length();
        StringBuilder stars = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            stars.append(CHAR_MASK);
        }
        return stars.toString();
    }

    private void replaceSpecificCharSequence(List<CharSequence> eventList,
        List<CharSequence> targetList, CharSequence replace) {
        if (eventList == null) {
            Logger.warn(TAG, "empty event lists!");
            return;
        }
        // Only entries equal to a whole target are swapped. Empty entries, and entries that merely
        // contain the text, are left unchanged. The list is edited in place, so the event's own
        // text changes.
        eventList.replaceAll(
            event -> {
                if (TextUtils.isEmpty(event)) {
                    return event;
                }
                for (CharSequence target : targetList) {
                    if (target.toString().equals(event.toString())) {
                        return replace;
                    }
                }
                return event;
            });
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host,
        AccessibilityNodeInfo info) {
        // 无障碍节点信息同样需要屏蔽明文，判断host类型之后进行单独处理
        if (host == null || info == null) {
            return;
        }

        super.onInitializeAccessibilityNodeInfo(host, info);
        // Views of any other type keep whatever super filled in.
        if (!(host instanceof EditText) && !(host instanceof Button)) {
            Logger.warn(TAG, "Not a " + "EditText or Button, ignore!");
            return;
        }
        TextView field = (TextView) host;
        info.setText(getMaskedText(field));
        info.setPassword(true);
    }

    @Override
    public void onPopulateAccessibilityEvent(View host,
        AccessibilityEvent event) {
        // 拦截敏感事件，将事件中的明文替换为掩码字符
        if (host == null || event == null) {
            return;
        }
        super.onPopulateAccessibilityEvent(host, event);
        // This is set before the type check, so the event of every host is flagged as a password,
        // including views whose text is not masked.
        event.setPassword(true);

        if (!(host instanceof EditText) && !(host instanceof Button)) {
            // 如果有其他自定义的view需要获取该 View的类型，请在此新增类型判断
            Logger.warn(TAG, "Not a EditText or Button, ignore!");
            return;
        }

        TextView field = (TextView) host;
        if (field.getText() == null) {
            Logger.warn(TAG, "Empty text for EditText or Button!");
            return;
        }

        String hashedText = field.getText().toString();
        if (TextUtils.isEmpty(hashedText)) {
            Logger.warn(TAG, "Empty content for EditText or Button!");
            return;
        }

        // 对输入框的敏感信息（文本）完成获取和替换
        // 原文本以及经过TransformationMethod变换后的文本都需要替换为掩码字符
        List<CharSequence> targetList = new ArrayList<>(TARGET_SIZE_DEFAULT);
        targetList.add(hashedText);
        TransformationMethod method = field.getTransformationMethod();
        // Example: for text "abc" the targets are "abc" plus whatever the TransformationMethod
        // returns for it, if that is non-empty. An event entry equal to either target becomes
        // three bullets. With no TransformationMethod, only "abc" is a target.
        CharSequence hashedText2 =
                method == null ? "" : method.getTransformation(hashedText, field);
        if (!TextUtils.isEmpty(hashedText2)) {
            targetList.add(hashedText2);
        }

        String editTextStar = getMaskedText(field);
        replaceSpecificCharSequence(event.getText(), targetList, editTextStar);
        // The before-text is replaced by the mask whatever it held.
        event.setBeforeText(editTextStar);
    }
}
