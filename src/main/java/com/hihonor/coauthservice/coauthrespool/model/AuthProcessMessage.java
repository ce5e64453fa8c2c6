/*
 * Mutable holder for one intermediate message of an authentication exchange, carrying a
 * transaction number, session, source and destination types, and signature and data bytes. The
 * sign and data accessors copy arrays in both directions and pass null through. Writing the public
 * fields directly bypasses that copying.
 */
package com.hihonor.coauthservice.coauthrespool.model;

public class AuthProcessMessage {
    public long transNum;
    public long session;
    public byte[] sign;
    public byte[] data;
    public int srcType;
    public int dstType;

    public byte[] getData() {
        return data == null ? null : data.clone();
    }

    public int getDstType() {
        return dstType;
    }

    public long getSession() {
        return session;
    }

    public byte[] getSign() {
        return sign == null ? null : sign.clone();
    }

    public int getSrcType() {
        return srcType;
    }

    public long getTransNum() {
        return transNum;
    }

    public void setData(byte[] data) {
        this.data = data == null ? null : data.clone();
    }

    public void setDstType(int dstType) {
        this.dstType = dstType;
    }

    public void setSession(long session) {
        this.session = session;
    }

    public void setSign(byte[] sign) {
        this.sign = sign == null ? null : sign.clone();
    }

    public void setSrcType(int srcType) {
        this.srcType = srcType;
    }

    public void setTransNum(long transNum) {
        this.transNum = transNum;
    }

    /**
     * Only transNum, srcType and dstType are printed; the session and both arrays are omitted.
     */
    @Override
    public String toString() {
        return "AuthProcessMessage{" + "transNum=" + transNum + ", srcType=" + srcType + ", dstType="
                + dstType + '}';
    }

}
