/*
 * Stand-in for the vendor platform's com.hihonor.android.coauth.pool.types.AuthAttributeType (tags of
 * the co-auth attribute TLV), which is not available outside the device. The tag numbers are this
 * stand-in's own.
 */
package com.hihonor.android.coauth.pool.types;

/**
 * Attribute tags.
 */
public enum AuthAttributeType {
    /**
     * Remaining authentication attempts (int).
     */
    AUTH_REMAIN_COUNT(1);

    private final int tag;

    AuthAttributeType(int tag) {
        this.tag = tag;
    }

    /**
     * Returns the tag number.
     *
     * @return tag
     */
    public int getTag() {
        return tag;
    }
}
