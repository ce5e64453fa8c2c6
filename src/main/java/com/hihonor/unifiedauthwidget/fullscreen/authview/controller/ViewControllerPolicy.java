/*
 * Holds the flags that choose how the AppLock auth view behaves (independent view, one-hand mode,
 * PC mode) together with the AuthenticationParams. The private constructor means a policy can only
 * be made through Builder. Builder creates one policy at once, fills it through chained setters,
 * and build hands back that same object. Setters called after build therefore still change a
 * policy that was already handed out.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller;

import com.hihonor.unifiedauthwidget.common.AuthenticationParams;

/** 控制 AppLock 认证界面的行为策略 */
public class ViewControllerPolicy {
    /** 是否独立显示视图 */
    public static final String KEY_IS_INDEPENDENT_VIEW = "isIndependentView";

    /** 是否显示成单手模式 */
    public static final String KEY_IS_ONE_HAND_MODE = "isOneHandMode";

    /** 是否为 PC 模式 */
    public static final String KEY_IS_PC_MODE = "isPcMode";

    /**
     * Flags default to false unless a Builder setter sets them.
     */
    public boolean mIsIndependentView;

    public boolean mIsForOneHandMode;

    public boolean mIsInPcMode;

    /**
     * Set only by the Builder constructor and never changed afterwards in this class.
     */
    public AuthenticationParams mAuthenticationParams;

    private ViewControllerPolicy() {}

    public boolean isIndependentView() {
        return mIsIndependentView;
    }

    public boolean isForOneHandMode() {
        return mIsForOneHandMode;
    }

    public boolean isInPcMode() {
        return mIsInPcMode;
    }

    public AuthenticationParams getAuthenticationParams() {
        return mAuthenticationParams;
    }

    /** Builder for 构建控制器的控制策略 */
    public static class Builder {
        /**
         * One instance per Builder; each setter writes into it directly.
         */
        public final ViewControllerPolicy mViewControllerPolicy;

        public Builder(AuthenticationParams authenticationParams) {
            mViewControllerPolicy = new ViewControllerPolicy();
            // The params are stored as given; null is not checked.
            mViewControllerPolicy.mAuthenticationParams = authenticationParams;
        }

        /**
         * 是否独立显示视图
         *
         * @param isIndependentView 是否独立显示视图
         * @return 控制器策略构建器
         */
        public Builder setIsIndependentView(boolean isIndependentView) {
            mViewControllerPolicy.mIsIndependentView = isIndependentView;
            return this;
        }

        /**
         * 设置是否展示单手视图
         *
         * @param isOneHandMode 是否为单手模式
         * @return 控制器策略构建器
         */
        public Builder setIsOneHandMode(boolean isOneHandMode) {
            mViewControllerPolicy.mIsForOneHandMode = isOneHandMode;
            return this;
        }

        /**
         * 设置是否为pc模式
         *
         * @param isPcMode 是否为pc模式
         * @return 控制器策略构建器
         */
        public Builder setIsPcMode(boolean isPcMode) {
            mViewControllerPolicy.mIsInPcMode = isPcMode;
            return this;
        }

        /**
         * 构建策略
         *
         * @return 控制器策略
         */
        public ViewControllerPolicy build() {
            // Returns the same instance every time, not a new copy.
            return mViewControllerPolicy;
        }
    }
}
