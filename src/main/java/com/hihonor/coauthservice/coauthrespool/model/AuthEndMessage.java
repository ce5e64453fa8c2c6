/*
 * Mutable holder for the outcome of an authentication step: session, source type, result code,
 * signature, payload, TLV bytes and a remaining count. The array setters and getters copy their
 * arrays, so callers work on their own arrays; the public fields skip that copying when written
 * directly.
 */
package com.hihonor.coauthservice.coauthrespool.model;

import java.util.Optional;

public class AuthEndMessage {
    public long session;
    public int srcType;
    public int resultCode;
    public byte[] sign;
    public byte[] data;
    public byte[] tlv;
    /**
     * Starts at -1 and keeps that value until setRemainCount is called, so a reader sees -1
     * whenever no count was set.
     */
    public int remainCount = -1;

    public byte[] getData() {
        return data == null ? null : data.clone();
    }

    public int getRemainCount() {
        return remainCount;
    }

    public int getResultCode() {
        return resultCode;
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

    /**
     * Unlike the other array getters, a missing TLV comes back as Optional.empty rather than null.
     * A present TLV is wrapped as a fresh copy.
     */
    public Optional<byte[]> getTlv() {
        if (tlv == null) {
            return Optional.empty();
        } else {
            return Optional.of(tlv.clone());
        }
    }

    public void setData(byte[] data) {
        this.data = data == null ? null : data.clone();
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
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

    public void setTlv(byte[] tlv) {
        this.tlv = tlv == null ? null : tlv.clone();
    }

    /**
     * Prints only resultCode and srcType; the session and the arrays stay out of the string.
     */
    @Override
    public String toString() {
        return "AuthEndMessage{" + "resultCode=" + resultCode + ", srcType=" + srcType + '}';
    }
}
