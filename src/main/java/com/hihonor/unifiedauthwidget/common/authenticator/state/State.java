/*
 * Holds one mutable state name that StateTransition reads and overwrites; volatile makes each
 * write visible to other threads that read it.
 */
package com.hihonor.unifiedauthwidget.common.authenticator.state;

/**
 * 状态类
 */
public class State {
    /**
     * 状态名称
     */
    public volatile String mStateName;

    public State(String stateName) {
        this.mStateName = stateName;
    }

    public String getStateName() {
        return mStateName;
    }

    public void setStateName(String stateName) {
        this.mStateName = stateName;
    }
}
