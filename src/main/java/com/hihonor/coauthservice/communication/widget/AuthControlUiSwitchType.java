/*
 * Converts sub auth type codes from control messages into the long auth type values given to the
 * widget manager, using a fixed lookup table. The named int constants are the table's keys, and
 * any code not in the table yields DEFAULT_PIN_TYPE.
 */
package com.hihonor.coauthservice.communication.widget;

import java.util.HashMap;
import java.util.Map;

public class AuthControlUiSwitchType {
    /**
     * Key 0 maps to 0x0, which equals the fallback, so code 0 and unknown codes give the same
     * result.
     */
    public static Map<Integer, Long> parsingAuthType = new HashMap<Integer, Long>() {
        {
            put(32,  0x20L);
            put(33, 0x30L);
            put(34, 0x21L);
            put(35, 0x22L);
            put(36, 0x24L);
            put(37, 0x28L);
            put(64, 0x40L);
            put(1, 0x10L);
            put(2, 0x1L);
            put(3, 0x2L);
            put(4, 0x4L);
            put(5, 0x8L);
            put(0, 0x0L);
        }
    };

    public static final int NONE = 0;

    public static final int MIXED = 1;

    public static final int NUMBER = 2;

    public static final int PIN_FOUR = 3;

    public static final int PIN_SIX = 4;

    public static final int PATTERN = 5;

    public static final long DEFAULT_PIN_TYPE = 0;

    public static final int FACE = 32;

    public static final int FACE_TO_MIXED = 33;

    public static final int FACE_TO_NUMBER = 34;

    public static final int FACE_TO_PIN_FOUR = 35;

    public static final int FACE_TO_PIN_SIX = 36;

    public static final int FACE_TO_PATTERN = 37;

    public static final int FACE_PIN_TBD = 64;

    /**
     * For example, 35 gives 0x22, and 99 is not a key, so it gives 0.
     */
    public static long switchWidgetAuthType(int subAuthType) {
        return parsingAuthType.getOrDefault(subAuthType, DEFAULT_PIN_TYPE);
    }
}
