/*
 * Mutable holder for a set of integer settings, a long session id and several byte-array strings
 * that travel together as one message. Each byte-array setter stores a clone. Each getter returns
 * a clone, or a new empty array when the field is null, so callers using the accessors never share
 * an array with the object.
 */
package com.hihonor.coauthservice.communication.widget;

public class AuthControlUiMessage {
    public int authWidgetAction;
    public int subAuthType;
    public int remainAuthTimes;
    public int needPinAuth;
    public int authTimeOut;
    /**
     * Array fields start null until set. Setters store null as given, and the matching getters
     * turn it into an empty array.
     */
    public byte[] masterUdid;
    public byte[] lockOutGuidelines;
    public byte[] packageName;
    public byte[] fallbackTitleString;
    public byte[] fallbackSubTitleString;
    public byte[] titleString;
    public byte[] subTitleString;
    /**
     * Setters do no range checks, so any int or long, including negatives, is stored as passed.
     */
    public long uiSessionId;

    public void setAuthTimeOut(int authTimeOut) {
        this.authTimeOut = authTimeOut;
    }

    public void setAuthWidgetAction(int authWidgetAction) {
        this.authWidgetAction = authWidgetAction;
    }

    public void setFallbackSubTitleString(byte[] fallbackSubTitleString) {
        // Cloning here means later edits to the caller's array do not reach the message. For
        // example, storing {1,2} and then changing the caller's first element still leaves the
        // stored copy at {1,2}.
        this.fallbackSubTitleString = fallbackSubTitleString == null ? null : (byte[]) fallbackSubTitleString.clone();
    }

    public void setFallbackTitleString(byte[] fallbackTitleString) {
        this.fallbackTitleString = fallbackTitleString == null ? null : (byte[]) fallbackTitleString.clone();
    }

    public void setLockOutGuidelines(byte[] lockOutGuidelines) {
        this.lockOutGuidelines = lockOutGuidelines == null ? null : (byte[]) lockOutGuidelines.clone();
    }

    public void setMasterUdid(byte[] masterUdid) {
        this.masterUdid = masterUdid == null ? null : (byte[]) masterUdid.clone();
    }

    public void setNeedPinAuth(int needPinAuth) {
        this.needPinAuth = needPinAuth;
    }

    public void setPackageName(byte[] packageName) {
        this.packageName = packageName == null ? null : (byte[]) packageName.clone();
    }

    public void setRemainAuthTimes(int remainAuthTimes) {
        this.remainAuthTimes = remainAuthTimes;
    }

    public void setSubAuthType(int subAuthType) {
        this.subAuthType = subAuthType;
    }

    public void setSubTitleString(byte[] subTitleString) {
        this.subTitleString = subTitleString == null ? null : (byte[]) subTitleString.clone();
    }

    public void setTitleString(byte[] titleString) {
        this.titleString = titleString == null ? null : (byte[]) titleString.clone();
    }

    public void setUiSessionId(long uiSessionId) {
        this.uiSessionId = uiSessionId;
    }

    public int getAuthTimeOut() {
        return authTimeOut;
    }

    public int getAuthWidgetAction() {
        return authWidgetAction;
    }

    public byte[] getFallbackSubTitleString() {
        // Each call returns a fresh array, so editing the result does not change the message. A
        // field that was never set, or was set to null, reads back with length 0, so null and
        // empty cannot be told apart through the getter.
        return fallbackSubTitleString == null ? new byte[0] : (byte[]) fallbackSubTitleString.clone();
    }

    public byte[] getFallbackTitleString() {
        return fallbackTitleString == null ? new byte[0] : (byte[]) fallbackTitleString.clone();
    }

    public byte[] getLockOutGuidelines() {
        return lockOutGuidelines == null ? new byte[0] : (byte[]) lockOutGuidelines.clone();
    }

    public byte[] getMasterUdid() {
        return masterUdid == null ? new byte[0] : (byte[]) masterUdid.clone();
    }

    public int getNeedPinAuth() {
        return needPinAuth;
    }

    public byte[] getPackageName() {
        return packageName == null ? new byte[0] : (byte[]) packageName.clone();
    }

    public int getRemainAuthTimes() {
        return remainAuthTimes;
    }

    public int getSubAuthType() {
        return subAuthType;
    }

    public byte[] getSubTitleString() {
        return subTitleString == null ? new byte[0] : (byte[]) subTitleString.clone();
    }

    public byte[] getTitleString() {
        return titleString == null ? new byte[0] : (byte[]) titleString.clone();
    }

    /**
     * Plain value getters like this one need no copying, since ints and longs are returned by
     * value.
     */
    public long getUiSessionId() {
        return uiSessionId;
    }
}
