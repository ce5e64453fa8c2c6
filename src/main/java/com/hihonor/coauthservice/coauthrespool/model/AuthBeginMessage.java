/*
 * Mutable holder for the ids, session, parameters, key and destination type that open an
 * authentication exchange. Each array setter and getter copies its array and passes null through
 * unchanged, so these methods never leave caller and holder sharing one array.
 */
package com.hihonor.coauthservice.coauthrespool.model;

/**
 * The fields are also public, so assigning one directly skips the copy and stores the caller's own
 * array.
 */
public class AuthBeginMessage {
    public byte[] groupId;
    public byte[] templateId;
    public long session;
    public byte[] para;
    public byte[] packageName;
    public int dstType;
    public byte[] publicKey;

    public int getDstType() {
        return dstType;
    }

    public byte[] getGroupId() {
        return groupId == null ? null : groupId.clone();
    }

    public byte[] getPackageName() {
        return packageName == null ? null : packageName.clone();
    }

    public byte[] getPara() {
        return para == null ? null : para.clone();
    }

    public byte[] getPublicKey() {
        return publicKey == null ? null : publicKey.clone();
    }

    public long getSession() {
        return session;
    }

    public byte[] getTemplateId() {
        return templateId == null ? null : templateId.clone();
    }

    public void setDstType(int dstType) {
        this.dstType = dstType;
    }

    public void setGroupId(byte[] groupId) {
        this.groupId = groupId == null ? null : groupId.clone();
    }

    public void setPackageName(byte[] packageName) {
        this.packageName = packageName == null ? null : packageName.clone();
    }

    public void setPara(byte[] para) {
        this.para = para == null ? null : para.clone();
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey == null ? null : publicKey.clone();
    }

    public void setSession(long session) {
        this.session = session;
    }

    public void setTemplateId(byte[] templateId) {
        this.templateId = templateId == null ? null : templateId.clone();
    }

    /**
     * Only dstType goes into the string; the session and all byte-array fields are left out.
     */
    @Override
    public String toString() {
        return "AuthBeginMessage{" + "dstType=" + dstType + '}';
    }
}
