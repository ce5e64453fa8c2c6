/*
 * Keeps one process-wide Context; setContext ignores null, so the last non-null context passed
 * stays returned by getContext.
 */
package com.hihonor.unifiedauthwidget.common;

import android.content.Context;

/**
 * 全局Context帮助类
 */
public class GlobalContext {
    public static final String TAG = "GlobalContext";

    public static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        if (context != null) {
            sContext = context;
        }
    }
}
