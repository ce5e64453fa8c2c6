/*
 * Stand-in for the vendor platform's com.hihonor.android.coauth.pool.helper.AuthAttributes (the co-auth
 * attribute TLV), which is not available outside the device. The TLV is a run of entries, each a
 * little-endian int tag, a little-endian int length and that many value bytes; an int value is 4 bytes
 * little-endian.
 */
package com.hihonor.android.coauth.pool.helper;

import android.os.Bundle;

import com.hihonor.android.coauth.pool.types.AuthAttributeType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Attributes parsed from a TLV.
 */
public class AuthAttributes {
    private final Map<Integer, byte[]> values = new HashMap<>();

    /**
     * Parses the TLV held in the bundle's "msgData"; a truncated entry ends the parse.
     *
     * @param bundle bundle holding "msgData"
     * @return the attributes, empty when there is no TLV
     */
    public static AuthAttributes getTlvfromBundle(Bundle bundle) {
        AuthAttributes attributes = new AuthAttributes();
        byte[] tlv = bundle == null ? null : bundle.getByteArray("msgData");
        if (tlv == null) {
            return attributes;
        }
        ByteBuffer buffer = ByteBuffer.wrap(tlv).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 8) {
            int tag = buffer.getInt();
            int length = buffer.getInt();
            if (length < 0 || length > buffer.remaining()) {
                break;
            }
            byte[] value = new byte[length];
            buffer.get(value);
            attributes.values.put(tag, value);
        }
        return attributes;
    }

    /**
     * Returns an int attribute.
     *
     * @param type attribute
     * @return its value, or -1 when absent or not 4 bytes long
     */
    public int getIntValue(AuthAttributeType type) {
        byte[] value = values.get(type.getTag());
        if (value == null || value.length != 4) {
            return -1;
        }
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
