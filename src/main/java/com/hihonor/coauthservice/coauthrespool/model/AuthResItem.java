/*
 * Mutable record of one authentication resource: executor, group and device ids, a public key, and
 * the auth type, role and ability codes. Arrays are copied on the way in and out, and cleanUp
 * zeroes the held copies in place.
 */
package com.hihonor.coauthservice.coauthrespool.model;

import java.util.Arrays;
import java.util.Optional;

public class AuthResItem {
    public byte[] executorId;

    public byte[] groupId;

    public byte[] publicKey;

    public byte[] secRegDeviceId;

    public int authType;

    public int execType;

    public int execAbility;

    // Overwrites the stored byte arrays with zeros.
    public void cleanUp() {
        // Each null array is skipped, so cleanUp can run on a partly filled item. It clears only
        // the arrays this object holds, not copies that getters returned earlier.
        Optional.ofNullable(executorId).ifPresent((idle) -> Arrays.fill(idle, (byte) 0));
        Optional.ofNullable(groupId).ifPresent((idle) -> Arrays.fill(idle, (byte) 0));
        Optional.ofNullable(publicKey).ifPresent((idle) -> Arrays.fill(idle, (byte) 0));
        Optional.ofNullable(secRegDeviceId).ifPresent((idle) -> Arrays.fill(idle, (byte) 0));
    }

    public int getAuthType() {
        return authType;
    }

    public int getExecAbility() {
        return execAbility;
    }

    public int getExecType() {
        return execType;
    }

    /**
     * There is no null check here, unlike getGroupId: executorId must have been set first or clone
     * throws NullPointerException. The same holds for getPublicKey and getSecRegDeviceId.
     */
    public byte[] getExecutorId() {
        return executorId.clone();
    }

    public byte[] getGroupId() {
        return groupId == null ? null : groupId.clone();
    }

    public byte[] getPublicKey() {
        return publicKey.clone();
    }

    public byte[] getSecRegDeviceId() {
        return secRegDeviceId.clone();
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setExecAbility(int execAbility) {
        this.execAbility = execAbility;
    }

    public void setExecType(int execType) {
        this.execType = execType;
    }

    /**
     * A null argument is ignored and the previous value is kept, so this setter and the public-key
     * and device-id setters cannot clear their field. setGroupId instead stores null.
     */
    public void setExecutorId(byte[] executorId) {
        if (executorId != null) {
            this.executorId = executorId.clone();
        }
    }

    public void setGroupId(byte[] groupId) {
        this.groupId = groupId == null ? null : groupId.clone();
    }

    public void setPublicKey(byte[] publicKey) {
        if (publicKey != null) {
            this.publicKey = publicKey.clone();
        }
    }

    public void setSecRegDeviceId(byte[] secRegDeviceId) {
        if (secRegDeviceId != null) {
            this.secRegDeviceId = secRegDeviceId.clone();
        }
    }

    @Override
    public String toString() {
        return "AuthResItem{" + "authType=" + authType + ", execType=" + execType + ", execAbility=" + execAbility
                + '}';
    }
}
